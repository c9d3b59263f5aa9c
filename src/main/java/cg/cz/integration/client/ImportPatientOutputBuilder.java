/*
 * Extends the patient answer with an import conflict, setting status conflict. It adds the AIS
 * patient under originalpatient and the conflicting MEDDI patients as an array under
 * conflictpatient.
 */
package cg.cz.integration.client;

import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;
import cg.cz.integration.server.meddi.dto.PatientUserWrapper;

import org.json.JSONArray;

public class ImportPatientOutputBuilder extends GetPatientOutputBuilder
{

	/** The AIS patient whose import found conflicting MEDDI patients. */
	public void setOriginalPatient(GetPacsIVItemOutputWrapper originalPatient)
	{
		// The AIS record is turned into a MEDDI patient input document and read back as a MEDDI
		// patient user. That way originalpatient takes the same shape as each conflictpatient
		// entry.
		PatientInputBuilder input = new PatientInputBuilder();
		input.importPatientInputMeddiDocument(originalPatient);

		ConflictPatientBuilder conflictPatientBuilder = new ConflictPatientBuilder();
		conflictPatientBuilder.importFromMeddiPatientUser(new PatientUserWrapper(input.build()));

		json.put("originalpatient", conflictPatientBuilder.build());
		setStatus("conflict");
	}

	public void addConflictPatient(ConflictPatientBuilder conflictPatient)
	{
		// The array is created on the first call; later calls append to it in call order.
		JSONArray jsonArray = json.optJSONArray("conflictpatient");
		if (jsonArray == null)
		{
			jsonArray = new JSONArray();
			json.put("conflictpatient", jsonArray);
		}
		jsonArray.put(conflictPatient.build());
	}
}
