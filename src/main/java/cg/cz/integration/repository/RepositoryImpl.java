/*
 * Gives integration code a database store for per-user API tokens, workplace links, doctor ids,
 * patient links, patient import jobs, licence dates and a keyed document cache. Each public method
 * borrows a connection from the DataSource, hands it to an IStatements implementation built from
 * the injected NowGenerator, and closes it through try-with-resources when the call ends. Most
 * calls run in auto-commit mode. Calls that read and then write (workplace reassignment, patient
 * assignment, licence demo and problem dates) switch to a serializable transaction and commit
 * explicitly. The ILicenceResolver methods reuse the same logic with the integration name fixed to
 * "meddi".
 */
package cg.cz.integration.repository;

import cg.cz.container.ILicenceResolver;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.meddi.MeddiHelper;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;
import cg.cz.support.LoggingHelper;

import cz.jalmenex.meddi.test.NowGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both the integration repository contract and licence resolution from the same DataSource
 * and statement set. No per-call state is kept beyond the local connection.
 */
public class RepositoryImpl implements IRepository, ILicenceResolver
{
    /**
     * Shared by all instances; entry and exit lines use the "+name" and "-name" prefixes followed
     * by pipe-separated arguments.
     */
    private final static Logger logger = LoggerFactory.getLogger(RepositoryImpl.class);

    /**
     * Supplies a new connection for every public call; no connection is cached between calls.
     */
    private final DataSource ds;
    /**
     * Holds the SQL operations; every operation takes the caller's connection, so several of them
     * can run inside one transaction opened here.
     */
    private final IStatements statements;

    /**
     * Only the NowGenerator reaches Statements, so the time source used by the statements can be
     * replaced in tests without touching the DataSource.
     */
    public RepositoryImpl(DataSource ds, NowGenerator nowGenerator) {
        this.ds = ds;
        statements = new Statements(nowGenerator);
    }

    /**
     * Both lookups share one connection but run in auto-commit mode, so they are two separate
     * reads rather than one snapshot; either value may be null if statements finds no row.
     */
    @Override
    public IntegrationValues getUserApiKeyAndWorkplaceId(String integrationSystem, String userId, String prac) throws SQLException
    {
        try(Connection con = ds.getConnection())
        {
             String apiKey = statements.getUserApiKey(con, integrationSystem, userId);
             String workplaceId = statements.getWorkplaceId(con, integrationSystem, prac);
             return new IntegrationValues(apiKey, workplaceId);
        }
    }

    @Override
    public String getUserApiKey(String integrationSystem, String userId) throws SQLException {
        try(Connection con = ds.getConnection()) {
            return statements.getUserApiKey(con, integrationSystem, userId);
        }
    }

    /**
     * A null or empty token deletes the stored key for zam. Any other token is trimmed and stored
     * with the SHA-256 hex digest of the trimmed text. For example, " abc " is stored as "abc",
     * hashed from "abc". A whitespace-only token is not empty, so it takes the storing branch with
     * an empty trimmed value.
     */
    @Override
    public void setUserApiCode(String integrationSystem, String zam, String token) throws SQLException {
        // The token is passed through LoggingHelper.anonymizeUserToken before logging; a null
        // token prints as "null" because the helper is skipped.
        logger.info(String.format("+setUserApiCode|%s|%s|%s", integrationSystem, zam, token == null ? null : LoggingHelper.anonymizeUserToken(token)));
        try(Connection con = ds.getConnection()) {
            if(token == null || "".equals(token))
                statements.removeUserApiKey(con, integrationSystem, zam);
            else {
                String trimmedToken = token.trim();
                // Hashing the trimmed value keeps this hash equal to the one setDoctorId computes
                // from the same token, which lets doctor rows be keyed by it.
                String tokenHash = DigestUtils.sha256Hex(trimmedToken);
                statements.setUserApiKey(con, integrationSystem, zam, trimmedToken, tokenHash);
            }
        }
        logger.info(String.format("-setUserApiCode|%s|%s|%s", integrationSystem, zam, token == null ? null : LoggingHelper.anonymizeUserToken(token)));
    }

