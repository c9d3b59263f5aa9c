/*
 * Reads the path and message of one error entry, as produced by
 * ImportPatientsBadRequestOutputWrapper's error stream. Missing keys give empty strings.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class ErrorWrapper extends GenericInputWrapper {

	public ErrorWrapper(JSONObject json) {
		super(json);
	}

	public String getPath() {
		return json.optString("path");
	}

	public String getMessage() {
		return json.optString("message");
	}

}
