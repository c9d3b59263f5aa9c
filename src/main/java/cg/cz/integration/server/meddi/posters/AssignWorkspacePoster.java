/*
 * Records which remote workplace id belongs to a local workplace and employee. post reads prac,
 * zam and workplaceId from the request JSON and writes them through setWorkplaceId under the
 * "meddi" key. It then returns an empty AssignWorkplaceOutputBuilder, which invoke builds into
 * JSON. Nothing is validated here, and repository exceptions reach the caller unchanged.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.integration.IPoster;
import cg.cz.integration.client.AssignWorkplaceInputWrapper;
import cg.cz.integration.client.AssignWorkplaceOutputBuilder;
import cg.cz.integration.repository.IRepository;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignWorkspacePoster extends AssignWorkplaceInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(AssignWorkspacePoster.class);
    private final IRepository repository;

    public AssignWorkspacePoster(IRepository repository, JSONObject json) {
        super(json);
        this.repository = repository;
    }

    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = post()
                .build();
        return result;
    }

    public AssignWorkplaceOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        AssignWorkplaceOutputBuilder result = new AssignWorkplaceOutputBuilder();
        String prac = getPrac();
        String workplaceId = getWorkplaceId();
        repository.setWorkplaceId("meddi", prac, getZam(), workplaceId);
        logger.info(String.format("-invoke|%s", result));
        return result;
    }
}
