/*
 * Reads a link of a MEDDI resource as its rel and href strings, and builds the link streams that
 * the other wrappers expose.
 */
package cg.cz.integration.server.meddi.dto;

import cg.cz.integration.client.GenericInputWrapper;
import cg.cz.support.JSONArrays;

import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Link of a MEDDI resource: rel and href.
 */
public class LinkWrapper extends GenericInputWrapper {

	public LinkWrapper(JSONObject json) {
		super(json);
	}

	public String getRel() {
		return json.optString("rel");
	}

	public String getHref() {
		return json.optString("href");
	}

	public static Stream<LinkWrapper> streamOf(JSONArray links) {
		Stream<LinkWrapper> result;
		// A missing links array gives an empty stream, so every getLinksStream caller can stream
		// links without a null check.
		if (links != null) {
			result = JSONArrays.JSONObjectStream(links).map(LinkWrapper::new);
		} else {
			result = Stream.empty();
		}
		return result;
	}
}
