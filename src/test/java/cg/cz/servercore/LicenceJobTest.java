/*
 * Checks the licenceStatus object the jobs answer, in a fixed order set by the Order annotations.
 * The first test posts setuserapicode and expects a JSON null licence count and the problem date
 * stored in integration.manifest. The second then switches the inherited demoMode, posts
 * activatedemo and expects the stored demo date and an expiration date.
 */
package cg.cz.servercore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The licence status: unlicensed while the NCC licence source refuses, licensed while the demo runs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenceJobTest extends JobTestBase {

    /**
     * Reads the value column of the first manifest row for the property. A missing row fails the
     * test through get(0), and a row without a value gives null.
     */
    private static String manifest(String property) throws Exception {
        return rows("SELECT \"value\" FROM integration.manifest WHERE \"property\"=?", property).get(0).optString("value", null);
    }

    @Test
    @Order(1)
    void unlicensedWhileNccRefuses() throws Exception {
        JSONObject licence = post("setuserapicode", new JSONObject().put("zam", "1").put("token", "token-novak").put("corporateAccountSapId", "4711"))
                .getJSONObject("licenceStatus");
        assertEquals(JSONObject.NULL, licence.get("licenceCount"));
        assertEquals(licence.getString("licenceProblemDate"), manifest("meddi.licenceproblemdate"));
    }

    @Test
    @Order(2)
    void activatedemoStartsTheDemo() throws Exception {
        // demoMode is inherited shared state, and changing it here is why this test carries Order
        // 2: the unlicensed check must run while the earlier mode is still in place.
        demoMode = "running";
        JSONObject licence = post("activatedemo", new JSONObject()).getJSONObject("licenceStatus");
        assertEquals(manifest("meddi.licencedemodate"), licence.getString("licenceDemoDate"));
        assertFalse(licence.isNull("demoExpirationDate"));
    }
}
