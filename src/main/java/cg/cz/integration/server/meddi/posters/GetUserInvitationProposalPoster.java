/*
 * Proposes invitation details for a user identified by getIzam. invoke checks that the id is
 * present and that the caller's integration is configured, then execute resolves that user on the
 * server and copies their name into the output. Both validation failures are thrown as
 * IllegalStateException rather than written into the output, so callers receive them as errors.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.GetUserInvitationProposalInputWrapper;
import cg.cz.integration.client.GetUserInvitationProposalOutputBuilder;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.IRepository;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUserInvitationProposalPoster extends GetUserInvitationProposalInputWrapper implements IPoster {

    private static final Logger logger = LoggerFactory.getLogger(GetUserInvitationProposalPoster.class);
    private final IRepository repository;
    private final ICgmserver cgmserver;
    private final ICgmserverTenantDatabase tenant;

    public GetUserInvitationProposalPoster(IRepository repository, ICgmserver cgmserver, ICgmserverTenantDatabase tenant, JSONObject json) {
        super(json);
        this.repository = repository;
        this.cgmserver = cgmserver;
        this.tenant = tenant;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GetUserInvitationProposalOutputBuilder outputBuilder = new GetUserInvitationProposalOutputBuilder();
        String izam = this.getIzam();
        // A null and an empty id both fall to the else branch and throw, before any repository
        // call is made.
        if( izam != null && !"".equals(izam)) {
            IntegrationValues integrationValues = this.repository.getUserApiKeyAndWorkplaceId("meddi", this.getZam(), this.getPrac());
            // Configuration is checked before the user lookup, so an unconfigured caller never
            // reaches the server.
            if ( !integrationValues.isConfigured()) {
                throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
            }
            this.execute(outputBuilder, integrationValues, izam);
            JSONObject result = outputBuilder.build();
            logger.info(String.format("-invoke|%s", result.toString()));
            return result;
        } else {
            throw new IllegalStateException("Nebyl uvedeno id zvaného pracovníka.");
        }
    }

    /**
     * Resolves the invited user within the tenant. When no user is found the builder is left
     * without a name and no error is raised. The full name, not only the surname, is stored
     * through setLastName.
     */
    public void execute(GetUserInvitationProposalOutputBuilder getUserInvitationProposalOutputBuilder, IntegrationValues integrationValues, String izam) throws IOException{
        UserWrapper invitedUser = ServerHelper.resolveCurrentUser(this.cgmserver, this.tenant, izam);
        if( invitedUser != null) {
            getUserInvitationProposalOutputBuilder.setLastName(invitedUser.getFullName());
        }
    }
}
