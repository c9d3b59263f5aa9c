/*
 * Wraps a GetPacs response JSON and turns each string that
 * JSONObjectStringProperties.JSONObjectStringStream yields from it into a
 * GetPacsItemOutputWrapper.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.support.JSONObjectStringProperties;

import java.util.stream.Stream;

import org.json.JSONObject;

public class GetPacsOutputWrapper extends GenericInputWrapper {

    public GetPacsOutputWrapper(JSONObject json) {
        super(json);
    }

    public Stream<GetPacsItemOutputWrapper> getResultStream() {
        // The stream is lazy: item wrappers are created only when a terminal operation runs, and
        // it can be consumed once.
        Stream<GetPacsItemOutputWrapper> result = JSONObjectStringProperties
                .JSONObjectStringStream(this.json)
                .map(s -> new GetPacsItemOutputWrapper(s));
        return result;
    }

}
