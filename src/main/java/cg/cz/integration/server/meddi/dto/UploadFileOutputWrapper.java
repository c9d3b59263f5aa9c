/*
 * Wraps the response to a file upload. It relies entirely on the inherited parsing and adds
 * nothing of its own.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;

public class UploadFileOutputWrapper extends JsonApiCallResultWrapper {

	public UploadFileOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

}
