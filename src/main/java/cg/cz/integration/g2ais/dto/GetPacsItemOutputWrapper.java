/*
 * Holds one pipe-delimited GetPacs record string and extracts the patient id from its third field.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class GetPacsItemOutputWrapper extends GenericInputWrapper {
    public GetPacsItemOutputWrapper(String record) {
        super(new JSONObject());
        this.json.put("result", record);
    }

    public String getPacId() {
        String result;
        String record = this.json.optString("result");
        String[] pieces;
        if (record != null) {
            // split drops trailing empty fields. For example, a|b|c gives c, while a|b or a|b|
            // yields fewer than three pieces, so the result is an empty string.
            pieces = record.split("\\|");
        } else {
            pieces = new String[0];
        }
        if (pieces.length >= 3) {
            result = pieces[2];
        } else {
            result = "";
        }
        return result;
    }


}
