/*
 * Answer of a patient invitation. It stores the raw MEDDI answer under meddi and, when that answer
 * reports an error, sets the error flag and that message.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.dto.InvitePatientOutputWrapper;
import cg.cz.support.JSONHelper;

public class InvitePatientOutputBuilder extends GenericOutputBuilder
{

	public void setMeddi(InvitePatientOutputWrapper invitePatientOutputWrapper)
	{
		json.put("meddi", JSONHelper.NormalizeNull(invitePatientOutputWrapper.toJson()));
		String error = invitePatientOutputWrapper.getError();
		if (error != null)
		{
			setError(true);
			setMessage(error);
		}
	}
}
