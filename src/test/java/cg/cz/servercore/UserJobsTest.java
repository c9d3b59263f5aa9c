/*
 * Covers the jobs that store user tokens, map practices to workplaces, remove users, invite and
 * enrol users, and getdoctor, plus the AIS list read directly through CgmserverCaller. Each test
 * posts one job and then checks either the answer or the integration tables. Tests that need a
 * configured employee call configure themselves, since the class sets no BeforeAll step and no
 * test order.
 */
package cg.cz.servercore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cg.cz.integration.CgmserverCaller;
import cg.cz.integration.server.meddi.HttpServerAdaptor;
import cg.cz.integration.server.meddi.HttpsApacheCallerImpl;

import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Jobs about users and workplaces. */
class UserJobsTest extends JobTestBase {

    @Test
    void setuserapicodeStoresTheTrimmedTokenAndItsHash() throws Exception {
        // The token is sent with spaces around it to check that the job trims it.
        JSONObject result = post("setuserapicode", in("zam", "4", "token", " token-prochazka "));
        assertFalse(result.optBoolean("error"));
        JSONObject doctor = rows("SELECT token, tokenhash FROM integration.doctor WHERE zam='4'").get(0);
        assertEquals("token-prochazka", doctor.getString("token"));
        // The hash must be taken of the trimmed token; a hash of the padded input would not match.
        assertEquals(DigestUtils.sha256Hex("token-prochazka"), doctor.getString("tokenhash"));
    }

    @Test
    void assignworkplaceMapsThePracToTheWorkplace() throws Exception {
        post("assignworkplace", in("prac", "2", "zam", "4", "workplaceid", "wp-2"));
        JSONObject workplace = rows("SELECT workplaceid, updatedby FROM integration.workplace WHERE prac='2'").get(0);
        assertEquals("wp-2", workplace.getString("workplaceid"));
        // updatedby records the requesting employee, 4, not the practice.
        assertEquals("4", workplace.getString("updatedby"));
    }

    @Test
    void removeuserDropsTheSelectedUsersToken() throws Exception {
        // Employee 5 first gets a token so that a doctor row exists to remove; employee 1 of
        // practice 1 then asks to remove selectedzam 5.
        post("setuserapicode", in("zam", "5", "token", "token-x"));
        post("removeuser", in("prac", "1", "zam", "1", "selectedzam", "5"));
        assertTrue(rows("SELECT * FROM integration.doctor WHERE zam='5'").isEmpty());
    }

    @Test
    void senduserinvitationInvitesTheAisUserToTheWorkplace() throws Exception {
        configure("1", "token-novak", "1", "wp-1");
        // izam names the AIS user being invited, while zam is the inviting employee.
        JSONObject result = post("senduserinvitation", in("prac", "1", "zam", "1", "izam", "5", "email", "lenka.kucerova@example.cz"));
        assertFalse(result.optBoolean("error"), result.toString());
        JSONObject invitation = rows("SELECT * FROM integration.userinvitation WHERE zam='5'").get(0);
        assertEquals("wp-1", invitation.getString("workplaceid"));
        assertEquals("lenka.kucerova@example.cz", invitation.getString("email"));
        // Only the u- prefix is checked, since the new user id is generated.
        assertTrue(invitation.getString("userid").startsWith("u-"));
        assertEquals("1", invitation.getString("updatedby"));
    }

    @Test
    void getuserinvitationproposalNamesTheAisUser() throws Exception {
        configure("1", "token-novak", "1", "wp-1");
        // lastname carries the title and full name together, not only the surname.
        assertEquals("MUDr. Tomáš Procházka", post("getuserinvitationproposal", in("prac", "1", "zam", "1", "izam", "4")).getString("lastname"));
    }

    @Test
    void enrolluserandworkspaceOffersTheUnusedWorkplacesToTheChief() throws Exception {
        post("setuserapicode", in("zam", "6", "token", "token-vesely"));
        JSONObject result = post("enrolluserandworkspace", in("prac", "3", "zam", "6"));
        assertEquals("tokenknown", result.getString("userstatus"));
        assertEquals("needed", result.getString("workplacemappingstatus"));
        // wp-3 must be the only workplace offered for assignment.
        assertEquals(List.of("wp-3"), values(result.getJSONArray("availableworkplacesforassign"), "id"));
        assertEquals("u-6", result.getJSONObject("userdetail").getString("id"));
        // The doctorcloud row is looked up by the SHA-256 hex of the token, the same form the
        // setuserapicode test checks.
        assertEquals("u-6", rows("SELECT doctorid FROM integration.doctorcloud WHERE tokenhash=?", DigestUtils.sha256Hex("token-vesely"))
                .get(0).getString("doctorid"));
    }

    @Test
    void getdoctorGivesTheDoctorsCasesEventsCalendarsAndWorkplace() throws Exception {
        configure("2", "token-svobodova", "1", "wp-1");
        JSONObject result = post("getdoctor", in("prac", "1", "zam", "2"));
        assertEquals("ok", result.getString("status"), result.toString());
        assertEquals("u-2", result.getJSONObject("userdetail").getString("id"));
        JSONArray cases = result.getJSONArray("case");
        // List equality also checks the order in which the cases are answered, and the first case
        // must belong to employee 2.
        assertEquals(List.of("Očkování proti chřipce", "Bolest zad"), values(cases, "title"));
        assertEquals("2", cases.getJSONObject(0).getString("zam"));
        assertEquals(List.of("Rehabilitace"), values(result.getJSONArray("event"), "title"));
        assertEquals(3, result.getJSONArray("calendar").length());
        assertEquals("Ordinace Brno", result.getJSONObject("workplacedetail").getString("name"));
        // getdoctor also embeds the patients import status.
        assertEquals(0, result.getJSONObject("patientsImportStatus").getInt("countNotImportedJobs"));
        assertEquals("u-2", rows("SELECT doctorid FROM integration.doctorcloud WHERE tokenhash=?", DigestUtils.sha256Hex("token-svobodova"))
                .get(0).getString("doctorid"));
    }

    @Test
    void aisListComesFromG2() throws Exception {
        // Builds the caller directly rather than posting a job; the list must hold the single AIS
        // id 1, of type PCDOKTOR.
        CgmserverCaller caller = new CgmserverCaller(null, new HttpServerAdaptor(new HttpsApacheCallerImpl(null)));
        assertArrayEquals(new String[] { "1" }, caller.GetAisListDBIDs());
        JSONObject ais = caller.GetAisInfoList().findFirst().get().toJson();
        assertEquals("PCDOKTOR", ais.getString("aistype"));
        assertEquals("dcom://localhost/", ais.getString("aisurl"));
    }
}
