/*
 * Declares every call this program makes on the MEDDI REST API. Each method takes the integration
 * values, whose workplace id scopes most paths, plus the ids or input builders of that call, and
 * returns a wrapper over the response. MeddiCallerImpl maps each method to one HTTP request, so
 * every method is a single round trip.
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

/** Calls of the MEDDI REST API.
 */
public interface IMeddiCaller {

    /**
     * Lists the workplaces without a workplace scope in the path, so it can be called before a
     * workplace is chosen.
     */
    GetWorkplacesOutputWrapper workplaces(IntegrationValues integrationValues) throws IOException;

    InviteUserOutputWrapper inviteUser(IntegrationValues integrationValues, InviteUserInputBuilder input) throws IOException;

    ImportPatientOutputWrapper importPatient(IntegrationValues integrationValues, ImportPatientInputBuilder input) throws IOException;

    GetCalendarsOutputWrapper calendars(IntegrationValues integrationValues) throws IOException;

    /**
     * casesDoctor lists the workplace's cases filtered by doctor, while cases lists those of one
     * patient; both return the same wrapper type.
     */
    GetCasesOutputWrapper casesDoctor(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException;

    GetCasesOutputWrapper cases(IntegrationValues integrationValues, String patientId) throws IOException;

    GetUserOutputWrapper currentUser(IntegrationValues integrationValues) throws IOException;

    /**
     * patient, deletePatient and undeletePatient use the same patient path with GET, DELETE and
     * POST on its restore path.
     */
    GetPatientOutputWrapper patient(IntegrationValues integrationValues, String patientId) throws IOException;

    DeletePatientOutputWrapper deletePatient(IntegrationValues integrationValues, String patientId) throws IOException;

    UndeletePatientOutputWrapper undeletePatient(IntegrationValues integrationValues, String patientId) throws IOException;

    /**
     * The interface also allows SQLException here; MeddiCallerImpl throws only IOException.
     */
    JsonApiCallResultWrapper finishCase(IntegrationValues integrationValues, String caseId) throws IOException, SQLException;

    UpdatePatientOutputWrapper updatePatient(IntegrationValues integrationValues, String patientId, PatientInputBuilder input) throws IOException;

    GetEventsOutputWrapper patientEvents(IntegrationValues integrationValues, String patientId) throws IOException;

    /**
     * Like casesDoctor, doctorEvents filters the workplace's events by doctor, while patientEvents
     * reads one patient's events.
     */
    GetEventsOutputWrapper doctorEvents(IntegrationValues integrationValues, RelatedDoctorId doctorId) throws IOException;

    GetDocumentsOutputWrapper documents(IntegrationValues integrationValues, String patientId) throws IOException;

    GetPrescriptionsOutputWrapper prescriptions(IntegrationValues integrationValues, String patientId) throws IOException;

    GetQuestionnairesOutputWrapper questionnaires(IntegrationValues integrationValues, String patientId) throws IOException;

    /**
     * The originals flag goes to MEDDI as a query parameter.
     */
    GetDocumentationsOutputWrapper documentations(IntegrationValues integrationValues, String patientId, boolean originals) throws IOException;

    /**
     * Lists the files of one documentation folder of a patient, so the folder id must come from
     * documentations.
     */
    GetDocumentationFilesOutputWrapper documentationFiles(IntegrationValues integrationValues, String patientId, String folderId) throws IOException;

    GetMembersOutputWrapper members(IntegrationValues integrationValues) throws IOException;

    InvitePatientOutputWrapper invitePatient(IntegrationValues integrationValues, String patientId) throws IOException;

    /**
     * importPatients starts a bulk import and importPatientsResult reads the job of that import by
     * its id, so the job id has to come from a started import.
     */
    ImportPatientsOutputWrapper importPatients(IntegrationValues integrationValues, PatientsInputBuilder patientsInputBuilder) throws IOException;

    UpdatePatientsOutputWrapper updatePatients(IntegrationValues integrationValues, PatientsUpdateBuilder patientsUpdateBuilder) throws IOException;

    ImportPatientsResultOutputWrapper importPatientsResult(IntegrationValues integrationValues, String jobId) throws IOException;

    /**
     * createFolder, createFile and uploadFile work in that order: a file lives in a folder, and
     * its content is uploaded by the file id.
     */
    CreateFileOutputWrapper createFile(IntegrationValues integrationValues, String patientId, String folderId, String fileName) throws IOException;

    UploadFileOutputWrapper uploadFile(IntegrationValues integrationValues, String patientId, String folderId, String fileId, String uploadfilecontent) throws IOException;

    CreateFolderOutputWrapper createFolder(IntegrationValues integrationValues, String patientId, String uploadFolderName, String uploadFolderType) throws IOException;
}
