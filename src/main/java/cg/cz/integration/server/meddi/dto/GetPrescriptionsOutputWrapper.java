/*
 * Turns the response of a prescription listing into a stream of PrescriptionWrapper, wrapping each
 * data item from the base class's data stream.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.util.stream.Stream;

public class GetPrescriptionsOutputWrapper extends JsonApiCallResultWrapper {

	public GetPrescriptionsOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public Stream<PrescriptionWrapper> getPrescriptionStream() {
		return getDataStream().map(PrescriptionWrapper::new);
	}
}
