/*
 * Reads one patient questionnaire from a MEDDI JSON object: its title and creation time as
 * strings, and its links as LinkWrapper items.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import java.util.stream.Stream;

import org.json.JSONObject;

/** MEDDI questionnaire of a patient.
 */
public class QuestionnaireWrapper extends GenericInputWrapper {

	public QuestionnaireWrapper(JSONObject json) {
		super(json);
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getCreatedAt() {
		return json.optString("createdAt");
	}

	public Stream<LinkWrapper> getLinksStream() {
		return LinkWrapper.streamOf(json.optJSONArray("links"));
	}
}
