/*
 * Answers a get-patient request by gathering one patient's MEDDI record. invoke looks up the
 * integration values and the MEDDI patient id in the repository, then loads the AIS patient info
 * from the server. execute fetches the MEDDI patient and, on status 200, fill adds cases, events
 * with their calendars, documents, prescriptions, questionnaires and documentation files to a
 * single GetPatientOutputBuilder. Each step overwrites the builder's status string, so the caller
 * sees whichever status was set last.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.DocumentationFileBuilder;
import cg.cz.integration.client.GetPatientInputWrapper;
import cg.cz.integration.client.GetPatientOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.CalendarWrapper;
import cg.cz.integration.server.meddi.dto.DocumentationFolderWrapper;
import cg.cz.integration.server.meddi.dto.GetPatientOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPatientPoster extends GetPatientInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(GetPatientPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    private final ICgmserverTenantDatabase tenant;

    public GetPatientPoster(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, ICgmHeaderParams params, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        // params is stored as the tenant database. The assignment compiles only because
        // ICgmHeaderParams is a subtype of ICgmserverTenantDatabase.
        this.tenant = params;
    }

    /**
     * Delegates to InvitePatientPoster, so both posters read the configuration for a given prac
     * and zam through the same code.
     */
    public static IntegrationValues resolveIntegrationValues(IRepository repository, String prac, String zam) throws SQLException {
        return InvitePatientPoster.resolveIntegrationValues(repository, prac, zam);
    }

    /**
     * Returns the MEDDI patient id linked to prac and pac. invoke treats a null result as a
     * patient that was never imported.
     */
    public static String resolvePatientId(IRepository repository, String prac, String pac) throws SQLException {
        return InvitePatientPoster.resolvePatientId(repository, prac, pac);
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GetPatientOutputBuilder result = new GetPatientOutputBuilder();
        try {
            // This default stays when the integration values are not configured, because no later
            // step then runs.
            result.setStatus("notconfigured");
            // Any exception from here on, including the declared SQL and IO ones, is caught below
            // and reported through the builder.
            this.validate();
            IntegrationValues integrationValues = resolveIntegrationValues(this.repository, this.getPrac(), this.getZam());
            if (integrationValues.isConfigured()) {
                String patientId = resolvePatientId(this.repository, this.getPrac(), this.getPac());
                if (patientId != null) {
                    // The AIS patient data is passed on so that the patient detail can be filled
                    // from both sources.
                    GetPacsIVItemOutputWrapper getPacsIVItemWrapper = ServerHelper.resolvePacientInfo(this.cgmserver, this.tenant, this.getZam(), this.getPac());
                    this.execute(result, integrationValues, patientId, getPacsIVItemWrapper);
                } else {
                    result.setStatus("notimported");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
            // The status is set after fromException, so unexpected is always the final status
            // whatever fromException writes.
            result.setStatus("unexpected");
        }
        logger.info(String.format("-invoke|%s", result));
        return result.build();
    }

    public void execute(GetPatientOutputBuilder result, IntegrationValues integrationValues, String patientId, GetPacsIVItemOutputWrapper getPacsIVItemWrapper) throws IOException {
        // Only status 200 fills the result; any other code, such as 404, gives notfound and no
        // further requests.
        GetPatientOutputWrapper patient = this.meddiCaller.patient(integrationValues, patientId);
        if (200 == patient.getStatusCode()) {
            this.fill(result, integrationValues, patientId, patient, getPacsIVItemWrapper);
            // This is set after fill, so an IOException from any sub-request skips it and invoke
            // reports unexpected instead.
            result.setStatus("ok");
        } else {
            result.setStatus("notfound");
        }
    }

    private void fill(GetPatientOutputBuilder result, IntegrationValues integrationValues, String patientId, GetPatientOutputWrapper patient, GetPacsIVItemOutputWrapper getPacsIVItemWrapper) throws IOException {
        result.setPatientDetail(patient, getPacsIVItemWrapper);
        this.meddiCaller.cases(integrationValues, patientId).getCaseStream().forEach(result::appendCase);
        // Calendars are indexed by id so each event can be paired with its calendar. When ids
        // repeat, the merge function keeps the first calendar, so toMap does not throw.
        Map<String, CalendarWrapper> calendars = this.meddiCaller.calendars(integrationValues).getCalendarStream()
                .collect(Collectors.toMap(CalendarWrapper::getId, Function.identity(), (c1, c2) -> c1));
        this.meddiCaller.patientEvents(integrationValues, patientId).getEventStream()
                .forEach(e -> result.appendEvent(e, calendars.get(e.getCalendarId())));
        this.meddiCaller.documents(integrationValues, patientId).getDocumentStream().forEach(result::appendDocument);
        this.meddiCaller.prescriptions(integrationValues, patientId).getPrescriptionStream().forEach(result::appendPrescription);
        this.meddiCaller.questionnaires(integrationValues, patientId).getQuestionnaireStream().forEach(result::appendQuestionnaire);
        // The folders are collected into an array first, so the folder listing is fully read
        // before the first per-folder file request. Each folder then costs one more request.
        DocumentationFolderWrapper[] folders = this.meddiCaller.documentations(integrationValues, patientId, true).getFolderStream()
                .toArray(DocumentationFolderWrapper[]::new);
        for (DocumentationFolderWrapper folder : folders) {
            JSONObject[] files = this.meddiCaller.documentationFiles(integrationValues, patientId, folder.getId()).getFileStream()
                    .toArray(JSONObject[]::new);
            for (JSONObject file : files) {
                DocumentationFileBuilder documentationFileBuilder = new DocumentationFileBuilder();
                // Each file gets a fresh builder together with its folder, so files are appended
                // in folder order and then in file order.
                documentationFileBuilder.importFromMeddiFile(folder, file);
                result.appendDocumentationFile(documentationFileBuilder);
            }
        }
    }
}
