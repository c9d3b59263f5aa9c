package cg.cz.integration;

import java.io.IOException;

/** Plain HTTP calls of the G2 server core.
 */
public interface IHttpServer {

	String executeGet(String url) throws IOException;

	String executePost(String url, String data) throws IOException;
}
