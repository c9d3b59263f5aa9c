/*
 * Reads the pac and patientid fields of an incoming request; optString gives an empty string when
 * a field is absent.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class AssignPatientInputWrapper extends GenericInputWrapper
{

	public AssignPatientInputWrapper(JSONObject json)
	{
		super(json);
	}

	public String getPac()
	{
		String result = json.optString("pac");
		return result;
	}

	public String getPatientId()
	{
		String result = json.optString("patientid");
		return result;
	}
}
