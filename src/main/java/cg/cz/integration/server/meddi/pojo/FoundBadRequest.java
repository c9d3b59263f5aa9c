/*
 * An immutable import problem for a patient whose data was rejected. It pairs the pac identifier
 * with a free-text problem and always reports the type "badrequest" through IPatientImportProblem.
 */
package cg.cz.integration.server.meddi.pojo;

/**
 * Chyba v importu kvuli chybnym datum
 */
public class FoundBadRequest implements IPatientImportProblem {
    private final String pacId;
    private final String problem;

    public FoundBadRequest(String pacId, String problem) {
        this.pacId = pacId;
        this.problem = problem;
    }

    @Override
    public String getPacId() {
        return pacId;
    }

    @Override
    public String getType() {
        return "badrequest";
    }

    public String getProblem() {
        return problem;
    }
}
