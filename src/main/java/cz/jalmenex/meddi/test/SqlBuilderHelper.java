/*
 * Reads JDBC result sets into Java collections by stepping through rows with next(). Rows can come
 * back as JSON objects keyed by column label, as the strings of one column, or indexed by a key
 * column. Each method leaves the cursor after the last row.
 */
package cz.jalmenex.meddi.test;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Reads result sets into JSON rows keyed by column label.
 */
public class SqlBuilderHelper {

    public static List<JSONObject> fetch0(ResultSet rs) throws SQLException {
        List<JSONObject> result = new ArrayList<>();
        ResultSetMetaData metaData = rs.getMetaData();
        while (rs.next()) {
            JSONObject row = new JSONObject();
            for (int i = 1; i <= metaData.getColumnCount(); ++i) {
                Object value = rs.getObject(i);
                // SQL NULL is stored as JSONObject.NULL, because putting a plain null would drop
                // the key and the column would vanish from the row.
                row.put(metaData.getColumnLabel(i), value != null ? value : JSONObject.NULL);
            }
            result.add(row);
        }
        return result;
    }

    public static List<String> fetchPlain0(ResultSet rs, String column) throws SQLException {
        List<String> result = new ArrayList<>();
        while (rs.next()) {
            // A SQL NULL value adds null to the list.
            result.add(rs.getString(column));
        }
        return result;
    }

    /** Rows keyed by the value of the column keyColumn (the last row of each key wins). */
    public static Map<String, JSONObject> fetchSingle0(ResultSet rs, String keyColumn) throws SQLException {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        for (JSONObject row : fetch0(rs)) {
            result.put(row.optString(keyColumn), row);
        }
        return result;
    }
}
