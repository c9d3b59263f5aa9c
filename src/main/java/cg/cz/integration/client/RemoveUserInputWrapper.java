/*
 * Reads a user removal request: the selected zam and the token hash, each through optString, so a
 * missing key gives "".
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class RemoveUserInputWrapper extends GenericInputWrapper
{

	public RemoveUserInputWrapper(JSONObject json)
	{
		super(json);
	}

	public String getSelectedZam()
	{
		String result = json.optString("selectedzam");
		return result;
	}

	public String getTokenHash()
	{
		String result = json.optString("tokenhash");
		return result;
	}
}
