/*
 * Base wrapper for incoming client requests: it reads the prac and zam values and checks that both
 * are present. Subclasses add their own getters and call this validate first.
 */
package cg.cz.integration.client;

import org.json.JSONObject;

public class GenericInputWrapper  extends GenericWrapper 
{
	public GenericInputWrapper(JSONObject json)
	{
		super(json);
	}

	public String getPrac()
	{
		// Returns "" rather than null when the key is absent.
		String result = json.optString("prac");
		return result;
	}

	public String getZam()
	{
		String result = json.optString("zam");
		return result;
	}

	/**
	 * Checks run prac before zam and stop at the first IllegalStateException, so a request lacking
	 * both reports only prac.
	 */
	public void validate()
	{
		String prac = getPrac();

		if (prac == null || "".equals(prac))
		{
			throw new IllegalStateException("Nebylo uvedeno id pracoviste.");
		}

		String zam = getZam();

		if (zam == null || "".equals(zam))
		{
			throw new IllegalStateException("Nebylo uvedeno id zamestnance.");
		}
	}
}
