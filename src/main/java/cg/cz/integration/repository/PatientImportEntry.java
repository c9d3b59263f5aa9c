/*
 * Holds one patient import job as IRepository.getPatientImportJobs returns it: the job id, the
 * pacs it covers, its timestamp, and the prac, zam and mode it was stored with. All fields are
 * final and only read through getters.
 */
package cg.cz.integration.repository;

import java.sql.Timestamp;
import java.util.Arrays;

public class PatientImportEntry {
    private final String jobId;
    /**
     * The array is kept and returned by reference, so a change made through the caller's array or
     * through getPacs shows up in this entry.
     */
    private final String[] pacs;
    private final Timestamp updated;
    private final String prac;
    private final String zam;
    private final String mode;

    public PatientImportEntry(String jobId, String[] pacs, Timestamp updated, String prac, String zam, String mode) {
        this.jobId = jobId;
        this.pacs = pacs;
        this.updated = updated;
        this.prac = prac;
        this.zam = zam;
        this.mode = mode;
    }

    public String getPrac() {
        return prac;
    }

    public String getZam() {
        return zam;
    }

    public String getMode() {
        return mode;
    }

    public Timestamp getUpdated() {
        return updated;
    }

    public String[] getPacs() {
        return pacs;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public String toString() {
        // Prints pacs with Arrays.toString so the ids appear instead of the array's identity hash.
        return "PatientImportEntry{" +
                "jobId='" + jobId + '\'' +
                ", pacs=" + Arrays.toString(pacs) +
                ", updated=" + updated +
                ", prac='" + prac + '\'' +
                ", zam='" + zam + '\'' +
                ", mode='" + mode + '\'' +
                '}';
    }
}
