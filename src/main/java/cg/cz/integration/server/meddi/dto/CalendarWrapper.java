/*
 * Reads one MEDDI calendar from a JSON object: its id, type and name as strings, plus its links as
 * a stream of LinkWrapper.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import java.util.stream.Stream;

import org.json.JSONObject;

/** MEDDI calendar.
 */
public class CalendarWrapper extends GenericInputWrapper {

	public CalendarWrapper(JSONObject json) {
		super(json);
	}

	public String getId() {
		// optString returns a string rather than null when the key is missing, so callers need no
		// null check on these getters.
		return json.optString("id");
	}

	public String getType() {
		return json.optString("type");
	}

	public String getName() {
		return json.optString("name");
	}

	public Stream<LinkWrapper> getLinksStream() {
		return LinkWrapper.streamOf(json.optJSONArray("links"));
	}
}
