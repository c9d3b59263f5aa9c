package cg.cz.integration;

import java.io.IOException;
import java.sql.SQLException;

import org.json.JSONObject;

/** One function called by the AIS.
 */
public interface IPoster {

	JSONObject invoke() throws SQLException, IOException;
}
