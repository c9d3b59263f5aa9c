/*
 * Reads the izam field of a request; optString gives an empty string when the field is missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetUserInvitationProposalInputWrapper extends GenericInputWrapper
{

	public GetUserInvitationProposalInputWrapper(JSONObject json)
	{
		super(json);
	}

	public String getIzam()
	{
		String result = json.optString("izam");
		return result;
	}
}
