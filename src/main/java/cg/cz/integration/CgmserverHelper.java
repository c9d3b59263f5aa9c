/*
 * Builds G2 patient queries and gathers their answers through any ICgmserver. Two loaders collect
 * patient ids: one from records changed since a given time, one by paging through every patient of
 * a practice. getPacsIV splits an id list into chunks and requests details chunk by chunk through
 * processPacsIVChunk. lookupDatabaseId maps a tenant to a database id using XML manifests. Each
 * request takes its auth user id from the tenant when it implements ICgmHeaderParams, and an empty
 * string otherwise.
 */
package cg.cz.integration;

import cg.cz.container.ICgmserver;
import cg.cz.integration.g2ais.dto.GetPacsIVInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsIVItemOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsIVOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetPacsItemOutputWrapper;
import cg.cz.integration.g2ais.dto.GetPacsOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsInputBuilder;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsItemOutputWrapper;
import cg.cz.integration.g2ais.dto.GetUpdatedPacsOutputWrapper;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helper functions aggregating G2 calls.
 */
public class CgmserverHelper {

	private static final Logger logger = LoggerFactory.getLogger(CgmserverHelper.class);
	
	
    public static String[] loadNewPatientIds(String prac, String zam, ICgmserver cgmserver, ICgmserverTenantDatabase inputParams, Timestamp since) throws IOException {
		List<String> paciIds = new ArrayList<String>();
    	
		GetUpdatedPacsInputBuilder input = new GetUpdatedPacsInputBuilder();
		input.setUserId(zam);

		if(inputParams instanceof ICgmHeaderParams) {
			input.setAuthUserId(((ICgmHeaderParams)inputParams).getAuthUserId());
		} else {
			input.setAuthUserId("");
		}
		input.setG2ExtendedInfo(String.format("PRACid=%s", prac));
		input.setPrac(prac);
		Date date = new Date();
		date.setTime(since.getTime());
		// The reference time is sent as fourteen digits, year to second, in the JVM default time
		// zone; a null since throws NullPointerException at the line above.
		String formattedSince = new SimpleDateFormat("yyyyMMddHHmmss").format(date);
		input.setRefDt(formattedSince);
		GetUpdatedPacsOutputWrapper output;
		output = cgmserver.GetUpdatedPacs(inputParams, input);
		
    	GetUpdatedPacsItemOutputWrapper[] array = output.getResultStream().toArray(GetUpdatedPacsItemOutputWrapper[]::new);
    	for (GetUpdatedPacsItemOutputWrapper patItem : array) {
			String pacId = patItem.getPacId();
			// Items with a null or empty patient id are dropped, so the result can be shorter than
			// the response.
			if ((pacId != null) && !("".equals(pacId))) {
				paciIds.add(pacId);
			}
    	}
    	String[] result;
    	result = paciIds.toArray(new String[paciIds.size()]);
		return result;
    }
	
    /** Return pack of patient codes. */
    public static String[] loadAllPatientIds(String prac, String zam, ICgmserver cgmserver, ICgmserverTenantDatabase inputParams, int limit) throws IOException {
		String lastPat = "";
		GetPacsItemOutputWrapper[] array = null;
		List<String> paciIds = new ArrayList<String>();
		do
		{
			GetPacsInputBuilder input = new GetPacsInputBuilder();
			input.setUserId(zam);
			if(inputParams instanceof ICgmHeaderParams) {
				input.setAuthUserId(((ICgmHeaderParams)inputParams).getAuthUserId());
			} else {
				input.setAuthUserId("");
			}
			input.setG2ExtendedInfo(String.format("PRACid=%s", prac));
			input.setPrac(prac);
			input.setNameFrg("");
			// lastPat is the paging cursor: empty on the first call, then the result value of the
			// previous page's last item.
			input.setLastPat(lastPat);
			input.setNum(Integer.toString(limit));
			input.setDirect("1");
			GetPacsOutputWrapper output;
			output = cgmserver.GetPacs(inputParams, input);
	    	array = output.getResultStream().toArray(GetPacsItemOutputWrapper[]::new);
	    	if (array.length > 0) {
	    		lastPat = array[array.length - 1].toJson().getString("result");
	    	}
	    	for (GetPacsItemOutputWrapper patItem : array) {
				String pacId = patItem.getPacId();
				if ((pacId != null) && !("".equals(pacId))) {
					paciIds.add(pacId);
				}
	    	}
		}
		while ((array != null) && (array.length == limit));
    	String[] result;
    	result = paciIds.toArray(new String[paciIds.size()]);
		return result;
	}

