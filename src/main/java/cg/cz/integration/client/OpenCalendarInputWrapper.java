/*
 * Reads the pac field of a request, giving an empty string when it is missing.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class OpenCalendarInputWrapper extends GenericInputWrapper
{

	public OpenCalendarInputWrapper(JSONObject json)
	{
		super(json);
	}

	public String getPac()
	{
		String result = json.optString("pac");
		return result;
	}
}
