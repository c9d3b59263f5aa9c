/*
 * Builds the JSON body of a MEDDI patient from the AIS patient of a G2 GetPacsIV item. It copies
 * personal, insurance, address and contact fields into the builder's json. An id can be set
 * separately with setId.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.PatientWrapper;
import cg.cz.integration.server.meddi.MeddiHelper;

/** MEDDI patient (patient user) made from the AIS patient of G2 GetPacsIV.
 */
public class PatientInputBuilder extends GenericBuilder {

	public void importPatientInputMeddiDocument(GetPacsIVItemOutputWrapper g2Patient) {
		// A null item, or one without a patient, leaves the JSON untouched and writes no fields.
		PatientWrapper patient = (g2Patient != null) ? g2Patient.getPatient() : null;
		if (patient != null) {
			json.put("firstName", patient.getFirstName());
			json.put("lastName", patient.getLastName());
			// Only the birth date is converted, through MeddiHelper; every other field is copied
			// as it is.
			json.put("birthDate", MeddiHelper.transformMdateToMeddidate(patient.getBirthDate()));
			json.put("birthNumber", patient.getBirthNumber());
			json.put("insuranceNumber", patient.getInsuranceNumber());
			// The source names differ here: getZp fills insuranceCompanyCode, and getHouseNumber
			// fills descriptiveNumber just below.
			json.put("insuranceCompanyCode", patient.getZp());
			json.put("street", patient.getStreet());
			json.put("guideNumber", patient.getGuideNumber());
			json.put("descriptiveNumber", patient.getHouseNumber());
			json.put("city", patient.getCity());
			json.put("postCode", patient.getPostCode());
			json.put("contactEmail", patient.getContactEmail());
			json.put("contactPhone", patient.getContactPhone());
		}
	}

	public void setId(String id) {
		json.put("id", id);
	}
}
