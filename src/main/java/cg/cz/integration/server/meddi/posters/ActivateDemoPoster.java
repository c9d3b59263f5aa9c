/*
 * Switches the licence into demo mode. invoke calls post, which asks the injected ILicenceResolver
 * to set the demo licence. post then returns an empty GenericOutputBuilder, which invoke builds
 * into JSON. The constructor JSON goes only to the RemoveUserInputWrapper parent, and post reads
 * none of its fields.
 */
package cg.cz.integration.server.meddi.posters;

import cg.cz.container.ILicenceResolver;
import cg.cz.integration.IPoster;
import cg.cz.integration.client.GenericOutputBuilder;
import cg.cz.integration.client.RemoveUserInputWrapper;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivateDemoPoster extends RemoveUserInputWrapper implements IPoster {
    private static final Logger logger = LoggerFactory.getLogger(ActivateDemoPoster.class);
    private final ILicenceResolver licenceResolver;

    public ActivateDemoPoster(ILicenceResolver licenceResolver, JSONObject json) {
        super(json);
        this.licenceResolver = licenceResolver;
    }
    @Override
    public JSONObject invoke() throws SQLException, IOException {
        JSONObject result = post()
                .build();
        return result;
    }

    /**
     * No try block wraps setLicenceDemo, so its exceptions reach the caller and the closing log
     * line is skipped.
     */
    public GenericOutputBuilder post() throws SQLException, IOException {
        logger.info(String.format("+invoke|%s", this));
        GenericOutputBuilder result = new GenericOutputBuilder();
        licenceResolver.setLicenceDemo();
        logger.info(String.format("-invoke|%s", result));
        return result;
    }
}
