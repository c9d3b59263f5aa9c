/*
 * Holds one pipe-delimited GetUpdatedPacs record and takes the patient id from its first field,
 * whereas GetPacs records use the third.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class GetUpdatedPacsItemOutputWrapper extends GenericInputWrapper {
    public GetUpdatedPacsItemOutputWrapper(String record) {
        super(new JSONObject());
        this.json.put("result", record);
    }

    public String getPacId() {
        String result;
        String record = this.json.optString("result");
        String[] pieces;
        if (record != null) {
            pieces = record.split("\\|");
        } else {
            pieces = new String[0];
        }
        // An empty record gives one empty piece, and x|y gives x. A record made only of pipes
        // gives no pieces at all, which the else branch turns into an empty string.
        if (pieces.length >= 1) {
            result = pieces[0];
        } else {
            result = "";
        }
        return result;
    }


}
