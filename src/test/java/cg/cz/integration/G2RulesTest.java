/*
 * Runs G2 access against a G2 stub on port 12382, fed a temporary JSON file of 12 patients of prac
 * 7. The static fields are shared by all tests: PACS holds the expected patient ids in order, and
 * CGMSERVER reaches the stub through CALLER over HTTP. The tests check four things: paging loses
 * or repeats no patient, the change filter is strict, detail requests are split into chunks and
 * excluded patients dropped, and a short answer fails.
 */
package cg.cz.integration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cg.cz.container.ICgmserver;
import cg.cz.integration.g2ais.CgmserverImpl;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsIVOutputWrapper;
import cg.cz.integration.server.meddi.HttpServerAdaptor;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ServerCoreStub;

/** G2 rules the import rests on: paging of GetPacs, patients changed since, GetPacsIV in chunks, excluded patients. */
class G2RulesTest {

    /**
     * A Params with an empty function name, giving the AIS type and URL that the stub's single
     * aisinfos entry also carries.
     */
    private static final ICgmserverTenantDatabase TENANT = new ServerRulesTest.Params("");
    /**
     * rangeClosed(701, 712) gives 12 ids, "701" to "712"; PACS[i - 1] belongs to patient i of the
     * setup loop.
     */
    private static final String[] PACS = IntStream.rangeClosed(701, 712).mapToObj(String::valueOf).toArray(String[]::new);
    private static ServerCoreStub g2;
    /**
     * Shared by CGMSERVER and by the overriding CgmserverImpl in
     * patientDetailsMissingFromTheAnswerFail.
     */
    private static final CgmserverCaller CALLER = new CgmserverCaller(null, new HttpServerAdaptor(new HttpsApacheCallerImpl(null)));
    private static final ICgmserver CGMSERVER = new CgmserverImpl(CALLER);

    /** 12 patients of prac 7 (more than 9 on a page, so record "10" must follow "9"), changed on day 1..12 at 15:00, every third excluded, the first without the flag. */
    @BeforeAll
    static void startG2() throws IOException {
        JSONArray patients = new JSONArray();
        for (int i = 1; i <= 12; i++) {
            // Patients 3, 6, 9 and 12 (703, 706, 709, 712) get "1". For patient 1, org.json's put
            // with a null value leaves the "excluded" key out entirely, so that record has no flag
            // at all. Patient i changes on day i at 15:00.
            patients.put(new JSONObject().put("pac", PACS[i - 1]).put("prac", "7").put("lastname", String.format("Pacient%02d", i))
                    .put("firstname", "Jan").put("changed", String.format("202601%02d150000", i)).put("excluded", (i % 3 == 0) ? "1" : (i == 1) ? null : "0"));
        }
        // Users stay empty; the one aisinfos entry has dbid "1" and the same AIS type and URL as
        // TENANT.
        JSONObject data = new JSONObject().put("users", new JSONArray()).put("patients", patients).put("aisinfos",
                new JSONArray().put(new JSONObject().put("dbid", "1").put("aistype", "PCDOKTOR").put("aisurl", "dcom://localhost/")));
        File file = File.createTempFile("g2-rules", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data.toString(), StandardCharsets.UTF_8);
        // Same fixed port as ServerRulesTest's stub.
        g2 = ServerCoreStub.start(12382, file);
    }

    @AfterAll
    static void stopG2() {
        g2.stop();
    }

    @Test
    void allPatientsArePagedWithoutLossOrRepeat() {
        // The preemptive timeout runs the body in its own thread and abandons it after 20 s, so a
        // paging loop that never ends fails instead of hanging the build.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            // Page size 10 gives pages of 10 and 2; comparing with PACS also checks the order.
            assertArrayEquals(PACS, CgmserverHelper.loadAllPatientIds("7", "1", CGMSERVER, TENANT, 10));
            // With page size 6: 12 patients fill two pages, and a third request is needed to see
            // the end.
            assertArrayEquals(PACS, CgmserverHelper.loadAllPatientIds("7", "1", CGMSERVER, TENANT, 6)); // the last page is empty
        });
    }

    @Test
    void onlyPatientsChangedAfterSinceAreNew() throws IOException {
        // Since is day 10 at 15:00, exactly when 710 changed, and 710 is left out, so only
        // strictly later changes count. 712 is listed though excluded: this call applies no
        // exclusion.
        assertArrayEquals(new String[] { "711", "712" },
                CgmserverHelper.loadNewPatientIds("7", "1", CGMSERVER, TENANT, Timestamp.valueOf("2026-01-10 15:00:00")));
    }

    @Test
    void patientDetailsComeInChunksInOrderAndExcludedAreRemoved() throws IOException {
        // copyOf pads the 13th slot with null before it is set.
        String[] asked = Arrays.copyOf(PACS, 13);
        asked[12] = "999"; // unknown to the AIS: no patient, kept
        // Chunk size 5 splits the 13 ids into 5, 5 and 3. removeExcluded then drops the four
        // patients flagged "1", while 701, which has no flag, is kept.
        GetPacsIVItemOutputWrapper[] items = ServerHelper.removeExcluded(CgmserverHelper.getPacsIV(CGMSERVER, TENANT, "1", asked, 5));
        // The survivors keep the order they were asked in, so the chunk answers are joined in
        // request order.
        assertArrayEquals(new String[] { "701", "702", "704", "705", "707", "708", "710", "711", "999" },
                Arrays.stream(items).map(GetPacsIVItemOutputWrapper::getPac).toArray());
    }

    @Test
    void patientDetailsMissingFromTheAnswerFail() {
        // Drops the first item of every answer, so the first chunk of 5 ids comes back with 4
        // items.
        ICgmserver losing = new CgmserverImpl(CALLER) {
            @Override
            public GetPacsIVOutputWrapper GetPacsIV(ICgmserverTenantDatabase tenant, GetPacsIVInputBuilder input) throws IOException {
                JSONObject answer = super.GetPacsIV(tenant, input).toJson();
                answer.getJSONArray("result").remove(0);
                return new GetPacsIVOutputWrapper(answer);
            }
        };
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> CgmserverHelper.getPacsIV(losing, TENANT, "1", PACS, 5));
        // The message gives the input and output lengths of the failing chunk.
        assertEquals("Selhalo GetPacsIV. Nesoulad délky vstupu (5) a výstupu (4).", e.getMessage());
    }
}
