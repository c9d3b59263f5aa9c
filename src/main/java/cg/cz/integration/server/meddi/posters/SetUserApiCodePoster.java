/*
 * Saves or clears the MEDDI API token of the employee named in the request. invoke builds the
 * result of post, which makes one repository write and lets any exception propagate. A missing
 * token key becomes an empty string through optString, so it is handled like an empty token.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IPoster;
import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.integration.client.GenericOutputBuilder;
import cg.cz.integration.repository.IRepository;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetUserApiCodePoster extends GenericInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(SetUserApiCodePoster.class);
    private final IRepository repository;

    public SetUserApiCodePoster(IRepository repository, JSONObject json) {
        super(json);
        this.repository = repository;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = this.post().build();
        return result;
    }

    public GenericOutputBuilder post() throws SQLException, IOException {
        // Only the workplace and employee are logged, not the whole object with its token.
        logger.info(String.format("+invoke|%s|%s", this.getPrac(), this.getZam()));
        GenericOutputBuilder result = new GenericOutputBuilder();
        // prázdný token vazbu uživatele na MEDDI odebere
        this.repository.setUserApiCode("meddi", this.getZam(), this.json.optString("token"));
        logger.info(String.format("-invoke|%s", result));
        return result;
    }
}
