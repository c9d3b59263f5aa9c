package cg.cz.support;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

/** Helpers for building JSON values.
 */
public class JSONHelper {

    public static Object NormalizeNull(Object value) {
        Object result = (value != null) ? value : JSONObject.NULL;
        return result;
    }

    /** ISO UTC time (2026-12-01T10:00:00Z) to local time yyyy-MM-dd'T'HH:mm:ss of the system zone. */
    public static Object utcToLocalDateTime(String utc) {
        Object result;
        if (utc == null || utc.isEmpty()) {
            result = JSONObject.NULL;
        } else {
            DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            result = formater.format(Instant.parse(utc).atZone(ZoneId.systemDefault()));
        }
        return result;
    }
}
