/*
 * Tests the background patient import over a fresh H2 repository, a settable clock and a counting
 * MEDDI proxy, all taken from ServerRulesTest. The conflicts and errors helpers build single items
 * of a MEDDI job result: a 409 item holding conflicting users and a count, or an item with a
 * chosen status and error messages. The tests cover the polled job result and the outcome for each
 * patient, a result of the wrong length, and conflict similarity. They also cover role ids per AIS
 * role, the waiting times of the background state, and the progress and error kept per tenant and
 * prac.
 */
package cg.cz.integration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.integration.g2ais.IntegrationValues;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.UserWrapper;
import cg.cz.integration.repository.PatientImportEntry;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.meddi.CachedMeddiCallerImpl;
import cg.cz.integration.server.meddi.DocumentCacheImpl;
import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;
import cg.cz.integration.server.meddi.MeddiHelper;
import cg.cz.integration.server.meddi.ResponseWithStatus;
import cg.cz.integration.server.meddi.dto.ConflictPatientWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientInputBuilder;
import cg.cz.integration.server.meddi.dto.PatientInputBuilder;
import cg.cz.integration.server.meddi.pojo.FoundBadRequest;
import cg.cz.integration.server.meddi.pojo.FoundCollision;
import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;

import cz.jalmenex.meddi.BackgroundProcessState;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Rules of the background patient import: the MEDDI job result, the import problems, conflict similarity, roles, progress. */
class PatientImportRulesTest {

    /**
     * A field initializer, so JUnit's default per-test instance gives each test its own clock.
     */
    private final ServerRulesTest.Clock clock = new ServerRulesTest.Clock();
    /**
     * Workplace "wp-1" matches the one the first test stores in the repository.
     */
    private final IntegrationValues user = new IntegrationValues("token-1", "wp-1");

    /**
     * count goes into meta and may differ from the number of ids. Each id is used both as the item
     * id and as the user id, and all users share lastName and firstName.
     */
    private static JSONObject conflicts(int count, String lastName, String... ids) {
        JSONArray data = new JSONArray();
        Arrays.stream(ids).forEach(id -> data.put(new JSONObject().put("id", id)
                .put("user", new JSONObject().put("id", id).put("lastName", lastName).put("firstName", "Petr"))));
        return new JSONObject().put("status", 409).put("data", new JSONObject().put("data", data).put("meta", new JSONObject().put("count", count)));
    }

    /**
     * Every message gets path "patient"; the status is chosen by the caller.
     */
    private static JSONObject errors(int status, String... messages) {
        JSONArray errors = new JSONArray();
        Arrays.stream(messages).forEach(m -> errors.put(new JSONObject().put("path", "patient").put("message", m)));
        return new JSONObject().put("status", status).put("data", new JSONObject().put("errors", errors));
    }

