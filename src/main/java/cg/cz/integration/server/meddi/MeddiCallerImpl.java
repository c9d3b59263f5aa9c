/*
 * Implements each MEDDI REST call as one request through the https caller. Each public method
 * picks an HTTP verb and a path template and passes them to the private call. call fills the
 * placeholders from the workplace id and the positional path values, builds the URL on
 * meddiHostName, adds headers from MeddiHelper with this object as API key source, and logs before
 * and after. The raw ResponseWithStatus goes unchanged into the matching output wrapper; no status
 * is checked here.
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
import cz.jalmenex.meddi.test.NowGenerator;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Calls of the MEDDI REST API (https://meddiHostName/api/v1/...).
 */
public class MeddiCallerImpl implements IMeddiCaller, MeddiHelper.IApiKeyResolver {
    private static final Logger logger = LoggerFactory.getLogger(MeddiCallerImpl.class);

    /**
     * Templates nest, e.g. FOLDER expands to
     * "/api/v1/workplaces/{workplaceId}/patients/{patientId}/documentations/{folderId}".
     */
    private static final String WORKPLACE = "/api/v1/workplaces/{workplaceId}";
    private static final String PATIENT = WORKPLACE + "/patients/{patientId}";
    private static final String FOLDER = PATIENT + "/documentations/{folderId}";

    private final IHttpsCaller httpsCaller;
    private final NowGenerator nowGenerator;
    /**
     * Host part of every URL; paths are joined to it by MeddiHelper.buildTargetUrl.
     */
    private final String meddiHostName;

    public MeddiCallerImpl(IHttpsCaller httpsCaller, NowGenerator nowGenerator, String meddiHostName) {
        this.httpsCaller = httpsCaller;
        this.nowGenerator = nowGenerator;
        this.meddiHostName = meddiHostName;
    }

    /**
     * The key is read from the system property on every call, so changing the property takes
     * effect without rebuilding this object; unset gives null.
     */
    @Override
    public String resolveApiKey() {
        String result = System.getProperty("meddi.apikey");
        return result;
    }

    /**
     * Send one request to MEDDI.
     * @param name call name for the trace
     * @param refUrl url path with {placeholders}
     * @param pathValues values of {patientId}, {folderId}, {fileId} in this order ({workplaceId} comes from integrationValues)
     */
    private ResponseWithStatus call(String name, IntegrationValues integrationValues, String method, String refUrl, Object payload, String... pathValues) throws IOException {
        // The insertion order puts workplaceId first, followed by the path values in the order
        // given.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("{workplaceId}", integrationValues.getWorkplaceId());
        // Path values are positional: the first fills {patientId}, the second {folderId}, the
        // third {fileId}; a fourth would throw ArrayIndexOutOfBoundsException.
        String[] keys = {"{patientId}", "{folderId}", "{fileId}"};
        for (int i = 0; i < pathValues.length; i++) {
            params.put(keys[i], pathValues[i]);
        }
        // A placeholder absent from the template simply goes unused, e.g. {workplaceId} for
        // "/api/v1/workplaces".
        String url = MeddiHelper.buildTargetUrl(meddiHostName, refUrl, params.entrySet());
        // The trace opens with "+name" and closes with "-name" plus status, so entries of one call
        // pair up in the log.
        logger.info(String.format("+%s|%s|%s %s", name, integrationValues, method, url));
        // Builders and JSONObjects both turn into JSON text through toString; a null payload sends
        // no body.
        ResponseWithStatus result = httpsCaller.invoke(url, method, MeddiHelper.buildExtraHeaders(integrationValues, this), (payload == null) ? null : payload.toString());
        // With HttpsApacheCallerImpl a transport failure logs status 0 here.
        logger.info(String.format("-%s|%d", name, result.getStatusCode()));
        return result;
    }

    /**
     * The value is URL-encoded as UTF-8, e.g. query("originals", true) gives "?originals=true"; it
     * always starts with "?", so it can add only the first parameter of a path.
     */
    private static String query(String name, Object value) {
        String result = "?" + name + "=" + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
        return result;
    }

    @Override
    public GetWorkplacesOutputWrapper workplaces(IntegrationValues integrationValues) throws IOException {
        // This path has no placeholders, so the workplace id put into the parameters is ignored.
        GetWorkplacesOutputWrapper result = new GetWorkplacesOutputWrapper(call("workplaces", integrationValues, "GET", "/api/v1/workplaces", null));
        return result;
    }

    @Override
    public InviteUserOutputWrapper inviteUser(IntegrationValues integrationValues, InviteUserInputBuilder input) throws IOException {
        InviteUserOutputWrapper result = new InviteUserOutputWrapper(call("inviteUser", integrationValues, "POST", WORKPLACE + "/invitations", input));
        return result;
    }

