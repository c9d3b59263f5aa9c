package cg.cz.integration;

import org.json.JSONObject;

/** Base of the builders of JSON documents.
 */
public class GenericBuilder {

	protected final JSONObject json = new JSONObject();

	public JSONObject build() {
		return json;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
