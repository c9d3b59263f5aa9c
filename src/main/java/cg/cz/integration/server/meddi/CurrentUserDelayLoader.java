/*
 * Defers resolving the current user through ServerHelper until get() is first called, then returns
 * the same instance on later calls. The server, header parameters and zam are fixed at
 * construction and reused for that single resolution.
 */
package cg.cz.integration.server.meddi;

import cg.cz.container.ICgmserver;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.ServerHelper;
import cg.cz.integration.g2ais.dto.UserWrapper;

import java.io.IOException;

public class CurrentUserDelayLoader {
    private final ICgmserver cgmserver;
    private final ICgmHeaderParams cgmHeaderParams;
    private final String zam;
    private UserWrapper currentUserWrapper = null;

    public CurrentUserDelayLoader(ICgmserver cgmserver, ICgmHeaderParams cgmHeaderParams, String zam){
        this.cgmserver = cgmserver;
        this.cgmHeaderParams = cgmHeaderParams;
        this.zam = zam;
    }

    public UserWrapper get() throws IOException {
        // Only a non-null result is remembered: if resolution returns null, the next get()
        // resolves again, and an IOException propagates with nothing stored.
        if(currentUserWrapper == null){
            currentUserWrapper = ServerHelper.resolveCurrentUser(
                    cgmserver,
                    cgmHeaderParams,
                    zam
            );
        }
        return currentUserWrapper;
    }
}
