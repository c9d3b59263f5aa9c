/*
 * Reuses the doctor request wrapper unchanged for the enroll request, with the same getters and
 * validation.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class EnrollUserAndWorkspaceInputWrapper extends GetDoctorInputWrapper
{

	public EnrollUserAndWorkspaceInputWrapper(JSONObject json)
	{
		super(json);
	}

}
