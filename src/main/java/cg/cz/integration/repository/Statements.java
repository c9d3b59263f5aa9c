/*
 * Stores and reads integration mappings over JDBC: doctor API tokens, workplace and patient
 * identifiers, cloud doctor ids, user invitations, patient import jobs and their problems,
 * auto-update flags, a document cache and licence values kept in a manifest table. Each method
 * takes a connection owned by the caller, prepares one statement, binds its parameters in column
 * order and closes the statement before returning; no commit or rollback is issued here. Writes
 * that replace an existing row choose between an ON CONFLICT upsert and an H2 MERGE ... KEY form,
 * decided per call from the connection. Write times and cache cutoffs come from the injected
 * NowGenerator, not from the database clock. Import jobs follow an order: storePatientImport
 * records a pending job, getPatientImportJobs lists pending jobs, and commitPatientImport stamps a
 * job as imported.
 */
package cg.cz.integration.repository;

import cg.cz.integration.ServerHelper;

import cz.jalmenex.meddi.test.InArrayOperatorBuilder;
import cz.jalmenex.meddi.test.InArrayOperatorBuilderFactory;
import cz.jalmenex.meddi.test.NowGenerator;
import cz.jalmenex.meddi.test.SqlBuilderHelper;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Statements implements RepositoryImpl.IStatements {
	/**
	 * Single clock behind every updated, imported and cutoff time used here, so replacing the
	 * generator moves all of them together.
	 */
	private final NowGenerator nowGenerator;

	public Statements(NowGenerator nowGenerator) {
		this.nowGenerator = nowGenerator;
	}

	@Override
	public int setUserApiKey(Connection con, String integrationSystem, String zam, String token, String tokenHash) throws SQLException {
		String sql;
		// The dialect is checked on each call, so one instance works against either database. Both
		// statements bind the same five placeholders in the same order, so the two column lists
		// must change together. The upsert rewrites token, updated and tokenhash on a key match,
		// and MERGE rewrites every listed column; since the remaining columns are the key, both
		// leave the same row.
		if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
			sql = "INSERT INTO integration.doctor (integrationsystem,zam,token,tokenhash,updated) VALUES (?,?,?,?,?) ON CONFLICT (integrationsystem,zam) DO UPDATE SET token=excluded.token, updated=excluded.updated, tokenhash=excluded.tokenhash";
		} else {
			sql = "MERGE INTO integration.doctor (integrationsystem,zam,token,tokenhash,updated) KEY (integrationsystem,zam) VALUES (?,?,?,?,?)";
		}
		// The statement is closed in the finally block even when a setter or the update throws.
		PreparedStatement st = con.prepareStatement(sql);
		try {
			
			st.setString(1, integrationSystem);
			st.setString(2, zam);
			st.setString(3, token);
			st.setString(4, tokenHash);
			// now() supplies a LocalDateTime, which Timestamp.valueOf converts without a time zone
			// shift.
			st.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
			// Returns the affected row count reported by the driver for the upsert or merge.
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	@Override
	public int setWorkplaceId(Connection con, String integrationSystem, String prac, String zam, String workplaceId) throws SQLException {
		String sql;
		// Keyed by integration system and prac: a second call for the same prac replaces the
		// stored workplace id instead of adding a row.
		if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
			sql = "INSERT INTO integration.workplace (integrationsystem,prac,workplaceid,updated,updatedby) VALUES (?,?,?,?,?) ON CONFLICT (integrationsystem, prac) DO UPDATE SET workplaceid=excluded.workplaceid, updated=excluded.updated, updatedby=excluded.updatedby";
		} else {
			sql = "MERGE INTO integration.workplace (integrationsystem,prac,workplaceid,updated,updatedby) KEY (integrationsystem,prac) VALUES (?,?,?,?,?)";
		}
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, integrationSystem);
			st.setString(2, prac);
			st.setString(3, workplaceId);
			st.setTimestamp(4, Timestamp.valueOf(nowGenerator.now()));
			// The zam argument is written only into updatedby, as the caller who made the change,
			// not into a key column.
			st.setString(5, zam);
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	@Override
	public int setPatientId(Connection con, String integrationSystem, String zam, String pac, String workplaceId, String patientId)
			throws SQLException {
		String sql;
		// Keyed by integration system, pac and workplace id, so one pac can map to different
		// patient ids at different workplaces.
		if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
			sql = "INSERT INTO integration.patient (integrationsystem,pac,workplaceid,patientid,updated,updatedby) VALUES (?,?,?,?,?,?) ON CONFLICT (integrationsystem,pac,workplaceid) DO UPDATE SET patientid=excluded.patientid, updated=excluded.updated, updatedby=excluded.updatedby";
		} else {
			sql = "MERGE INTO integration.patient (integrationsystem,pac,workplaceid,patientid,updated,updatedby) KEY (integrationsystem,pac,workplaceid) VALUES (?,?,?,?,?,?)";
		}
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, integrationSystem);
			st.setString(2, pac);
			st.setString(3, workplaceId);
			st.setString(4, patientId);
			st.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
			// zam is stored as updatedby; it takes no part in the key.
			st.setString(6, zam);
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	@Override
	public int setPatientUpdated(Connection con, String integrationSystem, String zam, String pac, String workplaceId, String patientId,
			Timestamp updated) throws SQLException {
		String sql;
		// Same key as the patient table, holding one row per pac and workplace that records when
		// that patient was last updated.
		if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
			sql = "INSERT INTO integration.patientupdate (integrationsystem,pac,workplaceid,patientid,updated,updatedby,reftime) VALUES (?,?,?,?,?,?,?) ON CONFLICT (integrationsystem,pac,workplaceid) DO UPDATE SET patientid=excluded.patientid, updated=excluded.updated, updatedby=excluded.updatedby, reftime=excluded.reftime";
		} else {
			sql = "MERGE INTO integration.patientupdate (integrationsystem,pac,workplaceid,patientid,updated,updatedby,reftime) KEY (integrationsystem,pac,workplaceid) VALUES (?,?,?,?,?,?,?)";
		}
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, integrationSystem);
			st.setString(2, pac);
			st.setString(3, workplaceId);
			st.setString(4, patientId);
			// Two different times are stored: updated is the local clock at write time, while the
			// caller's updated argument goes into reftime.
			st.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
			st.setString(6, zam);
			// reftime is what getPatientProblems compares against a problem's reftime to decide
			// whether the problem is still shown.
			st.setTimestamp(7, updated);
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	public List<JSONObject> getInvitedUsers(Connection con, String integrationSystem, String prac, String zam) throws SQLException {
		// The join to workplace turns the prac argument into workplace ids, so only invitations
		// for workplaces currently mapped to that prac are returned.
		String sql = "SELECT userinvitation.userid, userinvitation.email, userinvitation.updated, userinvitation.updatedby\nFROM integration.userinvitation\nJOIN integration.workplace ON userinvitation.integrationsystem=workplace.integrationsystem and userinvitation.workplaceid=workplace.workplaceid\nWHERE userinvitation.integrationsystem=? AND workplace.prac=? AND userinvitation.zam=?;";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, prac);
			st.setString(3, zam);
			try (ResultSet rs = st.executeQuery()) {
				// Each result row becomes one JSONObject in the returned list; an empty list means
				// no matching invitations.
				return SqlBuilderHelper.fetch0(rs);
			}
		}
	}

	@Override
	public String getUserApiKey(Connection con, String integrationSystem, String zam) throws SQLException {
		String sql = "SELECT token FROM integration.doctor WHERE integrationsystem=? AND zam=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, zam);
			try (ResultSet rs = st.executeQuery()) {
				// The primary key is not visible here, so the code takes the first token returned
				// and yields null when the doctor has none stored.
				List<String> tokenList = SqlBuilderHelper.fetchPlain0(rs, "token");
				if (tokenList.size() > 0) {
					return tokenList.get(0);
				} else {
					return null;
				}
			}
		}
	}

	@Override
	public List<JSONObject> getUsedWorkplaceIds(Connection con, String integrationSystem) throws SQLException {
		// Returns every workplace mapping of the integration system, one JSONObject per row.
		String sql = "SELECT prac,workplaceid,updated,updatedby FROM integration.workplace WHERE integrationsystem=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			try (ResultSet rs = st.executeQuery()) {
				return SqlBuilderHelper.fetch0(rs);
			}
		}
	}

	@Override
	public List<JSONObject> getUsedDoctors(Connection con, String integrationSystem) throws SQLException {
		// Lists the doctor rows by token hash and zam; the token itself is not selected.
		String sql = "SELECT tokenhash,zam,updated FROM integration.doctor WHERE integrationsystem=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			try (ResultSet rs = st.executeQuery()) {
				return SqlBuilderHelper.fetch0(rs);
			}
		}
	}

	@Override
	public int insertUserInvitation(Connection con, String integrationSystem, String zam, String zamInvited, String email, String workplaceid,
			String userId, String response) throws SQLException {
		// Plain INSERT with no conflict handling, so repeated invitations add further rows,
		// subject only to the table's own constraints.
		String sql = "INSERT INTO integration.userinvitation (integrationsystem,zam,workplaceid,userid,email,updated,updatedby,response) VALUES (?,?,?,?,?,?,?,?)";
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, integrationSystem);
			// The invited user's zam fills the zam column, while the inviting zam goes into
			// updatedby at position 7.
			st.setString(2, zamInvited);
			st.setString(3, workplaceid);
			st.setString(4, userId);
			st.setString(5, email);
			st.setTimestamp(6, Timestamp.valueOf(nowGenerator.now()));
			st.setString(7, zam);
			// The response text is stored as given, alongside the invitation.
			st.setString(8, response);
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}


	@Override
	public String getWorkplaceId(Connection con, String integrationSystem, String prac) throws SQLException {
		String sql = "SELECT workplaceid FROM integration.workplace WHERE integrationsystem=? AND prac=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, prac);
			try (ResultSet rs = st.executeQuery()) {
				// Returns the first workplace id for the prac, or null when the prac is unmapped.
				List<String> workplaceIdList = SqlBuilderHelper.fetchPlain0(rs, "workplaceid");
				if (workplaceIdList.size() > 0) {
					return workplaceIdList.get(0);
				} else {
					return null;
				}
			}
		}
	}

	@Override
	public int removeUserApiKey(Connection con, String integrationSystem, String userId) throws SQLException {
		// Deletes the doctor row for the given id; the parameter is named userId but is matched
		// against the zam column.
		String sql = "DELETE FROM integration.doctor WHERE integrationsystem=? AND zam=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			// Rows in doctorcloud that share this doctor's token hash are not touched here;
			// removeDoctorId deletes those by token hash.
			st.setString(1, integrationSystem);
			st.setString(2, userId);

			return st.executeUpdate();

		}
	}

	@Override
	public int unsetWorkplaceId(Connection con, String integrationSystem, String prac) throws SQLException {
		// Removes a mapping by prac, while removeWorkplaceId below removes it by the workplace id
		// value.
		String sql = "DELETE FROM integration.workplace WHERE integrationsystem=? AND prac=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, prac);

			// A count of zero means no mapping matched.
			return st.executeUpdate();

		}
	}

	@Override
	public int removeWorkplaceId(Connection con, String integrationSystem, String workplaceId) throws SQLException {
		// Patient, patientupdate and patientproblem rows that refer to this workplace id are not
		// deleted by this statement.
		String sql = "DELETE FROM integration.workplace WHERE integrationsystem=? AND workplaceid=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, workplaceId);

			return st.executeUpdate();

		}
	}

	@Override
	public int removePatientId(Connection con, String integrationSystem, String pac, String workplaceId) throws SQLException {
		// Deletes by pac, the key used by setPatientId; unassignPatientId deletes the same table
		// by patient id instead.
		String sql = "DELETE FROM integration.patient WHERE integrationsystem=? AND pac=? AND workplaceid=?";
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, integrationSystem);
			st.setString(2, pac);
			st.setString(3, workplaceId);

			return st.executeUpdate();

		} finally {
			st.close();
		}
	}

	@Override
	public Map<String, JSONObject> lookupPatientIds(Connection connection, String integrationName, String prac, String[] pacs) throws SQLException {
		// The operator builder is created from the connection so the IN fragment matches the
		// database in use.
		InArrayOperatorBuilder operatorHelper = InArrayOperatorBuilderFactory.createFromConnection(connection);
		// The %s placeholder is replaced with the IN fragment built for pacs.length values before
		// the statement is prepared, so the number of bound parameters depends on the array
		// length.
		String sql = String.format(
				"SELECT patient.pac,patient.patientid,workplace.prac,patient.workplaceid \n" + "FROM integration.patient\n"
						+ "JOIN integration.workplace ON workplace.integrationsystem=patient.integrationsystem AND workplace.workplaceid=patient.workplaceid\n"
						+ "WHERE patient.integrationsystem=? AND workplace.prac=? AND patient.pac %s;",
				operatorHelper.buildInClauseFromArray(pacs.length));

		try (PreparedStatement st = connection.prepareStatement(sql)) {
			st.setString(1, integrationName);
			st.setString(2, prac);
			// The 2 passed here matches the two placeholders already bound, so the pac values are
			// bound after them.
			operatorHelper.fillInClauseFromArray(pacs, st, 2);

			try (ResultSet rs = st.executeQuery()) {
				// fetchSingle0 is given the pac column name to build the returned map from the
				// rows.
				return SqlBuilderHelper.fetchSingle0(rs, "pac");
			}
		}
	}

	@Override
	public Map<String, JSONObject> rlookupPatientIds(Connection connection, String integrationName, String workplaceId, String[] patientIds)
			throws SQLException {
		InArrayOperatorBuilder operatorHelper = InArrayOperatorBuilderFactory.createFromConnection(connection);
		// Same query shape as lookupPatientIds, but it filters by workplace id and matches patient
		// ids, the reverse direction of the mapping.
		String sql = String.format(
				"SELECT patient.pac,patient.patientid,workplace.prac,patient.workplaceid \n" + "FROM integration.patient\n"
						+ "JOIN integration.workplace ON workplace.integrationsystem=patient.integrationsystem AND workplace.workplaceid=patient.workplaceid\n"
						+ "WHERE patient.integrationsystem=? AND patient.workplaceid=? AND patient.patientid %s;",
				operatorHelper.buildInClauseFromArray(patientIds.length));

		try (PreparedStatement st = connection.prepareStatement(sql)) {
			st.setString(1, integrationName);
			st.setString(2, workplaceId);
			// Offset 2 again accounts for the integration name and workplace id bound before the
			// IN values.
			operatorHelper.fillInClauseFromArray(patientIds, st, 2);

			try (ResultSet rs = st.executeQuery()) {
				// The map is built around patientid, the column that was searched.
				return SqlBuilderHelper.fetchSingle0(rs, "patientid");
			}
		}
	}

	@Override
	public Map<String, JSONObject> rlookupDoctorIds(Connection connection, String integrationName, String[] doctorIds) throws SQLException {
		InArrayOperatorBuilder operatorHelper = InArrayOperatorBuilderFactory.createFromConnection(connection);
		// Cloud doctor ids are linked to zam values through the shared token hash. Rows are sorted
		// by doctor id and then by update time from oldest to newest.
		String sql = String.format(
				"SELECT doctorcloud.doctorid, doctor.zam, doctorcloud.updated FROM integration.doctorcloud JOIN integration.doctor ON doctorcloud.integrationsystem=doctor.integrationsystem AND doctorcloud.tokenhash=doctor.tokenhash WHERE doctor.integrationsystem=? AND doctorcloud.doctorid %s ORDER BY doctorcloud.doctorid, doctorcloud.updated ASC;",
				operatorHelper.buildInClauseFromArray(doctorIds.length));

		try (PreparedStatement st = connection.prepareStatement(sql)) {
			st.setString(1, integrationName);
			// Only one fixed placeholder precedes the IN list here, so the offset is 1 rather than
			// 2.
			operatorHelper.fillInClauseFromArray(doctorIds, st, 1);

			try (ResultSet rs = st.executeQuery()) {
				// How several rows for one doctor id are merged into one map entry is up to
				// fetchSingle0.
				return SqlBuilderHelper.fetchSingle0(rs, "doctorid");
			}
		}
	}

	@Override
	public Map<String, JSONObject> rlookupPracPatientIds(Connection connection, String integrationName, String prac, String[] patientIds)
			throws SQLException {
		InArrayOperatorBuilder operatorHelper = InArrayOperatorBuilderFactory.createFromConnection(connection);
		// Like rlookupPatientIds, but the workplace comes from the prac through the join, so any
		// workplace mapped to that prac is searched.
		String sql = String.format(
				"SELECT patient.pac,patient.patientid,workplace.prac,patient.workplaceid \n" + "FROM integration.patient\n"
						+ "JOIN integration.workplace ON workplace.integrationsystem=patient.integrationsystem AND workplace.workplaceid=patient.workplaceid\n"
						+ "WHERE patient.integrationsystem=? AND workplace.prac=? AND patient.patientid %s;",
				operatorHelper.buildInClauseFromArray(patientIds.length));

		try (PreparedStatement st = connection.prepareStatement(sql)) {
			st.setString(1, integrationName);
			st.setString(2, prac);
			// Offset 2 covers the integration name and prac bound before the IN values.
			operatorHelper.fillInClauseFromArray(patientIds, st, 2);

			try (ResultSet rs = st.executeQuery()) {
				return SqlBuilderHelper.fetchSingle0(rs, "patientid");
			}
		}
	}

	@Override
	public int removeDoctorId(Connection con, String integrationSystem, String tokenHash) throws SQLException {
		// Deletes every cloud doctor id row of the token hash within the integration system.
		String sql = "DELETE FROM integration.doctorcloud WHERE integrationsystem=? AND tokenhash=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, tokenHash);

			return st.executeUpdate();

		}
	}

	@Override
	public int unassignPatientId(Connection con, String integrationSystem, String workplaceId, String patientId) throws SQLException {
		// Deletes by workplace id and patient id, the reverse key of removePatientId; every pac
		// mapped to that patient id there is removed.
		String sql = "DELETE FROM integration.patient WHERE integrationsystem=? AND workplaceid=? AND patientid=?;";
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, integrationSystem);
			st.setString(2, workplaceId);
			st.setString(3, patientId);

			return st.executeUpdate();

		} finally {
			st.close();
		}
	}

	@Override
	public String getAssignedDoctorId(Connection con, String integrationSystem, String assignedZam) throws SQLException {
		// Among cloud doctor ids linked to the zam through its token hash, ORDER BY updated DESC
		// LIMIT 1 keeps only the most recently written one.
		String sql =
				"SELECT doctorcloud.doctorid FROM integration.doctorcloud JOIN integration.doctor ON doctor.integrationsystem=doctorcloud.integrationsystem AND doctor.tokenhash=doctorcloud.tokenhash WHERE doctorcloud.integrationsystem=? AND doctor.zam=? ORDER BY doctorcloud.updated DESC LIMIT 1;";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, assignedZam);
			try (ResultSet rs = st.executeQuery()) {
				// The list holds at most one value because of the LIMIT; null means no cloud id is
				// linked.
				List<String> doctorIdList = SqlBuilderHelper.fetchPlain0(rs, "doctorid");
				if (doctorIdList.size() > 0) {
					return doctorIdList.get(0);
				} else {
					return null;
				}
			}
		}
	}

	@Override
	public void storePatientImport(Connection con, String integrationSystem, String prac, String zam, String workplaceId, String[] pacs,
			String jobId, String mode, String range, int invitation) throws SQLException {
		// The imported column is left out of the insert; getPatientImportJobs and
		// getCountNotImportedJobs treat rows whose imported is null as pending.
		String sql =
				"INSERT INTO integration.patientimport (integrationsystem,jobid,prac,pacs,workplaceid,updated,updatedby,mode,range,invitation) VALUES (?,?,?,?,?,?,?,?,?,?);";
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, integrationSystem);
			st.setString(2, jobId);
			st.setString(3, prac);
			// The pac list is sent as a single SQL array of varchar values rather than as one row
			// per pac.
			Array pacsArray = con.createArrayOf("varchar", pacs);
			st.setArray(4, pacsArray);
			st.setString(5, workplaceId);
			st.setTimestamp(6, Timestamp.valueOf(nowGenerator.now()));
			// zam is written as updatedby, and getPatientImportJobs requires that column to be
			// non-null and reads it back as zam.
			st.setString(7, zam);
			st.setString(8, mode);
			st.setString(9, range);
			// mode, range and invitation are kept for later reads; getLastImportParameters returns
			// range and invitation of the latest job with mode 'I'.
			st.setInt(10, invitation);
			st.executeUpdate();
		} finally {
			st.close();
		}
	}

	@Override
	public List<PatientImportEntry> getPatientImportJobs(Connection con, String integrationSystem) throws SQLException {
		List<PatientImportEntry> result = new ArrayList<PatientImportEntry>();

		String sql =
				"SELECT patientimport.updated,patientimport.jobid,patientimport.pacs,patientimport.mode,patientimport.prac,patientimport.updatedby zam FROM integration.patientimport JOIN integration.workplace ON workplace.integrationsystem=patientimport.integrationsystem AND workplace.prac=patientimport.prac AND workplace.workplaceid=patientimport.workplaceid WHERE patientimport.integrationsystem=? AND patientimport.imported IS NULL AND patientimport.updatedby IS NOT NULL ORDER BY patientimport.updated ASC;";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					String jobId = rs.getString("jobid");
					Array pacsArray = rs.getArray("pacs");
					Timestamp updated = rs.getTimestamp("updated");
					// getArray returns the SQL array as an Object[], which is copied into a
					// String[]; toArray throws ArrayStoreException if an element is not a String.
					String[] pacs = Arrays.stream((Object[]) pacsArray.getArray()).toArray(String[]::new);
					String prac = rs.getString("prac");
					// Reads updatedby through the alias zam set in the query.
					String zam = rs.getString("zam");
					String mode = rs.getString("mode");
					PatientImportEntry entry = new PatientImportEntry(jobId, pacs, updated, prac, zam, mode);
					result.add(entry);
				}
			}
		}
		return result;
	}

	@Override
	public void documentDeleteDocument(Connection con, String key) throws SQLException {
		// Removes one cache entry by key; a key with no entry is not an error.
		String sql = "DELETE FROM integration.documentcache WHERE docid=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, key);
			st.executeUpdate();
		}
	}

	@Override
	public void documentSetDocument(Connection con, String key, String document) throws SQLException {
		String sql;
		// Upsert keyed by docid: storing under an existing key replaces the document and refreshes
		// its updated time, which restarts its age for documentGetDocument.
		if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
			sql = "INSERT INTO integration.documentcache (docid,doc,updated) VALUES (?,?,?) ON CONFLICT (docid) DO UPDATE SET doc=excluded.doc, updated=excluded.updated";
		} else {
			sql = "MERGE INTO integration.documentcache (docid,doc,updated) KEY (docid) VALUES (?,?,?)";
		}
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, key);
			st.setString(2, document);
			st.setTimestamp(3, Timestamp.valueOf(nowGenerator.now()));
			st.executeUpdate();
		} finally {
			st.close();
		}
	}

	@Override
	public String documentGetDocument(Connection con, String key, int maxAgeMinutes) throws SQLException {
		// The cutoff is computed from the injected clock, the same one that stamped updated in
		// documentSetDocument.
		LocalDateTime now = nowGenerator.now();
		// With maxAgeMinutes 30 the cutoff is now minus 30 minutes; with 0 it is now itself, so
		// only entries stamped later than the current clock would pass.
		LocalDateTime oldestPossible = now.minusMinutes(maxAgeMinutes);
		// The comparison is strict, so an entry stamped exactly at the cutoff counts as expired
		// and null is returned.
		String sql = "SELECT doc FROM integration.documentcache WHERE docid=? AND updated>?";

		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, key);
			st.setTimestamp(2, Timestamp.valueOf(oldestPossible));
			try (ResultSet rs = st.executeQuery()) {
				List<String> documentList = SqlBuilderHelper.fetchPlain0(rs, "doc");
				if (documentList.size() > 0) {
					return documentList.get(0);
				} else {
					return null;
				}
			}
		}
	}

	@Override
	public void commitPatientImport(Connection con, String integrationSystem, String jobId) throws SQLException {
		// Setting imported removes the job from getPatientImportJobs and getCountNotImportedJobs
		// and lets getDateLastImportedJobs see it.
		String sql = "UPDATE integration.patientimport SET imported=? WHERE integrationsystem=? AND jobid=?";
		PreparedStatement st = con.prepareStatement(sql);
		try {
			// Every row carrying this job id in the integration system is stamped with the same
			// time.
			st.setTimestamp(1, Timestamp.valueOf(nowGenerator.now()));
			st.setString(2, integrationSystem);
			st.setString(3, jobId);
			st.executeUpdate();
		} finally {
			st.close();
		}
	}

	@Override
	public Long getCountNotImportedJobs(Connection con, String integrationName, String prac, String workplaceId) throws SQLException {
		Long result = null;
		// COUNT without GROUP BY always yields one row, so the result is the count, zero when
		// nothing is pending, and stays null only if no row comes back.
		String sql = "SELECT COUNT(jobid) AS jobcount FROM integration.patientimport WHERE integrationsystem=? AND prac=? AND workplaceid=? AND imported IS NULL";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationName);
			st.setString(2, prac);
			st.setString(3, workplaceId);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					result = rs.getLong("jobcount");
				}
			}
		}
		return result;
	}

	@Override
	public LocalDateTime getDateLastImportedJobs(Connection con, String integrationSystem, String prac, String workplaceId)
			throws SQLException {
		LocalDateTime result = null;
		// Sorts by the job's creation time (updated), not by imported, so the result is the import
		// time of the most recently created job that has been imported.
		String sql =
				"SELECT imported FROM integration.patientimport WHERE integrationsystem=? AND prac=? AND workplaceid=? AND imported IS NOT NULL ORDER BY updated DESC LIMIT 1;";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, prac);
			st.setString(3, workplaceId);
			try (ResultSet rs = st.executeQuery()) {
				// LIMIT 1 means the loop runs at most once; with no imported job the result stays
				// null.
				while (rs.next()) {
					Timestamp imported = rs.getTimestamp("imported");
					result = imported.toLocalDateTime();
				}
			}
		}
		return result;
	}

	@Override
	public void documentClearCacheAll(Connection con) throws SQLException {
		// Empties the whole document cache for all keys in one statement.
		String sql = "TRUNCATE TABLE integration.documentcache;";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.executeUpdate();
		}
	}

	@Override
	public void documentClearCache(Connection con, String prefix) throws SQLException {
		String sql = "DELETE FROM integration.documentcache WHERE docid LIKE ?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			// The prefix becomes a LIKE pattern: prefix abc matches abc and abc1. Any % or _
			// inside the prefix also act as wildcards, and a null prefix becomes the text null%
			// through string concatenation.
			st.setString(1, prefix + "%");
			st.executeUpdate();
		}
	}

	@Override
	public int removeUser(Connection con, String integrationSystem, String selectedZam) throws SQLException {
		// Runs the same DELETE as removeUserApiKey, removing the doctor row for the zam.
		String sql = "DELETE FROM integration.doctor WHERE integrationsystem=? AND zam=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, selectedZam);
			return st.executeUpdate();
		}
	}

	@Override
	public void removeLicenceProblemDate(Connection con, String integrationName) throws SQLException {
		// The manifest key is derived from the integration name by ServerHelper, so each
		// integration has its own entry.
		String property = ServerHelper.licenceProblemDateKey(integrationName);
		String sql = "DELETE FROM integration.manifest WHERE property=?";
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, property);
			st.executeUpdate();
		} finally {
			st.close();
		}
	}



	@Override
	public String insertLicenceProblemDate(Connection con, String integrationName) throws SQLException {
		String property = ServerHelper.licenceProblemDateKey(integrationName);
		LocalDateTime now = nowGenerator.now();
		// Formats the clock time to whole seconds with a literal T between date and time, without
		// zone or fraction.
		DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		String result = formater.format(now);
		String sql;
		// On the upsert path an existing entry wins (DO NOTHING), so the first stored date stays;
		// the H2 path is a plain INSERT with quoted column names.
		if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
			sql = "INSERT INTO integration.manifest (property,value) VALUES (?,?) ON CONFLICT (property) DO NOTHING";
		} else {
			sql = "INSERT INTO integration.manifest (\"property\",\"value\") VALUES (?,?)";
		}
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, property);
			st.setString(2, result);
			st.executeUpdate();
		} finally {
			st.close();
		}
		// Returns the newly formatted time whether or not the row was written, so it can differ
		// from what getLicenceProblemDate then reads.
		return result;
	}

	@Override
	public String getLicenceProblemDate(Connection con, String integrationName) throws SQLException {
		String property = ServerHelper.licenceProblemDateKey(integrationName);
		// Reads the stored text as is; callers parse it if they need a date.
		String sql = "SELECT \"value\" FROM integration.manifest WHERE \"property\"=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, property);
			try (ResultSet rs = st.executeQuery()) {
				List<String> valueList = SqlBuilderHelper.fetchPlain0(rs, "value");
				if (valueList.size() > 0) {
					return valueList.get(0);
				} else {
					return null;
				}
			}
		}
	}

	@Override
	public String getLicenceDemoDate(Connection con, String integrationName) throws SQLException {
		// Same lookup as getLicenceProblemDate with the demo-date key; null means no entry.
		String property = ServerHelper.licenceDemoDateKey(integrationName);
		String sql = "SELECT \"value\" FROM integration.manifest WHERE \"property\"=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, property);
			try (ResultSet rs = st.executeQuery()) {
				List<String> valueList = SqlBuilderHelper.fetchPlain0(rs, "value");
				if (valueList.size() > 0) {
					return valueList.get(0);
				} else {
					return null;
				}
			}
		}
	}

	@Override
	public String getLicenceOff(Connection con, String integrationName) throws SQLException {
		// Returns the stored text for the licence-off key unchanged, or null if absent.
		String property = ServerHelper.licenceOffKey(integrationName);
		String sql = "SELECT \"value\" FROM integration.manifest WHERE \"property\"=?";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, property);
			try (ResultSet rs = st.executeQuery()) {
				List<String> valueList = SqlBuilderHelper.fetchPlain0(rs, "value");
				if (valueList.size() > 0) {
					return valueList.get(0);
				} else {
					return null;
				}
			}
		}
	}

	@Override
	public Map<String, JSONObject> getPatientSyncInfos(Connection con, String integrationSystem) throws SQLException {
		// Only pracs whose autoupdate value is greater than zero are listed, so setAutoupdate with
		// 0 or a negative number takes a prac out of this result.
		String sql =
				"SELECT autoupdate.prac, autoupdate.zam FROM integration.autoupdate WHERE autoupdate.integrationsystem=? AND autoupdate.autoupdate>0;";

		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			try (ResultSet rs = st.executeQuery()) {
				// The map is built around the prac column.
				return SqlBuilderHelper.fetchSingle0(rs, "prac");
			}
		}
	}

	public Map<String, JSONObject> getManifestInfos(Connection connection, String integrationName) throws SQLException {
		// Builds the three per-integration manifest keys exactly as the single getters do, so one
		// query covers all three entries.
		String licenceproblemdateKey = ServerHelper.licenceProblemDateKey(integrationName);
		String licenceOffKey = ServerHelper.licenceOffKey(integrationName);
		String licencedemodateKey = ServerHelper.licenceDemoDateKey(integrationName);
		// Only the value column is selected, so the rows carry no property name.
		String sqlget =
				"SELECT \"value\" FROM integration.manifest WHERE \"property\" IN (?,?,?)";
		
		try (PreparedStatement st = connection.prepareStatement(sqlget)) {
			st.setString(1, licenceproblemdateKey);
			st.setString(2, licenceOffKey);
			st.setString(3, licencedemodateKey);
			try (ResultSet rs = st.executeQuery()) {
				// The map is built from the value column.
				return SqlBuilderHelper.fetchSingle0(rs, "value");
			}
		}
	}

	@Override
	public int setDoctorId(Connection con, String integrationSystem, String zam, String tokenHash, String doctorId) throws SQLException {
		String sql;
		// Keyed by integration system and token hash, so a token hash holds one cloud doctor id
		// and a later call replaces it.
		if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
			sql = "INSERT INTO integration.doctorcloud (integrationsystem,tokenhash,doctorid,updatedby,updated) VALUES (?,?,?,?,?) ON CONFLICT (integrationsystem,tokenhash) DO UPDATE SET doctorid=excluded.doctorid, updatedby=excluded.updatedby, updated=excluded.updated";
		} else {
			sql =
					"MERGE INTO integration.doctorcloud (integrationsystem,tokenhash,doctorid,updatedby,updated) KEY (integrationsystem,tokenhash) VALUES (?,?,?,?,?)";
		}
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, integrationSystem);
			st.setString(2, tokenHash);
			st.setString(3, doctorId);
			// zam is stored as updatedby; rlookupDoctorIds and getAssignedDoctorId reach the zam
			// through the doctor table via the token hash instead.
			st.setString(4, zam);
			st.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	@Override
	public String insertLicenceDemoDate(Connection con, String integrationName) throws SQLException {
		String property = ServerHelper.licenceDemoDateKey(integrationName);
		LocalDateTime now = nowGenerator.now();
		// Same formatting and first-writer-wins insert as insertLicenceProblemDate, under the
		// demo-date key.
		DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		String result = formater.format(now);
		String sql;
		if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
			sql = "INSERT INTO integration.manifest (property,value) VALUES (?,?) ON CONFLICT (property) DO NOTHING";
		} else {
			sql = "INSERT INTO integration.manifest (\"property\",\"value\") VALUES (?,?)";
		}
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, property);
			st.setString(2, result);
			st.executeUpdate();
		} finally {
			st.close();
		}
		// The returned text is the current clock time even when an existing entry was kept.
		return result;
	}



	@Override
	public int setAutoupdate(Connection con, String integrationSystem, String prac, String zam, int autoupdate) throws SQLException {
		String sql;
		// Keyed by integration system and prac; a later call replaces zam and the autoupdate value
		// for that prac.
		if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
			sql = "INSERT INTO integration.autoupdate (integrationsystem,prac,zam,autoupdate,updated) VALUES (?,?,?,?,?) ON CONFLICT (integrationsystem, prac) DO UPDATE SET zam=excluded.zam, autoupdate=excluded.autoupdate, updated=excluded.updated";
		} else {
			sql =
					"MERGE INTO integration.autoupdate (integrationsystem,prac,zam,autoupdate,updated) KEY (integrationsystem,prac) VALUES (?,?,?,?,?)";
		}
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, integrationSystem);
			st.setString(2, prac);
			st.setString(3, zam);
			// The integer is stored as given; getPatientSyncInfos treats only values above zero as
			// enabled.
			st.setInt(4, autoupdate);
			st.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}

	@Override
	public void setPatientProblem(Connection con, String integrationSystem, String prac, String zam, String pac, String workplaceId,
			String patientId, JSONObject problem, Timestamp updated, String sortKey, String jobid) throws SQLException {
		String sql;
		// Keyed like the patient table, so each pac and workplace keeps only its latest problem
		// and the job that produced it.
		if (!InArrayOperatorBuilderFactory.isH2Databse(con)) {
			sql =
					"INSERT INTO integration.patientproblem (integrationsystem,pac,workplaceid,patientid,updated,updatedby,problem,reftime,sortkey,jobid) VALUES (?,?,?,?,?,?,?,?,?,?) ON CONFLICT (integrationsystem,pac,workplaceid) DO UPDATE SET patientid=excluded.patientid, updated=excluded.updated, updatedby=excluded.updatedby, problem=excluded.problem, reftime=excluded.reftime, sortkey=excluded.sortkey, jobid=excluded.jobid;";
		} else {
			sql =
					"MERGE INTO integration.patientproblem (integrationsystem,pac,workplaceid,patientid,updated,updatedby,problem,reftime,sortkey,jobid) KEY (integrationsystem,pac,workplaceid) VALUES (?,?,?,?,?,?,?,?,?,?)";
		}
		PreparedStatement st = con.prepareStatement(sql);
		try {
			st.setString(1, integrationSystem);
			st.setString(2, pac);
			st.setString(3, workplaceId);
			st.setString(4, patientId);
			st.setTimestamp(5, Timestamp.valueOf(nowGenerator.now()));
			st.setString(6, zam);
			// The problem JSON is stored as text; getPatientProblems parses it back into a
			// JSONObject.
			st.setString(7, problem.toString());
			// The caller's updated time becomes reftime, which is compared with
			// patientupdate.reftime when problems are read.
			st.setTimestamp(8, updated);
			st.setString(9, sortKey);
			st.setString(10, jobid);
			st.executeUpdate();
		} finally {
			st.close();
		}
	}

	@Override
	public List<JSONObject> getPatientProblems(Connection con, String integrationSystem, String prac) throws SQLException {
		String sql =
				"SELECT patientproblem.pac, patientproblem.problem FROM integration.patientproblem JOIN integration.workplace ON workplace.integrationsystem=patientproblem.integrationsystem AND workplace.workplaceid=patientproblem.workplaceid LEFT OUTER JOIN integration.patient ON patient.integrationsystem=patientproblem.integrationsystem AND patient.pac=patientproblem.pac AND patient.workplaceid=patientproblem.workplaceid LEFT OUTER JOIN integration.patientupdate ON patientupdate.integrationsystem=patientproblem.integrationsystem AND patientupdate.pac=patientproblem.pac AND patientupdate.workplaceid=patientproblem.workplaceid LEFT OUTER JOIN integration.patientimport ON patientimport.integrationsystem=patientproblem.integrationsystem AND patientimport.jobid=patientproblem.jobid WHERE ((patient.patientid IS NOT NULL AND patientimport.mode IN ('U','S') AND (patientupdate.reftime IS NULL OR patientupdate.reftime<patientproblem.reftime)) OR patient.patientid IS NULL) AND patientproblem.integrationsystem=? AND workplace.prac=? ORDER BY patientproblem.sortkey; ";
		List<JSONObject> result = new ArrayList<JSONObject>();
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, prac);
			// Results follow the sortkey stored with each problem.
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					String pac = rs.getString("pac");
					String problem = rs.getString("problem");
					// Throws a JSONException if a stored problem text is not a JSON object.
					JSONObject problemJson = new JSONObject(problem);
					JSONObject item = new JSONObject();
					item.put("pac", pac);
					item.put("problem", problemJson);
					result.add(item);
				}
			}
		}
		return result;
	}

	@Override
	public JSONObject getLastImportParameters(Connection con, String integrationSystem, String prac) throws SQLException {
		// Only jobs with mode 'I' count here, and the newest by creation time wins; null means no
		// such job.
		String sql =
				"SELECT patientimport.range, patientimport.invitation FROM integration.patientimport JOIN integration.workplace ON workplace.integrationsystem=patientimport.integrationsystem AND workplace.prac=patientimport.prac AND workplace.workplaceid=patientimport.workplaceid WHERE patientimport.integrationsystem=? AND patientimport.prac=? AND patientimport.mode='I' ORDER BY patientimport.updated DESC LIMIT 1;";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationSystem);
			st.setString(2, prac);
			try (ResultSet rs = st.executeQuery()) {
				List<JSONObject> rows = SqlBuilderHelper.fetch0(rs);
				if (!rows.isEmpty()) {
					return rows.get(0);
				} else {
					return null;
				}
			}
		}
	}

	@Override
	public Timestamp getLastSyncTime(Connection con, String integrationName, String prac) throws SQLException {
		Timestamp result = null;
		// Unlike getLastImportParameters, any mode counts, and the time returned is the job's
		// creation time, not its import time.
		String sql =
				"SELECT patientimport.updated FROM integration.patientimport JOIN integration.workplace ON workplace.integrationsystem=patientimport.integrationsystem AND workplace.prac=patientimport.prac AND workplace.workplaceid=patientimport.workplaceid WHERE patientimport.integrationsystem=? AND patientimport.prac=? ORDER BY patientimport.updated DESC LIMIT 1;";
		try (PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, integrationName);
			st.setString(2, prac);
			try (ResultSet rs = st.executeQuery()) {
				// LIMIT 1 makes this loop run at most once; the result stays null when no job
				// exists for the prac.
				while (rs.next()) {
					result = rs.getTimestamp("updated");
				}
			}
		}
		return result;
	}

}
