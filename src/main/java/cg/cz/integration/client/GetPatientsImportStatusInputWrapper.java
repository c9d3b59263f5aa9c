/*
 * Wraps the import-status request and adds the importRequestId value to the shared prac and zam
 * fields. Validation is the inherited one, so importRequestId is not required.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetPatientsImportStatusInputWrapper extends GenericInputWrapper
{

	public GetPatientsImportStatusInputWrapper(JSONObject json)
	{
		super(json);
	}

	public String getImportRequestId()
	{
		// A missing key gives "".
		String result = json.optString("importRequestId");
		return result;
	}
}
