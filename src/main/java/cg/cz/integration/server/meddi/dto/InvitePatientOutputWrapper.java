/*
 * Wraps the response to a patient invitation. It has no readers of its own and only widens the
 * statuses it accepts.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;

public class InvitePatientOutputWrapper extends JsonApiCallResultWrapper {
	public InvitePatientOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	/**
	 * Supplies 404 and 400 to the inherited acceptable-status hook.
	 */
	@Override
	protected int[] getAcceptableStatusCodes() {
		int[] result = { 404, 400 };
		return result;
	}

}
