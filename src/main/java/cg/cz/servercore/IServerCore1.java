package cg.cz.servercore;

import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

/** The part of the server core that this module uses.
 */
public interface IServerCore1 {

	/** Tenant databases: keys "ais&lt;dbid&gt;", values the tenant's XML manifest. */
	Map<String, String> readDatabases() throws SQLException;

	DataSource resolveDataSource(String schema, String user, String password, String dbid);
}