    /**
     * The token must be non-null, because both the log line and trim() dereference it. The token
     * is hashed exactly as setUserApiCode does. A null or empty doctorId removes by integration
     * system and hash alone, while setting also records zam.
     */
    @Override
    public void setDoctorId(String integrationSystem, String zam, String token, String doctorId) throws SQLException {
        logger.info(String.format("+setDoctorId|%s|%s|%s|%s", integrationSystem, zam, LoggingHelper.anonymizeUserToken(token), doctorId));

        try(Connection con = ds.getConnection()) {
            String trimmedToken = token.trim();
            String tokenHash = DigestUtils.sha256Hex(trimmedToken);
            if(doctorId == null || "".equals(doctorId)) {
                statements.removeDoctorId(con, integrationSystem, tokenHash);
            }
            else
                statements.setDoctorId(con, integrationSystem, zam, tokenHash, doctorId);
        }
        logger.info(String.format("-setDoctorId|%s|%s|%s|%s", integrationSystem, zam, LoggingHelper.anonymizeUserToken(token), doctorId));
    }

    /**
     * The value returned by statements, usually used as a row count, appears only in the exit log.
     * It stays 0 in the log if nothing is returned, and no exit line is written when an
     * SQLException escapes.
     */
    @Override
    public void setAutoUpdate(String integrationSystem, String prac, String zam, int autoupdate) throws SQLException {
        int result = 0;
        logger.info(String.format("+setAutoUpdate|%s|%s|%s|%d", integrationSystem, prac, zam, autoupdate));
        try(Connection con = ds.getConnection()) {
            result = statements.setAutoupdate(con, integrationSystem, prac, zam, autoupdate);
        }
        logger.info(String.format("-setAutoUpdate|%s|%s|%s|%d|%d", integrationSystem, prac, zam, autoupdate, result));
    }

    @Override
    public String getAssignedDoctorId(String integrationSystem, String assignedZam) throws SQLException {
        try (Connection con = ds.getConnection()) {
            return statements.getAssignedDoctorId(con, integrationSystem, assignedZam);
        }
    }

    @Override
    public String getWorkplaceId(String integrationSystem, String prac) throws SQLException {
        try (Connection con = ds.getConnection()) {
            return statements.getWorkplaceId(con, integrationSystem, prac);
        }
    }

    @Override
    public List<JSONObject> getUsedWorkplaceIds(String integrationSystem) throws SQLException {
        try (Connection con = ds.getConnection()) {
            return statements.getUsedWorkplaceIds(con, integrationSystem);
        }
    }

    @Override
    public List<JSONObject> getUsedDoctors(String integrationSystem) throws SQLException {
        try(Connection con = ds.getConnection()) {
            return statements.getUsedDoctors(con, integrationSystem);
        }
    }

    @Override
    public List<JSONObject> getPatientProblems(String integrationSystem, String prac) throws SQLException {
        try(Connection con = ds.getConnection()) {
            return statements.getPatientProblems(con, integrationSystem, prac);
        }
    }

    /**
     * Entry and exit are logged around a single read; the JSON object comes straight from
     * statements without further processing.
     */
    @Override
    public JSONObject getLastImportParameters(String integrationSystem, String prac) throws SQLException {
        logger.info(String.format("+getLastImportParameters|%s|%s", integrationSystem, prac));
        JSONObject result;
        try(Connection con = ds.getConnection()) {
            result = statements.getLastImportParameters(con, integrationSystem, prac);
        }
        logger.info(String.format("-getLastImportParameters|%s|%s", integrationSystem, prac));
        return result;
    }

    @Override
    public Timestamp getLastSyncTime(String integrationName, String prac) throws SQLException {
        try(Connection con = ds.getConnection()) {
            return statements.getLastSyncTime(con, integrationName, prac);
        }
    }

    /**
     * The workplaceId and userId are pulled out of the raw invitation response text by MeddiHelper
     * before the insert. The whole response is stored and logged as well, so those ids and the
     * original text sit in the same row.
     */
    @Override
    public void appendUserInvitation(String integrationSystem, String zam, String zamInvited, String email, String response) throws SQLException {
        logger.info(String.format("+appendUserInvitation|%s|%s|%s|%s", integrationSystem, zamInvited, email, response));
        try(Connection con = ds.getConnection()) {
            String workplaceId = MeddiHelper.extractIdFromInvitationResult(response, "workplaceId");
            String userId = MeddiHelper.extractIdFromInvitationResult(response, "userId");
            statements.insertUserInvitation(con, integrationSystem, zam, zamInvited, email, workplaceId, userId, response);
        }
        logger.info(String.format("-appendUserInvitation|%s|%s|%s|%s", integrationSystem, zamInvited, email, response));
    }


