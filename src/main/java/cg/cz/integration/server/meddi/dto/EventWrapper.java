/*
 * Reads one calendar event from a MEDDI JSON object. It gives the patient, doctor and calendar
 * ids, the title and the start and end times as strings, plus the embedded patient and the links.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import java.util.stream.Stream;

import org.json.JSONObject;

/** MEDDI calendar event.
 */
public class EventWrapper extends GenericInputWrapper {

	public EventWrapper(JSONObject json) {
		super(json);
	}

	public String getPatientId() {
		return json.optString("patientId");
	}

	public String getDoctorId() {
		return json.optString("doctorId");
	}

	/**
	 * GetPatientPoster uses this value as the key when it looks up the event's calendar.
	 */
	public String getCalendarId() {
		return json.optString("calendarId");
	}

	public String getTitle() {
		return json.optString("title");
	}

	public String getStartAt() {
		return json.optString("startAt");
	}

	public String getEndAt() {
		return json.optString("endAt");
	}

	public PatientUserWrapper getPatient() {
		// The result is null when patient is absent or is not a JSON object.
		JSONObject patient = json.optJSONObject("patient");
		PatientUserWrapper result = (patient != null) ? new PatientUserWrapper(patient) : null;
		return result;
	}

	public Stream<LinkWrapper> getLinksStream() {
		return LinkWrapper.streamOf(json.optJSONArray("links"));
	}
}
