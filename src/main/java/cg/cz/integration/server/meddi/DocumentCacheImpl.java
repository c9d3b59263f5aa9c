/*
 * Implements IDocumentCache by forwarding each operation unchanged to the repository, which does
 * the storing, the age filtering and the clearing. SQLException from the repository passes
 * straight through to callers.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.repository.IRepository;

import java.sql.SQLException;

public class DocumentCacheImpl implements IDocumentCache {
    private final IRepository repository;

    public DocumentCacheImpl(IRepository repository){
        this.repository = repository;
    }

    @Override
    public String GetDocument(String key, int maxAgeMinutes) throws SQLException {
        String result;
        result = repository.documentCacheGetDocument(key, maxAgeMinutes);
        return result;
    }

    @Override
    public void SetDocument(String key, String document) throws SQLException {
        repository.documentCacheSetDocument(key, document);
    }

    @Override
    public void ClearCache(String prefix) throws SQLException {
        repository.documentCacheClearCache(prefix);
    }

    /**
     * Delegates to the prefix overload with null; how a null prefix is treated is decided by
     * documentCacheClearCache.
     */
    @Override
    public void ClearCache() throws SQLException {
        this.ClearCache(null);
    }
}
