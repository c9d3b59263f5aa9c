/*
 * Turns the response of a calendar listing into a stream of CalendarWrapper, one for each data
 * item the base class yields.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.util.stream.Stream;

public class GetCalendarsOutputWrapper extends JsonApiCallResultWrapper {

	public GetCalendarsOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public Stream<CalendarWrapper> getCalendarStream() {
		// map is lazy, so each wrapper is built only when the stream is consumed.
		return getDataStream().map(CalendarWrapper::new);
	}
}
