package cg.cz.servercore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.jalmenex.meddi.test.SqlBuilderHelper;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import stubs.MeddiStub;
import stubs.ServerCoreStub;

/** Per test class: the G2 and MEDDI stand-ins and a ServerCore1 started from its settings over a fresh H2 tenant database;
 * jobs are posted to its HTTP entry point, the stored state is read from that database. */
abstract class JobTestBase {

    static final HttpClient http = HttpClient.newHttpClient();
    static ServerCoreStub g2;
    static MeddiStub meddi;
    static ServerCore1 core;
    static String jdbcUrl;
    static int port;
    static Path manifests;
    /** demoMode that every answer's licence status must show (the NCC stand-in refuses, so only a demo licenses). */
    static String demoMode;

    @BeforeAll
    static void startServerCore() throws Exception {
        g2 = ServerCoreStub.start(12382, new File("stubs/g2-data.json"));
        int meddiPort = freePort();
        meddi = MeddiStub.start(meddiPort, new File("stubs/meddi-data.json"));
        // ServerCore1 opens this URL from the manifest, and rows opens it again. DB_CLOSE_DELAY=-1
        // keeps the in-memory database between those connections.
        jdbcUrl = "jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
        manifests = Files.createTempDirectory("manifests");
        // aisType and aisUrl carry the same values that post sends in its headers.
        Files.writeString(manifests.resolve("ais1.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<aisDb>\n    <aisType>PCDOKTOR</aisType>\n"
                + "    <aisUrl>dcom://localhost/</aisUrl>\n    <jdbcUrl>" + jdbcUrl + "</jdbcUrl>\n    <jdbcUser>sa</jdbcUser>\n    <jdbcPassword></jdbcPassword>\n</aisDb>\n");
        port = freePort();
        Properties settings = new Properties();
        settings.setProperty("server.port", Integer.toString(port));
        settings.setProperty("meddi.host", "localhost:" + meddiPort);
        settings.setProperty("meddi.apikey", "meddi-stub-apikey");
        settings.setProperty("manifests.folder", manifests.toString());
        // Background synchronization runs every 2 s, well inside the 40 s that await allows.
        settings.setProperty("synchronization.period.seconds", "2");
        core = new ServerCore1(settings);
        core.start();
        // Reset for every class, because LicenceJobTest changes this shared value.
        demoMode = "none";
    }

    @AfterAll
    static void stopServerCore() {
        core.stop();
        meddi.stop();
        g2.stop();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The input of a job from key, value pairs. */
    static JSONObject in(Object... keyValues) {
        JSONObject result = new JSONObject();
        // Keys must be Strings and the pairs complete: an odd count fails on keyValues[i + 1]. A
        // null value leaves the key out, since JSONObject.put removes it.
        for (int i = 0; i < keyValues.length; i += 2) {
            result.put((String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    /** Posts the job as the AIS does and checks the licence status that every answer carries. */
    static JSONObject post(String function, JSONObject input) throws Exception {
        // With no zam in the input, the auth user header is the empty string.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/"))
                .header("X-CGM-AISTYPE", "PCDOKTOR").header("X-CGM-AISURL", "dcom://localhost/")
                .header("X-CGM-FUNCTION", function).header("X-CGM-AUTHUSERID", input.optString("zam"))
                .POST(HttpRequest.BodyPublishers.ofString(input.toString())).build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONObject result = new JSONObject(response.body());
        JSONObject licence = result.getJSONObject("licenceStatus");
        assertEquals(demoMode, licence.getString("demoMode"), function);
        // isLicenced must be true only while the demo runs.
        assertEquals("running".equals(demoMode), licence.getBoolean("isLicenced"), function);
        return result;
    }

    /** The values of the key in the items of the array. */
    static List<Object> values(JSONArray items, String key) {
        // Each item must be a JSON object; a missing key gives null.
        return items.toList().stream().map(o -> ((Map<?, ?>) o).get(key)).collect(Collectors.toList());
    }

    /** The user's MEDDI token and the prac's MEDDI workplace, set through their jobs. */
    static void configure(String zam, String token, String prac, String workplaceId) throws Exception {
        post("setuserapicode", in("zam", zam, "token", token));
        post("assignworkplace", in("prac", prac, "zam", zam, "workplaceid", workplaceId));
    }

    static List<JSONObject> rows(String sql, Object... args) throws Exception {
        // Each query opens its own connection, and the in-memory database outlives it.
        try (Connection con = DriverManager.getConnection(jdbcUrl, "sa", ""); PreparedStatement st = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                st.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return SqlBuilderHelper.fetch0(rs);
            }
        }
    }

    /** Waits at most 40 s for the background job. */
    static void await(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 40_000;
        // done is tried before any sleep, so a job that has already finished returns at once.
        // After that it polls every 500 ms.
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "not in time: " + what);
            Thread.sleep(500);
        }
    }
}
