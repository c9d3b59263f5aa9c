/*
 * Builds case and event items for the answers to the AIS from MEDDI wrappers and appends them to
 * named arrays of a JSON answer, creating each array on first use. Every item keeps the raw MEDDI
 * JSON under "meddi" and flattens chosen fields through NormalizeNull and UTC-to-local date
 * conversion. When given, it also copies pac and prac from the AIS patient and zam from the AIS
 * doctor. Links of MEDDI resources become url keys through addUrlToObject, which other builders
 * call as well.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.dto.CalendarWrapper;
import cg.cz.integration.server.meddi.dto.CaseWrapper;
import cg.cz.integration.server.meddi.dto.EventWrapper;
import cg.cz.integration.server.meddi.dto.LinkWrapper;
import cg.cz.integration.server.meddi.dto.MemberUserWrapper;
import cg.cz.integration.server.meddi.dto.MemberWrapper;
import cg.cz.integration.server.meddi.dto.PatientUserWrapper;
import cg.cz.support.JSONHelper;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Items of the answers to the AIS shared by the builders: cases, events, links of MEDDI resources.
 */
public class Helper
{

	/** Appends a MEDDI case to the "case" array; the AIS patient, patient, AIS doctor and doctor detail may be null. */
	public static void appendCase(
		JSONObject json,
		CaseWrapper caseWrapper,
		JSONObject aisPatient,
		PatientUserWrapper patient,
		JSONObject aisDoctor,
		String patientId,
		MemberWrapper doctorDetail)
	{
		JSONObject caseObject = new JSONObject();
		caseObject.put("meddi", caseWrapper.toJson());
		addUrlToObject(caseObject, caseWrapper.getLinksStream(), null);
		caseObject.put("title", JSONHelper.NormalizeNull(caseWrapper.getTitle()));
		caseObject.put("status", JSONHelper.NormalizeNull(caseWrapper.getStatus()));
		caseObject.put("dat", JSONHelper.utcToLocalDateTime(caseWrapper.getCreatedAt()));
		caseObject.put("datfinished", JSONHelper.utcToLocalDateTime(caseWrapper.getFinishedAt()));
		// A patientId given by the caller takes precedence; only when it is null is the case's own
		// patient id used.
		caseObject.put("patientid", JSONHelper.NormalizeNull((patientId != null) ? patientId : caseWrapper.getPatientId()));
		putPatient(caseObject, aisPatient, patient);
		putDoctor(caseObject, aisDoctor);
		// Without a doctor detail the item still gets zam from putDoctor but no "doctor" object.
		if (doctorDetail != null)
		{
			caseObject.put("doctor", buildMember(doctorDetail));
		}

		// appendItem creates the "case" array on the first call, so repeated calls on the same
		// answer collect every case in one array.
		appendItem(json, "case", caseObject);
	}

	/** Appends a MEDDI event to the "event" array; the calendar, AIS patient, patient and AIS doctor may be null. */
	public static void appendEvent(
		JSONObject json,
		EventWrapper event,
		CalendarWrapper calendar,
		JSONObject aisPatient,
		PatientUserWrapper patient,
		JSONObject aisDoctor)
	{
		JSONObject eventObject = new JSONObject();
		eventObject.put("meddi", event.toJson());
		addUrlToObject(eventObject, event.getLinksStream(), null);
		eventObject.put("title", JSONHelper.NormalizeNull(event.getTitle()));
		eventObject.put("dat", JSONHelper.utcToLocalDateTime(event.getStartAt()));
		eventObject.put("datend", JSONHelper.utcToLocalDateTime(event.getEndAt()));
		eventObject.put("patientid", JSONHelper.NormalizeNull(event.getPatientId()));
		// Without a calendar both calendar keys are still written, each as NormalizeNull(null), so
		// the item shape does not depend on the calendar.
		eventObject.put("calendartype", JSONHelper.NormalizeNull((calendar != null) ? calendar.getType() : null));
		eventObject.put("calendarname", JSONHelper.NormalizeNull((calendar != null) ? calendar.getName() : null));
		putPatient(eventObject, aisPatient, patient);
		putDoctor(eventObject, aisDoctor);

		appendItem(json, "event", eventObject);
	}

