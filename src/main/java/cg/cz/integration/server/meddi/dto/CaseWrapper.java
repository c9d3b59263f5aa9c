/*
 * Reads one patient case from a MEDDI JSON object. It gives the patient and doctor ids, title,
 * status and the two timestamps as strings, the embedded patient as a PatientUserWrapper, and the
 * links as a stream.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import java.util.stream.Stream;

import org.json.JSONObject;

/** MEDDI case of a patient.
 */
public class CaseWrapper extends GenericInputWrapper {

	public CaseWrapper(JSONObject json) {
		super(json);
	}

	public String getPatientId() {
		return json.optString("patientId");
	}

	public String getDoctorId() {
		return json.optString("doctorId");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getStatus() {
		return json.optString("status");
	}

	/**
	 * The timestamps are the raw JSON strings, returned unparsed.
	 */
	public String getCreatedAt() {
		return json.optString("createdAt");
	}

	public String getFinishedAt() {
		return json.optString("finishedAt");
	}

	public PatientUserWrapper getPatient() {
		// optJSONObject yields null when patient is absent or is not an object, so this getter can
		// return null and callers must check for it.
		JSONObject patient = json.optJSONObject("patient");
		PatientUserWrapper result = (patient != null) ? new PatientUserWrapper(patient) : null;
		return result;
	}

	public Stream<LinkWrapper> getLinksStream() {
		return LinkWrapper.streamOf(json.optJSONArray("links"));
	}
}
