/*
 * Reads the G2 GetPacsIV answer and exposes its "result" array as a stream of item wrappers.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPacsIVOutputWrapper extends GenericInputWrapper {

    public GetPacsIVOutputWrapper(JSONObject json) {
        super(json);
    }

    public Stream<GetPacsIVItemOutputWrapper> getResultStream() {
        // getJSONArray throws JSONException when "result" is missing or is not an array; the
        // mapping to wrappers happens lazily as the stream is consumed.
        JSONArray array = this.json.getJSONArray("result");
        Stream<GetPacsIVItemOutputWrapper> result = JSONArrays.JSONObjectStream(array).map(j -> new GetPacsIVItemOutputWrapper(j));
        return result;
    }

}
