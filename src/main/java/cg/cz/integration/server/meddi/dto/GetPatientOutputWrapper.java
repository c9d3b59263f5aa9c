/*
 * Wraps a single-patient lookup response. It adds 404 to the acceptable statuses, reads the body's
 * own status string, and gives the patient user object and its links, either as the raw array or
 * as a stream of wrappers.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPatientOutputWrapper extends JsonApiCallResultWrapper {

	public GetPatientOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	/**
	 * Supplies 404 to the inherited acceptable-status hook, for patient lookups that find nothing.
	 */
	@Override
	protected int[] getAcceptableStatusCodes() {
		int[] result = { 404 };
		return result;
	}
	
	/**
	 * Reads "status" from the JSON body in place of the inherited value.
	 */
	@Override
	public String getStatus() {
		return json.optString("status");
	}

	/**
	 * Returns null, not an empty wrapper, when "user" is absent.
	 */
	public PatientUserWrapper getUser() {
		JSONObject userObject = json.optJSONObject("user");
		PatientUserWrapper result;
		if (userObject != null) {
			result = new PatientUserWrapper(userObject);
		} else {
			result = null;
		}
		return result;
	}

	public JSONArray getLinks() {
		return json.optJSONArray("links");
	}

	/**
	 * Wraps the same array that getLinks returns raw or as null, and falls back to an empty stream
	 * instead.
	 */
	public Stream<LinkWrapper> getLinksStream() {
		JSONArray jsonArray = json.optJSONArray("links");
		Stream<LinkWrapper> result;
		if (jsonArray != null) {
			result = JSONArrays.JSONObjectStream(jsonArray).map(LinkWrapper::new);
		} else {
			result = Stream.empty();
		}
		return result;
	}
}
