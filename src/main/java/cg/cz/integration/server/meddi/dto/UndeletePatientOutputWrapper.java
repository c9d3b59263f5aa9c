/*
 * Wraps the response to a patient undelete call. It adds no readers or status codes to the
 * inherited handling.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;

public class UndeletePatientOutputWrapper extends JsonApiCallResultWrapper {
	public UndeletePatientOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}
}
