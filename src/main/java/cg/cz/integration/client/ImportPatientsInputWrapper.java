/*
 * Reads a bulk patient import request: the patient range, the e-mail invitation flag and the
 * import request id.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.PatientsImportRequest;

import org.json.JSONObject;

public class ImportPatientsInputWrapper extends GenericInputWrapper
{

	public ImportPatientsInputWrapper(JSONObject json)
	{
		super(json);
	}

	public PatientsImportRequest.PatientRangeSpec getPatientRange()
	{
		String range = json.optString("range");
		PatientsImportRequest.PatientRangeSpec result = PatientsImportRequest.PatientRangeSpec.FULL;
		// A missing or empty range gives FULL; any other text must exactly match a
		// PatientRangeSpec constant name, or valueOf throws IllegalArgumentException.
		if (range != null && range.length() > 0)
		{
			result = PatientsImportRequest.PatientRangeSpec.valueOf(range);
		}
		return result;
	}

	public boolean getSendEmailInvitation()
	{
		// A missing key or a non-boolean value gives false.
		boolean result = json.optBoolean("sendemailinvitation", false);
		return result;
	}

	public String getImportRequestId()
	{
		String result = json.optString("importRequestId");
		return result;
	}
}
