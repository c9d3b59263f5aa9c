/*
 * Splits one pipe-separated G2 user record into its fields on each read, returning "" for any
 * field the record lacks.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericInputWrapper;

import org.json.JSONObject;

/** G2 user record: zam|role (V, L, S)|full name|ICP|odbornost.
 */
public class UserWrapper extends GenericInputWrapper {

    public UserWrapper(String record) {
        super(new JSONObject());
        // The raw record is stored under "result" so that getField can read it back through the
        // JSON of the base wrapper.
        this.json.put("result", record);
    }

    private String getField(int index) {
        // The pipe is escaped because split takes a regex. Trailing empty fields are dropped, so
        // "7|V||" splits into 2 pieces and getICP and getOdbornost fall back to "".
        String[] pieces = this.json.optString("result").split("\\|");
        String result = (pieces.length > index) ? pieces[index] : "";
        return result;
    }

    public String getUserId() {
        return getField(0);
    }

    public String getRole() {
        return getField(1);
    }

    public String getFullName() {
        return getField(2);
    }

    public String getICP() {
        return getField(3);
    }

    public String getOdbornost() {
        return getField(4);
    }
}