	public static GetPacsIVItemOutputWrapper[] getPacsIV(ICgmserver cgmserver, ICgmserverTenantDatabase tenant, String zam, String[] pacs, int limit) throws IOException {
		List<GetPacsIVItemOutputWrapper> resultList;
		resultList = new ArrayList<GetPacsIVItemOutputWrapper>();
		
		// Ceiling division gives the chunk count, so limit must be positive. With 250 ids and
		// limit 100 the count is 3, and the chunks cover 0 to 99, 100 to 199 and 200 to 249. An
		// empty id array makes no call.
		int count = (pacs.length + limit - 1) / limit;
		for (int i = 0; i < count; i++) {
			int start = i * limit;
			int length = Math.min(start + limit, pacs.length) - start;
			String[] pacsChunk = Arrays.copyOfRange(pacs, start, start + length);
			
			processPacsIVChunk(cgmserver, tenant, zam, pacsChunk, resultList);
		}
		
		
		GetPacsIVItemOutputWrapper[] result;
		result = resultList.toArray(new GetPacsIVItemOutputWrapper[resultList.size()]);
		return result;
	}

	public static void processPacsIVChunk(ICgmserver cgmserver, ICgmserverTenantDatabase tenant, String zam,
			String[] pacs, List<GetPacsIVItemOutputWrapper> result) throws IOException {
		
		GetPacsIVInputBuilder getPacsIVInputBuilder = new GetPacsIVInputBuilder();
		getPacsIVInputBuilder.setQuery(new String[] {"paci"});
		getPacsIVInputBuilder.setUserId(zam);
		getPacsIVInputBuilder.setPacs(pacs);
		String authUserId;
		authUserId = "";
		if (tenant instanceof ICgmHeaderParams) {
			authUserId = ((ICgmHeaderParams)tenant).getAuthUserId();
		}
		getPacsIVInputBuilder.setAuthUserId(authUserId);
		GetPacsIVOutputWrapper getPacsIVresult = null;
		getPacsIVresult = cgmserver.GetPacsIV(tenant, getPacsIVInputBuilder);

		
		Stream<GetPacsIVItemOutputWrapper> pacStream =  getPacsIVresult.getResultStream();
		final GetPacsIVItemOutputWrapper[] pacArray;
		pacArray = pacStream.toArray(GetPacsIVItemOutputWrapper[]::new);

		// A reply whose item count differs from the number of ids sent throws
		// IllegalStateException naming both counts. Items appended for earlier chunks are
		// therefore returned only when every chunk matches.
		if (pacs.length != pacArray.length) {
			throw new IllegalStateException(String.format("Selhalo GetPacsIV. Nesoulad délky vstupu (%d) a výstupu (%d).", pacs.length, pacArray.length));
		}
		
		result.addAll(Arrays.asList(pacArray));
	}


	public static String lookupDatabaseId(ICgmserverTenantDatabase tenant, Map<String, String> databases) {
		logger.info(String.format("+lookupDatabaseId|%s|%s", tenant.getAisType(), tenant.getAisUrl()));
		String result;
		result = null;
		for (Map.Entry<String, String> entry : databases.entrySet()) {
			// Each map value is parsed as a manifest, and the first entry matching both ais type
			// and ais url ends the search.
			XmlBasedTenant manifest = new XmlBasedTenant(entry.getValue());
			if (tenant.getAisType().equals(manifest.getAisType())
				&& tenant.getAisUrl().equals(manifest.getAisUrl())) {
				// The first three characters of the key are removed, so key ais7 gives 7. A
				// matching key of three characters or fewer stops the search with a null result.
				if ((entry.getKey() != null) && (entry.getKey().length() > "ais".length())) {
					result = entry.getKey().substring("ais".length());
				}
				break;
			}
		}
		logger.info(String.format("-lookupDatabaseId|%s|%s|%s", tenant.getAisType(), tenant.getAisUrl(), result));
		return result;
	}

	
}
