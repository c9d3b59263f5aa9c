/*
 * Wraps another ICgmserverCaller and caches only GetUsers responses in the document cache, passing
 * every other function straight through to the inner caller. On a GetUsers call it reads the cache
 * first. A miss or a cache SQL error leads to the inner call, and a non-null answer is then stored
 * as JSON text. A hit is parsed back into a JSONObject without touching the inner caller.
 */
package cg.cz.integration.g2ais;

import cg.cz.integration.ICgmserverCaller;
import cg.cz.integration.server.meddi.CacheKeyHelper;
import cg.cz.integration.server.meddi.IDocumentCache;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedCgmserverImpl implements ICgmserverCaller {
    private static final Logger logger = LoggerFactory.getLogger(CachedCgmserverImpl.class);

    private final ICgmserverCaller inner;
    private final IDocumentCache documentCache;

    /**
     * Passed to GetDocument as the minutes argument for the GetUsers entry.
     */
    private static final int GETUSERS_CACHE_MINUTES = 60;

    public CachedCgmserverImpl(ICgmserverCaller inner, IDocumentCache documentCache) {
        this.inner = inner;
        this.documentCache = documentCache;
    }

    @Override
    public JSONObject Invoke(String aisType, String aisUrl, String g2Func, JSONObject inputObject) throws IOException {
        JSONObject result;

        switch (g2Func) {
            case "GetUsers":
                // The key is built with no arguments, so aisType, aisUrl and inputObject do not
                // change which cache entry is used.
                String key = CacheKeyHelper.buildGetUsersKey();
                String rawDocument;
                try {
                    rawDocument = documentCache.GetDocument(key, GETUSERS_CACHE_MINUTES);
                } catch (SQLException e) {
                    // v případě nefunkční cache nepublikuji chybu. Proto místo očekávané vyjímky použit null:
                    rawDocument = null;
                }
                // Null covers both a cache miss and an unreadable cache, and both fall back to the
                // inner caller.
                if (rawDocument == null) {
                    result = this.inner.Invoke(aisType, aisUrl, g2Func, inputObject);
                    // A null answer is returned as is and never stored, so the next GetUsers call
                    // goes to the inner caller again.
                    if (result != null) {
                        try {
                            // A failed write is only logged, and the fresh result is still
                            // returned to the caller.
                            this.documentCache.SetDocument(key, result.toString());
                        } catch (SQLException e) {
                            // v případě nefunkční cache nepublikuji chybu
                            logger.error(String.format("Chyba při zápisu do cache. %s", key));
                            e.printStackTrace();
                        }
                    }
                } else {
                    result = new JSONObject(rawDocument);
                }
                break;
            default:
                result = this.inner.Invoke(aisType, aisUrl, g2Func, inputObject);
                break;
        }

        return result;
    }

}
