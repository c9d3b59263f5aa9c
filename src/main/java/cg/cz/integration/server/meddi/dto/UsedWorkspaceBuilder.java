/*
 * Builds a workspace JSON object from a WorkspaceWrapper's name and id, and can merge in the usage
 * fields read from a UsedWorkspaceWrapper.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.GenericBuilder;

public class UsedWorkspaceBuilder extends GenericBuilder {

	public UsedWorkspaceBuilder(WorkspaceWrapper workspace) {
		json.put("name", workspace.getName());
		json.put("id", workspace.getId());
	}
	
	/**
	 * With a null usedWorkspace the result holds only name and id.
	 */
	public static UsedWorkspaceBuilder combine(WorkspaceWrapper workspace, UsedWorkspaceWrapper usedWorkspace) {
		UsedWorkspaceBuilder result = new UsedWorkspaceBuilder(workspace);
		if (usedWorkspace != null) {
			result.appendUsedWorkspace(usedWorkspace);
		}
		return result;
	}

	public void appendUsedWorkspace(UsedWorkspaceWrapper usedWorkspace) {
		if (usedWorkspace != null) {
			json.put("prac", usedWorkspace.getPrac());
			json.put("updated", usedWorkspace.getUpdated());
			// The key written here is "updatedBy", while UsedWorkspaceWrapper reads "updatedby".
			json.put("updatedBy", usedWorkspace.getUpdatedBy());
		}
	}

	
}
