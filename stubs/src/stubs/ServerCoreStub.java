/*
 * Stand-in for the CGM server core at 127.0.0.1:12382 (the address CgmserverCaller and NccCustomDataResolver name),
 * which is not available: its G2 gateway (GET /servercore/G2/GetAisList, POST /servercore/G2/G2Invoke with the
 * functions GetUsers, GetPacs, GetPacsIV and GetUpdatedPacs) answering from the AIS users and patients of a data
 * file (stubs/g2-data.json), and its NCC customer-data service (/ncc/customer-data), a licence source, which
 * always refuses (403).
 * Start: java stubs.ServerCoreStub [port, default 12382] [data file, default stubs/g2-data.json]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCoreStub {

    private static final String G2 = "/servercore/G2/";
    private static final String[] G2_PATIENT_FIELDS = { "firstname", "lastname", "excluded", "street", "city", "postcode",
            "guidenumber", "housenumber", "birthnumber", "dayofbirth", "insurantid", "zp", "mobilenumber", "phonenumber",
            "emailaddress", "externalsystem" };

    private final HttpServer server;
    private final JSONObject data;

    private ServerCoreStub(HttpServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    public static ServerCoreStub start(int port, File dataFile) throws IOException {
        JSONObject data = new JSONObject(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ServerCoreStub result = new ServerCoreStub(server, data);
        server.createContext("/", result::handle);
        server.start();
        return result;
    }

    public void stop() {
        this.server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 12382;
        File dataFile = new File((args.length > 1) ? args[1] : "stubs/g2-data.json");
        start(port, dataFile);
        System.out.println(String.format("ServerCoreStub|127.0.0.1:%d|%s", port, dataFile));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject result;
        try {
            if ("/ncc/customer-data".equals(path)) {
                status = 403;
                result = error("Licenční server odmítl požadavek.");
            } else if ("GET".equals(method) && (G2 + "GetAisList").equals(path)) {
                result = new JSONObject().put("aisinfos", new JSONArray(objects("aisinfos")
                        .map(a -> new JSONObject(a, "dbid", "aistype", "aisurl")).collect(Collectors.toList())));
            } else if ("POST".equals(method) && (G2 + "G2Invoke").equals(path)) {
                result = invoke(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else {
                status = 404;
                result = error(String.format("Neznámá adresa %s %s.", method, path));
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            result = error(e.getMessage());
        }
        System.out.println(String.format("-handle|%s|%s|%d", method, path, status));
        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject invoke(JSONObject call) {
        String aisType = call.optString("aistype");
        String aisUrl = call.optString("aisurl");
        if (objects("aisinfos").noneMatch(a -> aisType.equals(a.optString("aistype")) && aisUrl.equals(a.optString("aisurl")))) {
            throw new IllegalArgumentException(String.format("Neznámý AIS %s %s.", aisType, aisUrl));
        }
        JSONObject input = call.optJSONObject("input", new JSONObject());
        String func = call.optString("func");
        JSONObject result;
        switch (func) {
            case "GetUsers":
                result = records(objects("users").map(u -> String.join("|", u.optString("zam"), u.optString("role"),
                        u.optString("fullName"), u.optString("icp"), u.optString("odbornost"))));
                break;
            case "GetPacs":
                result = getPacs(input);
                break;
            case "GetPacsIV":
                JSONArray items = new JSONArray();
                for (Object pac : input.optJSONArray("pacs", new JSONArray())) {
                    JSONObject item = new JSONObject().put("id", pac);
                    objects("patients").filter(p -> pac.toString().equals(p.optString("pac"))).findFirst()
                            .ifPresent(p -> item.put("patient", new JSONObject(p, G2_PATIENT_FIELDS)));
                    items.put(item);
                }
                result = new JSONObject().put("result", items);
                break;
            case "GetUpdatedPacs":
                String refDt = input.optString("refdt");
                if (!refDt.matches("\\d{14}")) {
                    throw new IllegalArgumentException(String.format("Chybné refdt '%s' (yyyyMMddHHmmss).", refDt));
                }
                result = records(patientsOf(input).filter(p -> p.optString("changed").compareTo(refDt) > 0)
                        .map(p -> p.optString("pac") + "|" + p.optString("changed")));
                break;
            default:
                throw new IllegalArgumentException(String.format("Neznámá funkce G2 '%s'.", func));
        }
        return result;
    }

    /** The prac's patients ordered by name, the num records after lastPat, filtered by the name fragment. */
    private JSONObject getPacs(JSONObject input) {
        String lastPat = input.optString("lastPat");
        String nameFrg = input.optString("nameFrg").toLowerCase(Locale.ROOT);
        int num = input.optInt("num", Integer.MAX_VALUE);
        Collator collator = Collator.getInstance(Locale.forLanguageTag("cs-CZ"));
        List<String> records = patientsOf(input)
                .filter(p -> (p.optString("lastname") + " " + p.optString("firstname")).toLowerCase(Locale.ROOT).contains(nameFrg))
                .map(p -> String.join("|", p.optString("lastname") + " " + p.optString("firstname"), p.optString("birthnumber"),
                        p.optString("pac"), p.optString("dayofbirth")))
                .sorted(collator)
                .filter(r -> lastPat.isEmpty() || collator.compare(r, lastPat) > 0)
                .limit(num)
                .collect(Collectors.toList());
        return records(records.stream());
    }

    private Stream<JSONObject> patientsOf(JSONObject input) {
        String prac = input.optString("prac");
        return objects("patients").filter(p -> prac.equals(p.optString("prac")));
    }

    private Stream<JSONObject> objects(String key) {
        JSONArray array = this.data.getJSONArray(key);
        return IntStream.range(0, array.length()).mapToObj(array::getJSONObject);
    }

    /** G2 answer of records: string properties "1", "2", … in order. */
    private static JSONObject records(Stream<String> records) {
        JSONObject result = new JSONObject();
        records.forEachOrdered(r -> result.put(Integer.toString(result.length() + 1), r));
        return result;
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("error", message);
    }
}
