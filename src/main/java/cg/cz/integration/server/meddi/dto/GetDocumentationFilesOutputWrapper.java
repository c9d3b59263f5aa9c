/*
 * Gives the response of a documentation-file listing as plain JSONObject items. Unlike the sibling
 * outputs, it applies no wrapper type to them.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.util.stream.Stream;

import org.json.JSONObject;

public class GetDocumentationFilesOutputWrapper extends JsonApiCallResultWrapper {

	public GetDocumentationFilesOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public Stream<JSONObject> getFileStream() {
		// Callers get the data items unchanged; GetPatientPoster hands each one to
		// DocumentationFileBuilder together with its folder.
		return getDataStream();
	}
}
