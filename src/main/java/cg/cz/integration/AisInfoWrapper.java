/*
 * Holds one JSON item of the AIS list as it came; it adds nothing to GenericWrapper.
 */
package cg.cz.integration;

import cg.cz.integration.client.GenericWrapper;

import org.json.JSONObject;

/** One item of GetAisList.
 */
public class AisInfoWrapper extends GenericWrapper {

	public AisInfoWrapper(JSONObject json) {
		super(json);
	}
}
