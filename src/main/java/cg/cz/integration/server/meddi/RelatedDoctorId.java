/*
 * Immutable wrapper around one doctor id string.
 */
package cg.cz.integration.server.meddi;

public class RelatedDoctorId {

    private final String doctorId;

    public RelatedDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getDoctorId() {
        return doctorId;
    }

    @Override
    public String toString() {
        // A null id prints as an empty string rather than "null".
        return doctorId == null ? "" : doctorId;
    }
}
