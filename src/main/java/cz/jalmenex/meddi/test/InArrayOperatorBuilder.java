package cz.jalmenex.meddi.test;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;

/** Operator "value in array": PostgreSQL gets one array parameter (= ANY (?)), H2 a list of parameters (IN (?,?,…)).
 */
public class InArrayOperatorBuilder {

    private final boolean arrayParameter;

    public InArrayOperatorBuilder(boolean arrayParameter) {
        this.arrayParameter = arrayParameter;
    }

    public String buildInClauseFromArray(int count) {
        String result;
        if (arrayParameter) {
            result = "= ANY (?)";
        } else {
            result = "IN (" + String.join(",", Collections.nCopies(count, "?")) + ")";
        }
        return result;
    }

    /** Sets the values after the first offset parameters. */
    public void fillInClauseFromArray(String[] values, PreparedStatement st, int offset) throws SQLException {
        if (arrayParameter) {
            st.setArray(offset + 1, st.getConnection().createArrayOf("varchar", values));
        } else {
            for (int i = 0; i < values.length; ++i) {
                st.setString(offset + 1 + i, values[i]);
            }
        }
    }
}
