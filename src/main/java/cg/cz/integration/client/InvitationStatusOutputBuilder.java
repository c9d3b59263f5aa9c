package cg.cz.integration.client;

/** Invitation status of a user whose MEDDI token is not known yet.
 */
public class InvitationStatusOutputBuilder extends GenericOutputBuilder
{

}
