/*
 * Wraps the single-patient request, exposing "pac" and requiring it during validate, after the
 * shared prac and zam checks.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GetPatientInputWrapper extends GenericInputWrapper
{

	public GetPatientInputWrapper(JSONObject json)
	{
		super(json);
	}

	public String getPac()
	{
		String result = json.optString("pac");
		return result;
	}

	@Override
	public void validate()
	{
		super.validate();
		String pac = getPac();
		if (pac == null || "".equals(pac))
		{
			throw new IllegalStateException("Nebylo uvedeno id pacienta.");
		}
	}
}
