/*
 * Adapts the https caller to plain GET and POST calls that return the response body as text. No
 * extra headers are sent, and every failure becomes an IOException: a stored I/O error or a status
 * other than 200.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.IHttpServer;

import java.io.IOException;
import java.util.Collections;

/** Plain G2 calls through the https caller.
 */
public class HttpServerAdaptor implements IHttpServer {

    private final IHttpsCaller httpsCaller;

    public HttpServerAdaptor(IHttpsCaller httpsCaller) {
        this.httpsCaller = httpsCaller;
    }

    @Override
    public String executeGet(String url) throws IOException {
        // An empty header set and a null body mean the GET request carries no entity.
        String result = payloadOf(url, httpsCaller.invoke(url, "GET", Collections.emptySet(), null));
        return result;
    }

    @Override
    public String executePost(String url, String data) throws IOException {
        String result = payloadOf(url, httpsCaller.invoke(url, "POST", Collections.emptySet(), data));
        return result;
    }

    private static String payloadOf(String url, ResponseWithStatus response) throws IOException {
        // A transport failure reported inside the response is rethrown as the same IOException.
        if (response.getIoException() != null) {
            throw response.getIoException();
        }
        // Any status other than 200, including 201 or 204, counts as failure; the message carries
        // the status, URL and body.
        if (response.getStatusCode() != 200) {
            throw new IOException(String.format("Neočekávaná odpověď %d z %s: %s", response.getStatusCode(), url, response.getPayload()));
        }
        return response.getPayload();
    }
}
