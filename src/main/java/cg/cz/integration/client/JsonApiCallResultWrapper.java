/*
 * Parses a MEDDI HTTP response into a JSON document and keeps its status code. It fails with an
 * IOException on a transport error, on a body that isn't JSON, or on a status other than 200 that
 * getAcceptableStatusCodes does not list. Subclasses read list items through getDataStream, and
 * callers read the first error message through getError.
 */
package cg.cz.integration.client;

import cg.cz.integration.server.meddi.ResponseWithStatus;
import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Answer of one MEDDI API call: the JSON payload (data, meta, errors, links) and its status code.
 */
public class JsonApiCallResultWrapper extends GenericWrapper
{
	private final int statusCode;

	public JsonApiCallResultWrapper(ResponseWithStatus response) throws IOException
	{
		// parse runs before the status check, so a transport IOException is rethrown as is, and a
		// non-JSON body fails even when its status would be accepted.
		super(parse(response));
		this.statusCode = response.getStatusCode();
		// getAcceptableStatusCodes is called from this constructor, before any subclass
		// constructor body runs, so an override must not rely on subclass fields.
		if (statusCode != 200 && Arrays.stream(getAcceptableStatusCodes()).noneMatch(c -> c == statusCode))
		{
			throw unexpectedAnswer(response, null);
		}
	}

	private static JSONObject parse(ResponseWithStatus response) throws IOException
	{
		if (response.getIoException() != null)
		{
			throw response.getIoException();
		}
		String payload = response.getPayload();
		try
		{
			// A null or blank body becomes an empty object, so getError and getDataStream still
			// work on it.
			JSONObject result = (payload == null || payload.isBlank()) ? new JSONObject() : new JSONObject(payload);
			return result;
		}
		catch (JSONException e)
		{
			throw unexpectedAnswer(response, e);
		}
	}

	private static IOException unexpectedAnswer(ResponseWithStatus response, Exception cause)
	{
		return new IOException(String.format("Neočekávaná odpověď MEDDI %d: %s", response.getStatusCode(), response.getPayload()), cause);
	}

	/** Status codes accepted besides 200. */
	protected int[] getAcceptableStatusCodes()
	{
		return new int[0];
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public String getStatus()
	{
		return Integer.toString(statusCode);
	}

	/** First error of the answer, null when the call succeeded. */
	public String getError()
	{
		String result = null;
		if (statusCode != 200)
		{
			JSONArray errors = json.optJSONArray("errors");
			JSONObject error = errors != null ? errors.optJSONObject(0) : null;
			// Example: status 404 with no errors array gives "HTTP 404". An errors array whose
			// first object has no message gives an empty string.
			result = error != null ? error.optString("message") : String.format("HTTP %d", statusCode);
		}
		return result;
	}

	/** Items of the "data" array of a list answer. */
	protected Stream<JSONObject> getDataStream()
	{
		JSONArray jsonArray = json.optJSONArray("data");
		Stream<JSONObject> result = (jsonArray != null) ? JSONArrays.JSONObjectStream(jsonArray) : Stream.empty();
		return result;
	}
}
