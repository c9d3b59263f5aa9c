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

    public IntegrationValues getUserApiKeyAndWorkplaceId(String sessionId, String impersonatePkWorkplace, String impersonatePkUser) throws SQLException;

    public String getUserApiKey(String aisType, String aisUrl) throws SQLException;

    public void setUserApiCode(String aisType, String aisUrl, String cgCzApiKey) throws SQLException;

    public String getWorkplaceId(String aisType, String aisUrl) throws SQLException;

    public void setWorkplaceId(String aisType, String aisUrl, String apiCode, String pkWorkplace) throws SQLException;


    //integration

    public List<JSONObject> getUsedWorkplaceIds(String aisType) throws SQLException;

    public List<JSONObject> getUsedDoctors(String aisType) throws SQLException;

    public void appendUserInvitation(String aisType, String aisUrl, String sessionId, String cgCzInvitationCode, String cgCzWorkId) throws SQLException;

    public String lookupPatientId(String sessionId, String aisUrl, String cgbaseId) throws SQLException;

    public Map<String, JSONObject> rlookupPatientIds(String sessionId, String workplaceId, String[] patientsId) throws SQLException;
    public Map<String, JSONObject> rlookupDoctorIds(String workplaceId, String[] doctorIds) throws SQLException;
    public Map<String, JSONObject> rlookupPracPatientIds(String sessionId, String workplaceId, String[] patientsId) throws SQLException;

    public int assignPatient(String aisType, String aisUrl, String cgbaseIdHash, String cgbaseIdEncrypted, String doctorId) throws SQLException;

    public void setDoctorId(String aisType, String sessionId, String cgbaseIdHash, String cgCzDoctorId) throws SQLException;

    public String getAssignedDoctorId(String aisType, String cgbaseIdHash) throws SQLException;

    public Map<String, String> lookupPatientIds(String aisType, String sessionId, String[] hashes) throws SQLException;

    public void storePatientImport(String sessionId, String workplaceId, String doctorId, String taskCode, String[] patientHashes, String practice, String sendSms, String mode, int version) throws SQLException;

    public void commitPatientImport(String sessionId, String taskCode) throws SQLException;

    public List<PatientImportEntry> getPatientImportJobs(String sessionId) throws SQLException;

    public void documentCacheSetDocument(String key, String value) throws SQLException;

    public String documentCacheGetDocument(String key, int maxvalidity) throws SQLException;

    public Long getCountNotImportedJobs(String sessionId, String workplaceId, String doctorId) throws SQLException;

    public LocalDateTime getDateLastImportedJobs(String aisType, String aisUrl, String aisUser) throws SQLException;

    public void documentCacheClearCache(String sessionId) throws SQLException;

    public int removeUser(String aisType, String aisUrl, String workplaceId, String username, String patientsIncluded) throws SQLException;

    public String getLicenceProblemDate(String sessionId, boolean force) throws SQLException;
    public void setLicenceDemo(String sessionId) throws SQLException;
    public String getLicenceOff(String sessionId) throws SQLException;
    public String getLicenceDemoDate(String sessionId) throws SQLException;

    public Map<String, JSONObject> getPatientSyncInfos(String sessionId) throws SQLException;


    public void setAutoUpdate(String aisType, String aisUrl, String aisCode, int autoUpdate) throws SQLException;

    public int setPatientUpdate(String aisType, String aisUrl, String aisCode, String cgbaseIdHash, String pkUser, Timestamp syncTime) throws SQLException;

    public void setPatientProblem(String aisType, String aisUrl, String aisCode, String cgbaseIdHash, String aisPatienId, PatientImportItemOutputWrapper exportedStateCG, Timestamp syncTime, String message) throws SQLException;

    public List<JSONObject> getPatientProblems(String aisType, String aisUrl) throws SQLException;

    public JSONObject getLastImportParameters(String aisType, String aisUrl) throws SQLException;

    public Timestamp getLastSyncTime(String aisType, String aisUrl) throws SQLException;
}
