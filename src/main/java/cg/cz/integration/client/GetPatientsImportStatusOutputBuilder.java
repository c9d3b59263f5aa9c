/*
 * Builds the patientsImportStatus object that reports on the background patient import. It
 * combines the count, date and range passed in with progress state read from an
 * IBackgroundJobProgressStatus. Both the main job and the new-request job contribute a progress
 * message and a last exception. The finished object is stored back under the patientsImportStatus
 * key.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.IBackgroundJobProgressStatus;
import cg.cz.integration.server.meddi.posters.GetPatientsImportStatusPoster;
import cg.cz.support.JSONHelper;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

public class GetPatientsImportStatusOutputBuilder extends GenericOutputBuilder
{

	public void setPatientsImportStatus(Long countNotImportedJobs,
		LocalDateTime dateLastImportedJobs,
		IBackgroundJobProgressStatus backgroundJobProgressStatus,
		GetPatientsImportStatusPoster.AutoUpdateStatus autoUpdateStatus,
		String lastImportRange)
	{
		// Reusing an existing object keeps any keys that an earlier call wrote; this call
		// overwrites only the keys it sets.
		JSONObject patientsImportStatus = json.optJSONObject("patientsImportStatus");
		if (patientsImportStatus == null)
		{
			patientsImportStatus = new JSONObject();
		}
	
		// backgroundJobProgressStatus must not be null. Its last exception sets the error flag
		// and, further down, both message and lastException, which carry the same text as long as
		// the exception does not change between the two reads.
		Exception ex = backgroundJobProgressStatus.getLastException();
		patientsImportStatus.put("error", ex != null);

		boolean inProgress = backgroundJobProgressStatus.inProgress();
		patientsImportStatus.put("inProgress", JSONHelper.NormalizeNull(inProgress));

		patientsImportStatus.put("message", JSONHelper.NormalizeNull((ex != null) ? ex.getMessage() : null));
		
		patientsImportStatus.put("countNotImportedJobs", JSONHelper.NormalizeNull(countNotImportedJobs));

		String dateLastImportedJobsText = null;
		if (dateLastImportedJobs != null)
		{
			// Whole seconds and no zone, the same pattern as the doctor response, so both
			// responses write this date in one format.
			DateTimeFormatter formater = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			dateLastImportedJobsText = formater.format(dateLastImportedJobs);
		}

		patientsImportStatus.put("dateLastImportedJobs", JSONHelper.NormalizeNull(dateLastImportedJobsText));

		String progressMessage = backgroundJobProgressStatus.getProgressMessage();
		patientsImportStatus.put("progressMessage", JSONHelper.NormalizeNull(progressMessage));

		patientsImportStatus.put("lastImportRange", JSONHelper.NormalizeNull(lastImportRange));

		Exception lastException = backgroundJobProgressStatus.getLastException();
		patientsImportStatus.put("lastException", JSONHelper.NormalizeNull((lastException != null) ? lastException.getMessage() : null));


		String newRequestProgressMessage = backgroundJobProgressStatus.getNewRequestProgressMessage();
		patientsImportStatus.put("newRequestProgressMessage", JSONHelper.NormalizeNull(newRequestProgressMessage));

		Exception newRequestLastException = backgroundJobProgressStatus.getNewRequestLastException();
		patientsImportStatus.put("newRequestLastException", JSONHelper.NormalizeNull((newRequestLastException != null) ? newRequestLastException.getMessage() : null));

		// The auto-update status is stored after passing through JSONHelper.NormalizeNull, like
		// the other nullable values.
		patientsImportStatus.put("autoUpdateStatus", JSONHelper.NormalizeNull(autoUpdateStatus));

		
		
		json.put("patientsImportStatus", patientsImportStatus);
	}
}
