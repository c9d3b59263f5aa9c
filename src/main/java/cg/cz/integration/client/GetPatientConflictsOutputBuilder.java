package cg.cz.integration.client;

import cg.cz.integration.server.meddi.pojo.FoundBadRequest;
import cg.cz.integration.server.meddi.pojo.IPatientImportProblem;

import org.json.JSONArray;
import org.json.JSONObject;

/** Import problems of the patients of a workplace: each one with the AIS patient and, for a collision, the conflicting MEDDI patients.
 */
public class GetPatientConflictsOutputBuilder extends GenericOutputBuilder
{
	public void appendConflict(IPatientImportProblem problem, ImportPatientOutputBuilder conflict)
	{
		JSONArray jsonArray = json.optJSONArray("conflicts");
		if (jsonArray == null)
		{
			jsonArray = new JSONArray();
			json.put("conflicts", jsonArray);
		}
		JSONObject item = conflict.build();
		item.put("pac", problem.getPacId());
		item.put("type", problem.getType());
		if (problem instanceof FoundBadRequest)
		{
			item.put("problem", ((FoundBadRequest)problem).getProblem());
		}
		jsonArray.put(item);
	}

	/** Marks whether the conflicting MEDDI patient is alike the AIS patient. */
	public static void setSimilar(ConflictPatientBuilder conflictPatient, boolean similar)
	{
		conflictPatient.build().put("similar", similar);
	}
}