    /**
     * A null or empty workplaceId unlinks prac in auto-commit mode. Otherwise, inside one
     * serializable transaction, any existing holder of that workplaceId is cleared and then prac
     * and zam are linked to it. Both steps become visible together, so the id stays tied to a
     * single prac.
     */
    @Override
    public void setWorkplaceId(String integrationSystem, String prac, String zam, String workplaceId) throws SQLException {
        try(Connection con = ds.getConnection()) {
            if(workplaceId == null || "".equals(workplaceId))
                statements.unsetWorkplaceId(con, integrationSystem, prac);
            else {
                // The isolation level is set before auto-commit is turned off, so the whole
                // removal-plus-set sequence runs at serializable level.
                con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                con.setAutoCommit(false);
                statements.removeWorkplaceId(con, integrationSystem, workplaceId);
                statements.setWorkplaceId(con, integrationSystem, prac, zam, workplaceId);
                con.commit();
            }
        }
    }

    /**
     * Inserts a demo date only when none exists for the integration system, so the first recorded
     * date is kept on every later call. The check and the insert share one serializable
     * transaction.
     */
    @Override
    public void setLicenceDemo(String integrationSystem) throws SQLException {
        try(Connection con = ds.getConnection()) {
            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            con.setAutoCommit(false);
            String licenceDemoDate = statements.getLicenceDemoDate(con, integrationSystem);
            if (licenceDemoDate == null)
                statements.insertLicenceDemoDate(con, integrationSystem);
            con.commit();
        }
    }

    /**
     * Returns the statement result, usually a row count. It is 0 when prac has no workplace id, in
     * which case nothing is written but the empty transaction is still committed. An empty
     * patientId removes the link for pac. Otherwise patientId is first detached from any other pac
     * in the workplace, then attached to pac, so one patient id maps to one pac per workplace.
     */
    @Override
    public int assignPatient(String integrationSystem, String prac, String zam, String pac, String patientId) throws SQLException {
        int result = 0;
        try(Connection con = ds.getConnection()) {
            con.setAutoCommit(false);

            // Auto-commit is already off here, so the serializable level applies to the workplace
            // read and to both writes that follow.
            con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            String workplaceId = statements.getWorkplaceId(con, integrationSystem, prac);
            if(workplaceId != null && !"".equals(workplaceId)) {
                if(patientId == null || "".equals(patientId)) {
                    result = statements.removePatientId(con, integrationSystem, pac, workplaceId);
                    logger.info(String.format("assignPatient: Ais pacientu pac:%s byla odebrána ve workplaceid:%s vazba na MEDDI pacienta.", pac, workplaceId));
                }
                else {
                    // A positive result means an earlier link of this patient id was detached, and
                    // only then is that logged.
                    int unassignPatientIdResult = statements.unassignPatientId(con, integrationSystem, workplaceId, patientId);
                    if(unassignPatientIdResult > 0)
                        logger.info(String.format("assignPatient: Meddi pacient ve workplaceid:%s s patientid:%s byl odpojen.", workplaceId, patientId));
                    result = statements.setPatientId(con, integrationSystem, zam, pac, workplaceId, patientId);
                    logger.info(String.format("assignPatient: Ais pacient pac:%s byl přiřazen ve workplaceid:%s na MEDDI pacienta patientid:%s.", pac, workplaceId, patientId));
                }
            }
            con.commit();
        }
        return result;
    }

    /**
     * Delegates to lookupPatientIds with a one-element array and returns the first mapped value,
     * or null when no row matches pac. A matching row without a "patientid" field yields an empty
     * string, because optString returns "" for a missing key.
     */
    @Override
    public String lookupPatientId(String integrationName, String prac, String pac) throws SQLException {
        String result = null;
        Map<String, String> patientIds = lookupPatientIds(integrationName, prac, new String[] {pac});
        if (patientIds != null) {
            Optional<String> firstPatientId = patientIds.values().stream().findFirst();
            if(firstPatientId.isPresent())
                result = firstPatientId.get();
        }
        return result;
    }

