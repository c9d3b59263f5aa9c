/*
 * Answer with a url field, stored as JSON null when null.
 */
package cg.cz.integration.client;

import cg.cz.support.JSONHelper;

public class OpenCalendarOutputBuilder extends GenericOutputBuilder
{

	public void setUrl(String url)
	{
		json.put("url", JSONHelper.NormalizeNull(url));
	}
}
