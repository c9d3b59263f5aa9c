/*
 * Answer with a lastname field, written as JSON null when the name is null.
 */
package cg.cz.integration.client;

import cg.cz.support.JSONHelper;

public class GetUserInvitationProposalOutputBuilder extends GenericOutputBuilder
{

	public void setLastName(String lastName)
	{
		json.put("lastname", JSONHelper.NormalizeNull(lastName));
	}
}
