/*
 * Wraps one entry of an import conflict, meaning a MEDDI patient that clashes with the one being
 * imported. It exposes that entry's user data and links.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import java.util.stream.Stream;

import org.json.JSONObject;

/** MEDDI patient in conflict with an imported one.
 */
public class ConflictPatientWrapper extends GenericInputWrapper {

	public ConflictPatientWrapper(JSONObject json) {
		super(json);
	}

	public PatientUserWrapper getUser() {
		// The result is null when user is missing or is not a JSON object; otherwise the nested
		// object is wrapped as it is.
		JSONObject user = json.optJSONObject("user");
		PatientUserWrapper result = (user != null) ? new PatientUserWrapper(user) : null;
		return result;
	}

	public Stream<LinkWrapper> getLinksStream() {
		return LinkWrapper.streamOf(json.optJSONArray("links"));
	}
}
