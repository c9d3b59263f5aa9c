/*
 * Reads patient attributes from a G2 patient JSON object, each as a trimmed string. Every getter
 * goes through extractPatientAttribute, which returns an empty string for a missing key, so the
 * getters never return null. getContactPhone prefers the mobile number over the phone number.
 * getExternalSystem splits a comma list into a sorted array.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericWrapper;

import java.util.Arrays;

import org.json.JSONObject;

public class PatientWrapper extends GenericWrapper {

    public PatientWrapper(JSONObject json) {
        super(json);
    }

    public String getFirstName() {
        String result = this.extractPatientAttribute("firstname");
        return result;
    }

    private String extractPatientAttribute(String attribute) {
        // optString converts non-string values with toString, so a numeric field such as a
        // postcode comes back as its text before trimming.
        String result = this.json.optString(attribute);
        if (result != null) {
            result = result.trim();
        }
        return result;
    }

    public String getLastName() {
        String result = this.extractPatientAttribute("lastname");
        return result;
    }

    public String getExcluded() {
        String result = this.extractPatientAttribute("excluded");
        return result;
    }

    public String getStreet() {
        String result = this.extractPatientAttribute("street");
        return result;
    }

    public String getCity() {
        String result = this.extractPatientAttribute("city");
        return result;
    }

    public String getPostCode() {
        String result = this.extractPatientAttribute("postcode");
        return result;
    }

    public String getGuideNumber() {
        String result = this.extractPatientAttribute("guidenumber");
        return result;
    }

    public String getHouseNumber() {
        String result = this.extractPatientAttribute("housenumber");
        return result;
    }

    public String getBirthNumber() {
        String result = this.extractPatientAttribute("birthnumber");
        return result;
    }

    /**
     * The JSON key is dayofbirth, and its text is passed on without parsing.
     */
    public String getBirthDate() {
        String result = this.extractPatientAttribute("dayofbirth");
        return result;
    }

    public String getInsuranceNumber() {
        // Reads the insurantid key.
        String result = this.extractPatientAttribute("insurantid");
        return result;
    }

    public String getZp() {
        String result = this.extractPatientAttribute("zp");
        return result;
    }

    public String getContactPhone() {
        String mobilenumber = this.extractPatientAttribute("mobilenumber");
        String phonenumber = this.extractPatientAttribute("phonenumber");
        String result;
        // Example: an empty mobilenumber with phonenumber 123 gives 123. A mobile value made only
        // of spaces is trimmed to empty first, so it also falls back to the phone number.
        if (mobilenumber != null && !("".equals(mobilenumber))) {
            result = mobilenumber;
        } else {
            result = phonenumber;
        }
        return result;
    }

    public String getContactEmail() {
        String result = this.extractPatientAttribute("emailaddress");
        return result;
    }

    public String[] getExternalSystem() {
        String externalsystem = this.extractPatientAttribute("externalsystem");
        String[] result;
        if (externalsystem != null) {
            // Pieces are not trimmed after splitting, so "b, a" gives b and " a". A missing key
            // gives one empty piece.
            result = externalsystem.split(",");
        } else {
            result = new String[0];
        }
        // Sorting makes the order independent of the JSON text: b,a becomes a then b, and " a"
        // sorts before b because a space comes first.
        Arrays.sort(result);
        return result;
    }

}
