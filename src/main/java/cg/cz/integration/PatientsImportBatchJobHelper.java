/*
 * Starts patient import requests for one tenant database. processSynchronizationTenant opens the
 * integration data source for the dbid, reads meddi sync settings per practice from the repository
 * and hands each practice to processSynchronizationTenantPrac. That method builds a
 * PatientsImportRequest from the last import parameters and last sync time and passes it to the
 * import routine.
 */
package cg.cz.integration;

import cg.cz.integration.repository.IRepository;
import cg.cz.integration.repository.RepositoryImpl;
import cg.cz.integration.server.meddi.PatientsImportRequest;
import cg.cz.servercore.IServerCore1;

import cz.jalmenex.meddi.BackgroundProcessState;
import cz.jalmenex.meddi.test.NowGenerator;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Map;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts patient import requests for each synchronized practice of a tenant
 * database.
 */
public class PatientsImportBatchJobHelper {

	private static final Logger logger = LoggerFactory.getLogger(PatientsImportBatchJobHelper.class);
		
	public static void processSynchronizationTenant(
			IServerCore1 core,
			NowGenerator nowGenerator,
			IPatientsImportBatchRoutine patientsImportProcessor,
			String dbid,
			ICgmserverTenantDatabase tenant,
			BackgroundProcessState backgroundProcessState
	) throws SQLException {
		logger.info(String.format("+processTenant ais dbid:%s", dbid));
		LocalDateTime now = nowGenerator.now();
		// One start time is taken before the loop, so every practice is compared against the same
		// moment.
		Timestamp startTimestamp = Timestamp.valueOf(now);

		DataSource ds = core.resolveDataSource("integration",null,null,dbid);

		// The catch encloses the whole loop: a failure for one practice skips the remaining ones
		// and is recorded as the tenant's last error instead of propagating.
		try {
			IRepository repository = new RepositoryImpl(ds,nowGenerator);
			Map<String,JSONObject> patientSyncInfos = repository.getPatientSyncInfos("meddi");
			
			for (JSONObject patientSyncInfo : patientSyncInfos.values()) {
				logger.info(String.format("patientSyncInfo:%s", patientSyncInfo));
				String zam = patientSyncInfo.optString("zam");
				String prac = patientSyncInfo.optString("prac");
				
				processSynchronizationTenantPrac(patientsImportProcessor, dbid, tenant,
						backgroundProcessState, repository, prac, startTimestamp,
						zam);

			}
			
		} catch (Exception ex) {
			logger.error(String.format("error during run dbid: %s Error: %s ", dbid, ex.getMessage()));
			ex.printStackTrace();
			backgroundProcessState.setLastError(tenant, ex);
		}
		logger.info(String.format("-processTenant ais dbid:%s", dbid));
	}

	private static void processSynchronizationTenantPrac(IPatientsImportBatchRoutine patientsImportProcessor,
			String dbid, ICgmserverTenantDatabase tenant, BackgroundProcessState backgroundProcessState,
			IRepository repository, String prac, Timestamp startTimestamp, String zam) throws SQLException {
		JSONObject lastImport = repository.getLastImportParameters("meddi", prac);
		// A practice with no recorded import parameters gets no request.
		if (lastImport != null) {
			String range = lastImport.optString("range");
			boolean sendEmailInvitation = (0 != lastImport.optInt("invitation", 0));
			PatientsImportRequest.PatientRangeSpec patientRange = PatientsImportRequest.PatientRangeSpec.FULL;
			// An empty range keeps FULL, and an unknown name is logged and also keeps FULL. An
			// invitation counts as requested for any nonzero value.
			if (range != null && range.length() > 0) {
				try {
					patientRange = PatientsImportRequest.PatientRangeSpec.valueOf(range);
				}
				catch(IllegalArgumentException ex) {
					logger.error(String.format("Hodnotu %s nebylo možné převést na výčet PatientRangeSpec", range));
				}
			}
			Timestamp since = repository.getLastSyncTime("meddi", prac);
			// A request is made only when the start time is strictly later than the last sync
			// time. A null last sync time throws NullPointerException here, which the caller's
			// catch records.
			if (startTimestamp.compareTo(since) >  0) {
				PatientsImportRequest pir = new PatientsImportRequest(
						zam,
						prac,
						sendEmailInvitation, 
						tenant, 
						patientRange, 
						since, 
						null);
				logger.info("processNewRequest");
				patientsImportProcessor.processNewRequest(pir, dbid);
			}
		}
	}
}