    /**
     * Returns an empty, never-null TreeMap when pacs is empty, without opening a connection.
     * Otherwise the keys are those returned by statements and are sorted in natural string order,
     * and each value is the row's "patientid" field ("" when absent). Passing null for pacs throws
     * on pacs.length.
     */
    @Override
    public Map<String, String> lookupPatientIds(String integrationName, String prac, String[] pacs) throws SQLException {
        Map<String, String> result = new TreeMap<>();
        if(pacs.length > 0)
        {
            try(Connection con = ds.getConnection()) {
                Map<String, JSONObject> rows = statements.lookupPatientIds(con, integrationName, prac, pacs);
                for(Map.Entry<String, JSONObject> entry : rows.entrySet())
                    result.put(entry.getKey(), entry.getValue().optString("patientid"));
            }
        }
        return result;
    }

    /**
     * pacs must be non-null, because its length is logged before the call; the array is written
     * under jobId in one statements call.
     */
    @Override
    public void storePatientImport(String integrationSystem, String prac, String zam, String workplaceId, String[] pacs, String jobId, String mode, String range, int invitation) throws SQLException {
        logger.info(String.format("+storePatientImport|%s|%s|%s|%s|%d", integrationSystem, prac, zam, jobId, pacs.length));
        try (Connection con = ds.getConnection()) {
            statements.storePatientImport(con, integrationSystem, prac, zam, workplaceId, pacs, jobId, mode, range, invitation);
        }
        logger.info(String.format("-storePatientImport|%s|%s|%s|%s|%d", integrationSystem, prac, zam, jobId, pacs.length));
    }

    /**
     * Runs in auto-commit mode; what counts as committing a job is decided entirely by statements
     * for the given jobId.
     */
    @Override
    public void commitPatientImport(String integrationSystem, String jobId) throws SQLException {
        try(Connection con = ds.getConnection())
        {
            statements.commitPatientImport(con, integrationSystem, jobId);
        }
    }


    /**
     * The log lines carry the processPatientImportResult label rather than this method's name, so
     * search for that label when tracing these calls.
     */
    @Override
    public List<PatientImportEntry> getPatientImportJobs(String integrationSystem) throws SQLException {
        logger.info(String.format("+processPatientImportResult|%s", integrationSystem));
        List<PatientImportEntry> result;
        try (Connection con = ds.getConnection()) {
            result = statements.getPatientImportJobs(con, integrationSystem);
        }
        logger.info(String.format("-processPatientImportResult|%s", integrationSystem));
        return result;
    }

    /**
     * A null document deletes the cache entry for key; any other value, including an empty string,
     * is stored.
     */
    @Override
    public void documentCacheSetDocument(String key, String document) throws SQLException {

        try(Connection con = ds.getConnection()) {
            if(document == null)
                statements.documentDeleteDocument(con, key);
            else
                statements.documentSetDocument(con, key, document);
        }
    }

    /**
     * maxAgeMinutes is passed through unchanged; freshness filtering is left to statements.
     */
    @Override
    public String documentCacheGetDocument(String key, int maxAgeMinutes) throws SQLException {
        try (Connection con = ds.getConnection()) {
            return statements.documentGetDocument(con, key, maxAgeMinutes);
        }
    }

    /**
     * Returns the count as a boxed Long exactly as statements gives it, so callers must allow for
     * null.
     */
    @Override
    public Long getCountNotImportedJobs(String integrationName, String prac, String workplaceId) throws SQLException {
        try (Connection con = ds.getConnection()) {
            return statements.getCountNotImportedJobs(con, integrationName, prac, workplaceId);
        }
    }

    @Override
    public LocalDateTime getDateLastImportedJobs(String integrationName, String prac, String workplaceId) throws SQLException {
        try (Connection con = ds.getConnection()) {
            return statements.getDateLastImportedJobs(con, integrationName, prac, workplaceId);
        }
    }

    /**
     * A null prefix empties the entire document cache; any other value, even an empty string, is
     * passed to the prefix-based clear.
     */
    @Override
    public void documentCacheClearCache(String prefix) throws SQLException {
        try(Connection con = ds.getConnection()) {
            if(prefix == null)
                statements.documentClearCacheAll(con);
            else
                statements.documentClearCache(con, prefix);
        }
    }

