/*
 * Builds the G2 GetUsers request from the user id and the authenticating user id; a null value
 * leaves its key out.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.GenericBuilder;

public class GetUsersInputBuilder extends GenericBuilder {

    public void setUserId(String userId) {
        this.json.put("userid", userId);
    }

    public void setAuthUserId(String authuserid) {
        this.json.put("authuserid", authuserid);
    }
}
