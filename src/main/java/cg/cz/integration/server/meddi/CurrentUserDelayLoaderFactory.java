/*
 * Holds the server and header parameters once and hands out a CurrentUserDelayLoader per zam
 * value, so each loader resolves and keeps its own user.
 */
package cg.cz.integration.server.meddi;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.g2ais.dto.UserWrapper;

public class CurrentUserDelayLoaderFactory {
    private final ICgmserver cgmserver;
    private final ICgmHeaderParams cgmHeaderParams;
    private final UserWrapper currentUserWrapper = null;

    public CurrentUserDelayLoaderFactory(ICgmserver cgmserver, ICgmHeaderParams cgmHeaderParams){
        this.cgmserver = cgmserver;
        this.cgmHeaderParams = cgmHeaderParams;
    }

    /**
     * Every call builds a new loader with an empty slot, even for a repeated zam, so no resolved
     * user is shared between loaders.
     */
    public CurrentUserDelayLoader create(String zam){
        CurrentUserDelayLoader result;
        result = new CurrentUserDelayLoader(cgmserver, cgmHeaderParams, zam);
        return result;
    }
}