    @Override
    public ImportPatientOutputWrapper importPatient(IntegrationValues integrationValues, ImportPatientInputBuilder input) throws IOException {
        ImportPatientOutputWrapper result = new ImportPatientOutputWrapper(call("importPatient", integrationValues, "POST", WORKPLACE + "/patients", input));
        return result;
    }

    @Override
    public GetCalendarsOutputWrapper calendars(IntegrationValues integrationValues) throws IOException {
        GetCalendarsOutputWrapper result = new GetCalendarsOutputWrapper(call("calendars", integrationValues, "GET", WORKPLACE + "/calendars", null));
        return result;
    }

    @Override
    public GetCasesOutputWrapper casesDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException {
        // The doctor id is sent as its String.valueOf text, encoded by query, on the
        // workplace-wide cases path.
        GetCasesOutputWrapper result = new GetCasesOutputWrapper(call("casesDoctor", integrationValues, "GET", WORKPLACE + "/cases" + query("doctorId", doctorId), null));
        return result;
    }

    @Override
    public GetCasesOutputWrapper cases(IntegrationValues integrationValues, String patientId) throws IOException {
        GetCasesOutputWrapper result = new GetCasesOutputWrapper(call("cases", integrationValues, "GET", PATIENT + "/cases", null, patientId));
        return result;
    }

    @Override
    public GetUserOutputWrapper currentUser(IntegrationValues integrationValues) throws IOException {
        // Asks for the user behind the request headers; no workplace or patient appears in the
        // path.
        GetUserOutputWrapper result = new GetUserOutputWrapper(call("currentUser", integrationValues, "GET", "/api/v1/users/me", null));
        return result;
    }

    @Override
    public GetPatientOutputWrapper patient(IntegrationValues integrationValues, String patientId) throws IOException {
        GetPatientOutputWrapper result = new GetPatientOutputWrapper(call("patient", integrationValues, "GET", PATIENT, null, patientId));
        return result;
    }

