/*
 * Wraps the response to a bulk patient update request and reads its "jobId", which is an empty
 * string when the key is absent.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;

public class UpdatePatientsOutputWrapper extends JsonApiCallResultWrapper {
    public UpdatePatientsOutputWrapper(ResponseWithStatus response) throws IOException {
        super(response);
    }

    public String getJobId() {
        String result = json.optString("jobId");
        return result;
    }
}
