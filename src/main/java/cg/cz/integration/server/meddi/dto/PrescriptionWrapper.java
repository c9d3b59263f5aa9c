/*
 * Wraps one MEDDI prescription of a patient, giving access only to its links.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import java.util.stream.Stream;

import org.json.JSONObject;

/** MEDDI prescription of a patient.
 */
public class PrescriptionWrapper extends GenericInputWrapper {

	public PrescriptionWrapper(JSONObject json) {
		super(json);
	}

	public Stream<LinkWrapper> getLinksStream() {
		return LinkWrapper.streamOf(json.optJSONArray("links"));
	}
}
