/*
 * Lists the stored patient import problems for the prac of the call, with details. Each problem's
 * AIS patient is fetched from the AIS. For a collision, each conflicting MEDDI patient is fetched
 * from MEDDI, flagged when archived, linked to its AIS pac and compared with the AIS patient.
 * Missing configuration and any other failure end as an answer with error set and the exception's
 * message.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.ConflictPatientBuilder;
import cg.cz.integration.client.GetPatientConflictsInputWrapper;
import cg.cz.integration.client.GetPatientConflictsOutputBuilder;
import cg.cz.integration.client.Helper;
import cg.cz.integration.client.ImportPatientOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.MeddiHelper;
import cg.cz.integration.server.meddi.dto.ConflictPatientWrapper;
import cg.cz.integration.server.meddi.dto.GetPatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientInputBuilder;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;
import cg.cz.integration.server.meddi.pojo.FoundCollision;
import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPatientConflictsPoster extends GetPatientConflictsInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(GetPatientConflictsPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    private final ICgmHeaderParams params;

    public GetPatientConflictsPoster(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, ICgmHeaderParams params, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        this.params = params;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GetPatientConflictsOutputBuilder result = new GetPatientConflictsOutputBuilder();
        try {
            this.validate();
            IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(this.repository, this.getPrac(), this.getZam());
            // Raising here lets the catch below report missing configuration like any other
            // failure.
            if (!integrationValues.isConfigured()) {
                throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
            }
            IPatientImportProblem[] problems = ServerHelper.findCollisions(this.repository, this.getPrac());
            // Each problem's pac id becomes a key with a null value. The TreeMap sorts keys and
            // collapses duplicates, e.g. problems for pacs "7", "3", "7" give keys "3" and "7".
            Map<String, String> pacs = new TreeMap<>();
            Arrays.stream(problems).forEach(p -> pacs.put(p.getPacId(), null));
            // The AIS answer is indexed by pac; a pac listed twice keeps its first entry. The
            // limit passed depends on the AIS type.
            Map<String, GetPacsIVItemOutputWrapper> aisPatients = Arrays.stream(ServerHelper.resolvePacientInfos(this.cgmserver, this.params, this.getZam(), pacs, MeddiHelper.determineLimit(this.params.getAisType())))
                    .collect(Collectors.toMap(GetPacsIVItemOutputWrapper::getPac, Function.identity(), (p1, p2) -> p1));
            for (IPatientImportProblem problem : problems) {
                ImportPatientOutputBuilder conflict = new ImportPatientOutputBuilder();
                GetPacsIVItemOutputWrapper aisPatient = aisPatients.get(problem.getPacId());
                // A pac the AIS did not return leaves originalpatient unset, and its conflict
                // patients are then all marked not similar.
                if (aisPatient != null) {
                    conflict.setOriginalPatient(aisPatient);
                }
                if (problem instanceof FoundCollision) {
                    this.addConflictPatients(conflict, integrationValues, ((FoundCollision) problem).getConflictPatientIds(), aisPatient);
                }
                // Every problem is appended, even without an AIS patient or any reachable MEDDI
                // patient, so the list matches the stored problems one to one.
                result.appendConflict(problem, conflict);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }
        logger.info(String.format("-invoke|%s", result));
        return result.build();
    }

    /**
     * The AIS patient is converted once into an import input document, so every conflict patient
     * is compared with the same document. MEDDI patients are fetched one call per id, and those
     * not answering 200 are left out.
     */
    private void addConflictPatients(ImportPatientOutputBuilder conflict, IntegrationValues integrationValues, String[] patientIds, GetPacsIVItemOutputWrapper aisPatient) throws IOException, SQLException {
        // Maps MEDDI patient ids to AIS records assigned within this prac; an id with no
        // assignment gets a null pac.
        Map<String, JSONObject> lookupPacMap = this.repository.rlookupPracPatientIds("meddi", this.getPrac(), patientIds);
        ImportPatientInputBuilder importPatientInputBuilder = null;
        if (aisPatient != null) {
            PatientInputBuilder patientInputBuilder = new PatientInputBuilder();
            patientInputBuilder.importPatientInputMeddiDocument(aisPatient);
            importPatientInputBuilder = new ImportPatientInputBuilder();
            importPatientInputBuilder.importPatientInputMeddiDocument(patientInputBuilder);
        }
        for (String patientId : patientIds) {
            GetPatientOutputWrapper patient = this.meddiCaller.patient(integrationValues, patientId);
            if (200 == patient.getStatusCode()) {
                // With no user object or an empty archivedAt, the patient counts as not archived.
                String archivedAt = patient.getUser() != null ? patient.getUser().getArchivedAt() : null;
                ConflictPatientBuilder conflictPatientBuilder = new ConflictPatientBuilder();
                conflictPatientBuilder.importFromMeddiPatientUser(patient.getUser());
                conflictPatientBuilder.setIsArchived(archivedAt != null && !"".equals(archivedAt));
                conflictPatientBuilder.setPac(lookupPacMap.getOrDefault(patientId, null));
                conflictPatientBuilder.setUrl(Helper.urlFromLinkStream(patient.getLinksStream(), "self"));
                // Without an AIS patient there is nothing to compare, so similar is written as
                // false rather than left out.
                boolean similar = importPatientInputBuilder != null
                        && MeddiHelper.isConflictPatientSimilar(importPatientInputBuilder, new ConflictPatientWrapper(patient.toJson()));
                GetPatientConflictsOutputBuilder.setSimilar(conflictPatientBuilder, similar);
                conflict.addConflictPatient(conflictPatientBuilder);
            }
        }
    }
}
