/*
 * Collects the request fields for the GetPacs call as string properties of the JSON that
 * CgmserverImpl builds and sends.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.GenericBuilder;

public class GetPacsInputBuilder extends GenericBuilder {

    public void setUserId(String userId) {
        // With org.json, putting a null value removes the key, so a null argument leaves the field
        // out of the request.
        this.json.put("userid", userId);
    }

    public void setAuthUserId(String authuserid) {
        this.json.put("authuserid", authuserid);
    }

    public void setG2ExtendedInfo(String g2extendedinfo) {
        this.json.put("g2extendedinfo", g2extendedinfo);
    }

    /**
     * Keys are case-sensitive exactly as written, so nameFrg and lastPat differ in style from the
     * lower-case userid and prac.
     */
    public void setNameFrg(String nameFrg) {
        this.json.put("nameFrg", nameFrg);
    }

    public void setPrac(String prac) {
        this.json.put("prac", prac);
    }

    public void setLastPat(String lastPat) {
        this.json.put("lastPat", lastPat);
    }

    public void setNum(String num) {
        this.json.put("num", num);
    }
    public void setDirect(String direct) {
        this.json.put("direct", direct);
    }
}
