package cz.jalmenex.meddi.support;

/** HTTP proxy for the calls to MEDDI; no ProxyConfig (null) means a direct connection.
 */
public class ProxyConfig {

    private final String host;
    private final int port;

    public ProxyConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
