/*
 * Turns one patient import request into batches sent to Meddi. The static processNewRequest reads
 * the integration settings, collects patient ids from the AIS through cgmserver, and uses the
 * repository to split them into patients to import and patients to update. Each batch that is sent
 * is stored with its Meddi job id and counted as a pending import. The instance processNewRequest
 * builds the HTTPS, Meddi, repository and cache chain for one database. It then delegates to the
 * static method and routes progress messages into the shared BackgroundProcessState for that
 * request.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.integration.g2ais.CachedCgmserverImpl;
import cg.cz.integration.g2ais.CgmserverImpl;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.PatientForImport;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.meddi.CachedMeddiCallerImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.HttpServerAdaptor;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;
import cg.cz.integration.server.meddi.IDocumentCache;
import cg.cz.integration.server.meddi.IHttpsCaller;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.MeddiCallerImpl;
import cg.cz.integration.server.meddi.MeddiHelper;
import cg.cz.integration.server.meddi.PatientsImportRequest;
import cg.cz.integration.server.meddi.dto.ImportPatientInputBuilder;
import cg.cz.integration.server.meddi.dto.ImportPatientsOutputWrapper;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;
import cg.cz.integration.server.meddi.dto.PatientsInputBuilder;
import cg.cz.integration.server.meddi.dto.PatientsUpdateBuilder;
import cg.cz.integration.server.meddi.dto.UpdatePatientsOutputWrapper;
import cg.cz.integration.server.meddi.posters.GetPatientPoster;
import cg.cz.servercore.IServerCore1;

import cz.jalmenex.meddi.BackgroundProcessState;
import cz.jalmenex.meddi.support.NowGeneratorImpl;
import cz.jalmenex.meddi.support.ProxyConfig;
import cz.jalmenex.meddi.test.NowGenerator;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientsImportBatchRoutineImpl implements IPatientsImportBatchRoutine {

    private final static Logger logger = LoggerFactory.getLogger(PatientsImportBatchRoutineImpl.class);

    private final IServerCore1 core;

    private final NowGenerator nowGenerator = new NowGeneratorImpl();
    private final ProxyConfig proxyConfig;
    private final String meddiHostName;

    private final BackgroundProcessState backgroundProcessState;

    public PatientsImportBatchRoutineImpl(
            IServerCore1 core,
            ProxyConfig proxyConfig,
            String meddiHostName,
            BackgroundProcessState backgroundProcessState) {
        this.core = core;
        this.proxyConfig = proxyConfig;
        this.meddiHostName = meddiHostName;

        this.backgroundProcessState = backgroundProcessState;
    }

    /**
     * Takes all collaborators as parameters, so it depends only on the interfaces passed in. It
     * returns the Meddi job id of the import batch. The result is null when integration is not
     * configured, when no patient ids are found, or when every patient is already known; the job
     * id of the update batch is never returned.
     */
    public static String processNewRequest(PatientsImportRequest pir, IRepository repository,
            ICgmserver cgmserver, ICgmserverTenantDatabase tenant, IMeddiCaller meddiCaller,
            IState state,
            int limit,
            BackgroundProcessState backgroundProcessState) throws SQLException, IOException {
        String result = null;
        state.setProgressMessage("Zahajuji import");
        IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(repository, pir.getPrac(), pir.getZam());
        // Without configuration nothing else runs, and "Zahajuji import" stays the last progress
        // message.
        if (integrationValues.isConfigured()) {
            state.setProgressMessage("Sestavuji seznam pacientů");
            Timestamp since = pir.getSince();
            logger.info(String.format("LastSyncDate: %s", since));
            String[] paciIds;
            // A non-null since selects an incremental load of patients changed after that time. A
            // null since selects a full load capped at limit.
            if (since != null) {
                // aktualizace inkrementální (na základě lastSyncDate)
                paciIds = CgmserverHelper.loadNewPatientIds(pir.getPrac(), pir.getZam(), cgmserver, tenant, since);
            } else {
                // plný import
                // limitujeme počet
                paciIds = CgmserverHelper.loadAllPatientIds(pir.getPrac(), pir.getZam(), cgmserver, tenant, limit);
            }
            if (paciIds.length > 0) {
                // Ids already recorded under "meddi" for this prac are looked up. ServerHelper
                // then splits paciIds into an orphaned map, which is sent as imports, and a
                // non-orphaned map, which is sent as updates.
                Map<String, String> importedPacIds = repository.lookupPatientIds("meddi", pir.getPrac(), paciIds);
                Map<String, String> orphanedPacIds = ServerHelper.resolveOrphanedPacIds(paciIds, importedPacIds);
                Map<String, String> nonOrphanedPacIds = ServerHelper.resolveNonOrphanedPacIds(paciIds, importedPacIds);

                // Range and invitation, encoded as 1 or 0, are stored with both the import batch
                // and the update batch.
                String range = pir.getPatientRange().toString();
                int invitation = pir.isSendEmailInvitation() ? 1 : 0;

                if (orphanedPacIds.size() > 0) {
                    state.setProgressMessage("Načítám podrobnosti k pacientům pro import");
                    GetPacsIVItemOutputWrapper[] loadedPacsIVItemWrappers = ServerHelper.resolvePacientInfos(cgmserver, tenant, pir.getZam(), orphanedPacIds, limit);
                    // Only the import path drops excluded entries through removeExcluded before
                    // the range filter; the update path at 335 only applies the range filter.
                    GetPacsIVItemOutputWrapper[] pacsIVItemWrappers = filterPatientRange(ServerHelper.removeExcluded(loadedPacsIVItemWrappers), pir.getPatientRange());
                    // The pac list stored below is taken from this combined, sorted array, so it
                    // matches the patients actually sent after filtering.
                    PatientForImport[] patientsForImport = ServerHelper.combineAndSort(orphanedPacIds, pacsIVItemWrappers);
                    PatientsInputBuilder patientsInputBuilder = new PatientsInputBuilder();

                    for (PatientForImport patientForImport : patientsForImport) {
                        GetPacsIVItemOutputWrapper pacsIVItemWrapper = patientForImport.getG2PatientObject();
                        PatientInputBuilder patientInputBuilder = new PatientInputBuilder();
                        patientInputBuilder.importPatientInputMeddiDocument(pacsIVItemWrapper);
                        ImportPatientInputBuilder patient = new ImportPatientInputBuilder();
                        // The email-invitation flag is set per imported patient; updates carry no
                        // such flag.
                        patient.setSendEmailInvitation(pir.isSendEmailInvitation());
                        patient.importPatientInputMeddiDocument(patientInputBuilder);
                        patientsInputBuilder.addPatient(patient);
                    }
                    state.setProgressMessage("Odesílám data do eKartotéky");
                    ImportPatientsOutputWrapper importPatientsOutputWrapper = meddiCaller.importPatients(integrationValues, patientsInputBuilder);
                    String[] pacs = Arrays.stream(patientsForImport).map(p -> p.getPac()).toArray(String[]::new);
                    // The stored kind code is "I" for a full import and "A" for an incremental
                    // one. The matching update codes at 349 are "U" and "S".
                    repository.storePatientImport("meddi", pir.getPrac(), pir.getZam(), integrationValues.getWorkplaceId(), pacs, importPatientsOutputWrapper.getJobId(), (since == null) ? "I" : "A", range, invitation);

                    backgroundProcessState.addPendingImport();
                    String jobId = importPatientsOutputWrapper.getJobId();

                    // A job id is bound to the request only when the request has an id, since
                    // status lookups through getStatus are keyed by importRequestId.
                    if (pir.getImportRequestId() != null) {
                        backgroundProcessState.AssignImportJobId(pir, jobId);
                    }
                    result = jobId;
                }
                if (nonOrphanedPacIds.size() > 0) {
                    // update Pacients
                    state.setProgressMessage("Načítám podrobnosti k pacientům pro update");
                    GetPacsIVItemOutputWrapper[] loadedPacsIVItemWrappers = ServerHelper.resolvePacientInfos(cgmserver, tenant, pir.getZam(), nonOrphanedPacIds, limit);
                    GetPacsIVItemOutputWrapper[] pacsIVItemWrappers = filterPatientRange(loadedPacsIVItemWrappers, pir.getPatientRange());
                    PatientForImport[] patientsForUpdate = ServerHelper.combineAndSort(nonOrphanedPacIds, pacsIVItemWrappers);
                    PatientsUpdateBuilder patientsUpdateBuilder = new PatientsUpdateBuilder();

                    for (PatientForImport patientForUpdate : patientsForUpdate) {
                        GetPacsIVItemOutputWrapper pacsIVItemWrapper = patientForUpdate.getG2PatientObject();
                        PatientInputBuilder patientInputBuilder = new PatientInputBuilder();
                        patientInputBuilder.importPatientInputMeddiDocument(pacsIVItemWrapper);
                        // The patient id from the non-orphaned map is set on each update so Meddi
                        // can tell which existing patient to change.
                        patientInputBuilder.setId(patientForUpdate.getPatientId());
                        patientsUpdateBuilder.addPatient(patientInputBuilder);
                    }
                    state.setProgressMessage("Odesílám aktualizaci dat do eKartotéky");
                    UpdatePatientsOutputWrapper updatePatientsOutputWrapper = meddiCaller.updatePatients(integrationValues, patientsUpdateBuilder);
                    String[] pacs = Arrays.stream(patientsForUpdate).map(p -> p.getPac()).toArray(String[]::new);
                    repository.storePatientImport("meddi", pir.getPrac(), pir.getZam(), integrationValues.getWorkplaceId(), pacs, updatePatientsOutputWrapper.getJobId(), (since == null) ? "U" : "S", range, invitation);

                    backgroundProcessState.addPendingImport();
                    if (pir.getImportRequestId() != null) {
                        String jobId = updatePatientsOutputWrapper.getJobId();
                        backgroundProcessState.AssignUpdateJobId(pir, jobId);
                    }
                }

                // Reached whenever at least one id was found, even if filtering left no patients
                // in either batch.
                state.setProgressMessage("Probíhá zpracování v systému MEDDI");
            }
        }
        return result;
    }

    /**
     * FULL returns the same array unchanged. MEDDI keeps only patients whose external-system array
     * contains "meddi"; binarySearch gives a reliable answer only when that array is sorted in
     * natural string order. Any other value throws IllegalStateException, and a null range throws
     * NullPointerException at the switch.
     */
    private static GetPacsIVItemOutputWrapper[] filterPatientRange(GetPacsIVItemOutputWrapper[] pacsIVItemWrappers, PatientsImportRequest.PatientRangeSpec patientRange) {
        GetPacsIVItemOutputWrapper[] result;
        switch (patientRange) {
            case FULL:
                result = pacsIVItemWrappers;
                break;
            case MEDDI:
                result = Arrays.stream(pacsIVItemWrappers)
                        .filter(p -> Arrays.binarySearch(p.getPatient().getExternalSystem(), "meddi") >= 0)
                        .toArray(GetPacsIVItemOutputWrapper[]::new);
                break;
            default:
                throw new IllegalStateException(String.format("Invalid patientRange %s", patientRange));
        }

        return result;
    }

    @Override
    public boolean processNewRequest(PatientsImportRequest pir, String dbid) {
        boolean result = false;
        try {
            backgroundProcessState.setProgressMessage("Připravuji import");
            ICgmserverTenantDatabase tenant = pir.getTenant();
            IHttpsCaller httpsCaller = new HttpsApacheCallerImpl(proxyConfig);
            ICgmserverCaller cgmserverCallerRaw = new CgmserverCaller(null, new HttpServerAdaptor(httpsCaller));
            IMeddiCaller rawMeddiCaller = new MeddiCallerImpl(httpsCaller, nowGenerator, meddiHostName);
            DataSource ds = core.resolveDataSource("integration", null, null, dbid);
            IRepository repository = new RepositoryImpl(ds, nowGenerator);
            IDocumentCache documentCache = new DocumentCacheImpl(repository);
            ICgmserverCaller cgmserverCaller = new CachedCgmserverImpl(cgmserverCallerRaw, documentCache);

            ICgmserver cgmserver = new CgmserverImpl(cgmserverCaller);

            CachedMeddiCallerImpl meddiCaller = new CachedMeddiCallerImpl(rawMeddiCaller, documentCache);

            processNewRequest(pir, repository,
                    cgmserver,
                    tenant,
                    meddiCaller,
                    m -> backgroundProcessState.setProgressMessage(tenant, pir.getPrac(), pir.getImportRequestId(), m),
                    MeddiHelper.determineLimit(tenant.getAisType()),
                    backgroundProcessState);
            logger.info(String.format("-process ais aistype: %s aisurl:%s result:%s", tenant.getAisType(), tenant.getAisUrl(), result));
            result = true;
        } catch (Exception e) {
            logger.error(String.format("-process request:%s exception: %s", pir, e));
            e.printStackTrace();
            backgroundProcessState.setNewRequestLastError(pir, e);
        }
        return result;
    }

}
