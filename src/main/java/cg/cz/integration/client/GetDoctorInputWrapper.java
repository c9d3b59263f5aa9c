/*
 * Wraps the doctor request and adds the patient "pac" and a requested range. The range may sit at
 * the top level or inside a nested "usersJson" object. Validation is the inherited one.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetDoctorInputWrapper extends GenericInputWrapper
{

	public static String REQUESTEDRANGE = "requestedrange";

	public GetDoctorInputWrapper(JSONObject json)
	{
		super(json);
	}

	public String getPac()
	{
		String result = json.optString("pac");
		return result;
	}

	public String getRequestedRange()
	{
		String result = json.optString(REQUESTEDRANGE);
		
		// The top-level value wins. The nested one is read only when the top level is missing or
		// empty, and if neither exists the result is "".
		if (result == null || result.isEmpty())
		{
			JSONObject usersJson = json.optJSONObject("usersJson");
			if (usersJson != null)
			{
				result = usersJson.optString(REQUESTEDRANGE);
			}
		}
		return result;
	}
}
