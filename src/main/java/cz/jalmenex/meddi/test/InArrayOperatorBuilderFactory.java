/*
 * Chooses between H2's placeholder list and other databases' single array parameter, based on the
 * connection's database product name.
 */
package cz.jalmenex.meddi.test;

import java.sql.Connection;
import java.sql.SQLException;

/** Chooses the IN operator for the database of the connection.
 */
public class InArrayOperatorBuilderFactory {

    public static boolean isH2Databse(Connection con) throws SQLException {
        // Exact, case-sensitive match against the metadata product name.
        boolean result = "H2".equals(con.getMetaData().getDatabaseProductName());
        return result;
    }

    public static InArrayOperatorBuilder createFromConnection(Connection con) throws SQLException {
        InArrayOperatorBuilder result = new InArrayOperatorBuilder(!isH2Databse(con));
        return result;
    }
}
