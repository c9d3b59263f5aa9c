/*
 * Tests ServerImpl's licence status, input checks and cache clearing, the MEDDI document cache and
 * the doctor lookup. It also supplies helpers that the other test classes use: Params for request
 * headers, Clock for settable time, h2Repository for a fresh schema-loaded database, and
 * countingMeddi and numbered for a fake MEDDI whose answers reveal how many calls reached it. Each
 * test builds its own database and ServerImpl on the instance's clock. A G2 stub loaded from
 * stubs/g2-data.json runs on port 12382 for the whole class.
 */
package cg.cz.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.integration.g2ais.CgmserverImpl;
import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.meddi.CachedMeddiCallerImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.HttpServerAdaptor;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;
import cg.cz.integration.server.meddi.IMeddiCaller;
import cg.cz.integration.server.meddi.RelatedDoctorId;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import cz.jalmenex.meddi.test.NowGenerator;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.h2.jdbcx.JdbcDataSource;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ServerCoreStub;

/** Rules of ServerImpl (licence status, input validation, cache clearing), of the MEDDI document cache and of the doctor lookup. */
class ServerRulesTest {

    /**
     * The record component implements getFunction; the other header values are fixed, with an
     * empty auth user id.
     */
    record Params(String getFunction) implements ICgmHeaderParams {
        public String getAisType() { return "PCDOKTOR"; }
        public String getAisUrl() { return "dcom://localhost/"; }
        public String getAuthUserId() { return ""; }
    }

    /** Clock that the test sets. */
    static class Clock implements NowGenerator {
        /**
         * Tests move this field forward to simulate elapsed time.
         */
        LocalDateTime now = LocalDateTime.of(2026, 1, 1, 8, 0);
        public LocalDateTime now() { return now; }
    }

