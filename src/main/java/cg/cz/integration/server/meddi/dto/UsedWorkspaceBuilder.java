package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;

public class UsedWorkspaceBuilder extends GenericBuilder {

	public UsedWorkspaceBuilder(WorkspaceWrapper w) {
		json.put("name", w.getName());
		json.put("id", w.getId());
	}
	
	public static UsedWorkspaceBuilder combine(WorkspaceWrapper w, UsedWorkspaceWrapper j) {
		UsedWorkspaceBuilder result = new UsedWorkspaceBuilder(w);
		if (j != null) {
			result.appendUsedWorkspace(j);
		}
		return result;
	}

	public void appendUsedWorkspace(UsedWorkspaceWrapper u) {
		if (u != null) {
			json.put("prac", u.getPrac());
			json.put("updated", u.getUpdated());
			json.put("updatedBy", u.getUpdatedBy());
		}
	}

	
}
