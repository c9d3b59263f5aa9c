package cg.cz.integration;

import cg.cz.container.INccCustomerDataResolver;
import cg.cz.integration.server.meddi.IHttpsCaller;
import cg.cz.integration.server.meddi.ResponseWithStatus;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONObject;

public class NccCustomDataResolver implements INccCustomerDataResolver {
	private static final String user = "cgm.Ncc";
	private static final String password = "<password>";
	
	public static String TEST_SERVER_ID = "-1";
	
	public static String MAIN_SERVER_ID = "1";
	
	final String MAIN_SERVER = "http://127.0.0.1:12382/ncc/customer-data";
	
	private final IHttpsCaller httpsCaller;
	private final String serverInvokeType;

	public NccCustomDataResolver(IHttpsCaller httpsCaller, String serverInvokeType) {
		this.httpsCaller = httpsCaller;
		this.serverInvokeType = serverInvokeType;
	}
	
	@Override
	public Integer resolveMeddiLicenceCount(String aisType, String aisUrl, String corporateAccountSapId) throws URISyntaxException, IOException {
		Integer result = null;
		
		String server = this.MAIN_SERVER;
		URIBuilder urlBuilder = new URIBuilder(server);
		// URIBuilder escapes the account id as a query value beside types=MEDDI.
		urlBuilder.addParameter("corporateAccountSapId", corporateAccountSapId);
		urlBuilder.addParameter("types", "MEDDI");
		URI url = urlBuilder.build();
		
		String originalInput = String.format("%s:%s", user, password);
	    // The credentials are encoded with the platform default charset.
	    String encodedString = Base64.getEncoder().encodeToString(originalInput.getBytes());
		String authorizationHeaderValue = String.format("Basic %s", encodedString);
		HashMap<String, String> extraHeaderMap = new HashMap<String, String>();
        extraHeaderMap.put("X-CGM-AISTYPE", aisType);
        extraHeaderMap.put("X-CGM-AISURL", aisUrl);
        // Without an invoke type from the constructor, the Invoke header falls back to
        // MAIN_SERVER_ID.
        extraHeaderMap.put("Invoke",(this.serverInvokeType!=null)?this.serverInvokeType:MAIN_SERVER_ID);
        extraHeaderMap.put("Authorization", authorizationHeaderValue );
		Set<Map.Entry<String, String>> extraHeaders = extraHeaderMap.entrySet();
		
		ResponseWithStatus getResponse;
		getResponse = this.httpsCaller.invoke(url.toString(), "GET", extraHeaders, null);
		// Any other status, a missing meddi object or an empty licence value leaves the result
		// null. A licence value that is not an integer throws NumberFormatException; meddi
		// {licence: 12} gives 12.
		if (200 == getResponse.getStatusCode()) {
			JSONObject resultJson = new JSONObject(getResponse.getPayload());
			System.out.println(resultJson);
			JSONObject meddiObject = resultJson.optJSONObject("meddi");
			if (meddiObject != null) {
				String licenceCountText = meddiObject.optString("licence");
				if (licenceCountText != null && licenceCountText.length() > 0) {
					result = Integer.parseInt(licenceCountText);
				}
			}
		}
		return result;
	}
}
