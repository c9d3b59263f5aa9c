/*
 * Turns the response of a case listing into CaseWrapper objects, wrapping each data item from the
 * base class's data stream.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.util.stream.Stream;

public class GetCasesOutputWrapper extends JsonApiCallResultWrapper {

	public GetCasesOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public Stream<CaseWrapper> getCaseStream() {
		return getDataStream().map(CaseWrapper::new);
	}
}
