/*
 * Reads a MEDDI patient's personal data from a JSON object. It covers identity, insurance, address
 * and contact fields, plus an archive time, all returned as strings.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

/** Personal data of a MEDDI patient.
 */
public class PatientUserWrapper extends GenericInputWrapper {

	public PatientUserWrapper(JSONObject json) {
		super(json);
	}

	/**
	 * id and userId are separate keys, and each getter reads only its own key.
	 */
	public String getId() {
		return json.optString("id");
	}

	/**
	 * ImportPatientOutputWrapper takes the patient id from the user's id key, not from this userId
	 * key.
	 */
	public String getUserId() {
		return json.optString("userId");
	}

	public String getFirstName() {
		return json.optString("firstName");
	}

	public String getLastName() {
		return json.optString("lastName");
	}

	/**
	 * The birth date comes back as the raw MEDDI string; PatientInputBuilder does the conversion
	 * only in the other direction.
	 */
	public String getBirthDate() {
		return json.optString("birthDate");
	}

	public String getBirthNumber() {
		return json.optString("birthNumber");
	}

	public String getInsuranceNumber() {
		return json.optString("insuranceNumber");
	}

	/**
	 * This key holds the value that PatientInputBuilder fills from the AIS zp field.
	 */
	public String getInsuranceCompanyCode() {
		return json.optString("insuranceCompanyCode");
	}

	public String getStreet() {
		return json.optString("street");
	}

	public String getGuideNumber() {
		return json.optString("guideNumber");
	}

	/**
	 * This key holds the house number from the AIS side.
	 */
	public String getDescriptiveNumber() {
		return json.optString("descriptiveNumber");
	}

	public String getCity() {
		return json.optString("city");
	}

	public String getPostCode() {
		return json.optString("postCode");
	}

	public String getContactEmail() {
		return json.optString("contactEmail");
	}

	public String getContactPhone() {
		return json.optString("contactPhone");
	}

	/**
	 * The archive time is a raw string and is not interpreted here.
	 */
	public String getArchivedAt() {
		return json.optString("archivedAt");
	}
}
