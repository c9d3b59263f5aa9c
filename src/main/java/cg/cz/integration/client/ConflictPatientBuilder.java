/*
 * Assembles the JSON description of one patient for the client by writing into the inherited json
 * object. Setters can be called in any order, and calling one again overwrites its key.
 * importFromMeddiPatientUser copies the flat personal and contact fields from a
 * PatientUserWrapper. The other setters add URLs, links, the archive flag, the pac and prac values
 * and the cloud status. setG2PatientDetail fills a second instance of this builder from a G2
 * record, so "g2patient" has the same field layout as the outer object.
 */
package cg.cz.integration.client;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;
import cg.cz.integration.server.meddi.dto.PatientUserWrapper;
import cg.cz.support.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConflictPatientBuilder extends GenericBuilder
{

	public void importFromMeddiPatientUser(PatientUserWrapper patient)
	{
		// A null patient leaves the builder untouched, so none of the keys below are written.
		if (patient != null)
		{
			String id = patient.getId();
			// An id that is null or empty is replaced by the user id, so a patient with id "" and
			// user id "u1" is written with id "u1".
			if (id == null || "".equals(id))
			{
				id = patient.getUserId();
			}
			
			json.put("id", JSONHelper.NormalizeNull(id));
			
			json.put("firstName", JSONHelper.NormalizeNull(patient.getFirstName()));
			json.put("lastName", JSONHelper.NormalizeNull(patient.getLastName()));

			json.put("birthDate", JSONHelper.NormalizeNull(patient.getBirthDate()));
			json.put("birthNumber", JSONHelper.NormalizeNull(patient.getBirthNumber()));
			json.put("insuranceNumber", JSONHelper.NormalizeNull(patient.getInsuranceNumber()));
			json.put("insuranceCompanyCode", JSONHelper.NormalizeNull(patient.getInsuranceCompanyCode()));
			json.put("street", JSONHelper.NormalizeNull(patient.getStreet()));
			json.put("guideNumber", JSONHelper.NormalizeNull(patient.getGuideNumber()));
			json.put("descriptiveNumber", JSONHelper.NormalizeNull(patient.getDescriptiveNumber()));
			json.put("city", JSONHelper.NormalizeNull(patient.getCity()));
			json.put("postCode", JSONHelper.NormalizeNull(patient.getPostCode()));
			json.put("contactEmail", JSONHelper.NormalizeNull(patient.getContactEmail()));
			json.put("phone", JSONHelper.NormalizeNull(patient.getContactPhone()));

			// The whole source object is kept under "user" next to the flattened copies above.
			json.put("user", patient.toJson());
		}
	}

	public void setUrl(String url)
	{
		json.put("url", url);
	}

	public void setId(String patientId)
	{
		json.put("id", JSONHelper.NormalizeNull(patientId));
	}

	public boolean getIsArchived()
	{
		// Returns false when the key was never set, for example before setIsArchived is called.
		return json.optBoolean("isArchived", false);
	}

	public void setIsArchived(boolean isArchived)
	{
		json.put("isArchived", isArchived);
	}

	public void setPac(JSONObject aisPatient)
	{
		String pac = null;
		String prac = null;
		
		// With no AIS patient, both keys are still written from null. A present object that lacks
		// a key gives the empty string from optString.
		if (aisPatient != null)
		{
			pac = aisPatient.optString("pac");
			prac = aisPatient.optString("prac");
		}

		json.put("pac", JSONHelper.NormalizeNull(pac));
		json.put("prac", JSONHelper.NormalizeNull(prac));
	}

	public void setLinks(JSONArray links)
	{
		json.put("links", links);
	}

	public void setUrlCreateEvent(String url)
	{
		json.put("urlcreateevent", url);
	}
	
	public void setG2PatientDetail(GetPacsIVItemOutputWrapper g2Patient)
	{
		// User
		{
			PatientInputBuilder input = new PatientInputBuilder();

			input.importPatientInputMeddiDocument(g2Patient);
		
			// A separate builder keeps the G2 data in its own object, so its id and names do not
			// overwrite the outer patient's keys. The input builder turns the G2 record into the
			// same PatientUserWrapper shape used for the cloud patient.
			ConflictPatientBuilder conflictPatientBuilder = new ConflictPatientBuilder();
			PatientUserWrapper patientUser =  new PatientUserWrapper(input.build());

			conflictPatientBuilder.importFromMeddiPatientUser(patientUser);

			json.put("g2patient", conflictPatientBuilder.build());
		}

	}

	public void setCloudPatientStatus(String status)
	{
		json.put("cloudPatientStatus", JSONHelper.NormalizeNull(status));
	}

}
