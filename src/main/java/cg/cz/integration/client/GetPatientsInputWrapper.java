/*
 * Wraps the patient-list request, which has only the shared prac and zam getters and checks.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetPatientsInputWrapper extends GenericInputWrapper
{

	public GetPatientsInputWrapper(JSONObject json)
	{
		super(json);
	}
}
