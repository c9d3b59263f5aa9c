/*
 * Document cache keyed by text: read within a maximum age in minutes, store, clear by key prefix.
 */
package cg.cz.integration.server.meddi;

import java.sql.SQLException;

public interface IDocumentCache extends IDocumentRevoker {

    String GetDocument(String key, int maxAgeMinutes) throws SQLException;

    void SetDocument(String key, String document) throws SQLException;

    void ClearCache(String prefix) throws SQLException;
}
