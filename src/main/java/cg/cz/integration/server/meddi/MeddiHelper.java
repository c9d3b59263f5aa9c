package cg.cz.integration.server.meddi;

import cg.cz.integration.client.GetDoctorOutputBuilder;
import cg.cz.integration.client.UserDetailOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.server.meddi.dto.ConflictPatientWrapper;
import cg.cz.integration.server.meddi.dto.GetMembersOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetUserOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientInputBuilder;
import cg.cz.integration.server.meddi.dto.MemberWrapper;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;
import cg.cz.integration.server.meddi.dto.PatientUserWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless static helpers for building Meddi calls and interpreting their JSON. The only field is
 * the logger.
 */
public class MeddiHelper {

	private final static Logger logger = LoggerFactory.getLogger(MeddiHelper.class);

	/**
	 * Repeat guard protection for external user selection.
	 * @param aisType ais type
	 * @return proper ais based limit value
	 */
	public static int determineLimit(String aisType) {
		int result = 0;
		// Poznámka:
		// Pro ostatní typy stále vrací limit "50".
		switch (aisType) {
			case "MEDICUS":
				result = 1000;
				break;
			default:
				result = 50;
		}
		return result;
	}

	/**
	 * Transform mDate string date to date string with delimiter.
	 * @param birthDate mdate
	 * @return meddi date
	 */
	public static String transformMdateToMeddidate(String birthDate) {
		String meddiBirthDate = null;
		// Only an input of exactly 8 characters is reformatted, e.g. "19800131" becomes
		// "1980-01-31". Digits are not checked, and any other length or null returns null.
		if (birthDate != null && birthDate.length() == 8) {
			meddiBirthDate = String.format("%s-%s-%s", birthDate.substring(0, 4), birthDate.substring(4, 6), birthDate.substring(6, 8));
		}
		return meddiBirthDate;
	}

	/**
	 * Build URL path for target meddi call.
	 * @param meddiHostname meddi hostname
	 * @param refUrl ref url
	 * @param params replacable parameters in the url
	 * @return full url path for connect
	 */
	public static String buildTargetUrl(String meddiHostname, String refUrl, Set<Entry<String, String>> params) {
		String transformedRefUrl = refUrl;
		if (params != null) {
			// String.replace substitutes literally, not as a regex, and replaces every occurrence.
			// Entries apply in set iteration order, so a value containing another key could be
			// substituted again.
			for (Entry<String, String> entry : params){
				// A null value is inserted as the text "null".
				transformedRefUrl = transformedRefUrl.replace(entry.getKey(), (entry.getValue() == null) ? "null" : entry.getValue());
			}
		}
		// refUrl is appended directly after the hostname, so it must carry its own leading slash.
		String result = "https://" + meddiHostname + transformedRefUrl;
		return result;
	}

	/**
	 * Parse meddi invitation response attribute that represent invitation id.
	 * @param json response
	 * @param attr attribute
	 * @return invitation id
	 */
	public static String extractIdFromInvitationResult(String json, String attr) {
		JSONObject jsonObject = new JSONObject(json);
		// A missing "result" array or attribute throws JSONException. An empty array makes
		// optJSONObject return null and the next line fails with NullPointerException. Only the
		// first element is read.
		JSONArray jsonArray = jsonObject.getJSONArray("result");
		JSONObject resultObject = jsonArray.optJSONObject(0);
		String result = resultObject.getString(attr);
		return result;
	}

	/**
	 * Build extra headers for Meddi call.
	 * @param integrationValues integration values
	 * @param apiKeyResolver api key resolver
	 * @return extra headers
	 */
	public static Set<Entry<String, String>> buildExtraHeaders(IntegrationValues integrationValues, IApiKeyResolver apiKeyResolver) {
		HashMap<String, String> extraHeaders = new HashMap<>();
		extraHeaders.put("apikey", apiKeyResolver.resolveApiKey());
		extraHeaders.put("Authorization", buildBearerToken(integrationValues.getUserToken()));
		// The returned set is a view of the map, not a copy.
		Set<Entry<String, String>> result = extraHeaders.entrySet();
		return result;
	}

	/**
	 * Resolve api key supplier interface
	 */
	public interface IApiKeyResolver {
		/**
		 * Resolve correct meddi API KEY value.
		 * @return meddi API KEY
		 */
		String resolveApiKey();
	}

	/**
	 * Build for bearer token string value.
	 * @param userToken user token
	 * @return string value
	 */
	public static String buildBearerToken(String userToken) {
		// A null token yields "Bearer null".
		String result = "Bearer " + userToken;
		return result;
	}

