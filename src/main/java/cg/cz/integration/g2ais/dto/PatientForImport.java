/*
 * Pairs a G2 patient item with a patient id supplied by the caller, copying the item's trimmed pac
 * when the object is constructed.
 */
package cg.cz.integration.g2ais.dto;

/**
 * obsahuje instanci pacienta z G2 a id pacienta
 */
public class PatientForImport {
    private final String patientId;
    private final String pac;
    private final GetPacsIVItemOutputWrapper g2PatientObject;

    public PatientForImport(GetPacsIVItemOutputWrapper g2PatientObject, String patientId) {
        // The pac is read once here and keeps that value even if the wrapped JSON changes later. A
        // null item throws NullPointerException.
        this.pac = g2PatientObject.getPac();
        this.g2PatientObject = g2PatientObject;
        this.patientId = patientId;
    }

    public String getPatientId() {
        return patientId;
    }

    public String getPac() {
        return pac;
    }

    public GetPacsIVItemOutputWrapper getG2PatientObject() {
        return g2PatientObject;
    }
}
