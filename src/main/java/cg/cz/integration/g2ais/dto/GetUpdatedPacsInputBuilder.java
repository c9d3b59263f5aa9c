/*
 * Collects the request fields for the GetUpdatedPacs call. It adds a refdt field and has none of
 * the nameFrg, lastPat, num or direct fields of GetPacsInputBuilder.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.GenericBuilder;

public class GetUpdatedPacsInputBuilder extends GenericBuilder {
    public void setUserId(String userId) {
        this.json.put("userid", userId);
    }

    public void setAuthUserId(String authuserid) {
        this.json.put("authuserid", authuserid);
    }

    public void setG2ExtendedInfo(String g2extendedinfo) {
        this.json.put("g2extendedinfo", g2extendedinfo);
    }

    public void setRefDt(String refdt) {
        // The value is stored as the string given, and no date format is checked here.
        this.json.put("refdt", refdt);
    }

    public void setPrac(String prac) {
        this.json.put("prac", prac);
    }


}