	/** Href of the first link of the relation, null when there is none. */
	public static String urlFromLinkStream(Stream<LinkWrapper> links, String rel)
	{
		// rel must not be null, since rel.equals is called on it; only the first link of the
		// relation counts, and the stream is consumed.
		String result = links
			.filter(l -> rel.equals(l.getRel()))
			.map(LinkWrapper::getHref)
			.findFirst()
			.orElse(null);
		return result;
	}

	/** rel null: every link as "url" + its relation in lower case; else "url": the href of that relation. */
	public static void addUrlToObject(JSONObject jsonObject, Stream<LinkWrapper> links, String rel)
	{
		if (rel == null)
		{
			// Each key is trimmed and lower-cased, e.g. relation " Self " gives "urlself"; two
			// links with the same relation share a key, so the later put overwrites the earlier
			// one.
			links.forEach(link -> jsonObject.put("url" + link.getRel().trim().toLowerCase(), link.getHref()));
		}
		else
		{
			// In this mode the "url" key is written even when no link matches, holding
			// NormalizeNull(null).
			jsonObject.put("url", JSONHelper.NormalizeNull(urlFromLinkStream(links, rel)));
		}
	}

	/**
	 * Flattens a MEDDI member. When the member has no user, first name, last name and email are
	 * each NormalizeNull(null). Roles keep only each role's key, and the raw member stays under
	 * "meddi".
	 */
	static JSONObject buildMember(MemberWrapper member)
	{
		JSONObject result = new JSONObject();
		MemberUserWrapper user = member.getUser();
		result.put("id", JSONHelper.NormalizeNull(member.getId()));
		result.put("userid", JSONHelper.NormalizeNull(member.getUserId()));
		result.put("firstname", JSONHelper.NormalizeNull((user != null) ? user.getFirstName() : null));
		result.put("lastname", JSONHelper.NormalizeNull((user != null) ? user.getLastName() : null));
		result.put("email", JSONHelper.NormalizeNull((user != null) ? user.getEmail() : null));
		JSONArray roles = new JSONArray();
		member.getRoleStream().forEach(r -> roles.put(r.getKey()));
		result.put("roles", roles);
		result.put("meddi", member.toJson());
		return result;
	}

	/**
	 * pac and prac are always written: from the AIS patient, where a missing key yields "" from
	 * optString, or NormalizeNull(null) without one. The MEDDI patient object is added only when
	 * given.
	 */
	private static void putPatient(JSONObject item, JSONObject aisPatient, PatientUserWrapper patient)
	{
		item.put("pac", JSONHelper.NormalizeNull((aisPatient != null) ? aisPatient.optString("pac") : null));
		item.put("prac", JSONHelper.NormalizeNull((aisPatient != null) ? aisPatient.optString("prac") : null));
		if (patient != null)
		{
			ConflictPatientBuilder patientBuilder = new ConflictPatientBuilder();
			patientBuilder.importFromMeddiPatientUser(patient);
			item.put("patient", patientBuilder.build());
		}
	}

	private static void putDoctor(JSONObject item, JSONObject aisDoctor)
	{
		// zam is always written, so items without an AIS doctor still carry the key.
		item.put("zam", JSONHelper.NormalizeNull((aisDoctor != null) ? aisDoctor.optString("zam") : null));
	}

	private static void appendItem(JSONObject json, String name, JSONObject item)
	{
		// optJSONArray returns null when the key is missing or holds a non-array, and in both
		// cases a new array is put in its place.
		JSONArray jsonArray = json.optJSONArray(name);
		if (jsonArray == null)
		{
			jsonArray = new JSONArray();
			json.put(name, jsonArray);
		}
		jsonArray.put(item);
	}
}
