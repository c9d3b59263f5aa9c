/*
 * Carries the parameters of one patient import as an immutable value. Every field is final and set
 * only by the constructor, and the class adds only getters and a toString for logging.
 */
package cg.cz.integration.server.meddi;

import cg.cz.integration.ICgmserverTenantDatabase;

import java.sql.Timestamp;

public class PatientsImportRequest {
    private final PatientRangeSpec patientRange;
    private final Timestamp since;
    private final String zam;
    private final String prac;
    private final boolean sendEmailInvitation;
    private final ICgmserverTenantDatabase tenant;
    private final String importRequestId;

    /**
     * Argument order differs from field order: zam, prac, the invitation flag and the tenant come
     * first, then range, since and the request id, and none are checked for null.
     */
    public PatientsImportRequest(String zam, String prac, boolean sendEmailInvitation, ICgmserverTenantDatabase tenant, PatientRangeSpec patientRange, Timestamp since, String importRequestId) {
        this.zam = zam;
        this.prac = prac;
        this.sendEmailInvitation = sendEmailInvitation;
        this.tenant = tenant;
        this.patientRange = patientRange;
        this.since = since;
        this.importRequestId = importRequestId;
    }

    public Timestamp getSince() {
        return since;
    }

    public PatientRangeSpec getPatientRange() {
        return patientRange;
    }

    public String getZam() {
        return zam;
    }

    public String getPrac() {
        return prac;
    }

    @Override
    public String toString() {
        // The text leaves out importRequestId, so two requests that differ only in that id log the
        // same.
        return "PatientsImportRequest{" +
                "zam='" + zam + '\'' +
                ", prac='" + prac + '\'' +
                ", sendEmailInvitation=" + sendEmailInvitation +
                ", tenant=" + tenant +
                ", patientRange=" + patientRange +
                ", since=" + since +
                '}';
    }

    public boolean isSendEmailInvitation() {
        return sendEmailInvitation;
    }

    public ICgmserverTenantDatabase getTenant() {
        return tenant;
    }

    public String getImportRequestId() {
        return importRequestId;
    }

    /**
     * Chooses the range of patients the import covers; only FULL and MEDDI exist.
     */
    public enum PatientRangeSpec {
        FULL, MEDDI
    }

}
