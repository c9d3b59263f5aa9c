/*
 * Reads the current user's id, names, email and phone from the call result's JSON as strings.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;

/** Current MEDDI user.
 */
public class GetUserOutputWrapper extends JsonApiCallResultWrapper {

	public GetUserOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	/**
	 * These getters read the inherited json object directly rather than going through
	 * getDataStream, as the listing outputs do.
	 */
	public String getId() {
		return json.optString("id");
	}

	public String getFirstName() {
		return json.optString("firstName");
	}

	public String getLastName() {
		return json.optString("lastName");
	}

	public String getEmail() {
		return json.optString("email");
	}

	public String getPhone() {
		return json.optString("phone");
	}
}
