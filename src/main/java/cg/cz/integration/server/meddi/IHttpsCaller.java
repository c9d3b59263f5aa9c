/*
 * One HTTP(S) exchange: URL, method, headers and optional body in, status, body and failure out.
 */
package cg.cz.integration.server.meddi;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public interface IHttpsCaller {

    ResponseWithStatus invoke(String url, String method, Set<Map.Entry<String, String>> headers, String payload) throws IOException;
}
