/*
 * Sends an employee invitation to MEDDI and records it locally. The request JSON, read through the
 * inherited getters, names the inviting employee (zam), the workplace (prac) and the invited
 * employee (izam). invoke checks izam, loads the MEDDI connection for zam and prac from the
 * repository, and looks up the invited user through the G2 server to derive role ids. It then
 * calls MEDDI with the email and those roles, and stores the invitation together with MEDDI's
 * answer. Failures, including the guard checks, are caught and returned as an error result rather
 * than thrown.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.IPoster;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.client.GenericOutputBuilder;
import cg.cz.integration.client.GetUserInvitationProposalInputWrapper;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.IRepository;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.MeddiHelper;
import cg.cz.integration.server.meddi.dto.InviteUserInputBuilder;
import cg.cz.integration.server.meddi.dto.InviteUserOutputWrapper;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendUserInvitationPoster extends GetUserInvitationProposalInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(SendUserInvitationPoster.class);
    private final IRepository repository;
    private final IMeddiCaller meddiCaller;
    private final ICgmserver cgmserver;
    /**
     * Held under the tenant-database interface; the constructor stores the header params here,
     * which compiles only because ICgmHeaderParams is a subtype of ICgmserverTenantDatabase.
     */
    private final ICgmserverTenantDatabase tenant;

    public SendUserInvitationPoster(IRepository repository, IMeddiCaller meddiCaller, ICgmserver cgmserver, ICgmHeaderParams params, JSONObject json) {
        super(json);
        this.repository = repository;
        this.meddiCaller = meddiCaller;
        this.cgmserver = cgmserver;
        this.tenant = params;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GenericOutputBuilder result = new GenericOutputBuilder();
        try {
            String izam = this.getIzam();
            // Both a null and an empty izam are rejected before any repository or network call is
            // made.
            if (izam == null || "".equals(izam)) {
                throw new IllegalStateException("Nebyl uvedeno id zvaného pracovníka.");
            }
            // Settings are looked up per inviting employee and workplace; an unconfigured result
            // stops the flow before the G2 lookup.
            IntegrationValues integrationValues = this.repository.getUserApiKeyAndWorkplaceId("meddi", this.getZam(), this.getPrac());
            if (!integrationValues.isConfigured()) {
                throw new IllegalStateException("Není nakonfigurováno spojení do MEDDI.");
            }
            // The user is resolved for izam; the returned record is what MeddiHelper turns into
            // MEDDI role ids below.
            UserWrapper invitedUser = ServerHelper.resolveCurrentUser(this.cgmserver, this.tenant, izam);
            if (invitedUser == null) {
                throw new IllegalStateException("Zvaný pracovník nebyl nalezen.");
            }
            // optString yields an empty string when the email key is absent; the value goes to
            // MEDDI and into the repository unchanged.
            String email = this.json.optString("email");
            InviteUserInputBuilder inviteUserInputBuilder = new InviteUserInputBuilder();
            inviteUserInputBuilder.setEmail(email);
            inviteUserInputBuilder.setRoleIds(MeddiHelper.generateRoleIds(invitedUser));
            InviteUserOutputWrapper inviteUserOutputWrapper = this.meddiCaller.inviteUser(integrationValues, inviteUserInputBuilder);
            // Reached only after inviteUser returns, so an invitation whose MEDDI call throws is
            // not recorded; the MEDDI response is stored as its JSON text.
            this.repository.appendUserInvitation("meddi", this.getZam(), izam, email, inviteUserOutputWrapper.toJson().toString());
        } catch (Exception ex) {
            // The exception is printed and handed to the result through fromException instead of
            // leaving invoke.
            ex.printStackTrace();
            result.fromException(ex);
        }
        logger.info(String.format("-invoke|%s", result));
        return result.build();
    }
}
