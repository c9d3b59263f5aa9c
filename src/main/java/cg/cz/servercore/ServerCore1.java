/*
 * Runs the integration as a standalone process. main reads a properties file, the constructor
 * prepares the proxy settings and the patient import job, and start launches the job on a daemon
 * thread and an HTTP server that passes every request to handle. handle turns the four X-CGM
 * headers and the JSON body into a call of post. post maps the AIS to a database id through the
 * manifest files, gets that database's pooled DataSource, and wires a fresh set of callers, caches
 * and a repository around ServerImpl for that one request. Besides the job, only the connection
 * pools outlive a request; they are kept per dbid under the dataSources lock and closed by stop.
 */
package cg.cz.servercore;

import cg.cz.container.ICgmserver;
import cg.cz.container.INccCustomerDataResolver;
import cg.cz.integration.CgmserverCaller;
import cg.cz.integration.CgmserverHelper;
import cg.cz.integration.ICgmHeaderParams;
import cg.cz.integration.ICgmserverCaller;
import cg.cz.integration.NccCustomDataResolver;
import cg.cz.integration.PatientsImportBatchJobImpl;
import cg.cz.integration.ServerImpl;
import cg.cz.integration.g2ais.CachedCgmserverImpl;
import cg.cz.integration.g2ais.CgmserverImpl;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.meddi.CachedMeddiCallerImpl;
import cg.cz.integration.server.meddi.CachedNccCallerImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.HttpServerAdaptor;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;
import cg.cz.integration.server.meddi.IDocumentCache;
import cg.cz.integration.server.meddi.IHttpsCaller;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.MeddiCallerImpl;
import cg.cz.support.NsMapping;
import cg.cz.support.XmlHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import cz.jalmenex.meddi.support.NowGeneratorImpl;
import cz.jalmenex.meddi.support.ProxyConfig;
import cz.jalmenex.meddi.test.NowGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The host of the module: tenant databases from manifest files, the background import job and the HTTP entry point.
 * Settings: server.port, meddi.host (host:port), meddi.apikey, g2.server (none = 127.0.0.1), proxy.host, proxy.port,
 * manifests.folder (files ais&lt;dbid&gt;.xml), synchronization.period.seconds.
 */
public class ServerCore1 implements IServerCore1 {

    private static final Logger logger = LoggerFactory.getLogger(ServerCore1.class);

    /**
     * Loaded by main from the file given as the first argument, and read again by start,
     * readDatabases and post.
     */
    private final Properties settings;
    private final ProxyConfig proxyConfig;
    /**
     * One time source shared by the repository, the MEDDI caller and the server of every request.
     */
    private final NowGenerator nowGenerator = new NowGeneratorImpl();
    /**
     * Pools keyed by dbid; every access synchronizes on this map, so resolveDataSource and stop do
     * not race.
     */
    private final Map<String, HikariDataSource> dataSources = new HashMap<>();
    /**
     * A single job instance, run on jobThread and also passed to the ServerImpl of every request.
     */
    private final PatientsImportBatchJobImpl job;
    /**
     * Both fields are set only by start, and stop dereferences them, so stop must follow a
     * successful start.
     */
    private Thread jobThread;
    private HttpServer httpServer;

    public ServerCore1(Properties settings) {
        this.settings = settings;
        // The API key is published as a JVM system property, readable by any code in the process;
        // a missing setting gives an empty value.
        System.setProperty("meddi.apikey", settings.getProperty("meddi.apikey", ""));
        String proxyHost = settings.getProperty("proxy.host");
        // A proxy is configured only when proxy.host is set, and then proxy.port must hold an
        // integer, otherwise parseInt throws and construction fails.
        this.proxyConfig = (proxyHost != null) ? new ProxyConfig(proxyHost, Integer.parseInt(settings.getProperty("proxy.port"))) : null;
        String period = settings.getProperty("synchronization.period.seconds");
        // A missing synchronization.period.seconds reaches the job as null; a non-numeric value
        // throws NumberFormatException.
        this.job = new PatientsImportBatchJobImpl(this, proxyConfig, settings.getProperty("meddi.host"), (period != null) ? Integer.valueOf(period) : null);
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        // args[0] is required; the file is read through a UTF-8 reader, whereas Properties.load on
        // a byte stream would use ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(new File(args[0]).toPath(), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        new ServerCore1(settings).start();
    }

