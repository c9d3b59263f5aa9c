/*
 * Closes a case on the remote side. invoke validates the request and loads the integration values
 * for zam and prac. When these are configured, it passes the request's caseId to
 * meddiCaller.finishCase. The outcome goes into a DeletePatientOutputBuilder in one of three ways.
 * A missing configuration sets an error flag and message, and any exception copies its details.
 * Otherwise the result carries no error.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.DeletePatientOutputBuilder;
import cg.cz.integration.client.FinishCaseInputWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinishCasePoster extends FinishCaseInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(FinishCasePoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserverTenantDatabase tenant;

    public FinishCasePoster(IRepository repository, IMeddiCaller meddiCaller, ICgmserverTenantDatabase tenant, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        // validate runs before the try block, so any exception it raises reaches the caller
        // instead of the result.
        validate();
        DeletePatientOutputBuilder result = new DeletePatientOutputBuilder();
        try {
            IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId("meddi", getZam(), getPrac());
            if (integrationValues.isConfigured()) {
                String caseId = getCaseId();
                // Only an exception thrown by finishCase is recorded as a failure here.
                meddiCaller.finishCase(integrationValues, caseId);
            } else {
                result.setMessage("Uživatel nebo pracoviště není nakonfigurováno.");
                result.setError(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }
        logger.info(String.format("-invoke|%s", result));
        return result.build();
    }
}
