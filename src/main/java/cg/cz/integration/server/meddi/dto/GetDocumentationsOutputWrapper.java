/*
 * Turns the response of a documentation listing into a stream of DocumentationFolderWrapper, one
 * for each data item. GetPatientPoster then requests the files of each folder.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.util.stream.Stream;

public class GetDocumentationsOutputWrapper extends JsonApiCallResultWrapper {

	public GetDocumentationsOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public Stream<DocumentationFolderWrapper> getFolderStream() {
		return getDataStream().map(DocumentationFolderWrapper::new);
	}
}
