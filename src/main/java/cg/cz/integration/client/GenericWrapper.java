package cg.cz.integration.client;

import org.json.JSONObject;

/** Base of the wrappers reading JSON documents.
 */
public class GenericWrapper
{
	protected final JSONObject json;

	public GenericWrapper(JSONObject json)
	{
		this.json = json;
	}

	public JSONObject toJson()
	{
		return json;
	}

	@Override
	public String toString()
	{
		return String.valueOf(json);
	}
}
