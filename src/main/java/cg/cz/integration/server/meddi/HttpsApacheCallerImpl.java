/*
 * Sends one HTTP(S) request through Apache HttpClient and reduces the outcome to a
 * ResponseWithStatus of status, body and exception. It builds a new client per call, takes the
 * JVM's system properties, and routes through the configured proxy when one is given. I/O failures
 * of the exchange are logged and returned inside the result instead of being thrown, with status
 * 0.
 */
package cg.cz.integration.server.meddi;

import cz.jalmenex.meddi.support.ProxyConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** HTTP(S) calls through Apache HttpClient; certificates are checked against the JVM's default trust store.
 */
public class HttpsApacheCallerImpl implements IHttpsCaller {
    private static final Logger logger = LoggerFactory.getLogger(HttpsApacheCallerImpl.class);

    private final ProxyConfig proxyConfig;

    public HttpsApacheCallerImpl(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    @Override
    public ResponseWithStatus invoke(String url, String method, Set<Map.Entry<String, String>> headers, String payload) throws IOException {
        // RequestBuilder.create accepts any method name, so the caller's text such as "GET", "PUT"
        // or "DELETE" goes out unchanged.
        RequestBuilder requestBuilder = RequestBuilder.create(method).setUri(url);
        // A null header set is allowed and sends no extra headers.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers) {
                requestBuilder.setHeader(header.getKey(), header.getValue());
            }
        }
        if (payload != null) {
            // APPLICATION_JSON sets both the content type and UTF-8 encoding of the body; a null
            // payload sends no entity.
            requestBuilder.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
        }
        HttpUriRequest request = requestBuilder.build();
        // useSystemProperties makes the client honour the standard JVM networking and SSL
        // properties.
        HttpClientBuilder clientBuilder = HttpClients.custom().useSystemProperties();
        if (proxyConfig != null) {
            // An explicit proxy config is set on top of the system properties; with none, the
            // request goes directly or through the system proxy.
            clientBuilder.setProxy(new HttpHost(proxyConfig.getHost(), proxyConfig.getPort()));
        }
        ResponseWithStatus result;
        // Client and response are both closed by try-with-resources, so no connection outlives the
        // call.
        try (CloseableHttpClient client = clientBuilder.build(); CloseableHttpResponse response = client.execute(request)) {
            HttpEntity entity = response.getEntity();
            // A response without an entity, such as 204, yields a null body rather than "".
            String body = (entity != null) ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : null;
            result = new ResponseWithStatus(response.getStatusLine().getStatusCode(), body, null);
        } catch (IOException e) {
            // The failure is only logged here; callers must check getIoException, because status 0
            // alone marks a failed call.
            logger.error(String.format("invoke.IOException|%s|%s|%s", method, url, e));
            result = new ResponseWithStatus(0, null, e);
        }
        return result;
    }
}
