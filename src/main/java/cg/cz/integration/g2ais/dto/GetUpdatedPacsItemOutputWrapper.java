package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class GetUpdatedPacsItemOutputWrapper extends GenericInputWrapper {
    public GetUpdatedPacsItemOutputWrapper(String s) {
        super(new JSONObject());
        this.json.put("result", s);
    }

    public String getPacId() {
        String result;
        String jresult = this.json.optString("result");
        String[] pieces;
        if (jresult != null) {
            pieces = jresult.split("\\|");
        } else {
            pieces = new String[0];
        }
        if (pieces.length >= 1) {
            result = pieces[0];
        } else {
            result = "";
        }
        return result;
    }


}
