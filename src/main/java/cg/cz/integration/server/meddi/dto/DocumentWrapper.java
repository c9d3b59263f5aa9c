/*
 * Reads one patient document from a MEDDI JSON object: its title, type and creation time as
 * strings, and its links as LinkWrapper items.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import java.util.stream.Stream;

import org.json.JSONObject;

/** MEDDI document of a patient.
 */
public class DocumentWrapper extends GenericInputWrapper {

	public DocumentWrapper(JSONObject json) {
		super(json);
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getType() {
		return json.optString("type");
	}

	/**
	 * The creation time is returned as the raw JSON string, not parsed into a date.
	 */
	public String getCreatedAt() {
		return json.optString("createdAt");
	}

	public Stream<LinkWrapper> getLinksStream() {
		return LinkWrapper.streamOf(json.optJSONArray("links"));
	}
}
