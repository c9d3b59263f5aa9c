/*
 * View of a per-patient import result with status 422, chosen by PatientImportItemOutputWrapper.
 */
package cg.cz.integration.server.meddi.dto;

import org.json.JSONObject;

public class UpdatePatientsBadRequestOutputWrapper extends ImportPatientOutputWrapperBase {
    public UpdatePatientsBadRequestOutputWrapper(JSONObject json) {
        super(json);
    }
}
