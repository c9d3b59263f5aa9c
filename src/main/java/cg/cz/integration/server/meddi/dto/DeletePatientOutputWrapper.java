/*
 * Holds the result of a patient delete call, built from the HTTP response by the base class.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;

public class DeletePatientOutputWrapper extends JsonApiCallResultWrapper {

	public DeletePatientOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	/**
	 * Replaces the base class's acceptable-status list with the single code 404, and builds a
	 * fresh array on each call.
	 */
	@Override
	protected int[] getAcceptableStatusCodes() {
		int[] result = { 404 };
		return result;
	}
}
