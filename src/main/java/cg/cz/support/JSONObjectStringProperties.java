package cg.cz.support;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.stream.Stream;

import org.json.JSONObject;

/** Values of the string properties of a JSON object (G2 records), in a stable order:
 * numeric keys first in numeric order, then the other keys alphabetically.
 */
public class JSONObjectStringProperties {

    private static final Comparator<String> KEY_ORDER = Comparator
            .comparing((String key) -> !key.matches("\\d+"))
            .thenComparing(key -> key.matches("\\d+") ? new BigInteger(key) : BigInteger.ZERO)
            .thenComparing(Comparator.naturalOrder());

    public static Stream<String> JSONObjectStringStream(JSONObject json) {
        Stream<String> result = json.keySet().stream()
                .sorted(KEY_ORDER)
                .filter(key -> json.get(key) instanceof String)
                .map(key -> json.getString(key));
        return result;
    }
}
