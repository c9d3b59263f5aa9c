/*
 * Turns the response of a document listing into DocumentWrapper items, building one wrapper for
 * each data item in the base class's data stream.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.util.stream.Stream;

public class GetDocumentsOutputWrapper extends JsonApiCallResultWrapper {

	public GetDocumentsOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public Stream<DocumentWrapper> getDocumentStream() {
		return getDataStream().map(DocumentWrapper::new);
	}
}
