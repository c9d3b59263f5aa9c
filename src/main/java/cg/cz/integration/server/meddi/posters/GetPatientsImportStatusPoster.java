/*
 * Builds a patient-import status report for one workplace: invoke delegates to post. post reads
 * the caller's stored credentials, the count and date of jobs not yet imported, the last import's
 * range and the auto-update owner from the repository, then asks the background job tracker for
 * the progress of the request given by getImportRequestId. Most lookups use the fixed "meddi" key
 * plus getPrac, and the job count and date lookups also use the workplace id from the first step,
 * so that step must run first. The sync-info map is loaded for all workplaces and then indexed by
 * getPrac.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.GetPatientsImportStatusInputWrapper;
import cg.cz.integration.client.GetPatientsImportStatusOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IBackgroundJobProgress;
import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPatientsImportStatusPoster extends GetPatientsImportStatusInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(GetPatientsImportStatusPoster.class);
    private final IRepository repository;
    private final IBackgroundJobProgress backgroundJobProgress;
    private final ICgmserverTenantDatabase tenant;

    public GetPatientsImportStatusPoster(IRepository repository, ICgmserverTenantDatabase tenant, JSONObject json, IBackgroundJobProgress backgroundJobProgress) {
        super(json);
        this.repository = repository;
        this.backgroundJobProgress = backgroundJobProgress;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = this.post().build();
        return result;
    }

    public GetPatientsImportStatusOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        IntegrationValues integrationValues = this.repository.getUserApiKeyAndWorkplaceId("meddi",this.getZam(),this.getPrac());
        Long countNotImportedJobs = this.repository.getCountNotImportedJobs("meddi", this.getPrac(), integrationValues.getWorkplaceId());
        JSONObject lastImportParameters = this.repository.getLastImportParameters("meddi",this.getPrac());
        // When no earlier import parameters exist the range stays null; org.json optString returns
        // an empty string when the stored object has no "range" key.
        String lastImportRange = lastImportParameters != null ? lastImportParameters.optString("range") : null;
        LocalDateTime dateLastImportedJobs = this.repository.getDateLastImportedJobs("meddi", this.getPrac(), integrationValues.getWorkplaceId());
        Map<String,JSONObject>  patientSyncInfos = this.repository.getPatientSyncInfos("meddi");
        // getOrDefault with a null default behaves like get, so a workplace missing from the map
        // has no auto-update record.
        JSONObject autoUpdateRec = patientSyncInfos.getOrDefault(this.getPrac(), null);
        // optString yields an empty string when the record lacks "zam", which is why the check
        // below tests for empty as well as null.
        String autoUpdateZam = autoUpdateRec != null ? autoUpdateRec.optString("zam") : null;
        AutoUpdateStatus autoUpdateStatus;
        // No record or an empty owner gives disabled, an owner equal to getZam gives byMe, and any
        // other owner gives byOther. For example, owner "A" queried by "A" yields byMe, and
        // queried by "B" yields byOther.
        if( autoUpdateZam == null || autoUpdateZam.isEmpty()) {
            autoUpdateStatus = AutoUpdateStatus.disabled;
        } else if( this.getZam().equals(autoUpdateZam)) {
            autoUpdateStatus = AutoUpdateStatus.byMe;
        } else {
            autoUpdateStatus = AutoUpdateStatus.byOther;
        }
        GetPatientsImportStatusOutputBuilder result = new GetPatientsImportStatusOutputBuilder();
        // Progress is looked up per tenant, getPrac, getZam and import request id, and is passed
        // through unchanged to the builder.
        IBackgroundJobProgressStatus status = this.backgroundJobProgress.getStatus(this.tenant, this.getPrac(), this.getZam(), this.getImportRequestId());
        result.setPatientsImportStatus(countNotImportedJobs, dateLastImportedJobs, status, autoUpdateStatus, lastImportRange);
        logger.info(String.format("-invoke|%s", result));
        return result;
    }

    /**
     * Ownership of the workplace's automatic patient sync relative to the calling user, as
     * classified in post.
     */
    public static enum AutoUpdateStatus {
        disabled, byMe, byOther
    }
}