    /**
     * The entry removed is selected by integrationName and selectedZam; the result from statements
     * is returned unchanged.
     */
    @Override
    public int removeUser(String integrationName, String prac, String zam, String selectedZam, String tokenHash) throws SQLException {
        try(Connection con = ds.getConnection()) {
            int result = statements.removeUser(con, integrationName, selectedZam);
            return result;
        }
    }

    /**
     * A licensed call clears the stored problem date and returns null. An unlicensed call returns
     * the stored date, inserting one first if none exists, inside a serializable transaction.
     * Repeated unlicensed calls therefore all return the first stored date, and a licensed call in
     * between resets it so the next unlicensed call stores a new one.
     */
    @Override
    public String getLicenceProblemDate(String integrationName, boolean isLicenced) throws SQLException {
        try(Connection con = ds.getConnection()) {
            String result = null;
            if (isLicenced)
                statements.removeLicenceProblemDate(con, integrationName);
            else {
                con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                con.setAutoCommit(false);
                result = statements.getLicenceProblemDate(con, integrationName);
                if (result == null)
                    result = statements.insertLicenceProblemDate(con, integrationName);
                con.commit();
            }
            return result;
        }
    }

    /**
     * Unlike the other reverse lookups, an empty patientIds array still opens a connection and is
     * passed to statements.
     */
    @Override
    public Map<String, JSONObject> rlookupPracPatientIds(String integrationName, String prac, String[] patientIds) throws SQLException {
        Map<String, JSONObject> result = null;
        try(Connection con = ds.getConnection()) {
            result = statements.rlookupPracPatientIds(con, integrationName, prac, patientIds);
        }
        return result;
    }

    /**
     * An empty patientIds array returns a new empty HashMap without touching the database. A null
     * array throws on .length.
     */
    @Override
    public Map<String, JSONObject> rlookupPatientIds(String integrationName, String workplaceId, String[] patientIds) throws SQLException {
        Map<String, JSONObject> result = null;
        if(patientIds.length == 0)
            result = new HashMap<>();
        else
        {
            try(Connection con = ds.getConnection()) {
                result = statements.rlookupPatientIds(con, integrationName, workplaceId, patientIds);
            }
        }
        return result;
    }

    /**
     * Mirrors rlookupPatientIds: an empty doctorIds array gives an empty HashMap, and a non-empty
     * one gives whatever map statements returns.
     */
    @Override
    public Map<String, JSONObject> rlookupDoctorIds(String integrationName, String[] doctorIds) throws SQLException
    {
        Map<String, JSONObject> result = null;
        if(doctorIds.length > 0)
        {
            try(Connection con = ds.getConnection()) {
                result = statements.rlookupDoctorIds(con, integrationName, doctorIds);
            }
        }
        else
            result = new HashMap<>();
        return result;
    }

    @Override
    public String getLicenceOff(String integrationName) throws SQLException
    {
        try(Connection con = ds.getConnection()) {
            return statements.getLicenceOff(con, integrationName);
        }
    }

    @Override
    public String getLicenceDemoDate(String integrationName) throws SQLException
    {
        try (Connection con = ds.getConnection()) {
            return statements.getLicenceDemoDate(con, integrationName);
        }
    }

    /**
     * The licence-check switch is read through getLicenceOff with the integration name fixed to
     * "meddi".
     */
    @Override
    public String getDisableNevilMeddiLicenceCheck() throws SQLException {
        return getLicenceOff("meddi");
    }

    /**
     * Same lookup as getLicenceDemoDate(String), fixed to the "meddi" integration.
     */
    @Override
    public String getLicenceDemoDate() throws SQLException {
        return getLicenceDemoDate("meddi");
    }

    /**
     * Same insert-if-absent transaction as setLicenceDemo(String), fixed to the "meddi"
     * integration.
     */
    @Override
    public void setLicenceDemo() throws SQLException {
        setLicenceDemo("meddi");
    }

