/*
 * Holds the result of a patient import. It gives the new patient's id from the user object, or the
 * conflicting patients listed in the data stream when the import clashes.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONObject;

public class ImportPatientOutputWrapper extends JsonApiCallResultWrapper {

	public ImportPatientOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	/**
	 * Replaces the base class's acceptable-status list with the single code 409, so a conflict
	 * response is kept and read as a result.
	 */
	@Override
	protected int[] getAcceptableStatusCodes() {
		int[] result = { 409 };
		return result;
	}

	public String getPatientId() {
		JSONObject user = json.optJSONObject("user");
		// The result is null when user is missing, for example on a conflict response; otherwise
		// it is the user's id string.
		String result = (user != null) ? user.optString("id") : null;
		return result;
	}

	public Stream<ConflictPatientWrapper> getConflictPatientStream() {
		return getDataStream().map(ConflictPatientWrapper::new);
	}
}
