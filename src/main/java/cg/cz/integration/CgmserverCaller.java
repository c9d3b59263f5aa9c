package cg.cz.integration;

import cg.cz.support.JSONArrays;

import java.io.IOException;
import java.util.LinkedList;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Wrapper for server-to-server calls in G2.
 */
public class CgmserverCaller implements ICgmserverCaller, IAisInfoListLister {
	
	
	private final static Logger logger()
	{
        return LoggerFactory.getLogger(CgmserverCaller.class);		
	}
	
	private final String serverName;
	private final IHttpServer httpServer;
	
	public CgmserverCaller(String serverName, IHttpServer httpServer)
	{
		this.serverName = serverName;
		this.httpServer = httpServer;
	}
	
	private final static String getUrlAddress(String serverName, String command)
	{
		String url;
		if (serverName == null) {
			url = "http://127.0.0.1:12382/servercore/G2/";
		} else {
			url = ("http://" + serverName + ":12382/servercore/G2/");
		}
		url = (url + command);
		return url;
	}

	public JSONObject GetAisListObject() throws IOException
	{
		String url = getUrlAddress(this.serverName, "GetAisList");
		String outputData = this.httpServer.executeGet(url);
		JSONObject resultJson = new JSONObject(outputData);
		return resultJson;
	}
	
	@Override
	public JSONObject Invoke(String aisType, String aisUrl, String g2Func, JSONObject inputJson) throws IOException {
		logger().info(String.format("+invoke|%s|%s|%s|%s",  aisType,  aisUrl,  g2Func,  inputJson));
		JSONObject callJson = new JSONObject();
		callJson.put("aistype", aisType);
		callJson.put("aisurl", aisUrl);
		callJson.put("func", g2Func);
		
		callJson.put("input", inputJson);
		
		String url = getUrlAddress(this.serverName, "G2Invoke");
		String inputData = callJson.toString();
		String outputData;
		JSONObject resultJson;
		try
		{
			outputData = this.httpServer.executePost(url, inputData);
		}
		catch(Exception ex)
		{
			// The exception is logged and rethrown unchanged, so callers still see the original
			// IOException or runtime failure.
			logger().error(String.format("invoke.Exception|%s|%s", ex.getMessage(), ex));
			throw ex;
		}
		// A null response body yields a null result rather than a parse failure, so callers of
		// Invoke must handle null.
		if (outputData != null) {
			resultJson = new JSONObject(outputData);
		} else {
			resultJson = null;
		}
		logger().info(String.format("-invoke|%s",  resultJson));
		return resultJson;
	}
	

	public String[] GetAisListDBIDs() throws IOException {
		LinkedList<String> dbids = new LinkedList<String>();
		JSONObject aisListObject = this.GetAisListObject();
		JSONArray aisArray = aisListObject.getJSONArray("aisinfos");
		for (int i = 0; i < aisArray.length(); i++)
		{
			JSONObject aisObject = aisArray.getJSONObject(i);
			String dbid = aisObject.getString("dbid");
			dbids.add(dbid);
		}
		// The dbids keep the order of the aisinfos array.
		String[] result = dbids.toArray(new String[dbids.size()]);
		
		return result;
	}

	@Override
	public Stream<AisInfoWrapper> GetAisInfoList() throws IOException {
        JSONObject aisListObject = this.GetAisListObject();
        JSONArray aisArray = aisListObject.getJSONArray("aisinfos");
        Stream<AisInfoWrapper> result = JSONArrays.JSONObjectStream(aisArray).map(j -> new AisInfoWrapper(j));
        return result;
 	}
	
}
