/*
 * Turns the response of a workplace listing into WorkspaceWrapper items, building one for each
 * data item in the data stream.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.util.stream.Stream;

public class GetWorkplacesOutputWrapper extends JsonApiCallResultWrapper {

	public GetWorkplacesOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public Stream<WorkspaceWrapper> getWorkplaceStream() {
		return getDataStream().map(WorkspaceWrapper::new);
	}
}
