/*
 * Exercises the single-patient jobs for employee 1 of practice 1, configured once for the whole
 * class. Tests build requests through patient(pac), post a job and check the answer, then read the
 * integration.patient mapping back through linkedPatientId. Several tests confirm a change by
 * posting getpatient or getdoctor afterwards, so a fault in those jobs shows up in these tests
 * too. No test order is set, so no test may rely on links or data that another test leaves behind.
 */
package cg.cz.servercore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs about one patient, by zam 1 (token-novak) of prac 1 mapped to wp-1; each test links the pac it needs. */
class PatientJobsTest extends JobTestBase {

    /**
     * Runs once before any test; the workplace given here must be wp-1, because linkedPatientId
     * only reads mappings for that workplace.
     */
    @BeforeAll
    static void configureNovak() throws Exception {
        configure("1", "token-novak", "1", "wp-1");
    }

    /**
     * Request body naming practice 1, employee 1 and the given pac; callers add job-specific keys
     * to it with put.
     */
    private static JSONObject patient(String pac) {
        return in("prac", "1", "zam", "1", "pac", pac);
    }

    /**
     * The assignpatient answer is not checked here; assignpatientLinksThePacToTheMeddiPatient is
     * the test that asserts the link succeeds.
     */
    private static void link(String pac, String patientId) throws Exception {
        post("assignpatient", patient(pac).put("patientid", patientId));
    }

    /**
     * Gives null when the pac has no mapping for wp-1, so tests can assert an unlink or a refused
     * link with assertNull; if there are several rows, only the first is read.
     */
    private static String linkedPatientId(String pac) throws Exception {
        List<JSONObject> rows = rows("SELECT patientid FROM integration.patient WHERE pac=? AND workplaceid='wp-1'", pac);
        return rows.isEmpty() ? null : rows.get(0).getString("patientid");
    }

    @Test
    void assignpatientLinksThePacToTheMeddiPatient() throws Exception {
        JSONObject result = post("assignpatient", patient("1001").put("patientid", "p-1"));
        // optBoolean gives false when the answer has no error key, so both a missing key and
        // error=false pass.
        assertFalse(result.optBoolean("error"));
        assertEquals("p-1", linkedPatientId("1001"));
    }

    @Test
    void createpatientFromClientSideDataCreatesAndLinksANewMeddiPatient() throws Exception {
        JSONObject g2Patient = in("firstname", "Ivan", "lastname", "Klientský", "birthnumber", "8001010006", "dayofbirth", "19800101",
                "emailaddress", "ivan@example.cz", "excluded", "0", "externalsystem", "");
        JSONObject result = post("createpatient", patient("9001").put("patientJson", g2Patient));
        // The full answer is passed as the failure message, so a wrong status shows what the job
        // actually returned.
        assertEquals("ok", result.getString("status"), result.toString());
        JSONObject created = result.getJSONObject("patient");
        assertEquals("Klientský", created.getString("lastName"));
        // The dayofbirth 19800101, sent in compact form, must come back as the ISO date
        // 1980-01-01.
        assertEquals("1980-01-01", created.getString("birthDate"));
        // The created patient's id must be the one now mapped to pac 9001, which shows the job
        // both creates the patient and links it.
        assertEquals(created.getString("id"), linkedPatientId("9001"));
    }

    @Test
    void enrollpatientOfAKnownBirthNumberAnswersTheConflictAndLinksNothing() throws Exception {
        // Pac 1003 is deliberately not linked first; its birth number is expected to match MEDDI
        // patient p-2, so the job answers conflict.
        JSONObject result = post("enrollpatient", patient("1003"));
        assertEquals("conflict", result.getString("status"), result.toString());
        assertEquals("Horáková", result.getJSONObject("originalpatient").getString("lastName"));
        // p-2 must be the only conflicting patient listed.
        assertEquals(List.of("p-2"), values(result.getJSONArray("conflictpatient"), "id"));
        // A conflict must leave no mapping for the pac.
        assertNull(linkedPatientId("1003"));
    }

    @Test
    void getpatientGivesThePatientWithCasesEventsDocumentsAndFiles() throws Exception {
        link("1001", "p-1");
        JSONObject result = post("getpatient", patient("1001"));
        assertEquals("ok", result.getString("status"), result.toString());
        assertEquals("Novotná", result.getJSONObject("patient").getJSONObject("g2patient").getString("lastName"));
        assertEquals("active", result.getJSONObject("patient").getString("cloudPatientStatus"));
        assertEquals(List.of("Kontrola krevního tlaku"), values(result.getJSONArray("case"), "title"));
        assertEquals(List.of("Kontrola tlaku"), values(result.getJSONArray("event"), "title"));
        assertEquals(List.of("Laboratorní výsledky"), values(result.getJSONArray("document"), "title"));
        // Only the number of prescriptions is checked, not their content.
        assertEquals(1, result.getJSONArray("prescription").length());
        assertEquals(List.of("Vstupní dotazník"), values(result.getJSONArray("questionnaire"), "title"));
        // contains rather than equals is used because
        // uploadfilePutsTheFileIntoANewDocumentationFolder may already have added vysledek.txt to
        // the same patient p-1, and tests run in no fixed order.
        assertTrue(values(result.getJSONArray("documentationfile"), "name").contains("zprava.pdf"));
    }