    public void start() throws IOException {
        int port = Integer.parseInt(settings.getProperty("server.port", "8080"));
        logger.info(String.format("+start|%d", port));
        // The job thread starts before the server binds; as a daemon it does not by itself keep
        // the JVM running.
        jobThread = new Thread(job, "PatientsImportBatchJob");
        jobThread.setDaemon(true);
        jobThread.start();
        // Backlog 0 leaves the queue length to the system default; no executor is set, so the JDK
        // default handles the exchanges.
        httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
        logger.info(String.format("-start|%d", port));
    }

    public void stop() {
        // Delay 0 stops the server without waiting for open exchanges, and the job thread is then
        // interrupted without waiting for it to end.
        httpServer.stop(0);
        jobThread.interrupt();
        synchronized (dataSources) {
            // The pools are closed and removed, so a later resolveDataSource call would create new
            // ones.
            dataSources.values().forEach(HikariDataSource::close);
            dataSources.clear();
        }
    }

    @Override
    public Map<String, String> readDatabases() throws SQLException {
        // TreeMap keeps the keys in sorted order.
        Map<String, String> result = new TreeMap<>();
        // A missing folder makes listFiles return null, which is treated as no files and gives an
        // empty map.
        File[] files = new File(settings.getProperty("manifests.folder", "conf/manifests")).listFiles();
        try {
            for (File file : (files != null) ? files : new File[0]) {
                String name = file.getName();
                // Only files named ais*.xml count, and the key drops the extension: ais12.xml
                // becomes ais12, which resolveDataSource finds as "ais" + dbid.
                if (name.startsWith("ais") && name.endsWith(".xml")) {
                    result.put(name.substring(0, name.length() - ".xml".length()), Files.readString(file.toPath(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // The IOException is rethrown as an SQLException to fit the interface signature.
            throw new SQLException(String.format("Nelze načíst manifesty: %s", e.getMessage()), e);
        }
        return result;
    }

    /** One pool per dbid from the JDBC settings of the manifest (jdbcUrl, jdbcUser, jdbcPassword); the schema script runs on first use. */
    @Override
    public DataSource resolveDataSource(String schema, String user, String password, String dbid) {
        // Holding the map lock through creation means two first requests for the same dbid build a
        // single pool, at the cost of serializing every lookup.
        synchronized (dataSources) {
            HikariDataSource result = dataSources.get(dbid);
            if (result == null) {
                logger.info(String.format("+resolveDataSource|%s", dbid));
                try {
                    // The manifest folder is read again on each first use of a dbid, so a manifest
                    // added while running is picked up.
                    String manifest = readDatabases().get("ais" + dbid);
                    if (manifest == null) {
                        throw new IllegalStateException(String.format("Manifest ais%s.xml nebyl nalezen.", dbid));
                    }
                    HikariConfig config = new HikariConfig();
                    // A missing element yields an empty string from the XPath evaluation, not
                    // null.
                    config.setJdbcUrl(XmlHelper.selectStringValueFromXml(manifest, "/aisDb/jdbcUrl", new NsMapping[0]));
                    config.setUsername(XmlHelper.selectStringValueFromXml(manifest, "/aisDb/jdbcUser", new NsMapping[0]));
                    config.setPassword(XmlHelper.selectStringValueFromXml(manifest, "/aisDb/jdbcPassword", new NsMapping[0]));
                    // At most five connections per tenant database.
                    config.setMaximumPoolSize(5);
                    result = new HikariDataSource(config);
                    // The schema script runs on every pool creation, so after each process restart
                    // it runs again against a database that may already hold the schema.
                    runSchemaScript(result);
                } catch (Exception e) {
                    // A half-built pool is closed and not cached, so the next call for this dbid
                    // starts over.
                    if (result != null) {
                        result.close();
                    }
                    throw new IllegalStateException(String.format("Nelze připravit databázi dbid:%s: %s", dbid, e.getMessage()), e);
                }
                // The pool is cached only after the schema script has succeeded.
                dataSources.put(dbid, result);
                logger.info(String.format("-resolveDataSource|%s", dbid));
            }
            return result;
        }
    }

    private static void runSchemaScript(DataSource ds) throws IOException, SQLException {
        String script;
        // If the resource is absent, in is null and readAllBytes throws a NullPointerException,
        // which resolveDataSource reports as a setup failure.
        try (InputStream in = ServerCore1.class.getResourceAsStream("/integration-schema.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            // Whole lines starting with -- are removed and the text is then split on every ';', so
            // the script may use semicolons only to end statements. Blank pieces, such as the tail
            // after the final ';', are skipped.
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    // All statements run on one connection and statement, and the first one that
                    // fails aborts the rest with an SQLException.
                    st.execute(sql);
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try {
            // getFirst gives null for a missing header, and post hands these values to
            // lookupDatabaseId as they are.
            HeaderParams params = new HeaderParams(
                    exchange.getRequestHeaders().getFirst("X-CGM-AISTYPE"),
                    exchange.getRequestHeaders().getFirst("X-CGM-AISURL"),
                    exchange.getRequestHeaders().getFirst("X-CGM-FUNCTION"),
                    exchange.getRequestHeaders().getFirst("X-CGM-AUTHUSERID"));
            // The body must be a UTF-8 JSON object; an empty or non-object body throws and is
            // answered with status 500.
            JSONObject input = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = post(params, input).toString();
            status = 200;
        } catch (Exception e) {
            logger.error(String.format("post|%s", e), e);
            // Any failure is answered with status 500 and the exception message as plain text;
            // String.valueOf turns a null message into the text null.
            answer = String.valueOf(e.getMessage());
            status = 500;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // Headers must be set before sendResponseHeaders, because that call sends them.
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=UTF-8");
        // The exact byte length is declared. For an empty answer, length 0 makes HttpExchange use
        // chunked encoding, which closing the stream then ends.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject post(HeaderParams params, JSONObject input) throws IOException, SQLException {
        // The manifests are read again on every request for this lookup.
        String dbid = CgmserverHelper.lookupDatabaseId(params, readDatabases());
        if (dbid == null) {
            throw new IllegalStateException(String.format("K aisu aistype:%s aisurl:%s nebylo možné dohledat dbid.", params.getAisType(), params.getAisUrl()));
        }
        // The pool for dbid is cached, while everything built below is new for this request.
        DataSource ds = resolveDataSource("integration", null, null, dbid);
        // One HTTPS caller with the proxy settings backs the G2, MEDDI and NCC callers alike.
        IHttpsCaller httpsCaller = new HttpsApacheCallerImpl(proxyConfig);
        ICgmserverCaller cgmserverCallerRaw = new CgmserverCaller(settings.getProperty("g2.server"), new HttpServerAdaptor(httpsCaller));
        IMeddiCaller rawMeddiCaller = new MeddiCallerImpl(httpsCaller, nowGenerator, settings.getProperty("meddi.host"));
        RepositoryImpl repository = new RepositoryImpl(ds, nowGenerator);
        // The document cache is backed by the same repository and is shared by the cached G2,
        // MEDDI and NCC wrappers.
        IDocumentCache documentCache = new DocumentCacheImpl(repository);
        ICgmserver cgmserver = new CgmserverImpl(new CachedCgmserverImpl(cgmserverCallerRaw, documentCache));
        IMeddiCaller meddiCaller = new CachedMeddiCallerImpl(rawMeddiCaller, documentCache);
        INccCustomerDataResolver nccCustomerDataResolver = new CachedNccCallerImpl(new NccCustomDataResolver(httpsCaller, null), documentCache);
        ServerImpl server = new ServerImpl(cgmserver, repository, meddiCaller, job, nccCustomerDataResolver, documentCache, nowGenerator, repository, job);
        JSONObject result = server.post(params, input);
        return result;
    }

    /**
     * Immutable holder of the X-CGM request headers that post and ServerImpl read; a field is null
     * when its header was absent.
     */
    private static class HeaderParams implements ICgmHeaderParams {
        private final String aisType;
        private final String aisUrl;
        private final String function;
        private final String authUserId;

        HeaderParams(String aisType, String aisUrl, String function, String authUserId) {
            this.aisType = aisType;
            this.aisUrl = aisUrl;
            this.function = function;
            this.authUserId = authUserId;
        }

        @Override
        public String getAisType() {
            return aisType;
        }

        @Override
        public String getAisUrl() {
            return aisUrl;
        }

        @Override
        public String getFunction() {
            return function;
        }

        @Override
        public String getAuthUserId() {
            return authUserId;
        }
    }
}
