/*
 * Pushes a patient's current data from the G2 server to MEDDI and records when that happened. post
 * validates the request and resolves the MEDDI connection and the MEDDI patient id through
 * GetPatientPoster's static helpers. It then fetches the patient info from G2, builds a MEDDI
 * patient document from it and sends the update. Missing configuration, or a patient unknown on
 * either side, produces an error result with a message. Any exception is caught into the result,
 * so invoke returns a built object in these cases too.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.GenericOutputBuilder;
import cg.cz.integration.client.GetPatientInputWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;

import cz.jalmenex.meddi.test.NowGenerator;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdatePatientPoster extends GetPatientInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(UpdatePatientPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    private final ICgmserverTenantDatabase tenant;
    /**
     * Supplies the update time; Timestamp.valueOf converts its value for the repository.
     */
    private final NowGenerator nowGenerator;

    public UpdatePatientPoster(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, ICgmHeaderParams params, JSONObject json, NowGenerator nowGenerator) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        this.tenant = params;
        this.nowGenerator = nowGenerator;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = this.post().build();
        return result;
    }

    public GenericOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GenericOutputBuilder result = new GenericOutputBuilder();
        try {
            this.validate();
            // Resolved from the workplace and employee; when not configured, neither lookup below
            // runs.
            IntegrationValues integrationValues = GetPatientPoster.resolveIntegrationValues(this.repository, this.getPrac(), this.getZam());
            if (integrationValues.isConfigured()) {
                // The MEDDI id comes from the local assignment per workplace and patient, while
                // the G2 details are fetched per employee and patient.
                String patientId = GetPatientPoster.resolvePatientId(this.repository, this.getPrac(), this.getPac());
                GetPacsIVItemOutputWrapper getPacsIVItemWrapper = ServerHelper.resolvePacientInfo(this.cgmserver, this.tenant, this.getZam(), this.getPac());
                // Both values are needed: the id addresses the MEDDI record and the G2 details
                // fill the document. If either is null, nothing is sent.
                if (patientId != null && getPacsIVItemWrapper != null) {
                    PatientInputBuilder patientInputBuilder = new PatientInputBuilder();
                    patientInputBuilder.importPatientInputMeddiDocument(getPacsIVItemWrapper);
                    this.meddiCaller.updatePatient(integrationValues, patientId, patientInputBuilder);
                    // Written only after updatePatient returns without throwing, so a failed MEDDI
                    // call leaves the previously recorded update time in place.
                    this.repository.setPatientUpdate("meddi", this.getPrac(), this.getZam(), this.getPac(), patientId, Timestamp.valueOf(this.nowGenerator.now()));
                } else {
                    result.setMessage("Pacient není v MEDDI.");
                    result.setError(true);
                }
            } else {
                result.setMessage("Uživatel nebo pracoviště není nakonfigurováno.");
                result.setError(true);
            }
        } catch (Exception ex) {
            // Exceptions, including validation failures, are turned into the result through
            // fromException.
            ex.printStackTrace();
            result.fromException(ex);
        }
        logger.info(String.format("-invoke|%s", result));
        return result;
    }
}
