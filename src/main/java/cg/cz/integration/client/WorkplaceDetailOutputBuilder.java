/*
 * Copies a MEDDI workplace into the answer as id, name and parent workplace id, and keeps the raw
 * workplace under "meddi".
 */
package cg.cz.integration.client;

import cg.cz.integration.GenericBuilder;
import cg.cz.integration.server.meddi.dto.WorkspaceWrapper;
import cg.cz.support.JSONHelper;

/** The MEDDI workplace mapped to the AIS workplace (prac).
 */
public class WorkplaceDetailOutputBuilder extends GenericBuilder
{
	public void importFromMeddiWorkplace(WorkspaceWrapper workplace)
	{
		json.put("id", JSONHelper.NormalizeNull(workplace.getId()));
		json.put("name", JSONHelper.NormalizeNull(workplace.getName()));
		// A top-level workplace with no parent still gets the key, as NormalizeNull of whatever
		// the wrapper returns.
		json.put("parentWorkplaceId", JSONHelper.NormalizeNull(workplace.getParentWorkplaceId()));
		json.put("meddi", workplace.toJson());
	}
}
