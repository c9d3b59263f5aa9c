/*
 * Streams the elements at indexes 0 to length-1 as JSONObjects. A non-object element throws
 * JSONException once the stream reaches it.
 */
package cg.cz.support;

import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Streams over org.json arrays.
 */
public class JSONArrays {

    public static Stream<JSONObject> JSONObjectStream(JSONArray array) {
        Stream<JSONObject> result = IntStream.range(0, array.length()).mapToObj(array::getJSONObject);
        return result;
    }
}