    @Override
    public Map<String, JSONObject> getPatientSyncInfos(String integrationSystem) throws SQLException {
        logger.info(String.format("+getPatientSyncInfos|%s", integrationSystem));
        Map<String, JSONObject> result;
        try (Connection con = ds.getConnection()) {
            result = statements.getPatientSyncInfos(con, integrationSystem);
        }
        logger.info(String.format("-getPatientSyncInfos|%s", integrationSystem));
        return result;
    }

    /**
     * Returns 0, with no write, when prac has no workplace id or patientId is null or empty. The
     * inner if has no braces and belongs to the outer one, so both conditions must hold before the
     * update runs.
     */
    @Override
    public int setPatientUpdate(String integrationSystem, String prac, String zam, String pac, String patientId, Timestamp updated) throws SQLException {
        logger.debug(String.format("+setPatientUpdate|%s|%s|%s|%s|%s|%s", integrationSystem, prac, zam, pac, patientId, updated));
        int result = 0;
        try(Connection con = ds.getConnection()) {
            String workplaceId = statements.getWorkplaceId(con, integrationSystem, prac);
            if(workplaceId != null && !"".equals(workplaceId))
                if(patientId != null && !"".equals(patientId))
                    result = statements.setPatientUpdated(con, integrationSystem, zam, pac, workplaceId, patientId, updated);
        }
        logger.debug(String.format("-setPatientUpdate|%s|%s|%s|%s|%s|%s|%s", integrationSystem, prac, zam, pac, patientId, updated, result));
        return result;
    }

    /**
     * Nothing is stored when prac has no workplace id. Otherwise the sort key is derived from the
     * import item by MeddiHelper and stored with the item's JSON form, pac, patientId and jobid.
     * The import item must be non-null to reach toJson.
     */
    @Override
    public void setPatientProblem(String integrationSystem, String prac, String zam, String pac, String patientId, PatientImportItemOutputWrapper patientImportItem, Timestamp updated, String jobid) throws SQLException {
        logger.info(String.format("+setPatientProblem|%s|%s|%s|%s|%s|%s|%s|%s", integrationSystem, prac, zam, pac, patientId, patientImportItem, updated, jobid));
        int result = 0;
        try(Connection con = ds.getConnection()) {
            String workplaceId = statements.getWorkplaceId(con, integrationSystem, prac);
            if(workplaceId != null && !"".equals(workplaceId)) {
                String sortkey = MeddiHelper.determineSortKey(patientImportItem);
                statements.setPatientProblem(con, integrationSystem, prac, zam, pac, workplaceId, patientId, patientImportItem.toJson(), updated, sortkey, jobid);
            }
        }
        logger.info(String.format("-setPatientProblem|%s|%s|%s|%s|%s|%s|%s|%s", integrationSystem, prac, zam, pac, patientId, patientImportItem, updated, jobid));
    }


    /**
     * SQL operations the repository drives. Each one receives an already open connection from the
     * caller and leaves transaction control to it, which lets several operations share one
     * serializable transaction.
     */
    public interface IStatements
    {
        /**
         * Receives both the trimmed token and its SHA-256 hex hash, as computed in setUserApiCode.
         */
        int setUserApiKey(Connection con, String integrationSystem, String zam, String token, String tokenHash) throws SQLException;
        int setWorkplaceId(Connection con, String integrationSystem, String prac, String zam, String workplaceId) throws SQLException;
        /**
         * Keyed by workplaceId alone, so it clears whichever prac currently holds that id before
         * setWorkplaceId links a new one.
         */
        int removeWorkplaceId(Connection con, String integrationSystem, String workplaceId) throws SQLException;
        int setPatientUpdated(Connection con, String integrationSystem, String zam, String pac, String workplaceId, String patientId, Timestamp updated) throws SQLException;

        String getUserApiKey(Connection con, String integrationSystem, String userCode) throws SQLException ;
        String getWorkplaceId(Connection con, String integrationSystem, String prac) throws SQLException;

        int removeUserApiKey(Connection con, String integrationSystem, String zam) throws SQLException;
        int unsetWorkplaceId(Connection con, String integrationSystem, String prac) throws SQLException;

        List<JSONObject> getUsedWorkplaceIds(Connection con, String integrationSystem) throws SQLException;
        List<JSONObject> getUsedDoctors(Connection con, String integrationSystem) throws SQLException;