    @Test
    void opencalendarWithoutPacGivesTheWorkplaceCalendar() throws Exception {
        // Without a pac key the job is expected to answer the workplace calendar, cal-1, rather
        // than a patient calendar.
        JSONObject result = post("opencalendar", in("prac", "1", "zam", "1"));
        assertTrue(result.getString("url").endsWith("/calendars/cal-1"), result.toString());
    }

    @Test
    void invitepatientInvitesTheLinkedPatient() throws Exception {
        link("1001", "p-1");
        JSONObject result = post("invitepatient", patient("1001"));
        assertFalse(result.optBoolean("error"), result.toString());
        // The answer carries the invited MEDDI patient under meddi, and its id must be the linked
        // one.
        assertEquals("p-1", result.getJSONObject("meddi").getString("id"));
    }

    @Test
    void updatepatientSendsTheAisDataToTheLinkedPatient() throws Exception {
        link("1002", "p-4");
        JSONObject result = post("updatepatient", patient("1002"));
        assertFalse(result.optBoolean("error"), result.toString());
        // The patientupdate row proves the update was recorded for the linked patient p-4.
        assertEquals("p-4", rows("SELECT patientid FROM integration.patientupdate WHERE pac='1002'").get(0).getString("patientid"));
        // Reading the patient back confirms the contact email and street from the AIS really
        // reached the MEDDI patient.
        JSONObject updated = post("getpatient", patient("1002")).getJSONObject("patient");
        assertEquals("pavel.cerny@example.cz", updated.getString("contactEmail"));
        assertEquals("Údolní", updated.getString("street"));
    }

    @Test
    void deletepatientArchivesTheMeddiPatientAndUnlinksThePac() throws Exception {
        link("1005", "p-3");
        JSONObject result = post("deletepatient", patient("1005"));
        assertFalse(result.optBoolean("error"), result.toString());
        assertNull(linkedPatientId("1005"));
        // Relinking is needed because the delete removed the mapping and getpatient reads the
        // patient through it; the archived status shows the MEDDI patient was archived, not
        // removed.
        link("1005", "p-3");
        assertEquals("archived", post("getpatient", patient("1005")).getJSONObject("patient").getString("cloudPatientStatus"));
        link("1007", "p-none"); // not in MEDDI: the error is answered and the link kept
        result = post("deletepatient", patient("1007"));
        // The error flag and the message are compared together in one list, so a failure reports
        // both at once.
        assertEquals(List.of(true, "Pacient nenalezen."), List.of(result.optBoolean("error"), result.optString("message")), result.toString());
        assertEquals("p-none", linkedPatientId("1007"));
    }

    @Test
    void undeletepatientRestoresTheArchivedPatientAndLinksIt() throws Exception {
        JSONObject result = post("undeletepatient", patient("1006").put("patientid", "p-5"));
        assertFalse(result.optBoolean("error"), result.toString());
        // Unlike assignpatient, undeletepatient must both restore the patient and create the
        // mapping itself.
        assertEquals("p-5", linkedPatientId("1006"));
        assertEquals("active", post("getpatient", patient("1006")).getJSONObject("patient").getString("cloudPatientStatus"));
    }

    @Test
    void finishcaseClosesTheCase() throws Exception {
        JSONObject result = post("finishcase", in("prac", "1", "zam", "1", "caseid", "c-1"));
        assertFalse(result.optBoolean("error"), result.toString());
        JSONObject doctor = post("getdoctor", in("prac", "1", "zam", "1", "requestedrange", "cases"));
        // Expects exactly one case in the doctor's cases range, and that it is now finished.
        assertEquals(List.of("finished"), values(doctor.getJSONArray("case"), "status"));
    }

    @Test
    void uploadfilePutsTheFileIntoANewDocumentationFolder() throws Exception {
        link("1001", "p-1");
        // The file content travels Base64-encoded from the UTF-8 bytes.
        String content = Base64.getEncoder().encodeToString("výsledek".getBytes(StandardCharsets.UTF_8));
        JSONObject result = post("uploadfile", patient("1001").put("uploadfoldername", "Laboratoř").put("uploadfilename", "vysledek.txt")
                .put("uploadfilecontent", content));
        assertFalse(result.optBoolean("error"), result.toString());
        // toList yields plain maps, so each one is wrapped back into a JSONObject before reading;
        // get() fails the test when no file of that name exists.
        JSONObject file = post("getpatient", patient("1001")).getJSONArray("documentationfile").toList().stream()
                .map(o -> new JSONObject((Map<?, ?>) o)).filter(f -> "vysledek.txt".equals(f.getString("name"))).findFirst().get();
        assertEquals("Laboratoř", file.getString("foldername"));
        // The size is compared with the UTF-8 byte count, not the character count: výsledek has 8
        // characters but 9 bytes, because ý takes two.
        assertEquals("výsledek".getBytes(StandardCharsets.UTF_8).length, file.getJSONObject("meddi").getInt("size"));
    }
}
