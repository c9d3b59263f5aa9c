/*
 * Static helpers used by the integration code: they split patient ID lists against already
 * imported ones, load user and patient data through an ICgmserver, turn stored problem rows into
 * IPatientImportProblem objects, process the result of a patient import job, order patients for
 * import, and resolve licence counts and licence property keys. Apart from the logger the class
 * holds no state, and each method depends only on its arguments.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.container.INccCustomerDataResolver;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsIVOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUsersInputBuilder;
import cg.cz.integration.g2ais.dto.GetUsersOutputWrapper;
import cg.cz.integration.g2ais.dto.PatientForImport;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.PatientImportEntry;
import cg.cz.integration.server.meddi.IDocumentRevoker;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.ImportPatientsResultOutputWrapper;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;
import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;
import cg.cz.integration.server.meddi.pojo.PatientImportProblemFactory;
import cg.cz.integration.server.meddi.posters.observers.PatientImportResultObserver;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerHelper {

	private static final Logger logger = LoggerFactory.getLogger(ServerHelper.class);
	
	/*
	 * Vrátí vstupní pole paciIds umenšené o ty, co najdeme v mapě
	 * importedPacIds
	 */
	public static Map<String, String> resolveOrphanedPacIds(String[] paciIds, Map<String, String> importedPacIds) {
		// A TreeMap keeps keys sorted and collapses duplicate input IDs, and every value is null,
		// so only the keys carry information. Example: paciIds {"b","a","b"} with importedPacIds
		// {"a":"x"} yields {"b":null}.
		Map<String, String> orphanedPacIds = new TreeMap<String, String>();
		for (String paciId : paciIds) {
			if (!importedPacIds.containsKey(paciId)) {
				orphanedPacIds.putIfAbsent(paciId, null);
			}
		}
		return orphanedPacIds;
	}
	
	/**
	 * Complement of resolveOrphanedPacIds: it keeps the IDs that are in importedPacIds together
	 * with their mapped value. With the same example it yields {"a":"x"}. Together the two methods
	 * split the distinct input IDs between them.
	 */
	public static Map<String, String> resolveNonOrphanedPacIds(String[] paciIds, Map<String, String> importedPacIds) {
		Map<String, String> nonOrphanedPacIds = new TreeMap<String, String>();
		for (String paciId : paciIds) {
			if (importedPacIds.containsKey(paciId)) {
				nonOrphanedPacIds.putIfAbsent(paciId, importedPacIds.get(paciId));
			}
		}
		return nonOrphanedPacIds;
	}
	

	
	/**
	 * Indexes the returned users by ID and looks up userId, giving null when it is absent.
	 * Collectors.toMap throws IllegalStateException if two users share an ID.
	 */
	private static UserWrapper getCurrentUser(String userId, GetUsersOutputWrapper getUsersOutputWrapper) {
		Map<String, UserWrapper> userMap = getUsersOutputWrapper.getUserStream().collect(Collectors.toMap(UserWrapper::getUserId, Function.identity()));
		UserWrapper currentUser = userMap.getOrDefault(userId, null);

		logger.info(String.format("currentUser|%s", currentUser));
		return currentUser;
	}

	/*
	 * Metoda na základě získaného uživatelského kódu příjde na odpovídající objekt User (zkonortuje JSON -> POJO)
	 */
	public static UserWrapper resolveCurrentUser(ICgmserver cgmserver, ICgmserverTenantDatabase cgmHeaderParams, String zam) throws IOException {
		// The query asks for user zam. The auth user ID is filled in only when the tenant is an
		// ICgmHeaderParams, otherwise it stays empty. The response is then searched again for zam
		// through getCurrentUser.
		GetUsersInputBuilder getUsersInputBuilder = new GetUsersInputBuilder();
		getUsersInputBuilder.setUserId(zam);
		String authUserId = "";
		if (cgmHeaderParams instanceof ICgmHeaderParams) {
			authUserId = ((ICgmHeaderParams)cgmHeaderParams).getAuthUserId();
		}
		getUsersInputBuilder.setAuthUserId(authUserId);
		GetUsersOutputWrapper getUsersOutputWrapper = cgmserver.GetUsers(cgmHeaderParams, getUsersInputBuilder);
		UserWrapper currentUser = ServerHelper.getCurrentUser(zam, getUsersOutputWrapper);
		
		return currentUser;
	}
	
	public static GetPacsIVItemOutputWrapper resolvePacientInfo(ICgmserver cgmserver, ICgmserverTenantDatabase tenant, String zam, String pac) throws IOException {
		GetPacsIVInputBuilder getPacsIVInputBuilder = new GetPacsIVInputBuilder();
		// Requests the "paci" query for the single patient pac. Only the first result item is
		// returned, and the result is null when the response holds no items.
		getPacsIVInputBuilder.setQuery(new String[] { "paci" });
		getPacsIVInputBuilder.setUserId(zam);
		getPacsIVInputBuilder.setPacs(new String[] { pac });
		String authUserId = "";
		if (tenant instanceof ICgmHeaderParams) {
			authUserId = ((ICgmHeaderParams)tenant).getAuthUserId();
		}
		getPacsIVInputBuilder.setAuthUserId(authUserId);
		GetPacsIVOutputWrapper getPacsIVresult = cgmserver.GetPacsIV(tenant, getPacsIVInputBuilder);

		Stream<GetPacsIVItemOutputWrapper> pacStream = getPacsIVresult.getResultStream();
		Optional<GetPacsIVItemOutputWrapper> first = pacStream.findFirst();
		GetPacsIVItemOutputWrapper result;
		if (first.isPresent()) {
			result = first.get();
		} else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Načte informace o pacientech, jejichž ID jsou klíči mapy pacIds.
	 */
	public static GetPacsIVItemOutputWrapper[] resolvePacientInfos(ICgmserver cgmserver, ICgmserverTenantDatabase tenant, String zam, Map<String, String> pacIds, int limit) throws IOException {
		// Only the map's keys are used, in the map's iteration order, which is sorted for the
		// TreeMaps built above. The values are ignored and limit is passed through to
		// CgmserverHelper.getPacsIV.
		String[] pacs = pacIds.keySet().toArray(new String[pacIds.size()]);
		GetPacsIVItemOutputWrapper[] result = CgmserverHelper.getPacsIV(cgmserver, tenant, zam, pacs, limit);
		return result;
	}

	
	public static IPatientImportProblem[] findCollisions(IRepository repository, String prac) throws SQLException {
		// Loads the stored problem rows for the "meddi" integration and practice prac. optString
		// and optJSONObject return defaults instead of throwing on a missing key, so each row is
		// converted by a new factory instance, and output order follows the repository list.
		List<JSONObject> patientProblems = repository.getPatientProblems("meddi", prac);
		ArrayList<IPatientImportProblem> problems = new ArrayList<>();
		for (JSONObject patientProblem : patientProblems) {
			String pac = patientProblem.optString("pac");
			JSONObject problem = patientProblem.optJSONObject("problem");
			IPatientImportProblem patientImportProblem = new PatientImportProblemFactory().create(pac, problem);
			problems.add(patientImportProblem);
		}
		IPatientImportProblem[] result = problems.toArray(new IPatientImportProblem[problems.size()]);
		return result;
	}

	
	/*
	 * Metoda vrátí true, když je celý úkon finalizován (server odpověděl 200 a výsledky byly zpracovány).
	 * Metoda vrátí false, když je potřeba úlohu opakovat (server odpověděl 202).
	 * Při jiné odpovědi serveru vyhodí výjimku.
	 */
	public static boolean processPatientImportJobResult(IRepository repository, IMeddiCaller meddiCaller, IntegrationValues integrationValues, PatientImportEntry entry) throws IOException, SQLException {
		boolean result = true;
		
		String prac = entry.getPrac();
		String zam = entry.getZam();
		PatientImportResultObserver patientObserver = new PatientImportResultObserver(prac, zam, repository);
		String jobId = entry.getJobId();
		String[] jobPacs = entry.getPacs();

		// With 200, the returned items are matched to the sent pacs by position, so item i belongs
		// to jobPacs[i]. The counts are checked before any item is processed. Example: 3 pacs sent
		// and 2 items returned throws with 3 and 2 and records nothing. 202 means the job is not
		// done yet.
		ImportPatientsResultOutputWrapper importResult = meddiCaller.importPatientsResult(integrationValues, jobId);
		if (200 == importResult.getStatusCode()) {
			PatientImportItemOutputWrapper[] patientImportItems = importResult.getResultStream().toArray(PatientImportItemOutputWrapper[]::new);
			if (patientImportItems.length != jobPacs.length) {
				throw new IllegalStateException(String.format("Počet naimportovaných pacientů neodpovídá počtu odeslaných pacientů.  Počet odeslaných: %d, Počet přijatých: %d.", jobPacs.length, patientImportItems.length));
			}
			for (int i = 0; i < jobPacs.length; i++) {
				String pac = jobPacs[i];
				PatientImportItemOutputWrapper patientImportItem = patientImportItems[i];
				// Each item goes to the observer, which was built with the entry's prac, zam and
				// repository, together with the entry's updated value and the job ID.
				patientObserver.process(pac, patientImportItem, entry.getUpdated(), jobId);
			}
		} else if (202 == importResult.getStatusCode()) {
			result = false;
		} else {
			throw new IllegalStateException(String.format("Neočekávaná odpověď serveru %d.", importResult.getStatusCode()));
		}
		return result;
	}

	/*
	 * Tato metoda zkombinuje z dostupných dat pacienty k importu 
	 */
	public static PatientForImport[] combineAndSort(Map<String, String> pacIds, GetPacsIVItemOutputWrapper[] pacsIVItemWrappers) {
		// Orders by last name ignoring case, then first name ignoring case, then pac
		// case-sensitively. Because a TreeSet drops elements that compare equal, items with equal
		// names and pac are kept once. Example: ("ab","c","2") and ("AB","c","1") tie on names, so
		// pac "1" comes first. Names must not be null or compareToIgnoreCase throws.
		Set<PatientForImport> resultList = new TreeSet<>(
				(e1, e2) -> {
					int r = e1.getG2PatientObject().getPatient().getLastName().compareToIgnoreCase(e2.getG2PatientObject().getPatient().getLastName());
					if (r == 0) {
						r = e1.getG2PatientObject().getPatient().getFirstName().compareToIgnoreCase(e2.getG2PatientObject().getPatient().getFirstName());
						if (r == 0) {
							r = e1.getPac().compareTo(e2.getPac());
						}
					}
					return r;
				}
			);
		
		for (GetPacsIVItemOutputWrapper pacsIVItemWrapper : pacsIVItemWrappers) {
			String pac = pacsIVItemWrapper.getPac();
			// Items whose pac is not a key of pacIds are skipped. The mapped value, which is null
			// for entries from resolveOrphanedPacIds, goes into PatientForImport.
			if (pacIds.containsKey(pac)) {
				PatientForImport patientForImport = new PatientForImport(pacsIVItemWrapper, pacIds.getOrDefault(pac, null));
				resultList.add(patientForImport);
			}
		}

		PatientForImport[] result = new PatientForImport[resultList.size()];
		resultList.toArray(result);
		return result;
	}
	
	/**
	 * Does nothing when either argument is null or when the "clearCache" flag is absent or false.
	 */
	public static void clearCacheIfNeeded(IDocumentRevoker revoker, JSONObject inputJson) throws SQLException {
		if (revoker != null && inputJson != null) {
			boolean clearCache = inputJson.optBoolean("clearCache", false);
			if (clearCache) {
				logger.info("Clearing document cache...");
				revoker.ClearCache();
			}
		}
	}

	/*
	 * Při překročení počtu licencí vrátí použité lékaře doplněné o údaje z CGM serveru
	 */
	public static JSONArray resolveUsedDoctors(ICgmserverTenantDatabase cgmHeaderParams, Integer licenceCount, IRepository repository, ICgmserver cgmserver) throws SQLException, IOException {
		// Returns an empty array unless licenceCount is set and below the number of used doctors.
		// Example: licenceCount 5 and 6 used rows returns all 6 rows. A row with a matching user
		// is changed in place to gain a g2doctor object, and a row without a match is added
		// unchanged.
		JSONArray usedDoctorArray = new JSONArray();
		if (licenceCount != null) {
			List<JSONObject> usedDoctors = repository.getUsedDoctors("meddi");
			if (licenceCount < usedDoctors.size()) {
				GetUsersInputBuilder in = new GetUsersInputBuilder();
				// Unlike resolveCurrentUser, no user ID or auth user ID is set on this query, and
				// each used doctor is then looked up in the response by zam.
				GetUsersOutputWrapper getUsers = cgmserver.GetUsers(cgmHeaderParams, in);
				for (JSONObject usedDoctor : usedDoctors) {
					String zam = usedDoctor.optString("zam");
					if (zam != null) {
						Optional<UserWrapper> foundUser;
						if (getUsers != null) {
							foundUser = getUsers.getUserStream().filter(u -> zam.equals(u.getUserId())).findAny();
						} else {
							foundUser = Optional.empty();
						}
						if (foundUser.isPresent()) {
							JSONObject g2doctor = new JSONObject();
							g2doctor.put("userId", foundUser.get().getUserId());
							g2doctor.put("role", foundUser.get().getRole());
							g2doctor.put("fullName", foundUser.get().getFullName());
							g2doctor.put("icp", foundUser.get().getICP());
							g2doctor.put("odbornost", foundUser.get().getOdbornost());
		
							usedDoctor.put("g2doctor", g2doctor);
						}
						usedDoctorArray.put(usedDoctor);
					}	
				}
			}
		}
		return usedDoctorArray;
	}
	
	
	/**
	 * Builds a property key by prefixing the integration name, so "meddi" gives
	 * "meddi.licenceproblemdate". The next two methods follow the same pattern.
	 */
	public static String licenceProblemDateKey(String integrationName) {
		String property = String.format("%s.licenceproblemdate", integrationName);
		return property;
	}

	public static String licenceDemoDateKey(String integrationName) {
		String property = String.format("%s.licencedemodate", integrationName);
		return property;
	}

	//meddi.licence.off
	public static String licenceOffKey(String integrationName) {
		String property = String.format("%s.licence.off", integrationName);
		return property;
	}
	
	
	/**
	 * Returns null when the input is null, when corporateAccountSapId is missing or empty, when
	 * the resolver is null, or when a URISyntaxException occurs. Other IOExceptions propagate to
	 * the caller. The other two arguments to the resolver are fixed strings.
	 */
	public static Integer resolveLicenceCount(INccCustomerDataResolver nccCustomerDataResolver, JSONObject inputJson) throws IOException {
		Integer licenceCount = null;

		if (inputJson != null) {
			String corporateAccountSapId = inputJson.optString("corporateAccountSapId");
			if (corporateAccountSapId != null && corporateAccountSapId.length() > 0) {
				try {
					if (nccCustomerDataResolver != null) {
						licenceCount = nccCustomerDataResolver.resolveMeddiLicenceCount("PCDOKTOR", "dcom://localhost/", corporateAccountSapId);
					}
					
				} catch (URISyntaxException e) {
					e.printStackTrace();
					logger.error(String.format("chyba při resolveMeddiLicenceCount: %s", e.getMessage()));
					licenceCount = null;
				}
			}
		}

		return licenceCount;
	}
	
	
	/*
	 * Tato metoda kontroluje detaily jednotlivých pacientů a vyřadí z výsledné sady GetPacsIVItemOutputWrapper ty, 
	 * co měli excluded roven "1". 
	 */
	public static GetPacsIVItemOutputWrapper[] removeExcluded(GetPacsIVItemOutputWrapper[] pacsIVItemWrappers) {
		// nejprve sestavme seznam na novo, z něj pak nechme pole
		ArrayList<GetPacsIVItemOutputWrapper> patients = new ArrayList<>();
		// Null entries and entries without a patient are kept. Only an excluded value equal to
		// exactly "1" drops an entry, and the input order is preserved.
		for (GetPacsIVItemOutputWrapper pacsIVItemWrapper : pacsIVItemWrappers) {
			boolean include = true;
			if (pacsIVItemWrapper != null && pacsIVItemWrapper.getPatient() != null) {
				String excluded = pacsIVItemWrapper.getPatient().getExcluded();
				if ("1".equals(excluded)) {
					include = false;
				}
			}
			if (include) {
				patients.add(pacsIVItemWrapper);
			}
		}

		GetPacsIVItemOutputWrapper[] result = patients.toArray(new GetPacsIVItemOutputWrapper[patients.size()]);
		return result;
	}
	
}
