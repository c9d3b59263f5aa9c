/*
 * Runs an ordered scenario for practice 1's bulk patient import, in which each test depends on the
 * database state the previous one leaves. The first test posts importpatients and waits until one
 * mode-I patientimport row is marked imported, then compares the linked pacs with the ones
 * recorded as problems. The second and third tests read those problems and the import status back
 * through their jobs. The fourth backdates the import rows, enables autoupdate and waits for one
 * mode-S and one mode-A row, then checks how many pacs each one holds.
 */
package cg.cz.servercore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The import of prac 1's patients through the background job, its problems and status, then the periodic synchronization. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PatientsImportJobTest extends JobTestBase {

    /**
     * Shared request body; tests that add keys first copy it through toString, so later tests
     * still post it unchanged.
     */
    private static final JSONObject NOVAK = in("prac", "1", "zam", "1");

    @BeforeAll
    static void configureNovak() throws Exception {
        configure("1", "token-novak", "1", "wp-1");
        // a tenant listed before ais1, its manifest shorter than 170 characters
        Files.writeString(manifests.resolve("ais0.xml"), "<aisDb><aisType>MEDICUS</aisType><aisUrl>dcom://x/</aisUrl>"
                + "<jdbcUrl>jdbc:h2:mem:t0;MODE=PostgreSQL</jdbcUrl><jdbcUser>sa</jdbcUser><jdbcPassword></jdbcPassword></aisDb>");
    }

    /**
     * Collects the pacs as a set, so row order and duplicate rows do not affect the equality
     * checks.
     */
    private static Set<Object> pacs(String table) throws Exception {
        return rows("SELECT pac FROM integration." + table + " WHERE workplaceid='wp-1'").stream().map(r -> r.get("pac")).collect(Collectors.toSet());
    }

    /**
     * Only rows with imported set are counted, so await waits for finished jobs rather than jobs
     * that have merely started.
     */
    private static List<JSONObject> importedJobs(String mode) throws Exception {
        return rows("SELECT jobid, \"range\" FROM integration.patientimport WHERE mode=? AND imported IS NOT NULL", mode);
    }

    @Test
    @Order(1)
    void importpatientsLinksTheImportedPacsAndKeepsTheConflicts() throws Exception {
        JSONObject result = post("importpatients", new JSONObject(NOVAK.toString()).put("importRequestId", "r-1"));
        assertFalse(result.getBoolean("error"), result.toString());
        // The import runs in the background, so the test waits until the row is marked imported
        // before it reads the links and problems.
        await("import results linked", () -> importedJobs("I").size() == 1);
        assertEquals(Set.of("1006", "1007"), pacs("patient")); // 1004 is excluded in the AIS
        // These four pacs become problems instead of links; the next test expects conflicts for
        // exactly these four.
        assertEquals(Set.of("1001", "1002", "1003", "1005"), pacs("patientproblem"));
        assertEquals("FULL", importedJobs("I").get(0).getString("range"));
    }

    @Test
    @Order(2)
    void getpatientconflictsGivesTheConflictingMeddiPatientsAndWhetherTheyAreAlike() throws Exception {
        // Builds a map from pac to conflict; Collectors.toMap throws on a duplicate key, so a pac
        // reported twice fails the test.
        Map<String, JSONObject> conflicts = post("getpatientconflicts", NOVAK).getJSONArray("conflicts").toList().stream()
                .map(o -> new JSONObject((Map<?, ?>) o)).collect(Collectors.toMap(c -> c.getString("pac"), c -> c));
        assertEquals(Set.of("1001", "1002", "1003", "1005"), conflicts.keySet());
        JSONObject alike = conflicts.get("1001").getJSONArray("conflictpatient").getJSONObject(0);
        assertEquals("collision", conflicts.get("1001").getString("type"));
        assertEquals("p-1", alike.getString("id"));
        // p-1 must be flagged as similar to pac 1001, while p-4 for pac 1002 must not be.
        assertEquals(true, alike.getBoolean("similar"));
        JSONObject other = conflicts.get("1002").getJSONArray("conflictpatient").getJSONObject(0);
        assertEquals("p-4", other.getString("id"));
        assertEquals(false, other.getBoolean("similar"));
        assertEquals("Černý", conflicts.get("1002").getJSONObject("originalpatient").getString("lastName"));
    }

    @Test
    @Order(3)
    void getpatientsimportstatusGivesTheLastImport() throws Exception {
        JSONObject status = post("getpatientsimportstatus", NOVAK).getJSONObject("patientsImportStatus");
        // After tests 1 and 2 nothing is left unimported, and autoupdate is still disabled because
        // it is only enabled in test 4.
        assertEquals(0, status.getInt("countNotImportedJobs"));
        assertEquals("FULL", status.getString("lastImportRange"));
        assertEquals("disabled", status.getString("autoUpdateStatus"));
        assertFalse(status.isNull("dateLastImportedJobs"));
        assertFalse(status.getBoolean("error"));
    }

    @Test
    @Order(4)
    void setautoupdateLetsTheJobSynchronizeThePatientsChangedSinceTheLastImport() throws Exception {
        // Connects to the database directly with the base class's jdbcUrl; the update touches
        // every patientimport row, not only practice 1's.
        try (Connection con = DriverManager.getConnection(jdbcUrl, "sa", ""); Statement st = con.createStatement()) {
            st.executeUpdate("UPDATE integration.patientimport SET updated=TIMESTAMP '2025-01-01 00:00:00'"); // the import was long ago
        }
        post("setautoupdate", new JSONObject(NOVAK.toString()).put("autoupdate", 1));
        // The autoupdate row records employee 1 as the one who enabled it for practice 1.
        assertEquals("1", rows("SELECT zam FROM integration.autoupdate WHERE prac='1' AND autoupdate=1").get(0).getString("zam"));
        // Both rows must be imported before the pac counts below are read.
        await("synchronization done", () -> importedJobs("S").size() == 1 && importedJobs("A").size() == 1);
        // the linked pacs are updated, the others imported again (and conflict again)
        assertEquals(2, rows("SELECT CARDINALITY(pacs) n FROM integration.patientimport WHERE mode='S'").get(0).getInt("n"));
        // The mode-S row holds 2 pacs, 1006 and 1007 linked in test 1, and the mode-A row holds
        // the 4 problem pacs 1001, 1002, 1003 and 1005.
        assertEquals(4, rows("SELECT CARDINALITY(pacs) n FROM integration.patientimport WHERE mode='A'").get(0).getInt("n"));
        // byMe is expected because the status is asked by the same employee 1 who enabled
        // autoupdate.
        assertEquals("byMe", post("getpatientsimportstatus", NOVAK).getJSONObject("patientsImportStatus").getString("autoUpdateStatus"));
    }
}
