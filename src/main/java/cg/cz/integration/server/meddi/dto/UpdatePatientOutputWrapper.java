/*
 * Holds the result of a patient update call; the base class handles all of the response.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;

public class UpdatePatientOutputWrapper extends JsonApiCallResultWrapper {

	public UpdatePatientOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}
}
