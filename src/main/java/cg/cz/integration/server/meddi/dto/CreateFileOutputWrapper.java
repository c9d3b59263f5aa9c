/*
 * Wraps the response of a file-creation call, which the inherited constructor parses, and reads
 * the new file's id from its JSON body.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;

public class CreateFileOutputWrapper extends JsonApiCallResultWrapper {


	public CreateFileOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public String getFileId() {
		String result = json.optString("id");
		return result;
	}

}
