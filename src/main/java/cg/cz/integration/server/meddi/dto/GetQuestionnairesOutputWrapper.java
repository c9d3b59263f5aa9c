/*
 * Turns the response of a questionnaire listing into a stream of QuestionnaireWrapper, wrapping
 * each data item from the base class's data stream.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.JsonApiCallResultWrapper;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.util.stream.Stream;

public class GetQuestionnairesOutputWrapper extends JsonApiCallResultWrapper {

	public GetQuestionnairesOutputWrapper(ResponseWithStatus response) throws IOException {
		super(response);
	}

	public Stream<QuestionnaireWrapper> getQuestionnaireStream() {
		return getDataStream().map(QuestionnaireWrapper::new);
	}
}
