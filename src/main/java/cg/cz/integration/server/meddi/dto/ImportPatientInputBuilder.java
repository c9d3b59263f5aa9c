/*
 * Builds one patient entry for a bulk import: flags for the invitation e-mail and for conflict
 * handling, plus the patient object built from a PatientInputBuilder.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;

public class ImportPatientInputBuilder extends GenericBuilder {

	public ImportPatientInputBuilder() {
	}


	public void setSendEmailInvitation(boolean value) {
		json.put("sendEmailInvitation", value);
	}

	public void setIgnoreConflict(boolean value) {
		json.put("ignoreConflict", value);
	}

	/**
	 * Stores the built patient under "patient"; calling this again replaces the previous one.
	 */
	public void importPatientInputMeddiDocument(PatientInputBuilder patientInputBuilder) {
		json.put("patient", patientInputBuilder.build());
	}



}
