package cg.cz.integration.server.meddi.pojo;

/**
 * Ne zcela ocekavana chyba pri importu pacienta do medii.
 */
public class FoundUnexpectedError implements IPatientImportProblem {
    private final String pacId;

    public FoundUnexpectedError(String pacId) {
        this.pacId = pacId;
    }


    @Override
    public String getPacId() {
        return pacId;
    }

    /**
     * The factory uses this for any status other than 409, 422 or 400, including a missing status.
     */
    @Override
    public String getType() {
        return "error";
    }
}
