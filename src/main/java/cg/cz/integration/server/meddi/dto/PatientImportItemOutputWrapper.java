/*
 * View of one item of an import result. The item's numeric status decides which
 * ImportPatientOutputWrapperBase subclass wraps its "data" object.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class PatientImportItemOutputWrapper extends GenericInputWrapper {

    public PatientImportItemOutputWrapper(JSONObject json) {
        super(json);
    }

    /**
     * optInt yields 0 when "status" is missing or not numeric, so the value is never null despite
     * the Integer type.
     */
    public Integer getStatus() {
        return json.optInt("status");
    }

    /**
     * Picks the wrapper by status: 200 gives a patient result, 409 a conflict, 400 a bad request,
     * 422 the update bad-request view, and any other code the unexpected-error view. For example,
     * a missing status reads as 0 and lands in the last branch. Without a "data" object the result
     * is null, whatever the status.
     */
    public ImportPatientOutputWrapperBase getData() {
        JSONObject dataJsonObject = json.optJSONObject("data");
        Integer status = getStatus();
        ImportPatientOutputWrapperBase result;
        if (dataJsonObject != null) {
            if (Integer.valueOf(200).equals(status)) {
                result = new ImportPatientsPatientOutputWrapper(dataJsonObject);
            } else if (Integer.valueOf(409).equals(status)) {
                result = new ImportPatientsConflictOutputWrapper(dataJsonObject);
            } else if (Integer.valueOf(400).equals(status)) {
                result = new ImportPatientsBadRequestOutputWrapper(dataJsonObject);
            } else if (Integer.valueOf(422).equals(status)) {
                result = new UpdatePatientsBadRequestOutputWrapper(dataJsonObject);
            }else {
                result = new ImportPatientsUnexpectedErrorOutputWrapper(dataJsonObject);
            }
        } else {
            result = null;
        }
        return result;
    }
}
