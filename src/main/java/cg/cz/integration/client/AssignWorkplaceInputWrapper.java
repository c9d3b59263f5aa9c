/*
 * Reads the workplaceid field of a request, giving an empty string when the field is absent.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class AssignWorkplaceInputWrapper extends GenericInputWrapper
{

	public AssignWorkplaceInputWrapper(JSONObject json)
	{
		super(json);
	}

	public String getWorkplaceId()
	{
		String result = json.optString("workplaceid");
		return result;
	}
}
