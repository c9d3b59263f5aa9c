package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

public class GetPacsItemOutputWrapper extends GenericInputWrapper {
    public GetPacsItemOutputWrapper(String s) {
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
        if (pieces.length >= 3) {
            result = pieces[2];
        } else {
            result = "";
        }
        return result;
    }


}