    @Test
    void jobResultIsAwaitedThenEachPatientIsLinkedOrKeptAsProblem() throws Exception {
        RepositoryImpl repository = ServerRulesTest.h2Repository(clock);
        repository.setWorkplaceId("meddi", "1", "1", "wp-1");
        // Items follow the order of the entry's ids: 1001 succeeds as p-1, 1002 has two conflicts,
        // 1003 one conflict with a lower-case name, 1004 is a 400 with two messages, 1005 a 422
        // and 1006 a 500.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("status", 200).put("data", new JSONObject().put("id", "p-1").put("user", new JSONObject().put("id", "p-1"))))
                .put(conflicts(2, "Zelený", "p-9", "p-3"))
                .put(conflicts(1, "adámek", "p-5"))
                .put(errors(400, "Chybné RČ", "Chybí příjmení"))
                .put(errors(422, "Nelze změnit"))
                .put(errors(500, "Chyba"));
        Map<String, Integer> calls = new HashMap<>();
        // The first call of any method (n == 1) answers 202 with an empty body; later calls answer
        // 200 with the full result. The proxy is wrapped in the caching caller over the same
        // repository.
        CachedMeddiCallerImpl meddi = new CachedMeddiCallerImpl(ServerRulesTest.countingMeddi(calls, (method, n) -> (n == 1)
                ? new ResponseWithStatus(202, "{}", null)
                : new ResponseWithStatus(200, new JSONObject().put("result", items).toString(), null)), new DocumentCacheImpl(repository));
        PatientImportEntry entry = new PatientImportEntry("job-1", new String[] { "1001", "1002", "1003", "1004", "1005", "1006" },
                Timestamp.valueOf(clock.now), "1", "1", "I");

        // The 202 makes the call return false, and no problem is stored yet.
        assertFalse(ServerHelper.processPatientImportJobResult(repository, meddi, user, entry));
        assertEquals(0, ServerHelper.findCollisions(repository, "1").length);
        // The second call gets the 200 result and reports the job done.
        assertTrue(ServerHelper.processPatientImportJobResult(repository, meddi, user, entry));

        assertEquals("p-1", repository.lookupPatientId("meddi", "1", "1001"));
        IPatientImportProblem[] problems = ServerHelper.findCollisions(repository, "1");
        Map<String, IPatientImportProblem> byPac = Arrays.stream(problems).collect(Collectors.toMap(IPatientImportProblem::getPacId, Function.identity()));
        // Five problems, one for each patient that was not linked.
        assertEquals(List.of("1002", "1003", "1004", "1005", "1006"), byPac.keySet().stream().sorted().collect(Collectors.toList()));
        FoundCollision collision = (FoundCollision) byPac.get("1002");
        assertEquals(2, collision.getConflictCount());
        // Sent as p-9, p-3; the expected ids come back sorted.
        assertArrayEquals(new String[] { "p-3", "p-9" }, collision.getConflictPatientIds());
        // In case-sensitive order the upper-case "Z" would put 1002 first; the expected 1003, 1002
        // needs "a" to come before "Z".
        assertEquals(List.of("1003", "1002"), Arrays.stream(problems).filter(p -> "collision".equals(p.getType())) // by name, ignoring case
                .map(IPatientImportProblem::getPacId).collect(Collectors.toList()));
        // A 400 joins all of its messages with a comma and no space.
        assertEquals("Chybné RČ,Chybí příjmení", ((FoundBadRequest) byPac.get("1004")).getProblem());
        // A 422 gives this fixed text rather than MEDDI's own message.
        assertEquals("Nepodařila se aktualizace kmenových osobních údajů v systému MEDDI", ((FoundBadRequest) byPac.get("1005")).getProblem());
        assertEquals("error", byPac.get("1006").getType());

        clock.now = clock.now.plusYears(1); // the finished result is kept: MEDDI is not asked again
        assertTrue(ServerHelper.processPatientImportJobResult(repository, meddi, user, entry));
        // Only the 202 and the 200 calls were made; the third processing did not reach the proxy.
        assertEquals(2, calls.get("importPatientsResult"));
    }

