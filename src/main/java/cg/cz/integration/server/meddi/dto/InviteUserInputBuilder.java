package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;

import org.json.JSONArray;

/** Invitation of a user to a MEDDI workplace.
 */
public class InviteUserInputBuilder extends GenericBuilder {

	public void setEmail(String email) {
		json.put("email", email);
	}

	public void setRoleIds(String[] roleIds) {
		json.put("roleIds", new JSONArray(roleIds));
	}
}
