/*
 * Handles one AIS call that first asks MEDDI to restore the patient given by patientid, then
 * records its assignment to pac in the repository. A failed restore throws before anything is
 * written to the repository.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.AssignPatientInputWrapper;
import cg.cz.integration.client.GenericOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Obnoví archivovaného pacienta MEDDI (patientid) a přiřadí ho k pacientovi AIS (pac).
 */
public class UndeletePatientPoster extends AssignPatientInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(UndeletePatientPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;

    public UndeletePatientPoster(IRepository repository, IMeddiCaller meddiCaller, ICgmHeaderParams params, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GenericOutputBuilder result = new GenericOutputBuilder();
        try {
            this.validate();
            String pac = this.getPac();
            // A missing pac arrives from optString as an empty string and is rejected here, before
            // any repository or MEDDI call.
            if ((pac == null) || ("".equals(pac))) {
                throw new IllegalStateException("Nebyl uvedeno Pac.");
            }
            IntegrationValues integrationValues = this.repository.getUserApiKeyAndWorkplaceId("meddi", this.getZam(), this.getPrac());
            // Without configuration, neither MEDDI nor the assignment is touched; the answer
            // carries the message with error set.
            if (integrationValues.isConfigured()) {
                this.meddiCaller.undeletePatient(integrationValues, this.getPatientId());
                this.repository.assignPatient("meddi", this.getPrac(), this.getZam(), pac, this.getPatientId());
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
