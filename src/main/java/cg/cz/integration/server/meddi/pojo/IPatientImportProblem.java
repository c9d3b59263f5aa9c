package cg.cz.integration.server.meddi.pojo;

/**
 * Obecna chyba v integraci,
 * kterou lze evidovat pri importu pacienta do medii.
 */
public interface IPatientImportProblem {
    String getPacId();

    /**
     * A short tag naming the kind of problem: collision, badrequest or error.
     */
    String getType();
}
