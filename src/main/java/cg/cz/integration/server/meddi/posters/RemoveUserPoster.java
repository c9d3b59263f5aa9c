/*
 * Asks the repository to remove a user for the integration. post passes getPrac, the caller's
 * getZam, the selected getSelectedZam and getTokenHash to the repository and returns an empty
 * output builder. Repository errors are not caught here and propagate out of invoke.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IPoster;
import cg.cz.integration.client.RemoveUserInputWrapper;
import cg.cz.integration.client.RemoveUserOutputBuilder;
import cg.cz.integration.repository.IRepository;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveUserPoster extends RemoveUserInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(RemoveUserPoster.class);
    private final IRepository repository;


    public RemoveUserPoster(IRepository repository, JSONObject json) {
        super(json);
        this.repository = repository;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = this.post().build();
        return result;
    }

    public RemoveUserOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        RemoveUserOutputBuilder result = new RemoveUserOutputBuilder();
        String prac = this.getPrac();
        String selectedZam = this.getSelectedZam();
        String tokenHash = this.getTokenHash();
        // The output carries no data from this call; success is signalled only by the absence of
        // an exception.
        this.repository.removeUser("meddi", prac, this.getZam(), selectedZam, tokenHash);
        logger.info(String.format("-invoke|%s", result));
        return result;
    }
}
