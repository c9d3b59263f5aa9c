/*
 * Builds the response for one patient: its status, the patient detail with its G2 counterpart, and
 * arrays of cases, events, documents, prescriptions, questionnaires and documentation files. Each
 * append reads the array under its key, creates and stores it on first use, and adds one entry, so
 * entries keep call order. Documents, prescriptions and questionnaires keep their full source JSON
 * under "meddi", next to a few flattened fields and the URLs that Helper adds.
 */
package cg.cz.integration.client;

import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.server.meddi.dto.CalendarWrapper;
import cg.cz.integration.server.meddi.dto.CaseWrapper;
import cg.cz.integration.server.meddi.dto.DocumentWrapper;
import cg.cz.integration.server.meddi.dto.EventWrapper;
import cg.cz.integration.server.meddi.dto.GetPatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.PrescriptionWrapper;
import cg.cz.integration.server.meddi.dto.QuestionnaireWrapper;
import cg.cz.support.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPatientOutputBuilder extends GenericOutputBuilder
{

	public void setStatus(String status)
	{
		json.put("status", status);
	}

	public void appendCase(CaseWrapper caseWrapper)
	{
		// Unlike the doctor response, no AIS or patient context is forwarded: all five extra
		// arguments are null.
		Helper.appendCase(this.json, caseWrapper, null, null, null, null, null);
	}

	public void setPatientDetail(GetPatientOutputWrapper patient,
		GetPacsIVItemOutputWrapper g2Patient)
	{
		// patient must be non-null. Its user supplies the base fields, and the URLs for the rels
		// "self" and "createEvent" are looked up in its links.
		ConflictPatientBuilder conflictPatientBuilder = new ConflictPatientBuilder();
		conflictPatientBuilder.importFromMeddiPatientUser(patient.getUser());
		conflictPatientBuilder.setUrl(Helper.urlFromLinkStream(patient.getLinksStream(), "self"));
		conflictPatientBuilder.setLinks(patient.getLinks());
		conflictPatientBuilder.setUrlCreateEvent(Helper.urlFromLinkStream(patient.getLinksStream(), "createEvent"));
		// The G2 record is nested under "g2patient" inside the patient object, not at the top
		// level of the response.
		conflictPatientBuilder.setG2PatientDetail(g2Patient);
		
		conflictPatientBuilder.setCloudPatientStatus(patient.getStatus());
		
		json.put("patient", conflictPatientBuilder.build());
	}

	public void appendEvent(EventWrapper event, CalendarWrapper calendar)
	{
		Helper.appendEvent(json, event, calendar, null, null, null);
	}

	public void appendDocument(DocumentWrapper document)
	{
		JSONArray documentArray = json.optJSONArray("document");
		if (documentArray == null)
		{
			documentArray = new JSONArray();
			json.put("document", documentArray);
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("meddi", document.toJson());
		// The creation time goes through JSONHelper.utcToLocalDateTime before it is stored as
		// "dat"; questionnaires use the same conversion.
		jsonObject.put("dat", JSONHelper.utcToLocalDateTime(document.getCreatedAt()));
		jsonObject.put("title", JSONHelper.NormalizeNull(document.getTitle()));
		Helper.addUrlToObject(jsonObject, document.getLinksStream(), "pdf");
		jsonObject.put("type", JSONHelper.NormalizeNull(document.getType()));

		documentArray.put(jsonObject);
		
	}

	public void appendPrescription(PrescriptionWrapper prescription)
	{
		JSONArray prescriptionArray = json.optJSONArray("prescription");
		if (prescriptionArray == null)
		{
			prescriptionArray = new JSONArray();
			json.put("prescription", prescriptionArray);
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("meddi", prescription.toJson());
		// Prescriptions and questionnaires pass null as the rel to Helper.addUrlToObject, while
		// documents pass "pdf".
		Helper.addUrlToObject(jsonObject, prescription.getLinksStream(), null);

		prescriptionArray.put(jsonObject);
		
	}

	public void appendQuestionnaire(QuestionnaireWrapper questionnaire)
	{
		JSONArray questionnaireArray = json.optJSONArray("questionnaire");
		if (questionnaireArray == null)
		{
			questionnaireArray = new JSONArray();
			json.put("questionnaire", questionnaireArray);
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("meddi", questionnaire.toJson());
		Helper.addUrlToObject(jsonObject, questionnaire.getLinksStream(), null);
		jsonObject.put("dat", JSONHelper.utcToLocalDateTime(questionnaire.getCreatedAt()));
		jsonObject.put("title", JSONHelper.NormalizeNull(questionnaire.getTitle()));

		questionnaireArray.put(jsonObject);
		
	}

	public void appendDocumentationFile(DocumentationFileBuilder file)
	{
		JSONArray documentationFileArray = json.optJSONArray("documentationfile");
		if (documentationFileArray == null)
		{
			documentationFileArray = new JSONArray();
			json.put("documentationfile", documentationFileArray);
		}

		// The file builder is built at the moment it is appended, and the array stores that
		// result.
		documentationFileArray.put(file.build());
	}
	
}
