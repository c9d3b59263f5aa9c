/*
 * View of a 409 per-patient import result, giving the conflict count from its metadata and the
 * conflicting patients from "data".
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportPatientsConflictOutputWrapper extends ImportPatientOutputWrapperBase {
    public ImportPatientsConflictOutputWrapper(JSONObject json) {
        super(json);
    }

    public Integer getConflictCount() {
        Integer result = null;
        // JSON Pointer lookup. A missing "meta" or "count", or a count held as a non-Integer such
        // as a Long or a string, leaves the result null.
        Object conflictCount = json.optQuery("/meta/count");
        if (conflictCount instanceof Integer ) {
            result = (Integer)conflictCount;
        }
        return result;
    }

    public Stream<ConflictPatientWrapper> getConflictPatientStream() {
        // Throws JSONException when "data" is absent.
        JSONArray array = json.getJSONArray("data");
        Stream<ConflictPatientWrapper> result = JSONArrays.JSONObjectStream(array).map(j -> new ConflictPatientWrapper(j));
        return result;
    }
}
