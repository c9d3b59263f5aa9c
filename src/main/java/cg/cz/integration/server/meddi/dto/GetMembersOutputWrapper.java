/*
 * Wraps a member-list response and turns each object in its "data" array into a MemberWrapper,
 * lazily through a stream.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class GetMembersOutputWrapper extends JsonApiCallResultWrapper {

	public GetMembersOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	/**
	 * Returns an empty stream when "data" is missing or not an array, so callers need no null
	 * check.
	 */
	public Stream<MemberWrapper> getMemberStream() {
		JSONArray jsonArray = json.optJSONArray("data");
		Stream<MemberWrapper> result;
		if (jsonArray != null) {
			result = JSONArrays.JSONObjectStream(jsonArray).map(MemberWrapper::new);
		} else {
			result = Stream.empty();
		}
		return result;
	}

}
