package cg.cz.support;

/** Hides secrets in log lines.
 */
public class LoggingHelper {

    /** Keeps the first 4 characters of the token. */
    public static String anonymizeUserToken(String token) {
        String result;
        if (token == null) {
            result = null;
        } else if (token.length() <= 8) {
            result = "***";
        } else {
            result = token.substring(0, 4) + "***";
        }
        return result;
    }
}
