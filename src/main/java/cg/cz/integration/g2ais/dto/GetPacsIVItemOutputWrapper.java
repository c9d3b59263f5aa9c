/*
 * Wraps one JSON item of a GetPacsIV response and exposes its nested patient object and its
 * trimmed id.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class GetPacsIVItemOutputWrapper extends GenericInputWrapper {

    public GetPacsIVItemOutputWrapper(JSONObject json) {
        super(json);
    }

    public PatientWrapper getPatient() {
        PatientWrapper result;
        // optJSONObject gives null when the key is missing or is not an object, so callers of
        // getPatient must handle null.
        JSONObject patient = this.json.optJSONObject("patient");
        if (patient != null) {
            result = new PatientWrapper(patient);
        } else {
            result = null;
        }
        return result;
    }

    public String getPac() {
        // A missing id yields an empty string from optString, so this returns empty rather than
        // null.
        String result = this.json.optString("id");
        if (result != null) {
            result = result.trim();
        }
        return result;
    }


}
