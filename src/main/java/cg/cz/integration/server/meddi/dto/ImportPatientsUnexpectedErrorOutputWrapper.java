/*
 * Fallback view for per-patient import results whose status is none of 200, 400, 409 or 422.
 */
package cg.cz.integration.server.meddi.dto;

import org.json.JSONObject;

public class ImportPatientsUnexpectedErrorOutputWrapper extends ImportPatientOutputWrapperBase {
    public ImportPatientsUnexpectedErrorOutputWrapper(JSONObject json) {
        super(json);
    }
}
