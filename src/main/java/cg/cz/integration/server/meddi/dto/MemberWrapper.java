/*
 * View of one member entry from GetMembersOutputWrapper, giving its ids, the nested user and the
 * member's roles.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberWrapper extends GenericInputWrapper {

	public MemberWrapper(JSONObject json) {
		super(json);
	}

	/**
	 * Returns null when "user" is absent, so callers must check before reading user fields.
	 */
	public MemberUserWrapper getUser() {
		JSONObject jsonObject = json.optJSONObject("user");
		MemberUserWrapper result;
		if (jsonObject != null) {
			result = new MemberUserWrapper(jsonObject);
		} else {
			result = null;
		}
		return result;
	}

	public String getId() {
		return json.optString("id");
	}

	public String getUserId() {
		return json.optString("userId");
	}

	/**
	 * Each object of "roles" becomes a RoleWrapper; a missing array gives an empty stream.
	 */
	public Stream<RoleWrapper> getRoleStream() {
		JSONArray jsonArray = json.optJSONArray("roles");
		Stream<RoleWrapper> result;
		if (jsonArray != null) {
			result = JSONArrays.JSONObjectStream(jsonArray).map(RoleWrapper::new);
		} else {
			result = Stream.empty();
		}
		return result;
	}

}
