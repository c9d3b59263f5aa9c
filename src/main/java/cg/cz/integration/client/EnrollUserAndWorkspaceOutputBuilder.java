/*
 * Extends the doctor response with enrollment results: invitation, workplace mapping and user
 * status values, plus two lists of workplaces that can be assigned. Each list is created in the
 * json object on its first append and grows with every later append. Repeated calls therefore add
 * entries rather than replacing them.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.dto.UsedWorkspaceBuilder;
import cg.cz.integration.server.meddi.dto.WorkspaceWrapper;
import cg.cz.support.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnrollUserAndWorkspaceOutputBuilder extends GetDoctorOutputBuilder
{

	public void setInvitationStatus(InvitationStatusOutputBuilder builder)
	{
		json.put("invitationstatus", JSONHelper.NormalizeNull(builder.build()));
	}

	public void setWorkplaceMappingStatus(String value)
	{
		json.put("workplacemappingstatus", JSONHelper.NormalizeNull(value));
	}

	public void appendAvailableWorkplacesForAssign(WorkspaceWrapper[] workspaceWrappers)
	{
		// Each wrapper becomes one {id, name} entry through appendAvailableWorkplaceForAssign. A
		// null array throws NullPointerException in the loop.
		for (WorkspaceWrapper workspaceWrapper : workspaceWrappers)
		{
			appendAvailableWorkplaceForAssign(workspaceWrapper.getId(), workspaceWrapper.getName());
		}
	}

	public void appendUsedWorkplacesForAssign(UsedWorkspaceBuilder[] usedWorkspaceBuilders)
	{
		for (UsedWorkspaceBuilder usedWorkspaceBuilder : usedWorkspaceBuilders)
		{
			appendUsedWorkplaceForAssign(usedWorkspaceBuilder);
		}
	}

	public void setUserStatus(String value)
	{
		json.put("userstatus", JSONHelper.NormalizeNull(value));
	}

	public void appendUsedWorkplaceForAssign(UsedWorkspaceBuilder usedWorkspaceBuilder)
	{
		// The array already stored under this key is reused, so entries from earlier calls stay;
		// only the first call creates and stores it.
		JSONArray jsonArray = json.optJSONArray("usedworkplaceforassign");
		if (jsonArray == null)
		{
			jsonArray = new JSONArray();
			json.put("usedworkplaceforassign", jsonArray);
		}
		
		jsonArray.put(usedWorkspaceBuilder.build());
	}
	
	public void appendAvailableWorkplaceForAssign(String id, String name)
	{
		JSONArray jsonArray = json.optJSONArray("availableworkplacesforassign");
		if (jsonArray == null)
		{
			jsonArray = new JSONArray();
			json.put("availableworkplacesforassign", jsonArray);
		}
		
		// Only id and name are kept, and duplicates are not filtered: two workspaces with the same
		// id give two entries.
		JSONObject workspaceObject = new JSONObject();
		workspaceObject.put("id", JSONHelper.NormalizeNull(id));
		workspaceObject.put("name", JSONHelper.NormalizeNull(name));
		
		jsonArray.put(workspaceObject);
		
	}
}
