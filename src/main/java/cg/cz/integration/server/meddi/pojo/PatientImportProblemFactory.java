/*
 * Turns one error response from a patient import into an IPatientImportProblem. It reads the
 * numeric "status" and picks a problem type by that code. 409 becomes a FoundCollision with sorted
 * conflicting user ids, and 400 and 422 become a FoundBadRequest with a message. Any other code,
 * including a missing status, becomes a FoundUnexpectedError. Every created problem is logged.
 */
package cg.cz.integration.server.meddi.pojo;

import cg.cz.integration.server.meddi.dto.ImportPatientsBadRequestOutputWrapper;
import cg.cz.integration.server.meddi.dto.ImportPatientsConflictOutputWrapper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatientImportProblemFactory {
    private static final Logger logger = LoggerFactory.getLogger(PatientImportProblemFactory.class);

    public IPatientImportProblem create(String pac, JSONObject problem) {
        int statusCode = determineStatusCode(problem);
        IPatientImportProblem result;
        // optJSONObject returns null when "data" is absent or is not an object. Only the 409 and
        // 400 wrappers receive this value.
        JSONObject inputData = problem.optJSONObject("data");
        switch(statusCode) {
            case 409: {
                ImportPatientsConflictOutputWrapper data = new ImportPatientsConflictOutputWrapper(inputData);
                Integer conflictCount = data.getConflictCount();
                // Sorting in natural String order makes the array independent of response order,
                // so ["b","a"] becomes ["a","b"].
                String[] patientIds = data.getConflictPatientStream()
                        .map(p->p.getUser().getId())
                        .sorted()
                        .toArray(String[]::new);
                result = new FoundCollision(pac, conflictCount, patientIds);
                break;
            }
            case 422: {
                String errorText = "Nepodařila se aktualizace kmenových osobních údajů v systému MEDDI";
                result = new FoundBadRequest(pac, errorText);
                break;
            }
            case 400: {
                ImportPatientsBadRequestOutputWrapper data = new ImportPatientsBadRequestOutputWrapper(inputData);
                // Messages are joined with a bare comma, so two errors "x" and "y" give the text
                // "x,y".
                String errorText = String.join(",", data.getErrorStream()
                        .map(e -> e.getMessage())
                        .toArray(String[]::new));
                result = new FoundBadRequest(pac, errorText);
                break;
            }
            default:{
                result = new FoundUnexpectedError(pac);
                break;
            }
        }
        logger.info(String.format("problem:%s", result));
        return result;
    }

    private int determineStatusCode(JSONObject problem) {
        // optInt yields 0 when "status" is missing or not numeric, and 0 lands in the default
        // branch.
        int result = problem.optInt("status", 0);
        logger.info(String.format("status:%d", result));
        return result;
    }
}
