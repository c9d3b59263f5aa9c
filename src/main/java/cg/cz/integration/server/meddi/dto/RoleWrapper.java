/*
 * Read-only view of one role of a member, exposing its id, key and name as strings, empty when
 * absent.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class RoleWrapper extends GenericInputWrapper {

	public RoleWrapper(JSONObject json) {
		super(json);
	}
	
	public String getId() {
		return json.optString("id");
	}

	public String getKey() {
		return json.optString("key");
	}
	
	public String getName() {
		return json.optString("name");
	}
}
