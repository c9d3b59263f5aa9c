/*
 * Wraps a GetUpdatedPacs response JSON and maps each string from
 * JSONObjectStringProperties.JSONObjectStringStream to a GetUpdatedPacsItemOutputWrapper,
 * mirroring GetPacsOutputWrapper.
 */
package cg.cz.integration.g2ais.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.support.JSONObjectStringProperties;

import java.util.stream.Stream;

import org.json.JSONObject;

public class GetUpdatedPacsOutputWrapper extends GenericInputWrapper {

    public GetUpdatedPacsOutputWrapper(JSONObject json) {
        super(json);
    }

    public Stream<GetUpdatedPacsItemOutputWrapper> getResultStream() {
        // Each call builds a new lazy, single-use stream over the same JSON.
        Stream<GetUpdatedPacsItemOutputWrapper> result = JSONObjectStringProperties
                .JSONObjectStringStream(this.json)
                .map(s -> new GetUpdatedPacsItemOutputWrapper(s));
        return result;
    }

}
