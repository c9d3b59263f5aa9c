/*
 * Sends an invitation for one patient who is already mapped to the remote service. invoke resolves
 * the caller's credentials and looks up the remote id mapped to getPac. When both exist, execute
 * asks the remote caller to invite that patient and stores the reply in the output. An
 * unconfigured integration or an unmapped patient gives an output with no invitation data and no
 * error, and exceptions are written into the output instead of being thrown.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IPoster;
import cg.cz.integration.client.GetPatientInputWrapper;
import cg.cz.integration.client.InvitePatientOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.dto.InvitePatientOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvitePatientPoster extends GetPatientInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(InvitePatientPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;

    public InvitePatientPoster(IRepository repository, IMeddiCaller meddiCaller, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
    }

    /**
     * Fetches the stored credentials and workplace id under the fixed integration key; it takes
     * prac before zam but passes zam first to the repository.
     */
    public static IntegrationValues resolveIntegrationValues(IRepository repository, String prac, String zam) throws SQLException {
        IntegrationValues integrationValues = repository.getUserApiKeyAndWorkplaceId("meddi", zam, prac);
        return integrationValues;
    }

    /**
     * Returns the remote patient id mapped to pac within prac; invoke treats a null result as an
     * unmapped patient and skips the invitation.
     */
    public static String resolvePatientId(IRepository repository, String prac, String pac) throws SQLException {
        return repository.lookupPatientId("meddi",prac, pac);
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        InvitePatientOutputBuilder result = new InvitePatientOutputBuilder();
        try {
            IntegrationValues integrationValues = resolveIntegrationValues(this.repository, this.getPrac(), this.getZam());
            if (integrationValues.isConfigured()) {
                String patientId = resolvePatientId(this.repository, this.getPrac(), this.getPac());
                if( patientId != null) {
                    this.execute(result, integrationValues, patientId);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            result.fromException(ex);
        }
        logger.info(String.format("-invoke|%s", result));
        return result.build();
    }

    /**
     * Stores the remote reply in the output as returned, without inspecting its status.
     */
    public void execute(InvitePatientOutputBuilder result, IntegrationValues integrationValues, String patientId) throws IOException{
        InvitePatientOutputWrapper invitePatientOutputWrapper = this.meddiCaller.invitePatient(integrationValues, patientId);
        result.setMeddi(invitePatientOutputWrapper);
    }
}
