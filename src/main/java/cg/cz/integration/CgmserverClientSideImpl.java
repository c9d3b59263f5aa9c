/*
 * Serves ICgmserver queries from JSON handed in up front instead of calling a server. create reads
 * usersJson, patientJson, zam and pac from one input object and reshapes them into response-like
 * objects. Each query method then wraps the stored object without looking at its arguments.
 * GetPacs, GetPacsIV and GetUpdatedPacs all wrap the same patient object.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUsersInputBuilder;
import cg.cz.integration.g2ais.dto.GetUsersOutputWrapper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Client-side ICgmserver answering from preloaded JSON values.
 */
public class CgmserverClientSideImpl implements ICgmserver {

	private final JSONObject usersJson;
	private final JSONObject patientJson;
	
	public CgmserverClientSideImpl(JSONObject usersJson, JSONObject patientJson) {
		this.usersJson = usersJson;
		this.patientJson = patientJson;
		
	}
	
	public static ICgmserver create(JSONObject inputJson)
	{
		String zam = inputJson.optString("zam");
		JSONObject usersJson = inputJson.optJSONObject("usersJson");
		JSONObject patientJson = inputJson.optJSONObject("patientJson");
		final ICgmserver result;
		// With neither section present, no instance is made and null is returned; with only one
		// present, the other stored object is null.
		if (usersJson == null && patientJson == null) {
			result = null;
		} else {
			JSONObject p = generatePatientJson(inputJson, patientJson);
			JSONObject u = generateUsersJson(inputJson, usersJson, zam);
			result = new CgmserverClientSideImpl(u,p);
		}
		return result;
	}

	private static JSONObject generateUsersJson(JSONObject inputJson, JSONObject usersJson, String zam) {
		JSONObject result = null;
		if (usersJson != null) {
			String record = usersJson.optString("record");
			if (record != null) {
				result = new JSONObject();
				// An empty or missing zam leaves the record as given. Otherwise the first
				// pipe-separated field is replaced, so record a|b|c with zam X becomes X|b|c.
				// Because split drops trailing empty pieces, a record ending in a pipe loses that
				// pipe.
				if ((zam != null) && (zam.length() > 0)) {
					String[] pieces = record.split("\\|");
					if (pieces.length > 0) {
						pieces[0] = zam;
						record = String.join("|", pieces);
					}
				}
				result.put("result", record);
			}
		}
		return result;
	}

	private static JSONObject generatePatientJson(JSONObject inputJson, JSONObject patientJson) {
		final JSONObject p;
		if (patientJson != null) {
			JSONObject j = new JSONObject();
			// getString throws a JSONException when pac is missing, so a patient section needs a
			// pac value beside it. The result holds a one-element array of {id, patient}.
			j.put("id", inputJson.getString("pac"));
			j.put("patient", patientJson);
			JSONArray a = new JSONArray();
			a.put(j);
			p = new JSONObject();
			p.put("","");
			p.put("result",a);
		} else {
			p = null;
		}
		return p;
	}

	@Override
	public GetUsersOutputWrapper GetUsers(ICgmserverTenantDatabase inputParams,
			GetUsersInputBuilder input) throws IOException {
		GetUsersOutputWrapper result = new GetUsersOutputWrapper(this.usersJson);
		return result;
	}

	@Override
	public GetPacsIVOutputWrapper GetPacsIV(ICgmserverTenantDatabase tenant,
			GetPacsIVInputBuilder input) throws IOException {
		GetPacsIVOutputWrapper result = new GetPacsIVOutputWrapper(this.patientJson);
		return result;
	}

	@Override
	public GetPacsOutputWrapper GetPacs(ICgmserverTenantDatabase tenant, GetPacsInputBuilder input)
			throws IOException {
		GetPacsOutputWrapper result = new GetPacsOutputWrapper(this.patientJson);
		return result;
	}

	@Override
	public GetUpdatedPacsOutputWrapper GetUpdatedPacs(ICgmserverTenantDatabase tenant,
			GetUpdatedPacsInputBuilder input) throws IOException {
		GetUpdatedPacsOutputWrapper result = new GetUpdatedPacsOutputWrapper(this.patientJson);
		return result;
	}

}
