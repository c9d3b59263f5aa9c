/*
 * Wraps the response of a folder-creation call and reads the created folder's id. A body without
 * "id" gives an empty string, not null.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;

public class CreateFolderOutputWrapper extends JsonApiCallResultWrapper {


	public CreateFolderOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public String getId() {
		String result = json.optString("id");
		return result;
	}

}
