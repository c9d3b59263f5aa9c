package cg.cz.integration.client;

import cg.cz.integration.GenericBuilder;
import cg.cz.support.JSONHelper;

/** Base of the answers to the AIS: error flag and message.
 */
public class GenericOutputBuilder extends GenericBuilder
{
	public void setError(boolean error)
	{
		json.put("error", error);
	}

	public void setMessage(String message)
	{
		json.put("message", JSONHelper.NormalizeNull(message));
	}

	public void fromException(Exception ex)
	{
		setError(true);
		setMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
	}
}
