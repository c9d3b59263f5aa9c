/*
 * Writes one patient's outcome from a MEDDI import job to the repository, for the workplace and
 * employee fixed at construction. process is called once per patient with the item, the timestamp
 * to record and the job id.
 */
package cg.cz.integration.server.meddi.posters.observers;

import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.dto.ImportPatientsPatientOutputWrapper;
import cg.cz.integration.server.meddi.dto.PatientImportItemOutputWrapper;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Zpracuje výsledek importu (aktualizace) jednoho pacienta z úlohy MEDDI:
 * úspěšný pacient se přiřadí a označí jako aktualizovaný, jinak se uloží problém.
 */
public class PatientImportResultObserver {
    private static final Logger logger = LoggerFactory.getLogger(PatientImportResultObserver.class);
    private final String prac;
    private final String zam;
    private final IRepository repository;

    public PatientImportResultObserver(String prac, String zam, IRepository repository) {
        this.prac = prac;
        this.zam = zam;
        this.repository = repository;
    }

    public void process(String pac, PatientImportItemOutputWrapper item, Timestamp updated, String jobId) throws SQLException {
        logger.info(String.format("+process|%s|%s|%s|%s", prac, pac, item.getStatus(), jobId));
        // Comparing from Integer.valueOf(200) sends a null status to the problem branch instead of
        // throwing; any status other than 200 counts as a problem.
        if (Integer.valueOf(200).equals(item.getStatus())) {
            // With status 200 the item's data must be an ImportPatientsPatientOutputWrapper,
            // otherwise the cast throws ClassCastException.
            String patientId = ((ImportPatientsPatientOutputWrapper) item.getData()).getPatientId();
            // The assignment is stored before the update time, and both use the patient id that
            // MEDDI returned.
            repository.assignPatient("meddi", prac, zam, pac, patientId);
            repository.setPatientUpdate("meddi", prac, zam, pac, patientId, updated);
        } else {
            // A failed item carries no MEDDI id here, so the id already assigned locally is looked
            // up and stored with the problem, the item and the job id.
            String patientId = repository.lookupPatientId("meddi", prac, pac);
            repository.setPatientProblem("meddi", prac, zam, pac, patientId, item, updated, jobId);
        }
        logger.info(String.format("-process|%s|%s", prac, pac));
    }
}
