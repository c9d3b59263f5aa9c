/*
 * Wraps an INccCustomerDataResolver and caches its licence count for 120 minutes under a key built
 * from the AIS type, AIS URL and corporate account id. On a miss or a failed cache read the
 * wrapped resolver is asked and its answer stored as text. A hit turns that text back into an
 * Integer, or into null when the stored text is empty.
 */
package cg.cz.integration.server.meddi;

import cg.cz.container.INccCustomerDataResolver;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedNccCallerImpl implements INccCustomerDataResolver {
    private static final Logger logger = LoggerFactory.getLogger(CachedNccCallerImpl.class);

    private static final int NCCMEDDILICENCECOUNT_CACHE_MINUTES = 120;
    private final INccCustomerDataResolver nccCustomerDataResolver;
    private final IDocumentCache documentCache;

    public CachedNccCallerImpl(INccCustomerDataResolver nccCustomerDataResolver, IDocumentCache documentCache){
        this.nccCustomerDataResolver = nccCustomerDataResolver;
        this.documentCache = documentCache;
    }

    @Override
    public Integer resolveMeddiLicenceCount(String aisType, String aisUrl, String corporateAccountSapId) throws URISyntaxException, IOException {
        Integer result;
        String key = CacheKeyHelper.buildNccMeddiLicenceCountKey(aisType, aisUrl, corporateAccountSapId);
        String rawDocument;
        try {
            rawDocument = documentCache.GetDocument(key, NCCMEDDILICENCECOUNT_CACHE_MINUTES);
        } catch (SQLException e){
            rawDocument = null;
        }

        if(rawDocument == null){
            // The wrapped resolver's URISyntaxException and IOException propagate unchanged;
            // nothing is stored in that case.
            result = nccCustomerDataResolver.resolveMeddiLicenceCount(aisType, aisUrl, corporateAccountSapId);
            try {
                // Every answer is stored, null included as an empty string, so a missing count is
                // also remembered for the full 120 minutes, unlike the 200-only rule in
                // CachedMeddiCallerImpl.
                documentCache.SetDocument(key, result==null?"":result.toString());
            } catch (SQLException e) {
                logger.error(String.format("Chyba při zápisu do cache. %s", key));
                e.printStackTrace();
            }
        } else {
            // Empty text maps back to null and text such as "5" to 5, reversing the write above.
            result = rawDocument != null && !"".equals(rawDocument)
                    ? Integer.parseInt(rawDocument)
                    : null;
        }
        return result;
    }
}