        int insertUserInvitation(Connection con, String integrationSystem, String zam, String zamInvited, String email, String workplaceId, String userId, String response) throws SQLException;

        int setPatientId(Connection con, String integrationSystem, String zam, String pac, String workplaceId, String patientId) throws SQLException;
        int removePatientId(Connection con, String integrationSystem, String pac, String workplaceId) throws SQLException;

        /**
         * Result keys are pac values; each JSON row is expected to carry a "patientid" field,
         * which lookupPatientIds extracts.
         */
        Map<String, JSONObject> lookupPatientIds(Connection con, String integrationName, String prac, String[] pacs) throws SQLException;
        Map<String, JSONObject> rlookupPatientIds(Connection con, String integrationName, String prac, String[] patientIds) throws SQLException;
        Map<String, JSONObject> rlookupDoctorIds(Connection con, String integrationName, String[] doctorIds) throws SQLException;
        Map<String, JSONObject> rlookupPracPatientIds(Connection con, String integrationName, String prac, String[] patientIds) throws SQLException;

        /**
         * Keyed by token hash, not zam, so the hash must be computed the same way as when the row
         * was set.
         */
        int removeDoctorId(Connection con, String integrationSystem, String tokenHash) throws SQLException;
        int setDoctorId(Connection con, String integrationSystem, String zam, String tokenHash, String doctorId) throws SQLException;

        /**
         * assignPatient treats a positive return as an existing link being detached and logs it.
         */
        int unassignPatientId(Connection con, String integrationSystem, String workplaceId, String patientId) throws SQLException;
        String getAssignedDoctorId(Connection con, String integrationSystem, String assignedZam) throws SQLException;

        void storePatientImport(Connection con, String integrationSystem, String prac, String zam, String workplaceId, String[] pacs, String jobId, String mode, String range, int invitation) throws SQLException;
        List<PatientImportEntry> getPatientImportJobs(Connection con, String integrationSystem) throws SQLException;

        void documentDeleteDocument(Connection con, String key) throws SQLException;
        void documentSetDocument(Connection con, String key, String document) throws SQLException;
        String documentGetDocument(Connection con, String key, int maxAgeMinutes) throws SQLException;

        void commitPatientImport(Connection con, String integrationSystem, String jobId) throws SQLException;

        Long getCountNotImportedJobs(Connection con, String integrationName, String prac, String workplaceId) throws SQLException;
        LocalDateTime getDateLastImportedJobs(Connection con, String integrationName, String prac, String workplaceId) throws SQLException;

        void documentClearCacheAll(Connection con) throws SQLException;
        void documentClearCache(Connection con, String prefix) throws SQLException;

        int removeUser(Connection con, String integrationName, String selectedZam) throws SQLException;


        void removeLicenceProblemDate(Connection con, String integrationName) throws SQLException;

        String getLicenceProblemDate(Connection con, String integrationName) throws SQLException;
        /**
         * Returns the date it stored, so getLicenceProblemDate can hand it back without a second
         * read.
         */
        String insertLicenceProblemDate(Connection con, String integrationName) throws SQLException;

        String getLicenceDemoDate(Connection con, String integrationName) throws SQLException;
        /**
         * Its return value is ignored by setLicenceDemo, which only needs the row to exist.
         */
        String insertLicenceDemoDate(Connection con, String integrationName) throws SQLException;

        String getLicenceOff(Connection con, String integrationName) throws SQLException;

        Map<String, JSONObject> getPatientSyncInfos(Connection con, String integrationSystem) throws SQLException;

        int setAutoupdate(Connection con, String integrationSystem, String prac, String zam, int autoupdate) throws SQLException;

        /**
         * Takes the import item already converted to JSON plus the sort key computed by the
         * caller.
         */
        void setPatientProblem(Connection con, String integrationSystem, String prac, String zam, String pac, String workplaceId, String patientId, JSONObject patientImportItemJson, Timestamp updated, String sortkey, String jobid) throws SQLException;

        List<JSONObject> getPatientProblems(Connection con, String integrationSystem, String prac) throws SQLException;

        JSONObject getLastImportParameters(Connection con, String integrationSystem, String prac) throws SQLException;

        Timestamp getLastSyncTime(Connection con, String integrationName, String prac) throws SQLException;
    }
}
