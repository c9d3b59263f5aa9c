/*
 * Answer carrying only the inherited error flag and message.
 */
package cg.cz.integration.client;

public class RemoveUserOutputBuilder extends GenericOutputBuilder
{

}