	/**
	 * Generate possible role ids based on role
	 * @param userWrapper from json
	 * @return string array that represent it
	 */
	public static String[] generateRoleIds(UserWrapper userWrapper) {
		String nurse = "1516376a-fcdc-4988-95e4-eaa976d08a5e";
		String admin = "e970a93b-fdf6-4100-bb5a-198d0c7419ee";
		String manager = "c010551e-35e5-47db-97df-8e4e227f8051";
		String doctor = "468c74be-4782-4331-aaf8-a3f261046ee6";

		// "S" maps to one id, "V" to three, "L" to one. Any other role yields an empty array, and
		// a null role throws NullPointerException in the switch.
		List<String> roleIds = new ArrayList<>();

		String role = userWrapper.getRole();
		switch (role) {
			case "S": // sestra
				roleIds.add(nurse);
				break;
			case "V":
				roleIds.add(admin);
				roleIds.add(manager);
				roleIds.add(doctor);
				break;
			case "L": // lékař
				roleIds.add(doctor);
				break;
		}

		String[] result = roleIds.toArray(new String[roleIds.size()]);
		return result;
	}

	/**
	 * Is conlfict patient similar or not.
	 * @param importPatientInputBuilder input data
	 * @param conflictPatient conflict data
	 * @return true = patients are similar
	 */
	public static boolean isConflictPatientSimilar(ImportPatientInputBuilder importPatientInputBuilder, ConflictPatientWrapper conflictPatient) {
        // Returns false unless the conflict patient, its user and that user's id are all present.
        boolean result = false;
		if (conflictPatient != null) {
			PatientUserWrapper conflictPatientUser = conflictPatient.getUser();
			if (conflictPatientUser != null) {
				String conflictPatientId = conflictPatientUser.getId();
				if (conflictPatientId != null) {
					JSONObject inputObject = importPatientInputBuilder.build();
					// Re-parsing from a string gives independent copies. The purge and key
					// removals below then never alter the builder's output or the wrapper's JSON.
					// A missing "patient" object throws NullPointerException here.
					JSONObject patientObject = new JSONObject(inputObject.optJSONObject("patient").toString());
					purgeEmptyAttributes(patientObject);
					JSONObject conflictPatientObject = new JSONObject(conflictPatientUser.toJson().toString());
					purgeEmptyAttributes(conflictPatientObject);
					if (isPatientSimilar(patientObject, conflictPatientObject)) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Purge empty attributes in json object.
	 * @param object of json
	 */
	private static void purgeEmptyAttributes(JSONObject object) {
		Set<String> attributes = object.keySet();
		// Iterates over an array copy of the keys because removing from the live key set while
		// iterating it would fail. Nested objects are purged recursively but stay even if left
		// empty, and arrays are not touched.
		for (String attribute : attributes.toArray(new String[attributes.size()])){
			JSONObject child = object.optJSONObject(attribute);
			if (child != null) {
				purgeEmptyAttributes(child);
			}
			else if (object.isNull(attribute) || "".equals(object.optString(attribute))) {
				object.remove(attribute);
			}
		}
	}

	/**
	 * Is patient similar ? Compare attributes of local and external user.
	 * @param patientObject jsonObject of input patient
	 * @param conflictPatientObject jsonObject of conflict patient
	 * @return true = patients are similar
	 */
	private static boolean isPatientSimilar(JSONObject patientObject, JSONObject conflictPatientObject) {
		boolean result = false;
		// The conflict patient's id never counts as a difference. This mutates the caller's
		// object.
		conflictPatientObject.remove("id");
		if (patientObject != null) {
			// Ignore diff in birthDate
			if (patientObject.has("birthDate")) {
				patientObject.remove("birthDate");
			}
			if (conflictPatientObject.has("birthDate")) {
				conflictPatientObject.remove("birthDate");
			}

			// similar() requires identical key sets with equal values, so an extra non-empty
			// attribute on either side makes the patients differ.
			if (patientObject.similar(conflictPatientObject)){
				result = true;
			}
			else {
				// Both full patient objects are logged at info level.
				logger.info("Kolizní pacient se odlišuje od požadovaného.");
				logger.info(String.format("vstupni: %s", patientObject));
				logger.info(String.format("kolizni: %s", conflictPatientObject));
			}
		}
		return result;
	}

	/**
	 * Ignore case typical key generator for sorting.
	 * @param patientImportItem patient import item
	 * @return key for sort set
	 */
	public static String determineSortKey(PatientImportItemOutputWrapper patientImportItem) {
		// Handles two shapes: data.data[0].user, or the names directly under data. If the array
		// exists but lacks a user, the key stays "".
		String lastName = "";
		String firstName = "";
		JSONObject json = patientImportItem.toJson();
		if (json != null) {
				JSONObject data = json.optJSONObject("data");
				if (data != null) {
					JSONArray dataArray = data.optJSONArray("data");
					if (dataArray != null) {
						JSONObject dataItem = dataArray.optJSONObject(0);
						if (dataItem != null) {
							JSONObject user = dataItem.optJSONObject("user");
							if (user != null){
								lastName = user.optString("lastName");
								firstName = user.optString("firstName");
							}
						}
					}
					else {
						lastName = data.optString("lastName");
						firstName = data.optString("firstName");
					}
				}
			}

		StringBuilder sb = new StringBuilder();
		if (lastName != null) {
			sb.append(lastName);
		}
		// The space is added only when both parts are non-empty, e.g. "Novák" and "Jan" give
		// "NOVÁK JAN", and "Jan" alone gives "JAN".
		if (firstName != null && firstName.length() > 0 && sb.length() > 0) {
			sb.append(" ");
		}
		if (firstName != null) {
			sb.append(firstName);
		}
		// Upper-casing uses the default locale.
		String result = sb.toString().toUpperCase();
		return result;
	}

	/**
	 * Resolve current meddi user detail
	 * @param getDoctorOutputBuilder get doctor response
	 * @param integrationValues integration values
	 * @param meddiCaller interface to call
	 * @return consolidated data
	 * @throws IOException in case of IO error
	 */
	public static ConsolidatedUserOutput resolveCurrentMeddiUserDetail(GetDoctorOutputBuilder getDoctorOutputBuilder, IntegrationValues integrationValues, IMeddiCaller meddiCaller) throws IOException {
		UserDetailOutputBuilder userDetail = new UserDetailOutputBuilder();
		ConsolidatedUserOutput result = null;
		// For non-users no call is made. The result is null, but an empty detail is still set
		// below.
		if (integrationValues.isUser()) {
			GetUserOutputWrapper currentUser = meddiCaller.currentUser(integrationValues);
			if (currentUser != null) {
				String currentUserId = currentUser.getId();
				userDetail.fillFromCloudUser(currentUser);
				logger.info(currentUser.toString());
				Optional<MemberWrapper> foundMember = resolveMeddiMember(integrationValues, meddiCaller, currentUserId);
				// The member may be absent, in which case null is passed on.
				result = new ConsolidatedUserOutput(currentUser, (foundMember.isPresent()) ? foundMember.get() : null);
				userDetail.addMember((foundMember.isPresent()) ? foundMember.get() : null);
			}
		}
		getDoctorOutputBuilder.setUserDetail(userDetail);
		return result;
	}

	/**
	 * Find member for provided user id. Note that userId in meddi api has the different name. So ref to carefully
	 * manage input parameter.
	 * @param integrationValues integrationValues integration values
	 * @param meddiCaller interface to call
	 * @param userId param, whose name is userId, but relate to 'Members'
	 * @return found member or empty
	 * @throws IOException in case of communication error
	 */
	private static Optional<MemberWrapper> resolveMeddiMember(IntegrationValues integrationValues, IMeddiCaller meddiCaller, String userId) throws IOException {
		// Reuses the bulk lookup with a single id.
		Map<String, MemberWrapper> resultMap = resolveMeddiMembers(integrationValues, meddiCaller, new String[]{userId});
		MemberWrapper member = resultMap.getOrDefault(userId, null);
		Optional<MemberWrapper> result = (member == null) ? Optional.empty() : Optional.of(member);
		return result;
	}

	/**
	 * Resolve meddi members from external source on the base of user's ids.
	 * @param integrationValues integration values
	 * @param meddiCaller interface to call
	 * @param doctorIds user ids
	 * @return founded members or empty map
	 * @throws IOException in case of IO
	 */
	public static Map<String, MemberWrapper> resolveMeddiMembers(IntegrationValues integrationValues, IMeddiCaller meddiCaller, String[] doctorIds) throws IOException {
		Map<String, MemberWrapper> result = null;
		// Never returns null. When unconfigured or given no ids, a new empty mutable map is
		// returned.
		if (integrationValues.isConfigured() && meddiCaller != null && doctorIds != null && doctorIds.length > 0) {
			Set<String> doctorIdSet = new HashSet<>(Arrays.asList(doctorIds));
			// One call fetches all members, and filtering happens locally whatever the number of
			// ids.
			GetMembersOutputWrapper members = meddiCaller.members(integrationValues);
			// toMap throws IllegalStateException if two matching members share a userId. Duplicate
			// requested ids are harmless because of the set.
			result = members.getMemberStream().filter(m -> doctorIdSet.contains(m.getUserId())).collect(Collectors.toMap(MemberWrapper::getUserId, Function.identity()));
		}
		else {
			result = new HashMap<>();
		}
		return result;
	}
}
