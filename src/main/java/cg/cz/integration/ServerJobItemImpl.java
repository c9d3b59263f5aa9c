/*
 * Works through the patient-import jobs that the repository returns for "meddi". Each job is
 * handed to ServerHelper, and the job is committed when that call reports success. Both public
 * methods share processEntry and add the count of uncommitted jobs to a BackgroundProcessState.
 * processAllBackground catches failures per job, records them against the tenant and the job's
 * practice, and returns whether every job was committed. processAll lets the first exception end
 * the run.
 */
package cg.cz.integration;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.PatientImportEntry;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.posters.GetPatientPoster;

import cz.jalmenex.meddi.BackgroundProcessState;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerJobItemImpl {

    private final Logger logger = LoggerFactory.getLogger(ServerJobItemImpl.class);

    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final BackgroundProcessState backgroundProcessState;
    private final ICgmserverTenantDatabase tenant;

    public ServerJobItemImpl(IRepository repository, IMeddiCaller meddiCaller, BackgroundProcessState bps, ICgmserverTenantDatabase tenant) {
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.backgroundProcessState = bps;
        this.tenant = tenant;
    }
    
     public boolean processAllBackground() throws SQLException {
        boolean result = true;
        logger.info("+processAllBackground");
        List<PatientImportEntry> entries = this.repository.getPatientImportJobs("meddi");

        logger.info(String.format("entries|%d", entries.size()));

        int processedEntries = 0;

        // Catching each job's failure separately lets the loop go on past it; a failed job does
        // not count as processed.
        for (PatientImportEntry entry : entries) {
            try {
                processedEntries += processEntry(entry);
            } catch (Exception e) {
                logger.error(String.format("processAll.exception tenant:%s exception: %s", this.tenant, e));
                e.printStackTrace();
                this.backgroundProcessState.setLastError(this.tenant, entry.getPrac(), e);
                result = false;
            }
        }

        // Example: 5 jobs with 3 committed adds 2 unprocessed and makes the method return false.
        int unprocessedEntries = entries.size() - processedEntries;
        this.backgroundProcessState.addUnprocessedEntries(unprocessedEntries);
        // Once an exception has set false, the count check cannot turn the result back to true.
        if(result){
        result = unprocessedEntries == 0;
        }
        logger.info(String.format("-processAllBackground|%s", result));
        return result;
    }
    
    /**
     * An exception from any job propagates and stops the loop, so no unprocessed count is added
     * for that run. This method uses the state passed as a parameter, not the field.
     */
    public void processAll(BackgroundProcessState bps) throws SQLException, IOException {
        logger.info("+processAll");
        List<PatientImportEntry> entries = this.repository.getPatientImportJobs("meddi");

        logger.info(String.format("entries|%d", entries.size()));

        int processedEntries = 0;

        for (PatientImportEntry entry : entries) {

            processedEntries += processEntry(entry);

        }

        bps.addUnprocessedEntries(entries.size() - processedEntries);

        logger.info(String.format("-processAll|%d|%d", entries.size(), processedEntries));
    }

    private int processEntry(PatientImportEntry entry) throws SQLException, IOException {

        logger.info(String.format("+processEntry|%s", entry));

        int result = 0;

        // Settings are resolved from the job's prac and zam values. An unconfigured job makes no
        // call and returns 0, so it stays uncommitted and counts as unprocessed.
        IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(repository, entry.getPrac(), entry.getZam());

        if (integrationValues.isConfigured()) {

            boolean status = ServerHelper.processPatientImportJobResult(this.repository, this.meddiCaller, integrationValues, entry);

            // The job is committed only when the status is true; a false status leaves it
            // uncommitted and returns 0.
            if (status) {
                this.repository.commitPatientImport("meddi", entry.getJobId());
                result++;
            }

        }

        logger.info(String.format("-processEntry|%s|%d", entry, result));

        return result;
    }

}
