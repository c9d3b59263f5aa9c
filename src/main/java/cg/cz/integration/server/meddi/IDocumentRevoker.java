/*
 * Clears the entire document cache; the call can throw SQLException.
 */
package cg.cz.integration.server.meddi;

import java.sql.SQLException;

public interface IDocumentRevoker {

    void ClearCache() throws SQLException;
}
