/*
 * Builds the G2 GetPacsIV request from a query array, a pacs array, the user id and the
 * authenticating user id.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.GenericBuilder;

import org.json.JSONArray;

public class GetPacsIVInputBuilder extends GenericBuilder {

    public void setQuery(String[] query) {
        this.json.put("query", new JSONArray(query));
    }

    public void setUserId(String userId) {
        // org.json drops the key when the value is null, so a null user id leaves "userid" out of
        // the request.
        this.json.put("userid", userId);
    }

    public void setPacs(String[] pacs) {
        this.json.put("pacs", new JSONArray(pacs));
    }

    public void setAuthUserId(String authuserid) {
        this.json.put("authuserid", authuserid);
    }
}
