/*
 * Wraps the response that holds the per-patient outcomes of an import. Each item of its "result"
 * array becomes a PatientImportItemOutputWrapper, whose getData then picks a subclass by that
 * item's status.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONArray;

public class ImportPatientsResultOutputWrapper extends JsonApiCallResultWrapper {
    public ImportPatientsResultOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    /**
     * Supplies 202 to the inherited acceptable-status hook.
     */
    @Override
    protected int[] getAcceptableStatusCodes() {
        return new int[] {202};
    }

    public Stream<PatientImportItemOutputWrapper> getResultStream() {
        // A missing or non-array "result" gives an empty stream instead of null.
        JSONArray resultArray = json.optJSONArray("result");
        Stream<PatientImportItemOutputWrapper> result;
        if (resultArray != null) {
            result = JSONArrays.JSONObjectStream(resultArray).map(j -> new PatientImportItemOutputWrapper(j));
        } else {
            result = Stream.empty();
        }
        return result;
    }
}