    @Override
    public DeletePatientOutputWrapper deletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
        DeletePatientOutputWrapper result = new DeletePatientOutputWrapper(call("deletePatient", integrationValues, "DELETE", PATIENT, null, patientId));
        return result;
    }

    @Override
    public UndeletePatientOutputWrapper undeletePatient(IntegrationValues integrationValues, String patientId) throws IOException {
        // Restoring is a POST to the patient's restore path with no body.
        UndeletePatientOutputWrapper result = new UndeletePatientOutputWrapper(call("undeletePatient", integrationValues, "POST", PATIENT + "/restore", null, patientId));
        return result;
    }

    @Override
    public JsonApiCallResultWrapper finishCase(IntegrationValues integrationValues, String caseId) throws IOException {
        // The case id is concatenated into the path as given, not through a placeholder, so it is
        // neither URL-encoded nor checked.
        JsonApiCallResultWrapper result = new JsonApiCallResultWrapper(call("finishCase", integrationValues, "POST", WORKPLACE + "/cases/" + caseId + "/finish", null));
        return result;
    }

    @Override
    public UpdatePatientOutputWrapper updatePatient(IntegrationValues integrationValues, String patientId, PatientInputBuilder input) throws IOException {
        // PUT sends the whole patient builder as the body to the patient's path.
        UpdatePatientOutputWrapper result = new UpdatePatientOutputWrapper(call("updatePatient", integrationValues, "PUT", PATIENT, input, patientId));
        return result;
    }

    @Override
    public GetEventsOutputWrapper patientEvents(IntegrationValues integrationValues, String patientId) throws IOException {
        GetEventsOutputWrapper result = new GetEventsOutputWrapper(call("patientEvents", integrationValues, "GET", PATIENT + "/events", null, patientId));
        return result;
    }

    @Override
    public GetEventsOutputWrapper doctorEvents(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException {
        GetEventsOutputWrapper result = new GetEventsOutputWrapper(call("doctorEvents", integrationValues, "GET", WORKPLACE + "/events" + query("doctorId", doctorId), null));
        return result;
    }

    @Override
    public GetDocumentsOutputWrapper documents(IntegrationValues integrationValues, String patientId) throws IOException {
        GetDocumentsOutputWrapper result = new GetDocumentsOutputWrapper(call("documents", integrationValues, "GET", PATIENT + "/documents", null, patientId));
        return result;
    }

    @Override
    public GetPrescriptionsOutputWrapper prescriptions(IntegrationValues integrationValues, String patientId) throws IOException {
        GetPrescriptionsOutputWrapper result = new GetPrescriptionsOutputWrapper(call("prescriptions", integrationValues, "GET", PATIENT + "/prescriptions", null, patientId));
        return result;
    }

    @Override
    public GetQuestionnairesOutputWrapper questionnaires(IntegrationValues integrationValues, String patientId) throws IOException {
        GetQuestionnairesOutputWrapper result = new GetQuestionnairesOutputWrapper(call("questionnaires", integrationValues, "GET", PATIENT + "/questionnaires", null, patientId));
        return result;
    }

    @Override
    public GetDocumentationsOutputWrapper documentations(IntegrationValues integrationValues, String patientId, boolean originals) throws IOException {
        // The originals flag is added as a query to the patient path before its placeholders are
        // filled.
        GetDocumentationsOutputWrapper result = new GetDocumentationsOutputWrapper(call("documentations", integrationValues, "GET", PATIENT + "/documentations" + query("originals", originals), null, patientId));
        return result;
    }

    @Override
    public GetDocumentationFilesOutputWrapper documentationFiles(IntegrationValues integrationValues, String patientId, String folderId) throws IOException {
        // Two path values: the patient id fills {patientId} and the folder id fills {folderId}.
        GetDocumentationFilesOutputWrapper result = new GetDocumentationFilesOutputWrapper(call("documentationFiles", integrationValues, "GET", FOLDER + "/files", null, patientId, folderId));
        return result;
    }

    @Override
    public GetMembersOutputWrapper members(IntegrationValues integrationValues) throws IOException {
        GetMembersOutputWrapper result = new GetMembersOutputWrapper(call("members", integrationValues, "GET", WORKPLACE + "/members", null));
        return result;
    }

    @Override
    public InvitePatientOutputWrapper invitePatient(IntegrationValues integrationValues, String patientId) throws IOException {
        InvitePatientOutputWrapper result = new InvitePatientOutputWrapper(call("invitePatient", integrationValues, "POST", PATIENT + "/invite", null, patientId));
        return result;
    }

    @Override
    public ImportPatientsOutputWrapper importPatients(IntegrationValues integrationValues, PatientsInputBuilder patientsInputBuilder) throws IOException {
        // POST starts the bulk import with the whole patients builder as body.
        ImportPatientsOutputWrapper result = new ImportPatientsOutputWrapper(call("importPatients", integrationValues, "POST", WORKPLACE + "/patients/import", patientsInputBuilder));
        return result;
    }

    @Override
    public UpdatePatientsOutputWrapper updatePatients(IntegrationValues integrationValues, PatientsUpdateBuilder patientsUpdateBuilder) throws IOException {
        UpdatePatientsOutputWrapper result = new UpdatePatientsOutputWrapper(call("updatePatients", integrationValues, "POST", WORKPLACE + "/patients/update", patientsUpdateBuilder));
        return result;
    }

    @Override
    public ImportPatientsResultOutputWrapper importPatientsResult(IntegrationValues integrationValues, String jobId) throws IOException {
        // The job id is concatenated into the path as given, like the case id of finishCase.
        ImportPatientsResultOutputWrapper result = new ImportPatientsResultOutputWrapper(call("importPatientsResult", integrationValues, "GET", WORKPLACE + "/patients/jobs/" + jobId, null));
        return result;
    }

    @Override
    public CreateFileOutputWrapper createFile(IntegrationValues integrationValues, String patientId, String folderId, String fileName) throws IOException {
        // org.json drops null values, so a null file name sends "{}".
        JSONObject input = new JSONObject().put("name", fileName);
        CreateFileOutputWrapper result = new CreateFileOutputWrapper(call("createFile", integrationValues, "POST", FOLDER + "/files", input, patientId, folderId));
        return result;
    }

    @Override
    public UploadFileOutputWrapper uploadFile(IntegrationValues integrationValues, String patientId, String folderId, String fileId, String uploadfilecontent) throws IOException {
        JSONObject input = new JSONObject().put("content", uploadfilecontent);
        // The template keeps {fileId}, which the third path value fills, e.g. ("p1", "f1", "x1")
        // gives ".../documentations/f1/files/x1/content".
        UploadFileOutputWrapper result = new UploadFileOutputWrapper(call("uploadFile", integrationValues, "PUT", FOLDER + "/files/{fileId}/content", input, patientId, folderId, fileId));
        return result;
    }

    @Override
    public CreateFolderOutputWrapper createFolder(IntegrationValues integrationValues, String patientId, String uploadFolderName, String uploadFolderType) throws IOException {
        // The folder name and type form the body; the path needs only the patient id.
        JSONObject input = new JSONObject().put("name", uploadFolderName).put("type", uploadFolderType);
        CreateFolderOutputWrapper result = new CreateFolderOutputWrapper(call("createFolder", integrationValues, "POST", PATIENT + "/documentations", input, patientId));
        return result;
    }
}
