/*
 * Wraps the JSON request for finishing a case. Validation requires the "caseid" value in addition
 * to prac and zam.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class FinishCaseInputWrapper extends GenericInputWrapper
{

	public FinishCaseInputWrapper(JSONObject json)
	{
		super(json);
	}

	public String getCaseId()
	{
		String result = json.optString("caseid");
		return result;
	}

	@Override
	public void validate()
	{
		super.validate();
		String caseId = getCaseId();
		// optString gives "" for a missing key, so the empty check is what catches an absent case
		// id.
		if (caseId == null || "".equals(caseId))
		{
			throw new IllegalStateException("Nebylo uvedeno id pacienta.");
		}
	}
}
