/*
 * Turns the response of a patient-event listing into EventWrapper items, building one for each
 * data item as the stream is consumed.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.util.stream.Stream;

public class GetEventsOutputWrapper extends JsonApiCallResultWrapper {

	public GetEventsOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public Stream<EventWrapper> getEventStream() {
		return getDataStream().map(EventWrapper::new);
	}
}
