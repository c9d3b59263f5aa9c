/*
 * Holds the result of a user invitation call; the base class handles all of the response.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;

public class InviteUserOutputWrapper extends JsonApiCallResultWrapper {

	public InviteUserOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}
}