    @Test
    void jobResultOfAnotherLengthThanSentFails() throws Exception {
        RepositoryImpl repository = ServerRulesTest.h2Repository(clock);
        // One item against two pac ids sent.
        JSONObject answer = new JSONObject().put("result", new JSONArray().put(errors(500, "Chyba")));
        PatientImportEntry entry = new PatientImportEntry("job-2", new String[] { "1001", "1002" }, Timestamp.valueOf(clock.now), "1", "1", "I");
        // A bare counting proxy with no cache; it answers 200 on the first call, so the length
        // check is reached at once.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> ServerHelper.processPatientImportJobResult(repository,
                ServerRulesTest.countingMeddi(new HashMap<>(), (method, n) -> new ResponseWithStatus(200, answer.toString(), null)), user, entry));
        // The message reports 2 sent and 1 received; the double space is part of the expected
        // text.
        assertEquals("Počet naimportovaných pacientů neodpovídá počtu odeslaných pacientů.  Počet odeslaných: 2, Počet přijatých: 1.", e.getMessage());
    }

    @Test
    void conflictPatientIsSimilarDespiteBirthDateAndEmptyAttributes() {
        // G2 data with a yyyymmdd birth day and an empty email address.
        GetPacsIVItemOutputWrapper g2Patient = new GetPacsIVItemOutputWrapper(new JSONObject().put("id", "1002").put("patient", new JSONObject()
                .put("firstname", "Pavel").put("lastname", "Černý").put("dayofbirth", "19721102").put("birthnumber", "7211020454")
                .put("city", "Brno").put("street", "Údolní").put("emailaddress", "").put("phonenumber", "541234567")));
        PatientInputBuilder patient = new PatientInputBuilder();
        patient.importPatientInputMeddiDocument(g2Patient);
        ImportPatientInputBuilder input = new ImportPatientInputBuilder();
        input.importPatientInputMeddiDocument(patient);
        // The built patient's JSON plus id p-9 stands for the matching record on the MEDDI side.
        JSONObject user = new JSONObject(patient.build().toString()).put("id", "p-9");
        // The yyyymmdd birth day becomes ISO yyyy-MM-dd.
        assertEquals("1972-11-02", user.getString("birthDate"));

        Function<JSONObject, ConflictPatientWrapper> conflict = u -> new ConflictPatientWrapper(new JSONObject().put("id", "p-9").put("user", u));
        // A different birth date alone still counts as similar.
        assertTrue(MeddiHelper.isConflictPatientSimilar(input, conflict.apply(new JSONObject(user.toString()).put("birthDate", "1972-11-20"))));
        JSONObject noEmail = new JSONObject(user.toString());
        noEmail.remove("contactEmail");
        // An absent contactEmail (empty in G2) and an empty guideNumber still count as similar.
        assertTrue(MeddiHelper.isConflictPatientSimilar(input, conflict.apply(noEmail.put("guideNumber", ""))));
        // A different city makes the records not similar.
        assertFalse(MeddiHelper.isConflictPatientSimilar(input, conflict.apply(new JSONObject(user.toString()).put("city", "Praha"))));
        // Seven digits instead of eight give null.
        assertNull(MeddiHelper.transformMdateToMeddidate("1972110"));
    }

    @Test
    void rolesFollowTheAisRole() {
        // Each user string is split by "|", with the role letter second. V gives three role ids, L
        // one of them, and S one that V lacks.
        String[] v = MeddiHelper.generateRoleIds(new UserWrapper("1|V|MUDr. Jan Novák|72100001|001"));
        String[] l = MeddiHelper.generateRoleIds(new UserWrapper("2|L|MUDr. Petra Svobodová|72100002|001"));
        String[] s = MeddiHelper.generateRoleIds(new UserWrapper("3|S|Marie Dvořáková|72100003|911"));
        assertEquals(3, v.length);
        assertEquals(1, l.length);
        assertTrue(Arrays.asList(v).contains(l[0]));
        assertEquals(1, s.length);
        assertFalse(Arrays.asList(v).contains(s[0]));
        // An unknown role letter gives no role at all.
        assertEquals(0, MeddiHelper.generateRoleIds(new UserWrapper("4|X|Host|0|0")).length);
        String invitation = "{\"result\":[{\"workplaceId\":\"wp-1\",\"userId\":\"u-7\",\"email\":\"a@b.cz\"}]}";
        // Reads the named key from the result item of the invitation answer.
        assertEquals("u-7", MeddiHelper.extractIdFromInvitationResult(invitation, "userId"));
    }

    @Test
    void importWaitsFirst5sThenThePeriodAnd10sWhileJobsArePending() {
        BackgroundProcessState state = new BackgroundProcessState(120);
        // Before any run starts, the state waits 5 s.
        assertEquals(5, state.determineTimeoutSeconds());
        state.setInProgress(true);
        // While a run is in progress with nothing pending, it waits the configured 120 s.
        assertEquals(120, state.determineTimeoutSeconds());
        state.addUnprocessedEntries(2);
        // Once entries are pending, it waits 10 s, whatever the period.
        assertEquals(10, state.determineTimeoutSeconds());
        BackgroundProcessState noPeriod = new BackgroundProcessState(null);
        noPeriod.setInProgress(true);
        // With no period set, an in-progress run waits 600 s.
        assertEquals(600, noPeriod.determineTimeoutSeconds());
    }

    @Test
    void progressAndLastErrorAreKeptPerTenantAndPracUntilTheNextRun() {
        BackgroundProcessState state = new BackgroundProcessState(null);
        ICgmserverTenantDatabase tenant = new ServerRulesTest.Params("");
        IllegalStateException error = new IllegalStateException("G2 nedostupné");
        state.setInProgress(true);
        state.setProgressMessage("Připravuji import");
        // Message for prac "1" only, on top of the global one set just before.
        state.setProgressMessage(tenant, "1", "r-1", "Odesílám data do eKartotéky");
        state.setLastError(tenant, "1", error);
        IBackgroundJobProgressStatus prac1 = state.getStatus(tenant, "1", "1", "r-1");
        assertTrue(prac1.inProgress());
        assertEquals("Odesílám data do eKartotéky", prac1.getProgressMessage());
        assertSame(error, prac1.getLastException());
        // Prac "2" has no error of its own and falls back to the global message.
        assertNull(state.getStatus(tenant, "2", "1", null).getLastException());
        assertEquals("Připravuji import", state.getStatus(tenant, "2", "1", null).getProgressMessage());

        // Ending the run keeps prac 1's last message and error readable.
        state.setInProgress(false);
        IBackgroundJobProgressStatus last = state.getStatus(tenant, "1", "1", "r-1");
        assertFalse(last.inProgress());
        assertSame(error, last.getLastException());
        assertEquals("Odesílám data do eKartotéky", last.getProgressMessage());
        state.setInProgress(true);
        // Starting the next run clears the last error.
        assertNull(state.getStatus(tenant, "1", "1", "r-1").getLastException());
    }
}
