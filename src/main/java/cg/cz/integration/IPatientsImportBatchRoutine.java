package cg.cz.integration;

import cg.cz.integration.server.meddi.PatientsImportRequest;

/** Function provided for target server / database.
 * So database identifier (dbid) is forwarded.
 */
public interface IPatientsImportBatchRoutine {

	/**
	 * Invoked once per practice whose last sync precedes the batch start. dbid names the target
	 * database.
	 */
	boolean processNewRequest(PatientsImportRequest patientsImportRequest, String dbid);

}
