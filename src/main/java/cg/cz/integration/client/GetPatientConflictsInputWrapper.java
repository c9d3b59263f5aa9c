/*
 * Wraps the patient-conflicts request, which adds nothing beyond the shared prac and zam getters
 * and checks.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetPatientConflictsInputWrapper extends GenericInputWrapper
{

	public GetPatientConflictsInputWrapper(JSONObject json)
	{
		super(json);
	}
}
