/*
 * Builds the response returned for a doctor: user and workplace details, status, and arrays of
 * cases, events and calendars. It also holds a patientsImportStatus object describing the last
 * patient import. Helper formats case and event entries with the AIS and cloud context passed in,
 * while calendars and the import status are formatted here. Each append adds to an array kept in
 * the json object, so calls accumulate.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.dto.CalendarWrapper;
import cg.cz.integration.server.meddi.dto.CaseWrapper;
import cg.cz.integration.server.meddi.dto.EventWrapper;
import cg.cz.integration.server.meddi.dto.LinkWrapper;
import cg.cz.integration.server.meddi.dto.MemberWrapper;
import cg.cz.integration.server.meddi.dto.PatientUserWrapper;
import cg.cz.integration.server.meddi.pojo.FoundBadRequest;
import cg.cz.integration.server.meddi.pojo.FoundCollision;
import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;
import cg.cz.support.JSONHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDoctorOutputBuilder extends GenericOutputBuilder
{
	public void setUserDetail(UserDetailOutputBuilder builder)
	{
		json.put("userdetail", JSONHelper.NormalizeNull(builder.build()));
	}

	public void setStatus(String status)
	{
		json.put("status", status);
	}

	public void appendCase(
		CaseWrapper caseWrapper,
		JSONObject aisPatient,
		PatientUserWrapper patient,
		JSONObject aisDoctor,
		String patientId,
		MemberWrapper doctorDetail)
	{
		// All context arguments are forwarded so that Helper can use them for the case entry: AIS
		// patient, patient user, AIS doctor, patient id and member detail.
		Helper.appendCase(
			this.json,
			caseWrapper,
			aisPatient,
			patient,
			aisDoctor,
			patientId,
			doctorDetail);
	}

	public void appendEvent(
		EventWrapper event,
		CalendarWrapper calendar,
		JSONObject aisPatient,
		PatientUserWrapper patient,
		JSONObject aisDoctor)
	{
		Helper.appendEvent(
			json,
			event,
			calendar,
			aisPatient,
			patient,
			aisDoctor);
	}

	public void setWorkplaceDetail(WorkplaceDetailOutputBuilder builder)
	{
		json.put("workplacedetail", JSONHelper.NormalizeNull(builder.build()));
	}

	public void appendCalendar(CalendarWrapper calendar)
	{
		JSONArray jsonArray = json.optJSONArray("calendar");
		if (jsonArray == null)
		{
			jsonArray = new JSONArray();
			json.put("calendar", jsonArray);
		}

		JSONObject calendarObject = new JSONObject();
		// Each link becomes a key made of "url" plus its rel, trimmed and lower-cased, so rel "
		// createEvent" gives "urlcreateevent". If two links share a rel, the later href is kept.
		// Every link needs a non-null rel.
		LinkWrapper[] links = calendar.getLinksStream().toArray(LinkWrapper[]::new);
		{
			for (LinkWrapper link : links)
			{
				String attrName = "url" + link.getRel().trim().toLowerCase();
				calendarObject.put(attrName, link.getHref());
			}
		}
		calendarObject.put("type", calendar.getType());
		calendarObject.put("name", calendar.getName());
		
		// The complete calendar JSON is also kept under "meddi" next to the flattened fields.
		calendarObject.put("meddi", calendar.toJson());
		
		jsonArray.put(calendarObject);
	}

	public void setCollisionPacs(IPatientImportProblem[] patientImportProblems,
		Exception ex,
		Long countNotImportedJobs,
		LocalDateTime dateLastImportedJobs,
		String progressMessage)
	{
		// An existing status object is reused and updated. Keys that this call does not set stay
		// as they were, such as an earlier patientCollisions array when no problems are passed
		// now.
		JSONObject patientsImportStatus = json.optJSONObject("patientsImportStatus");
		if (patientsImportStatus == null)
		{
			patientsImportStatus = new JSONObject();
		}

		patientsImportStatus.put("error", ex != null);
		patientsImportStatus.put("message", JSONHelper.NormalizeNull((ex != null) ? ex.getMessage() : null));

		// A null or empty problem array adds no patientCollisions key. Every problem gets pac and
		// type.
		if (patientImportProblems != null && patientImportProblems.length > 0)
		{
			JSONArray collisionPacsArray = new JSONArray();
			for (IPatientImportProblem patientImportProblem : patientImportProblems)
			{
				JSONObject collisionObject = new JSONObject();
				collisionObject.put("pac", patientImportProblem.getPacId());
				collisionObject.put("type", patientImportProblem.getType());
				
				// A collision records how many conflicting patients exist and their ids, and a bad
				// request records its problem text. Any other IPatientImportProblem type keeps
				// only pac and type.
				if (patientImportProblem instanceof FoundCollision)
				{
					FoundCollision collisionPac = (FoundCollision)patientImportProblem;
					collisionObject.put("conflictCount", collisionPac.getConflictCount());

					JSONArray patientIds = new JSONArray();
					for (String conflictPatientId : collisionPac.getConflictPatientIds())
					{
						patientIds.put(conflictPatientId);
					}
					collisionObject.put("conflictPatientIds", patientIds);					
				}
				else if (patientImportProblem instanceof FoundBadRequest)
				{
					FoundBadRequest badRequest = (FoundBadRequest)patientImportProblem;
					collisionObject.put("problem", badRequest.getProblem());					
				}
				
				collisionPacsArray.put(collisionObject);
			}
			patientsImportStatus.put("patientCollisions", collisionPacsArray);
		}

		patientsImportStatus.put("countNotImportedJobs", JSONHelper.NormalizeNull(countNotImportedJobs));

		String dateLastImportedJobsText = null;
		if (dateLastImportedJobs != null)
		{
			// The pattern drops fractional seconds and carries no zone, so a time with nanoseconds
			// is written to whole seconds.
			DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			dateLastImportedJobsText = formater.format(dateLastImportedJobs);
		}

		patientsImportStatus.put("dateLastImportedJobs", JSONHelper.NormalizeNull(dateLastImportedJobsText));
		// This value is not normalized like the others: a null message makes JSONObject.put remove
		// the key.
		patientsImportStatus.put("progressMessage", progressMessage);
		json.put("patientsImportStatus", patientsImportStatus);
	}
}
