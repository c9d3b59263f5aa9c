/*
 * Reads one MEDDI workplace from a JSON object: its id, its name and the id of its parent
 * workplace.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

/** MEDDI workplace.
 */
public class WorkspaceWrapper extends GenericInputWrapper {

	public WorkspaceWrapper(JSONObject json) {
		super(json);
	}

	public String getId() {
		return json.optString("id");
	}

	public String getName() {
		return json.optString("name");
	}

	/**
	 * The parent id is read as a string like the other fields.
	 */
	public String getParentWorkplaceId() {
		return json.optString("parentWorkplaceId");
	}
}
