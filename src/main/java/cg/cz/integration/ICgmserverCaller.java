package cg.cz.integration;

import java.io.IOException;

import org.json.JSONObject;

/** JSON API to G2 client.
 */
public interface ICgmserverCaller {
   /** 'g2Func' G2 Cgmserver function name.
    */
    public JSONObject Invoke(String aisType, String aisUrl, String g2Func, JSONObject inputJson) throws IOException;
}
