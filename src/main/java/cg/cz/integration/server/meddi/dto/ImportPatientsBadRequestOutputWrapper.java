/*
 * View of a 400 per-patient import result, exposing its "errors" array as ErrorWrapper objects.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportPatientsBadRequestOutputWrapper extends ImportPatientOutputWrapperBase {
    public ImportPatientsBadRequestOutputWrapper(JSONObject json) {
        super(json);
    }

    public Stream<ErrorWrapper> getErrorStream() {
        // getJSONArray throws a JSONException when "errors" is missing, unlike the optional
        // lookups used elsewhere.
        JSONArray array = json.getJSONArray("errors");
        Stream<ErrorWrapper> result = JSONArrays.JSONObjectStream(array).map(j -> new ErrorWrapper(j));
        return result;
    }
}
