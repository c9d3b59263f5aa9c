/*
 * Runs a background loop that wakes on a queued import request or after a timeout, reads the map
 * of tenant databases and processes each one. For every database it first finishes pending
 * background jobs and, only if that succeeds, runs periodic synchronization through
 * PatientsImportBatchJobHelper. A tenant named by a queued request is handled first, gets the new
 * request processed, and is then skipped in the per-database pass of that same iteration. One
 * BackgroundProcessState instance is shared with the routine and the helper; it supplies the wait
 * timeout and records progress, errors and the status that getStatus returns.
 */
package cg.cz.integration;

import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.meddi.CachedMeddiCallerImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;
import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;
import cg.cz.integration.server.meddi.IDocumentCache;
import cg.cz.integration.server.meddi.IHttpsCaller;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.ISchedullePatientsImport;
import cg.cz.integration.server.meddi.MeddiCallerImpl;
import cg.cz.integration.server.meddi.PatientsImportRequest;
import cg.cz.servercore.IServerCore1;

import cz.jalmenex.meddi.BackgroundProcessState;
import cz.jalmenex.meddi.support.NowGeneratorImpl;
import cz.jalmenex.meddi.support.ProxyConfig;
import cz.jalmenex.meddi.test.NowGenerator;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientsImportBatchJobImpl implements Runnable, ISchedullePatientsImport {

    private final static Logger logger = LoggerFactory.getLogger(PatientsImportBatchJobImpl.class);

    private final IServerCore1 core;

    private final NowGenerator nowGenerator = new NowGeneratorImpl();
    private final ProxyConfig proxyConfig;
    private final String meddiHostName;

    /**
     * Holds Optional because LinkedBlockingQueue rejects null elements. poll in run therefore sees
     * three cases: null when the timeout expires, an empty Optional from schedulle() as a plain
     * wake-up, and a present Optional carrying a request.
     */
    private final LinkedBlockingQueue<Optional<PatientsImportRequest>> signalQueue = new LinkedBlockingQueue<>();

    /**
     * Built in the constructor with the same backgroundProcessState, so progress and errors from
     * new requests land in the status this job reports.
     */
    private final PatientsImportBatchRoutineImpl patientsImportProcessor;

    private final BackgroundProcessState backgroundProcessState;

    public PatientsImportBatchJobImpl(
            IServerCore1 core,
            ProxyConfig proxyConfig,
            String meddiHostName,
            Integer patientSynchronizationPeriodSeconds) {
        this.core = core;
        this.proxyConfig = proxyConfig;
        this.meddiHostName = meddiHostName;

        // The state derives each wait timeout from this period, and both this job and the routine
        // write into it.
        backgroundProcessState = new BackgroundProcessState(patientSynchronizationPeriodSeconds);
        patientsImportProcessor = new PatientsImportBatchRoutineImpl(core, proxyConfig, meddiHostName, backgroundProcessState);
    }

    @Override
    public void run() {
        logger.info("+run");
        try {
            // Only an InterruptedException from poll or sleep leaves this loop; errors from
            // reading or processing databases are caught inside it.
            for (;;) {
                long timeout = backgroundProcessState.determineTimeoutSeconds();
                logger.info(String.format("waiting %d secconds...", timeout));
                Optional<PatientsImportRequest> patientsImportRequest = signalQueue.poll(timeout, TimeUnit.SECONDS);
                Map<String, String> databases = null;
                try {
                    databases = core.readDatabases();
                } catch (SQLException e) {
                    logger.error(String.format("error during run Error: %s ", e.getMessage()));
                    // must continue with next iteration
                    if (patientsImportRequest != null && patientsImportRequest.isPresent()) {
                        signalQueue.offer(patientsImportRequest); // požadavek zpracuje další iterace
                        TimeUnit.SECONDS.sleep(timeout);
                    }
                }

                if (databases != null) {
                    // inProgress is always reset below, because any exception from
                    // processDatabases is caught and stored as the last error first.
                    backgroundProcessState.setInProgress(true);
                    logger.info("+iteration");
                    try {
                        processDatabases(patientsImportRequest, databases);
                    } catch (Exception e) {
                        logger.error(String.format("error during run Error: %s ", e.getMessage()));
                        e.printStackTrace();
                        backgroundProcessState.setLastError(e);
                    }

                    logger.info("-iteration");
                    backgroundProcessState.setInProgress(false);
                }
            }
        } catch (InterruptedException e) {
            logger.info("interrupted");
        }
        logger.info("-run");
    }

    /**
     * Handles the queued request, if any, before the pass over all databases. excludedDatabase
     * keeps the requested tenant out of that pass, so its pending jobs are not processed twice in
     * one iteration.
     */
    private void processDatabases(Optional<PatientsImportRequest> patientsImportRequest, Map<String, String> databases) {
        Set<String> excludedDatabase = new HashSet<>(); // aby synchronizaci nepustil 2x
        if (patientsImportRequest != null) {
            if (patientsImportRequest.isPresent()) {
                PatientsImportRequest pir = patientsImportRequest.get();
                logger.info(String.format("+process request:%s", pir));
                String dbid = CgmserverHelper.lookupDatabaseId(pir.getTenant(), databases);
                // A tenant that matches no database aborts the whole call, so no database is
                // processed this iteration; run records the exception.
                if (dbid == null) {
                    throw new IllegalStateException(String.format("K aisu aistype:%s aisurl:%s nebylo možné dohledat dbid.", pir.getTenant().getAisType(), pir.getTenant().getAisUrl()));
                }
                // The new request runs only after pending jobs for that tenant have completed
                // without error. The dbid is excluded either way, so this tenant gets no
                // synchronization in this iteration.
                boolean beforeNewRequestResult = processUnfinishedJobsTenant(dbid, pir.getTenant());
                excludedDatabase.add(dbid);
                if (beforeNewRequestResult) {
                    patientsImportProcessor.processNewRequest(pir, dbid);
                }
                logger.info(String.format("-process request:%s dbid:%s", pir, dbid));
            }
        }

        for (Map.Entry<String, String> dbEntry : databases.entrySet()) {
            // Keys carry a three-character "ais" prefix that is stripped to get the dbid; for
            // example "ais12" gives "12".
            String dbid = dbEntry.getKey().substring("ais".length());
            XmlBasedTenant tenant = new XmlBasedTenant(dbEntry.getValue());
            if (excludedDatabase.contains(dbid)) {
                logger.info(String.format("dbid:%s excluded", dbid));
            } else {
                // The manifest is cut to 170 characters before whitespace is removed, so the
                // logged text can be shorter.
                logger.info(String.format("+process ais dbid:%s manifest:%s", dbid, dbEntry.getValue() != null ? dbEntry.getValue().substring(0, Math.min(170, dbEntry.getValue().length())).replaceAll("\\s", "") : null));
                try {
                    logger.info("dokoncuji");
                    // Synchronization depends on the pending-jobs pass succeeding. Exceptions are
                    // caught per database and stored against its tenant, so one failing tenant
                    // does not stop the others.
                    if (processUnfinishedJobsTenant(dbid, tenant)) {
                        processSynchronizationTenant(dbid, tenant);
                    }
                    logger.info(String.format("-process ais dbid:%s manifest:%s", dbid, dbEntry.getValue() != null ? dbEntry.getValue().substring(0, Math.min(70, dbEntry.getValue().length())).replaceAll("\\s", "") : null));
                } catch (Exception e) {
                    logger.error(String.format("-process ais dbid:%s manifest:%s exception: %s", dbid, dbEntry.getValue() != null ? dbEntry.getValue().substring(0, Math.min(70, dbEntry.getValue().length())).replaceAll("\\s", "") : null, e));
                    e.printStackTrace();
                    backgroundProcessState.setLastError(tenant, e);
                }
            }
        }
    }

    private void processSynchronizationTenant(String dbid, XmlBasedTenant tenant) throws SQLException {
        logger.info(String.format("+processSynchronizationTenant|%s|%s|%s", dbid, tenant != null ? tenant.getAisType() : null, tenant != null ? tenant.getAisUrl() : null));

        PatientsImportBatchJobHelper.processSynchronizationTenant(core, nowGenerator, patientsImportProcessor, dbid, tenant, backgroundProcessState);

        logger.info(String.format("-processSynchronizationTenant|%s|%s|%s", dbid, tenant != null ? tenant.getAisType() : null, tenant != null ? tenant.getAisUrl() : null));
    }

    /**
     * Builds a fresh caller chain for each call: an HTTPS caller using the proxy, a raw Meddi
     * caller, a repository on the "integration" data source of this dbid, a document cache over
     * that repository, and a cached Meddi caller. ServerJobItemImpl then processes all background
     * work for the tenant. Returns true only when no exception occurred; failures are logged,
     * recorded for the tenant and not rethrown.
     */
    private boolean processUnfinishedJobsTenant(String dbid, ICgmserverTenantDatabase tenant) {
        logger.info(String.format("+processUnfinishedJobsTenant|%s|%s|%s", dbid, tenant != null ? tenant.getAisType() : null, tenant != null ? tenant.getAisUrl() : null));
        boolean result = false;
        try {
            logger.info(String.format("+processDbid|%s", dbid));
            DataSource ds = core.resolveDataSource("integration", null, null, dbid);

            IHttpsCaller httpsCaller = new HttpsApacheCallerImpl(proxyConfig);
            IMeddiCaller rawMeddiCaller = new MeddiCallerImpl(httpsCaller, nowGenerator, meddiHostName);
            IRepository repository = new RepositoryImpl(ds, nowGenerator);

            IDocumentCache documentCache = new DocumentCacheImpl(repository);

            IMeddiCaller meddiCaller = new CachedMeddiCallerImpl(rawMeddiCaller, documentCache);

            ServerJobItemImpl serverJobItem = new ServerJobItemImpl(repository, meddiCaller, backgroundProcessState, tenant);
            serverJobItem.processAllBackground();
            logger.info(String.format("-processDbid|%s", dbid));

            result = true;
        } catch (Exception e) {
            logger.error(String.format("-process request:%s exception: %s", tenant, e));
            e.printStackTrace();
            backgroundProcessState.setLastError(tenant, e);
        }
        logger.info(String.format("+processUnfinishedJobsTenant|%s|%s|%s|%s", dbid, tenant != null ? tenant.getAisType() : null, tenant != null ? tenant.getAisUrl() : null, result));
        return result;
    }

    @Override
    public void schedulle(PatientsImportRequest patientsImportRequest) {
        logger.info("+schedulle");
        // ofNullable turns a null request into an empty wake-up signal. The queue is unbounded, so
        // offer does not block the caller.
        signalQueue.offer(Optional.ofNullable(patientsImportRequest));
        logger.info("-schedulle");
    }

    @Override
    public IBackgroundJobProgressStatus getStatus(ICgmserverTenantDatabase tenant, String prac, String zam, String importRequestId) {
        // Status is read from the shared state, which the loop and the routine update.
        IBackgroundJobProgressStatus result = backgroundProcessState.getStatus(tenant, prac, zam, importRequestId);
        return result;
    }

    @Override
    public void schedulle() {
        // Wakes the loop without a request, so the per-database pass starts now instead of after
        // the timeout.
        schedulle(null);
    }

}
