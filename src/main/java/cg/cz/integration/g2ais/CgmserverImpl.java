/*
 * Implements the four server operations the same way. Each typed input builder is turned into JSON
 * and sent through the injected ICgmserverCaller under a fixed function name. The returned JSON is
 * then wrapped in the matching output wrapper. The tenant's aisType and aisUrl come from the
 * ICgmserverTenantDatabase on every call. Both request and response JSON are logged in full at
 * info level.
 */
package cg.cz.integration.g2ais;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmserverCaller;
import cg.cz.integration.ICgmserverTenantDatabase;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUsersInputBuilder;
import cg.cz.integration.g2ais.dto.GetUsersOutputWrapper;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CgmserverImpl implements ICgmserver {
    private final Logger logger = LoggerFactory.getLogger(CgmserverImpl.class);
    /**
     * Only Invoke is used, so any ICgmserverCaller fits here, including the caching
     * CachedCgmserverImpl.
     */
    private final ICgmserverCaller cgmserverCaller;

    public CgmserverImpl(ICgmserverCaller cgmserverCaller) {
        this.cgmserverCaller = cgmserverCaller;
    }

    @Override
    public GetUsersOutputWrapper GetUsers(ICgmserverTenantDatabase inputParams, GetUsersInputBuilder input) throws IOException {
        GetUsersOutputWrapper result;
        // Callers must accept a null result, because with aisType MEDICUS no request is built or
        // sent. The constant is on the left of equals, so a null aisType takes the else branch
        // instead of throwing.
        if ("MEDICUS".equals(inputParams.getAisType())) {
            result = null;
        } else {
            JSONObject inputObject = input.build();
            logger.info(String.format("inputObject-json|%s", inputObject));
            // The literal GetUsers is also the value CachedCgmserverImpl switches on to decide
            // caching, so changing it here would bypass that cache.
            JSONObject outputObject = this.cgmserverCaller.Invoke(inputParams.getAisType(), inputParams.getAisUrl(), "GetUsers", inputObject);
            logger.info(String.format("outputObject-json|%s", outputObject));
            result = new GetUsersOutputWrapper(outputObject);
        }
        return result;
    }

    @Override
    public GetPacsIVOutputWrapper GetPacsIV(ICgmserverTenantDatabase inputParams, GetPacsIVInputBuilder input) throws IOException {
        JSONObject inputObject = input.build();
        logger.info(String.format("inputObject-json|%s", inputObject));
        // An IOException from the caller propagates unchanged, and no wrapper is built in that
        // case.
        JSONObject outputObject = this.cgmserverCaller.Invoke(inputParams.getAisType(), inputParams.getAisUrl(), "GetPacsIV", inputObject);
        logger.info(String.format("outputObject-json|%s", outputObject));
        GetPacsIVOutputWrapper result = new GetPacsIVOutputWrapper(outputObject);
        return result;
    }

    @Override
    public GetPacsOutputWrapper GetPacs(ICgmserverTenantDatabase inputParams, GetPacsInputBuilder input) throws IOException {
        JSONObject inputObject = input.build();
        logger.info(String.format("inputObject-json|%s", inputObject));
        JSONObject outputObject = this.cgmserverCaller.Invoke(inputParams.getAisType(), inputParams.getAisUrl(), "GetPacs", inputObject);
        logger.info(String.format("outputObject-json|%s", outputObject));
        GetPacsOutputWrapper result = new GetPacsOutputWrapper(outputObject);
        return result;
    }

    @Override
    public GetUpdatedPacsOutputWrapper GetUpdatedPacs(ICgmserverTenantDatabase inputParams, GetUpdatedPacsInputBuilder input) throws IOException {
        JSONObject inputObject = input.build();
        logger.info(String.format("inputObject-json|%s", inputObject));
        JSONObject outputObject = this.cgmserverCaller.Invoke(inputParams.getAisType(), inputParams.getAisUrl(), "GetUpdatedPacs", inputObject);
        logger.info(String.format("outputObject-json|%s", outputObject));
        GetUpdatedPacsOutputWrapper result = new GetUpdatedPacsOutputWrapper(outputObject);
        return result;
    }

}
