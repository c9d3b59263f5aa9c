/*
 * Declares the storage contract the integration code uses: user API keys and workplace ids,
 * mapping between local ids and integration-side patient and doctor ids, patient import jobs and
 * per-patient sync results, a keyed document cache, and licence state. Most methods take the
 * integration system name first, so one store can hold data for several integrations side by side;
 * the licence methods are keyed by session id and the document cache by key instead. Every method
 * declares SQLException, so each call must handle database failure.
 */
package cg.cz.integration.repository;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface IRepository {

    //user authorizations

    public IntegrationValues getUserApiKeyAndWorkplaceId(String integrationSystem, String userId, String prac) throws SQLException;

    public String getUserApiKey(String integrationSystem, String userId) throws SQLException;

    public void setUserApiCode(String integrationSystem, String zam, String token) throws SQLException;

    /**
     * Reads the workplace id by prac alone, while setWorkplaceId also records the zam that stored
     * it.
     */
    public String getWorkplaceId(String integrationSystem, String prac) throws SQLException;

    public void setWorkplaceId(String integrationSystem, String prac, String zam, String workplaceId) throws SQLException;


    //integration

    public List<JSONObject> getUsedWorkplaceIds(String integrationSystem) throws SQLException;

    public List<JSONObject> getUsedDoctors(String integrationSystem) throws SQLException;

    public void appendUserInvitation(String integrationSystem, String zam, String zamInvited, String email, String response) throws SQLException;

    public String lookupPatientId(String integrationName, String prac, String pac) throws SQLException;

    /**
     * The batch lookups take an array of ids and return one map per call; rlookupPatientIds is
     * scoped by workplaceId, rlookupPracPatientIds by prac, and rlookupDoctorIds by neither.
     */
    public Map<String, JSONObject> rlookupPatientIds(String integrationName, String workplaceId, String[] patientIds) throws SQLException;
    public Map<String, JSONObject> rlookupDoctorIds(String integrationName, String[] doctorIds) throws SQLException;
    public Map<String, JSONObject> rlookupPracPatientIds(String integrationName, String prac, String[] patientIds) throws SQLException;

    public int assignPatient(String integrationSystem, String prac, String zam, String pac, String patientId) throws SQLException;

    public void setDoctorId(String integrationSystem, String zam, String token, String doctorId) throws SQLException;

    public String getAssignedDoctorId(String integrationSystem, String assignedZam) throws SQLException;

    /**
     * Batch form of lookupPatientId for many pacs, returning plain String values rather than
     * JSONObjects.
     */
    public Map<String, String> lookupPatientIds(String integrationName, String prac, String[] pacs) throws SQLException;

    /**
     * Its arguments mirror the fields PatientImportEntry holds (jobId, pacs, prac, zam, mode),
     * plus workplaceId, range and invitation, which that class does not carry.
     */
    public void storePatientImport(String integrationSystem, String prac, String zam, String workplaceId, String[] pacs, String jobId, String mode, String range, int invitation) throws SQLException;

    /**
     * Identifies the job only by integration system and the jobId given to storePatientImport.
     */
    public void commitPatientImport(String integrationSystem, String jobId) throws SQLException;

    public List<PatientImportEntry> getPatientImportJobs(String integrationSystem) throws SQLException;

    public void documentCacheSetDocument(String key, String document) throws SQLException;

    /**
     * maxAgeMinutes bounds how old a cached document may be for this read.
     */
    public String documentCacheGetDocument(String key, int maxAgeMinutes) throws SQLException;

    /**
     * Returns a boxed Long, which unlike a primitive may be null, so a caller that unboxes it must
     * rule out null first.
     */
    public Long getCountNotImportedJobs(String integrationName, String prac, String workplaceId) throws SQLException;

    public LocalDateTime getDateLastImportedJobs(String integrationName, String prac, String workplaceId) throws SQLException;

    /**
     * Takes a key prefix; CacheKeyHelper.CASES_DOCTOR_PREFIX, for example, begins every key
     * buildCasesDoctorKey returns.
     */
    public void documentCacheClearCache(String prefix) throws SQLException;

    public int removeUser(String integrationName, String prac, String zam, String selectedZam, String tokenHash) throws SQLException;

    public String getLicenceProblemDate(String sessionId, boolean force) throws SQLException;
    public void setLicenceDemo(String sessionId) throws SQLException;
    public String getLicenceOff(String sessionId) throws SQLException;
    public String getLicenceDemoDate(String sessionId) throws SQLException;

    public Map<String, JSONObject> getPatientSyncInfos(String integrationSystem) throws SQLException;


    public void setAutoUpdate(String integrationSystem, String prac, String zam, int autoupdate) throws SQLException;

    public int setPatientUpdate(String integrationSystem, String prac, String zam, String pac, String patientId, Timestamp updated) throws SQLException;

    /**
     * Receives the whole import item and the jobid of the import along with the patient ids.
     */
    public void setPatientProblem(String integrationSystem, String prac, String zam, String pac, String patientId, PatientImportItemOutputWrapper patientImportItem, Timestamp updated, String jobid) throws SQLException;

    public List<JSONObject> getPatientProblems(String integrationSystem, String prac) throws SQLException;

    public JSONObject getLastImportParameters(String integrationSystem, String prac) throws SQLException;

    public Timestamp getLastSyncTime(String integrationName, String prac) throws SQLException;
}