    /** Repository on a fresh H2 database with the schema script run as ServerCore1 runs it. */
    static RepositoryImpl h2Repository(NowGenerator now) throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // The random UUID gives each call its own in-memory database. DB_CLOSE_DELAY=-1 keeps it
        // alive after the schema connection closes, which the returned repository depends on. The
        // other options make H2 behave like PostgreSQL with lower-case names.
        ds.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        String script;
        // If the resource is missing, getResourceAsStream gives null and readAllBytes throws.
        try (InputStream in = ServerRulesTest.class.getResourceAsStream("/integration-schema.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection con = ds.getConnection(); Statement st = con.createStatement()) {
            // Whole-line "--" comments are stripped, then the script is split on ";". Blank
            // pieces, such as the one after the last ";", are skipped.
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
        return new RepositoryImpl(ds, now);
    }

    /** MEDDI caller answering each call with its number per method ({"n":…}) and the status that answer gives. */
    static IMeddiCaller countingMeddi(Map<String, Integer> calls, BiFunction<String, Integer, ResponseWithStatus> answer) {
        // Every interface method goes through this handler. Its name is counted with merge, so the
        // first call gets n = 1. The answer is wrapped by the method's return type through a
        // constructor that takes a ResponseWithStatus, so each return type needs one, or
        // reflection throws.
        return (IMeddiCaller) Proxy.newProxyInstance(IMeddiCaller.class.getClassLoader(), new Class<?>[] { IMeddiCaller.class },
                (proxy, method, args) -> {
                    int n = calls.merge(method.getName(), 1, Integer::sum);
                    return method.getReturnType().getConstructor(ResponseWithStatus.class).newInstance(answer.apply(method.getName(), n));
                });
    }

    /**
     * Ignores the method; answers 200 with body {"n": n}, so a repeated n means the answer came
     * from the cache.
     */
    static ResponseWithStatus numbered(String method, int n) {
        return new ResponseWithStatus(200, new JSONObject().put("n", n).toString(), null);
    }

    private static ServerCoreStub g2;
    private final Clock clock = new Clock();

    @BeforeAll
    static void startG2() throws Exception {
        g2 = ServerCoreStub.start(12382, new File("stubs/g2-data.json"));
    }

    @AfterAll
    static void stopG2() {
        g2.stop();
    }

    private ServerImpl server(RepositoryImpl repository, DocumentCacheImpl revoker) {
        CgmserverImpl cgmserver = new CgmserverImpl(new CgmserverCaller(null, new HttpServerAdaptor(new HttpsApacheCallerImpl(null))));
        // Passes the repository twice, plus the clock and an optional cache; the revoker may be
        // null.
        return new ServerImpl(cgmserver, repository, null, null, null, revoker, clock, repository, null);
    }

    private JSONObject licence(ServerImpl server, String function, JSONObject input) throws Exception {
        // Each answer carries licenceStatus, which is all these tests read.
        return server.post(new Params(function), input).getJSONObject("licenceStatus");
    }

    @Test
    void demoRuns35DaysThenTheLicenceProblemGives14DaysFromItsFirstDay() throws Exception {
        RepositoryImpl repository = h2Repository(clock);
        ServerImpl server = server(repository, null);
        JSONObject input = new JSONObject().put("prac", "1").put("zam", "1").put("token", "t1");
        // Demo started at the clock's start time.
        server.post(new Params("activatedemo"), new JSONObject());

        // 35 days later at the same minute: 31 days of the first month plus 4. The demo still
        // runs, and the expiry equals now, so the last instant is inclusive.
        clock.now = LocalDateTime.of(2026, 2, 5, 8, 0);
        JSONObject running = licence(server, "setuserapicode", input);
        assertEquals("running", running.getString("demoMode"));
        assertTrue(running.getBoolean("isLicenced"));
        assertEquals("2026-02-05T08:00:00", running.getString("expirationDate"));
        assertFalse(running.has("licenceProblemDate"));

        clock.now = LocalDateTime.of(2026, 2, 5, 8, 1);
        // One minute past the end: the second activation does not restart the demo.
        server.post(new Params("activatedemo"), new JSONObject()); // the demo cannot be started again
        JSONObject expired = licence(server, "setuserapicode", input);
        assertEquals("expired", expired.getString("demoMode"));
        assertFalse(expired.getBoolean("isLicenced"));
        // licenceDemoDate stays at the demo start.
        assertEquals("2026-01-01T08:00:00", expired.getString("licenceDemoDate"));
        // The problem date is the first check that saw the demo over.
        assertEquals("2026-02-05T08:01:00", expired.getString("licenceProblemDate"));
        // The expiry is the problem date plus 14 days.
        assertEquals("2026-02-19T08:01:00", expired.getString("expirationDate"));

        clock.now = LocalDateTime.of(2026, 3, 1, 8, 0);
        JSONObject later = licence(server, "setuserapicode", input);
        assertFalse(later.getBoolean("isLicenced"));
        // A later check keeps the first problem date instead of moving it to now.
        assertEquals("2026-02-05T08:01:00", later.getString("licenceProblemDate"));
        assertEquals("2026-02-19T08:01:00", later.getString("expirationDate"));
    }

    @Test
    void missingPracZamOrPacIsRefused() throws Exception {
        ServerImpl server = server(h2Repository(clock), null);
        // The checks run in the order prac, zam, pac, each naming the first missing one.
        assertEquals("Nebylo uvedeno id pracoviste.",
                server.post(new Params("createpatient"), new JSONObject().put("zam", "1").put("pac", "1001")).getString("message"));
        assertEquals("Nebylo uvedeno id zamestnance.",
                server.post(new Params("createpatient"), new JSONObject().put("prac", "1").put("pac", "1001")).getString("message"));
        JSONObject noPac = server.post(new Params("createpatient"), new JSONObject().put("prac", "1").put("zam", "1"));
        assertEquals("Nebylo uvedeno id pacienta.", noPac.getString("message"));
        // createpatient answers with status "unexpected", while deletepatient below throws
        // instead.
        assertEquals("unexpected", noPac.getString("status"));
        IllegalStateException deleteNoPac = assertThrows(IllegalStateException.class,
                () -> server.post(new Params("deletepatient"), new JSONObject().put("prac", "1").put("zam", "1")));
        assertEquals("Nebylo uvedeno id pacienta.", deleteNoPac.getMessage());
    }

    @Test
    void cachedDocumentIsServedWithinItsMinutesPerTokenAndFetchedAfter() throws Exception {
        DocumentCacheImpl cache = new DocumentCacheImpl(h2Repository(clock));
        Map<String, Integer> calls = new HashMap<>();
        CachedMeddiCallerImpl meddi = new CachedMeddiCallerImpl(countingMeddi(calls, ServerRulesTest::numbered), cache);
        IntegrationValues user1 = new IntegrationValues("token-1", "wp-1");
        // Token 1 gets n = 1 and token 2 gets n = 2, so the cache is kept per token.
        assertEquals(1, meddi.calendars(user1).toJson().getInt("n"));
        assertEquals(2, meddi.calendars(new IntegrationValues("token-2", "wp-1")).toJson().getInt("n"));
        clock.now = clock.now.plusMinutes(9).plusSeconds(59);
        // At 9 min 59 s the first answer is still served.
        assertEquals(1, meddi.calendars(user1).toJson().getInt("n"));
        clock.now = clock.now.plusSeconds(1);
        // At 10 minutes the answer is fetched again as n = 3, then served from the cache.
        assertEquals(3, meddi.calendars(user1).toJson().getInt("n"));
        assertEquals(3, meddi.calendars(user1).toJson().getInt("n"));

        IntegrationValues noWorkplace = new IntegrationValues("token-1", null);
        // With no workplace id, workplaces is fetched on every call.
        assertEquals(1, meddi.workplaces(noWorkplace).toJson().getInt("n"));
        assertEquals(2, meddi.workplaces(noWorkplace).toJson().getInt("n"));
    }

    @Test
    void finishedCaseDropsTheDoctorsCasesAndClearCacheDropsAll() throws Exception {
        RepositoryImpl repository = h2Repository(clock);
        DocumentCacheImpl cache = new DocumentCacheImpl(repository);
        Map<String, Integer> calls = new HashMap<>();
        CachedMeddiCallerImpl meddi = new CachedMeddiCallerImpl(countingMeddi(calls, ServerRulesTest::numbered), cache);
        IntegrationValues user = new IntegrationValues("token-1", "wp-1");
        RelatedDoctorId doctor = new RelatedDoctorId("d-1");
        meddi.casesDoctor(user, doctor);
        meddi.calendars(user);
        // Finishing a case drops the cached doctor cases, which come back as n = 2, but leaves the
        // calendars at n = 1.
        meddi.finishCase(user, "case-1");
        assertEquals(2, meddi.casesDoctor(user, doctor).toJson().getInt("n"));
        assertEquals(1, meddi.calendars(user).toJson().getInt("n"));

        // clearCache through the server's revoker drops every cached document, so calendars is
        // fetched again.
        server(repository, cache).post(new Params("setuserapicode"),
                new JSONObject().put("prac", "1").put("zam", "1").put("token", "t1").put("clearCache", true));
        assertEquals(2, meddi.calendars(user).toJson().getInt("n"));
    }

    @Test
    void doctorLookupGivesTheZamOfTheNewestMapping() throws Exception {
        RepositoryImpl repository = h2Repository(clock);
        repository.setUserApiCode("meddi", "1", "token-old");
        // The same doctor is mapped for zam 1 and, a day later, for zam 2.
        repository.setDoctorId("meddi", "1", "token-old", "d-1");
        clock.now = clock.now.plusDays(1);
        repository.setUserApiCode("meddi", "2", "token-new");
        repository.setDoctorId("meddi", "2", "token-new", "d-1");
        // The later mapping wins.
        assertEquals("2", repository.rlookupDoctorIds("meddi", new String[] { "d-1" }).get("d-1").getString("zam"));
    }
}
