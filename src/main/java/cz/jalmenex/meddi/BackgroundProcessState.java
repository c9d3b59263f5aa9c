/*
 * Holds the shared state of the background patient synchronization: progress messages and last
 * exceptions at global, tenant and tenant-plus-prac scope, and a work counter that sets the delay
 * before the next run. Writers create per-key InternalStatus items lazily. setInProgress(true)
 * resets the global item and the counter. setInProgress(false) moves the current per-scope items
 * into the "last" maps and empties the current ones. getStatus then reads the live maps during a
 * run and the last maps otherwise. All message timestamps come from one sequence, so they can be
 * ordered across scopes.
 */
package cz.jalmenex.meddi;

import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;
import cg.cz.integration.server.meddi.PatientsImportRequest;
import cg.cz.server.LRUCache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundProcessState {

    /**
     * These are delays returned by determineTimeoutSeconds for the counter states -1, 0 and
     * positive.
     */
    private final static int FIRST_ATTEMPT_PERIOD_SECONDS = 5;
    private final static int REGULAR_PERIOD_SECONDS = 600;
    private final static int INPROGRESS_PERIOD_SECONDS = 10;

    /**
     * A value of -1 means no run has started yet, 0 means nothing is pending after a reset, and
     * any other value asks for a quick rerun.
     */
    private final AtomicLong todocounter;
    /**
     * This is one increasing sequence shared by every scope, which lets getProgressMessage compare
     * lines from different layers.
     */
    private final AtomicLong timestampGenerator = new AtomicLong(0L);
    private final LinkedHashMap<String, StatusPerJobId> perJobId = new LRUCache<>(100);
    private final Map<String, InternalStatus> perTenantPrac = new HashMap<>();
    private final Map<String, InternalStatus> perTenant = new HashMap<>();
    private final Logger logger = LoggerFactory.getLogger(BackgroundProcessState.class);
    /**
     * When this is null, the REGULAR_PERIOD_SECONDS default applies.
     */
    private final Integer patientSynchronizationPeriodSeconds;

    /**
     * These maps hold the items of the last finished run, which are served by getStatus while no
     * run is in progress.
     */
    private final Map<String, InternalStatus> lastPerTenantPrac = new HashMap<>();
    private final Map<String, InternalStatus> lastPerTenant = new HashMap<>();
    private InternalStatus globalItem = new InternalStatus();
    private InternalStatus lastGlobalItem = new InternalStatus();
    private boolean inProcess;


    public BackgroundProcessState(Integer patientSynchronizationPeriodSeconds) {
        this.todocounter = new AtomicLong(-1);
        this.patientSynchronizationPeriodSeconds = patientSynchronizationPeriodSeconds;
    }

    /**
     * A null prac becomes an empty string, so null and "" share a key. For example, type A, url U
     * and prac P give "A|U|P".
     */
    private static String generateTenantPracKey(ICgmserverTenantDatabase tenant, String prac) {
        String result = String.format("%s|%s|%s",
                tenant.getAisType(), tenant.getAisUrl(), prac != null ? prac : ""
        );
        return result;
    }


    /**
     * This key leaves out prac, so all pracs of one tenant share a single tenant-level item.
     */
    private static String generateTenantKey(ICgmserverTenantDatabase tenant) {
        String result = String.format("%s|%s",
                tenant.getAisType(), tenant.getAisUrl()
        );
        return result;
    }
    public void addPendingImport() {
        // Called before the first run, this moves the counter from -1 to 0, so the next delay
        // becomes the regular period.
        long l = this.todocounter.incrementAndGet();
        this.logger.info(String.format("todocounter-state:%d", l));
    }

    public void AssignImportJobId(PatientsImportRequest pir, String jobId) {
    }

    public void AssignUpdateJobId(PatientsImportRequest pir, String jobId) {
    }

    public void setNewRequestLastError(PatientsImportRequest pir, Exception e) {
    }

    public void setLastError(Exception e) {
        this.lazyItemGlobal().setLastException(e);
        // Each recorded error also bumps the counter. After a reset to 0, one error makes it 1, so
        // the next delay is 10 seconds.
        long l = this.todocounter.incrementAndGet();
        this.logger.info(String.format("todocounter-state:%d", l));

    }
    public void setLastError(ICgmserverTenantDatabase tenant, Exception e) {
        InternalStatus item = this.lazyItemTenant(tenant);
        item.setLastException(e);
        long l = this.todocounter.incrementAndGet();
        this.logger.info(String.format("todocounter-state:%d", l));
    }
    public void setLastError(ICgmserverTenantDatabase tenant, String prac, Exception e) {
        InternalStatus item = this.lazyItemTenantPrac(tenant, prac);
        item.setLastException(e);
        long l = this.todocounter.incrementAndGet();
        this.logger.info(String.format("todocounter-state:%d", l));
    }

    public void setProgressMessage(String line) {
        // Each message takes a fresh sequence number, so a later call always wins in
        // getProgressMessage.
        TimestampedLine timestampedLine = new TimestampedLine(this.timestampGenerator.incrementAndGet(), line);
        this.lazyItemGlobal().setProgressMessage(timestampedLine);
    }
    public void setProgressMessage(ICgmserverTenantDatabase tenant, String line) {
        InternalStatus item = this.lazyItemTenant(tenant);
        item.setProgressMessage(new TimestampedLine(this.timestampGenerator.incrementAndGet(), line));
    }

    public void setProgressMessage(ICgmserverTenantDatabase tenant, String prac, String line) {
        InternalStatus item = this.lazyItemTenantPrac(tenant, prac);
        item.setProgressMessage(new TimestampedLine(this.timestampGenerator.incrementAndGet(), line));
    }

    /**
     * importRequestId does not affect the key, so the message goes into the same tenant-plus-prac
     * item as the three-argument overload.
     */
    public void setProgressMessage(ICgmserverTenantDatabase tenant, String prac, String importRequestId, String line) {
        InternalStatus item = this.lazyItemTenantPrac(tenant, prac);
        item.setProgressMessage(new TimestampedLine(this.timestampGenerator.incrementAndGet(), line));
    }


    private InternalStatus lazyItemTenantPrac(ICgmserverTenantDatabase tenant, String prac) {
        String key = generateTenantPracKey(tenant, prac);
        // The item is created and stored on the first write for a key. Later calls return the same
        // object.
        InternalStatus item = this.perTenantPrac.getOrDefault(key, null);
        if (item == null) {
            item = new InternalStatus();
            this.perTenantPrac.put(key, item);
        }
        return item;
    }

    private InternalStatus lazyItemGlobal() {
        if(this.globalItem == null)
            this.globalItem = new InternalStatus();
        return this.globalItem;
    }

    private InternalStatus lazyItemTenant(ICgmserverTenantDatabase tenant) {
        String key = generateTenantKey(tenant);
        InternalStatus item = this.perTenant.getOrDefault(key, null);
        if (item == null) {
            item = new InternalStatus();
            this.perTenant.put(key, item);
        }
        return item;
    }

    public void setInProgress(boolean value) {
        this.inProcess = value;
        if (value) {
            // globalItem keeps its identity, and assign resets its content from a fresh
            // InternalStatus. The per-tenant maps need no clearing here because the previous stop
            // already emptied them.
            this.globalItem.assign(new InternalStatus());
            this.todocounter.set(0);
            this.logger.info("todocounter-state-reset");
        } else {
            // The same InternalStatus objects move to the last maps and are then cleared from the
            // current maps. The global item is only copied into lastGlobalItem and stays in place
            // until the next start.
            this.lastPerTenantPrac.clear();
            this.lastPerTenant.clear();
            for (Map.Entry<String, InternalStatus> entry : this.perTenantPrac.entrySet()) {
                this.lastPerTenantPrac.put(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, InternalStatus> entry : this.perTenant.entrySet()) {
                this.lastPerTenant.put(entry.getKey(), entry.getValue());
            }
            this.lastGlobalItem.assign(this.globalItem);
            this.perTenantPrac.clear();
            this.perTenant.clear();
        }
    }

    public IBackgroundJobProgressStatus getStatus(ICgmserverTenantDatabase tenant, String prac, String zam, String importRequestId) {
        InternalStatus perTenantPracItem;
        InternalStatus perTenantItem;
        InternalStatus globalItem;
        String tenantPracKey = generateTenantPracKey(tenant, prac);
        String tenantKey = generateTenantKey(tenant);
        // A key that is not in the chosen map yields a null layer, which
        // BackgroundJobProgressStatusImpl skips.
        if (this.inProcess) {
            perTenantPracItem = this.perTenantPrac.getOrDefault(tenantPracKey, null);
            perTenantItem = this.perTenant.getOrDefault(tenantKey, null);
            globalItem = this.globalItem;
        } else {
            perTenantPracItem = this.lastPerTenantPrac.getOrDefault(tenantPracKey, null);
            perTenantItem = this.lastPerTenant.getOrDefault(tenantKey, null);
            globalItem = this.lastGlobalItem;
        }

        BackgroundJobProgressStatusImpl status = new BackgroundJobProgressStatusImpl(this.inProcess, globalItem,  perTenantItem, perTenantPracItem);

        return status;
    }

    // len delka timeoutu v sekundach
    public long determineTimeoutSeconds() {
        // For example, -1 gives 5 s and 0 gives the configured period or 600 s. Any other value,
        // such as 3, gives 10 s.
        int count = (int)this.todocounter.get();
        long result;
        switch (count) {
            case -1:
                result = FIRST_ATTEMPT_PERIOD_SECONDS;  // spusti se po startu aplikace
                break;
            case 0:
                result = this.patientSynchronizationPeriodSeconds != null ? this.patientSynchronizationPeriodSeconds.intValue() : REGULAR_PERIOD_SECONDS;  // zakladni perioda importu
                break;
            default:
                result = INPROGRESS_PERIOD_SECONDS;     // znovu spusti po kratke pauze
                break;
        }
        this.logger.info(String.format("determineTimeoutSeconds:%d|%d", count, result));
        return result;

    }

    public void addUnprocessedEntries(int count) {
        // Any positive total afterwards selects the short rerun delay on the next
        // determineTimeoutSeconds call.
        long l = this.todocounter.addAndGet(count);
        this.logger.info(String.format("todocounter-state:%d", l));
    }



    class StatusPerJobId {
    }
}
