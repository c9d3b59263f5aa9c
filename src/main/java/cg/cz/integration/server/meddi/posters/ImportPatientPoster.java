/*
 * Imports one local patient into the remote patient service and then returns the remote record.
 * post resolves the caller's credentials, reads the local patient info and looks for an existing
 * mapping of getPac to a remote id. Only when no mapping exists does importPatient send the
 * patient; a returned id is stored with assignPatient before the shared GetPatientPoster fills the
 * output. A 409 reply instead fills the output with the conflicting remote patients, each matched
 * to any local record already mapped to it. Exceptions are caught and reported in the output with
 * status "unexpected".
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.ConflictPatientBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.ImportPatientInputWrapper;
import cg.cz.integration.client.ImportPatientOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.ImportPatientInputBuilder;
import cg.cz.integration.server.meddi.dto.ImportPatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportPatientPoster extends ImportPatientInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(ImportPatientPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    private final ICgmserverTenantDatabase tenant;
    /**
     * Request function from the header params; the value "createpatient" makes the import ignore
     * conflicts.
     */
    private final String function;

    /**
     * Built from the same repository, caller, server, params and JSON, so it reads the same
     * request fields; post reuses it to load the remote patient once an id is known.
     */
    private final GetPatientPoster getPatientPoster;

    public ImportPatientPoster(IRepository repository, IMeddiCaller meddiCaller,  ICgmserver cgmserver, ICgmHeaderParams params, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        // The header params object also serves as the tenant database handle.
        this.tenant = params;
        this.function = params.getFunction();
        this.getPatientPoster = new GetPatientPoster(repository, meddiCaller, cgmserver, params, json);
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = this.post().build();
        return result;
    }

    public ImportPatientOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        ImportPatientOutputBuilder result = new ImportPatientOutputBuilder();
        try {
            // Preset so that a failed configuration check still leaves a status in the reply; the
            // catch block overwrites it with "unexpected".
            result.setStatus("notconfigured");
            // Validation runs before any lookup; if it throws, the catch block turns the failure
            // into an "unexpected" result.
            this.validate();
            IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(this.repository, this.getPrac(), this.getZam());
            if(integrationValues.isConfigured()) {
                GetPacsIVItemOutputWrapper getPacsIVItemWrapper = ServerHelper.resolvePacientInfo(this.cgmserver, this.tenant, this.getZam(), this.getPac());
                String patientId = GetPatientPoster.resolvePatientId(this.repository, this.getPrac(), this.getPac());
                // An existing mapping skips the import entirely and goes straight to loading the
                // remote patient.
                if( patientId == null) {
                    patientId = this.importPatient(result, getPacsIVItemWrapper, integrationValues);
                    // importPatient returns null on a conflict, an unexpected status or missing
                    // local patient info. In those cases nothing is assigned and no remote patient
                    // is loaded.
                    if( patientId != null){
                        this.assignPatient(this.getPac(), patientId);
                    }
                }
                if( patientId != null) {
                    this.getPatientPoster.execute(result, integrationValues, patientId, getPacsIVItemWrapper);
                }
            }
        } catch(Exception ex) {
            // Failures are printed and written into the output rather than rethrown, so invoke
            // returns a JSON reply for anything caught here.
            ex.printStackTrace();
            result.fromException(ex);
            result.setStatus("unexpected");
        }
        logger.info(String.format("-invoke|%s", result));
        return result;

    }

    private void assignPatient(String pac, String patientId) throws SQLException{
        this.repository.assignPatient("meddi", this.getPrac(), this.getZam(), pac, patientId );
    }


    /**
     * Sends the local patient data to the remote service and returns the new remote id on HTTP
     * 200. On 409 it records the conflicts in result and returns null; on any other status it
     * flags an error and returns null. Null local info skips the call and returns null.
     */
    private String importPatient(ImportPatientOutputBuilder result, GetPacsIVItemOutputWrapper getPacsIVItemWrapper, IntegrationValues integrationValues) throws IOException, SQLException {
        String patientId = null;
        if (getPacsIVItemWrapper != null) {
            ImportPatientInputBuilder importPatientInputBuilder = new ImportPatientInputBuilder();
            // Conflict checking is turned off only for the "createpatient" function; other
            // functions can receive a 409 when the remote service finds matching patients.
            boolean ignoreConflict = "createpatient".equals(this.function);
            PatientInputBuilder patientInputBuilder = new PatientInputBuilder();
            patientInputBuilder.importPatientInputMeddiDocument(getPacsIVItemWrapper);
            // Imports from here never send an e-mail invitation.
            importPatientInputBuilder.setSendEmailInvitation(false);
            importPatientInputBuilder.importPatientInputMeddiDocument(patientInputBuilder);
            importPatientInputBuilder.setIgnoreConflict(ignoreConflict);
            ImportPatientOutputWrapper importPatientOutputWrapper = this.meddiCaller.importPatient(integrationValues, importPatientInputBuilder);
            if (200 == importPatientOutputWrapper.getStatusCode()) {
                patientId = importPatientOutputWrapper.getPatientId();
            } else if (409 == importPatientOutputWrapper.getStatusCode()) {
                //konflikty
                result.setOriginalPatient(getPacsIVItemWrapper);
                // Collects the remote ids of the conflicting patients, sorted and deduplicated, so
                // one repository call can find which are already mapped locally. For example,
                // conflicts with ids b, a, b give [a, b].
                String[] patientIds = importPatientOutputWrapper.getConflictPatientStream().map(p -> p.getUser().getId()).sorted().distinct().toArray(String[]::new);
                // The map goes from remote id to local patient JSON, scoped by the workplace id.
                Map<String, JSONObject> lookupPacMap = this.repository.rlookupPatientIds("meddi", integrationValues.getWorkplaceId(), patientIds);
                ConflictPatientBuilder[] conflictPatients = importPatientOutputWrapper.getConflictPatientStream().map((patient) -> {
                    // A conflicting patient with no local mapping gets a null pac.
                    JSONObject pacJson = lookupPacMap.getOrDefault(patient.getUser().getId(), null);
                    // A patient counts as archived when archivedAt is neither null nor empty.
                    boolean isArchived = patient.getUser().getArchivedAt() != null && !"".equals(patient.getUser().getArchivedAt());
                    ConflictPatientBuilder conflictPatientBuilder = new ConflictPatientBuilder();
                    conflictPatientBuilder.importFromMeddiPatientUser(patient.getUser());
                    conflictPatientBuilder.setIsArchived(isArchived);
                    conflictPatientBuilder.setPac(pacJson);
                    // The link with rel "self" supplies the URL of the conflicting remote patient.
                    conflictPatientBuilder.setUrl(Helper.urlFromLinkStream(patient.getLinksStream(),"self"));
                    return conflictPatientBuilder;
                }).toArray(ConflictPatientBuilder[]::new);
                for (ConflictPatientBuilder conflictPatient : conflictPatients) {
                    result.addConflictPatient(conflictPatient);
                }
            } else {
                result.setError(true);
                result.setMessage("Neočekávaná odpověď serveru.");
            }
        }
        return patientId;
    }


}
