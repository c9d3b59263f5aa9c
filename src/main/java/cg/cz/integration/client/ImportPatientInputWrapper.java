/*
 * Input of importing one patient; it reads exactly the fields of GetPatientInputWrapper and adds
 * none.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class ImportPatientInputWrapper extends GetPatientInputWrapper
{

	public ImportPatientInputWrapper(JSONObject json)
	{
		super(json);
	}
}
