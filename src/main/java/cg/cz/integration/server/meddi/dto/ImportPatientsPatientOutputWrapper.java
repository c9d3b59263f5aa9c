/*
 * View of a per-patient import result with status 200.
 */
package cg.cz.integration.server.meddi.dto;

import org.json.JSONObject;

public class ImportPatientsPatientOutputWrapper extends ImportPatientOutputWrapperBase {
    public ImportPatientsPatientOutputWrapper(JSONObject json) {
        super(json);
    }

    /**
     * Returns null when "user" is missing, but an empty string when "user" exists without an "id".
     */
    public String getPatientId() {
        String result = null;
        JSONObject user = json.optJSONObject("user");
        if (user != null ) {
              result = user.optString("id");
        }
        return result;
    }
}
