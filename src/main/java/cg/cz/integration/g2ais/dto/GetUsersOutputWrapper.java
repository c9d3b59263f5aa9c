/*
 * Reads the G2 GetUsers answer, in which each user is a pipe-separated text record rather than a
 * nested object.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.support.JSONObjectStringProperties;

import java.util.stream.Stream;

import org.json.JSONObject;

public class GetUsersOutputWrapper extends GenericInputWrapper {

    public GetUsersOutputWrapper(JSONObject json) {
        super(json);
    }

    public Stream<UserWrapper> getUserStream() {
        // Each string that JSONObjectStringStream yields from the answer becomes one UserWrapper;
        // the stream is lazy.
        Stream<UserWrapper> result = JSONObjectStringProperties
                .JSONObjectStringStream(this.json)
                .map(s -> new UserWrapper(s));
        return result;
    }

}
