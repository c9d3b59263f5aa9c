/*
 * Combines job progress, argument-less schedulle and a schedulle taking a PatientsImportRequest.
 */
package cg.cz.integration.server.meddi;

public interface ISchedullePatientsImport extends IBackgroundJobProgress, ISchedullePatientSynchronization {

    void schedulle(PatientsImportRequest patientsImportRequest);
}
