/*
 * An immutable import problem for a patient that matched several existing records. It holds the
 * pac identifier, a conflict count and the conflicting patient ids, and reports the type
 * "collision". The getter returns the stored array itself, so callers share it with this object.
 */
package cg.cz.integration.server.meddi.pojo;

/**
 * Chyba v importu kvuli duplicitnim zaznamum v medii
 */
public class FoundCollision implements IPatientImportProblem {
    private final String pacId;
    private final String[] patientIds;
    private final Integer conflictCount;

    /**
     * The int count is boxed into the Integer field here, so an object built through this
     * constructor never holds a null count.
     */
    public FoundCollision(String pacId, int conflictCount, String[] patientIds) {
        this.pacId = pacId;
        this.conflictCount = conflictCount;
        this.patientIds = patientIds;
    }

    public Integer getConflictCount() {
        return conflictCount;
    }

    public String[] getConflictPatientIds() {
        return patientIds;
    }

    @Override
    public String getPacId() {
        return pacId;
    }

    @Override
    public String getType() {
        return "collision";
    }
}
