/*
 * Read-only view over stored workspace-usage data, which UsedWorkspaceBuilder merges into its
 * output.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class UsedWorkspaceWrapper extends GenericInputWrapper {

	public UsedWorkspaceWrapper(JSONObject json) {
		super(json);
	}

	/**
	 * The id comes from "workplaceid", not from "id".
	 */
	public String getId() {
		return json.optString("workplaceid");
	}

	@Override
	public String getPrac() {
		return json.optString("prac");
	}

	public String getUpdated() {
		return json.optString("updated");
	}

	public String getUpdatedBy() {
		// Reads the lowercase key "updatedby"; JSON keys are case-sensitive.
		String result = json.optString("updatedby");
		return result;
	}

}
