/*
 * Read-only view over the user object nested in a member, as returned by MemberWrapper.getUser.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class MemberUserWrapper extends GenericInputWrapper {

	public MemberUserWrapper(JSONObject json) {
		super(json);
	}

	public String getEmail() {
		return json.optString("email");
	}

	public String getId() {
		return json.optString("id");
	}

	public String getFirstName() {
		return json.optString("firstName");
	}

	public String getLastName() {
		return json.optString("lastName");
	}

	public String getPhone() {
		return json.optString("phone");
	}

	/**
	 * The isDoctor, isNurse and approved fields come back as strings through optString. A JSON
	 * true reads as "true", and a missing key reads as an empty string.
	 */
	public String getIsDoctor() {
		return json.optString("isDoctor");
	}

	public String getIsNurse() {
		return json.optString("isNurse");
	}

	public String getApproved() {
		return json.optString("approved");
	}

}
