/*
 * Queues a bulk patient import instead of running it. post validates the request and checks that
 * the caller's integration is configured. It then wraps getZam, getPrac, the patient range, the
 * e-mail invitation flag, the tenant and getImportRequestId into a PatientsImportRequest and hands
 * it to the scheduler. The reply only reports whether the request was accepted.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.ImportPatientsInputWrapper;
import cg.cz.integration.client.ImportPatientsOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.ISchedullePatientsImport;
import cg.cz.integration.server.meddi.PatientsImportRequest;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportPatientsPoster extends ImportPatientsInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(ImportPatientsPoster.class);
    private final IRepository repository;
    private final ICgmserverTenantDatabase tenant;
    /**
     * Bulk import scheduler; when it is null, post reports an error instead of queuing.
     */
    private final ISchedullePatientsImport schedulle;

    public ImportPatientsPoster(IRepository repository, ICgmHeaderParams params, JSONObject json, ISchedullePatientsImport schedulle) {
        super(json);
        this.repository = repository;
        this.tenant = params;
        this.schedulle = schedulle;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = this.post().build();
        return result;
    }

    public ImportPatientsOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        ImportPatientsOutputBuilder result = new ImportPatientsOutputBuilder();
        try {
            this.validate();
            // Credentials are resolved with the same helper as the single-patient import, by
            // getPrac and getZam.
            IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(this.repository, this.getPrac(), this.getZam());
            if (integrationValues.isConfigured()) {
                if (this.schedulle != null) {
                    String zam = this.getZam();
                    String prac = this.getPrac();
                    PatientsImportRequest.PatientRangeSpec patientRange = this.getPatientRange();
                    boolean sendEmailInvitation = this.getSendEmailInvitation();
                    // The header params serve as the tenant, so the queued request carries the
                    // caller's tenant database.
                    PatientsImportRequest patientsImportRequest = new PatientsImportRequest(zam, prac, sendEmailInvitation, this.tenant, patientRange, null, this.getImportRequestId());
                    this.schedulle.schedulle(patientsImportRequest);
                    // Success only means the request was handed to the scheduler, not that any
                    // patient was imported.
                    result.setError(false);
                } else {
                    result.setMessage("Není možné odeslat požadavek ke zpracování");
                    result.setError(true);
                }
            } else {
                result.setMessage("Uživatel nebo pracoviště není nakonfigurováno.");
                result.setError(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }
        logger.info(String.format("-invoke|%s", result));
        return result;
    }
}
