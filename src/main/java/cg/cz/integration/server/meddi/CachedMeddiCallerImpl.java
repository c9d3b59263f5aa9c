/*
 * Wraps another IMeddiCaller and answers six read calls from a document cache keyed by
 * CacheKeyHelper, passing the other calls straight through to the wrapped caller. Each cached read
 * follows one pattern: look up the key with that call's maximum age, and on a miss or a
 * SQLException call the wrapped caller, then store the result's JSON only when its status code is
 * 200. A hit is rebuilt into the output wrapper as a 200 response carrying the stored text, so
 * callers cannot tell a hit from a fresh reply by status. finishCase is the one pass-through call
 * that also touches the cache, clearing doctor-case entries after a successful call.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.server.meddi.dto.CreateFileOutputWrapper;
import cg.cz.integration.server.meddi.dto.CreateFolderOutputWrapper;
import cg.cz.integration.server.meddi.dto.DeletePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetCalendarsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetCasesOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationFilesOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentationsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetDocumentsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetEventsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetMembersOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetPatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetPrescriptionsOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetQuestionnairesOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetUserOutputWrapper;
import cg.cz.integration.server.meddi.dto.GetWorkplacesOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientInputBuilder;
import cg.cz.integration.server.meddi.dto.ImportPatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientsOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientsResultOutputWrapper;
import cg.cz.integration.server.meddi.dto.InvitePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.InviteUserInputBuilder;
import cg.cz.integration.server.meddi.dto.InviteUserOutputWrapper;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;
import cg.cz.integration.server.meddi.dto.PatientsInputBuilder;
import cg.cz.integration.server.meddi.dto.PatientsUpdateBuilder;
import cg.cz.integration.server.meddi.dto.UndeletePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.UpdatePatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.UpdatePatientsOutputWrapper;
import cg.cz.integration.server.meddi.dto.UploadFileOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedMeddiCallerImpl implements IMeddiCaller {
    private static final Logger logger = LoggerFactory.getLogger(CachedMeddiCallerImpl.class);

    /**
     * Maximum ages in minutes, one per cached call, passed to GetDocument on each lookup. Doctor
     * cases and doctor events use 1 minute, calendars and members 10, workplaces and the current
     * user 60.
     */
    private static final int CALENDARS_CACHE_MINUTES = 10;
    private static final int WORKPLACES_CACHE_MINUTES = 60;
    private static final int MEMBERS_CACHE_MINUTES = 10;
    private static final int CASESDOCTOR_CACHE_MINUTES = 1;
    private static final int EVENTSDOCTOR_CACHE_MINUTES = 1;
    private static final int CURRENTUSER_CACHE_MINUTES = 60;
    /**
     * Passing Integer.MAX_VALUE as the age means a stored result for a job id has no practical age
     * limit on reads.
     */
    private static final int IMPORTPATIENTRESULT_CACHE_MINUTES = Integer.MAX_VALUE; //We always keep patient import results
    /**
     * The caller that does the remote work; every method reaches it on a cache miss, and the
     * uncached methods reach it directly.
     */
    private final IMeddiCaller meddiCaller;
    /**
     * String store addressed by CacheKeyHelper keys; its read, write and clear operations all
     * report problems as SQLException.
     */
    private final IDocumentCache documentCache;

    public CachedMeddiCallerImpl(IMeddiCaller meddiCaller, IDocumentCache documentCache){
        this.meddiCaller = meddiCaller;
        this.documentCache = documentCache;
    }

    @Override
    public GetWorkplacesOutputWrapper workplaces(IntegrationValues integrationValues) throws IOException {
        GetWorkplacesOutputWrapper result;
        // The key is built from the integration values alone, so calls with equal values share one
        // stored entry.
        String key = CacheKeyHelper.buildWorkplacesKey(integrationValues);
        String rawDocument;
        try {
            rawDocument = documentCache.GetDocument(key, WORKPLACES_CACHE_MINUTES);
        } catch (SQLException e){
            rawDocument = null;
        }
        if(rawDocument == null){
            result = meddiCaller.workplaces(integrationValues);
            // Only results fetched while isWorkplace() holds are written; for other integration
            // values the fresh result is returned without storing it, though a document already
            // under the same key is still served above.
            if(integrationValues.isWorkplace()) {
                // Non-200 responses are never stored, so an error is fetched again on the next
                // call instead of being served for the whole cache period.
                if (200 == result.getStatusCode()) {
                    try {
                        documentCache.SetDocument(key, result.toJson().toString());
                    } catch (SQLException e) {
                        // A failed write is logged and the fresh result is still returned, so
                        // cache errors never reach the caller of this method.
                        logger.error(String.format("Chyba při zápisu do cache. %s", key));
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Rebuilds the wrapper from the stored JSON with a fixed status of 200 and a null
            // third argument, matching the fact that only 200 responses are ever written.
            result = new GetWorkplacesOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    /**
     * Writes and per-patient reads in this class go to the wrapped caller unchanged, with no
     * lookup, no storing and no invalidation.
     */
    @Override
    public InviteUserOutputWrapper inviteUser(IntegrationValues integrationValues, InviteUserInputBuilder input) throws IOException {
        InviteUserOutputWrapper result = meddiCaller.inviteUser(integrationValues, input);
        return result;
    }

    @Override
    public ImportPatientOutputWrapper importPatient(IntegrationValues integrationValues, ImportPatientInputBuilder input) throws IOException {
        ImportPatientOutputWrapper result = meddiCaller.importPatient(integrationValues, input);
        return result;
    }

    @Override
    public GetCalendarsOutputWrapper calendars(IntegrationValues integrationValues) throws IOException {
        GetCalendarsOutputWrapper result;
        // Calendars follow the same cache pattern as workplaces but are stored for any integration
        // values once the call returns 200.
        String key = CacheKeyHelper.buildCalendarsKey(integrationValues);
        String rawDocument;
        try {
            rawDocument = documentCache.GetDocument(key, CALENDARS_CACHE_MINUTES);
        } catch (SQLException e){
            rawDocument = null;
        }

        if(rawDocument == null){
            result = meddiCaller.calendars(integrationValues);
            // Only a 200 result is written; for example a 500 reply is returned as is and the next
            // call within 10 minutes asks the wrapped caller again.
            if (200 == result.getStatusCode()) {
                try {
                    documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            result = new GetCalendarsOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    @Override
    public GetCasesOutputWrapper casesDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException {
        GetCasesOutputWrapper result;
        // The key combines the integration values with the doctor id, so each doctor has a
        // separate entry that finishCase can remove by prefix.
        String key = CacheKeyHelper.buildCasesDoctorKey(integrationValues, doctorId);
        String rawDocument;
        try {
            rawDocument = documentCache.GetDocument(key, CASESDOCTOR_CACHE_MINUTES);
        } catch (SQLException e){
            rawDocument = null;
        }
        if(rawDocument == null){
            result = meddiCaller.casesDoctor(integrationValues, doctorId);
            if (200 == result.getStatusCode()) {
                try {
                    documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            result = new GetCasesOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    /**
     * Cases for a single patient are never cached, unlike casesDoctor; every call reaches the
     * wrapped caller.
     */
    @Override
    public GetCasesOutputWrapper cases(IntegrationValues integrationValues, String patientId) throws IOException {
        GetCasesOutputWrapper result;
        result = meddiCaller.cases(integrationValues, patientId);
        return result;
    }

    @Override
    public GetUserOutputWrapper currentUser(IntegrationValues integrationValues) throws IOException {
        GetUserOutputWrapper result;
        // The current-user response is cached for 60 minutes under a key built only from the
        // integration values.
        String key = CacheKeyHelper.buildCurrentUserKey(integrationValues);
        String rawDocument;
        try {
            rawDocument = documentCache.GetDocument(key, CURRENTUSER_CACHE_MINUTES);
        } catch (SQLException e){
            rawDocument = null;
        }
        if(rawDocument == null){
            result = meddiCaller.currentUser(integrationValues);
            if (200 == result.getStatusCode()) {
                try {
                    documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            result = new GetUserOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    @Override
    public GetPatientOutputWrapper patient(IntegrationValues integrationValues, String patientId) throws IOException {
        GetPatientOutputWrapper result = meddiCaller.patient(integrationValues, patientId);
        return result;
    }

    @Override
    public DeletePatientOutputWrapper deletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
        DeletePatientOutputWrapper result = meddiCaller.deletePatient(integrationValues, patientId);
        return result;
    }

    @Override
    public UndeletePatientOutputWrapper undeletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
        UndeletePatientOutputWrapper result = meddiCaller.undeletePatient(integrationValues, patientId);
        return result;
    }

    /**
     * Unlike the cached reads, a SQLException from ClearCache is not caught here and reaches the
     * caller, even though the case was already finished by the wrapped caller.
     */
    @Override
    public JsonApiCallResultWrapper finishCase(IntegrationValues integrationValues, String caseId) throws IOException, SQLException {
        JsonApiCallResultWrapper result = meddiCaller.finishCase(integrationValues, caseId);
        // The cache is cleared only after a 200 reply; a failed finish leaves stored doctor cases
        // untouched.
        if (200 == result.getStatusCode()) {
            // Clearing by CASES_DOCTOR_PREFIX drops the entries stored under that prefix for every
            // doctor, not only for the doctor of this case; doctorEvents entries are left in place
            // and expire after their own minute.
            documentCache.ClearCache(CacheKeyHelper.CASES_DOCTOR_PREFIX);
        }
        return result;
    }

    @Override
    public UpdatePatientOutputWrapper updatePatient(IntegrationValues integrationValues, String patientId, PatientInputBuilder input) throws IOException {
        UpdatePatientOutputWrapper result = meddiCaller.updatePatient(integrationValues, patientId, input);
        return result;
    }

    @Override
    public GetEventsOutputWrapper patientEvents(IntegrationValues integrationValues, String patientId) throws IOException {
        GetEventsOutputWrapper result = meddiCaller.patientEvents(integrationValues, patientId);
        return result;
    }

    /**
     * Doctor events are cached for one minute per doctor, with a key that includes the doctor id
     * as in casesDoctor.
     */
    @Override
    public GetEventsOutputWrapper doctorEvents(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException {
        GetEventsOutputWrapper result;
        String key = CacheKeyHelper.buildEventsDoctorKey(integrationValues, doctorId);
        String rawDocument;
        try {
            rawDocument = documentCache.GetDocument(key, EVENTSDOCTOR_CACHE_MINUTES);
        } catch (SQLException e){
            rawDocument = null;
        }
        if(rawDocument == null){
            result = meddiCaller.doctorEvents(integrationValues, doctorId);
            if (200 == result.getStatusCode()) {
                try {
                    documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            result = new GetEventsOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    @Override
    public GetDocumentsOutputWrapper documents(IntegrationValues integrationValues, String patientId) throws IOException {
        GetDocumentsOutputWrapper result = meddiCaller.documents(integrationValues, patientId);
        return result;
    }

    @Override
    public GetPrescriptionsOutputWrapper prescriptions(IntegrationValues integrationValues, String patientId) throws IOException {
        GetPrescriptionsOutputWrapper result = meddiCaller.prescriptions(integrationValues, patientId);
        return result;
    }

    @Override
    public GetQuestionnairesOutputWrapper questionnaires(IntegrationValues integrationValues, String patientId) throws IOException {
        GetQuestionnairesOutputWrapper result = meddiCaller.questionnaires(integrationValues, patientId);
        return result;
    }

    @Override
    public GetDocumentationsOutputWrapper documentations(IntegrationValues integrationValues, String patientId, boolean originals) throws IOException {
        GetDocumentationsOutputWrapper result = meddiCaller.documentations(integrationValues, patientId, originals);
        return result;
    }

    @Override
    public GetDocumentationFilesOutputWrapper documentationFiles(IntegrationValues integrationValues, String patientId, String folderId) throws IOException {
        GetDocumentationFilesOutputWrapper result = meddiCaller.documentationFiles(integrationValues, patientId, folderId);
        return result;
    }

    /**
     * Members are cached for 10 minutes under a key built from the integration values alone.
     */
    @Override
    public GetMembersOutputWrapper members(IntegrationValues integrationValues) throws IOException {
        GetMembersOutputWrapper result;
        String key = CacheKeyHelper.buildMembersKey(integrationValues);
        String rawDocument;
        try {
            rawDocument = documentCache.GetDocument(key, MEMBERS_CACHE_MINUTES);
        } catch (SQLException e){
            rawDocument = null;
        }
        if(rawDocument == null){
            result = meddiCaller.members(integrationValues);
            if (200 == result.getStatusCode()) {
                try {
                    documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            result = new GetMembersOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    @Override
    public InvitePatientOutputWrapper invitePatient(IntegrationValues integrationValues, String patientId) throws IOException {
        InvitePatientOutputWrapper result = meddiCaller.invitePatient(integrationValues, patientId);
        return result;
    }

    @Override
    public ImportPatientsOutputWrapper importPatients(IntegrationValues integrationValues, PatientsInputBuilder patientsInputBuilder) throws IOException {
        ImportPatientsOutputWrapper result = meddiCaller.importPatients(integrationValues, patientsInputBuilder);
        return result;
    }

    @Override
    public UpdatePatientsOutputWrapper updatePatients(IntegrationValues integrationValues, PatientsUpdateBuilder patientsUpdateBuilder) throws IOException {
        UpdatePatientsOutputWrapper result = meddiCaller.updatePatients(integrationValues, patientsUpdateBuilder);
        return result;
    }

    /**
     * Import results are looked up by job id; only a 200 reply is written, so repeated calls for a
     * job keep reaching the wrapped caller until the first 200, after which the stored document is
     * returned.
     */
    @Override
    public ImportPatientsResultOutputWrapper importPatientsResult(IntegrationValues integrationValues, String jobId) throws IOException {
        ImportPatientsResultOutputWrapper result;
        String key = CacheKeyHelper.buildImportPatientsResultKey(integrationValues, jobId);
        String rawDocument;
        try {
            // With the Integer.MAX_VALUE age, the age limit does not in practice cause a stored
            // job result to be ignored on read.
            rawDocument = documentCache.GetDocument(key, IMPORTPATIENTRESULT_CACHE_MINUTES);
        } catch (SQLException e){
            rawDocument = null;
        }
        if(rawDocument == null){
            result = meddiCaller.importPatientsResult(integrationValues, jobId);
            if (200 == result.getStatusCode()) {
                try {
                    documentCache.SetDocument(key, result.toJson().toString());
                } catch (SQLException e) {
                    logger.error(String.format("Chyba při zápisu do cache. %s", key));
                    e.printStackTrace();
                }
            }
        } else {
            result = new ImportPatientsResultOutputWrapper(new ResponseWithStatus(200, rawDocument, null));
        }
        return result;
    }

    /**
     * File and folder creation and upload pass straight through, with no cache entry written or
     * cleared.
     */
    @Override
    public CreateFileOutputWrapper createFile(IntegrationValues integrationValues, String patientId, String folderId, String fileName) throws IOException {
        CreateFileOutputWrapper result = meddiCaller.createFile(integrationValues, patientId, folderId, fileName);
        return result;
    }

    @Override
    public UploadFileOutputWrapper uploadFile(IntegrationValues integrationValues, String patientId, String folderId, String fileId, String uploadfilecontent) throws IOException {
        UploadFileOutputWrapper result = meddiCaller.uploadFile(integrationValues, patientId, folderId, fileId, uploadfilecontent);
        return result;
    }

    @Override
    public CreateFolderOutputWrapper createFolder(IntegrationValues integrationValues, String patientId, String uploadFolderName, String uploadFolderType) throws IOException {
        CreateFolderOutputWrapper result = meddiCaller.createFolder(integrationValues, patientId, uploadFolderName, uploadFolderType);
        return result;
    }
}
