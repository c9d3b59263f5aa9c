/*
 * Answer of the bulk patient import; it carries only the error flag and message of
 * GenericOutputBuilder.
 */
package cg.cz.integration.client;

public class ImportPatientsOutputBuilder extends GenericOutputBuilder
{

}
