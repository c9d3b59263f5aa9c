/*
 * Stand-in for the MEDDI REST API (https://<meddi host>/api/v1/..., called by MeddiCallerImpl), which is not available:
 * HTTPS on localhost with the self-signed certificate of stubs/localhost.p12 (password changeit; the same file is the
 * client's trust store), the endpoints MeddiCallerImpl calls, over in-memory state seeded from a data file
 * (stubs/meddi-data.json). It checks the bearer token (401) and the apikey header (403); the current user is the
 * token's user, who may use the workplaces he is a member of and their child workplaces.
 * Start: java stubs.MeddiStub [port, default 8443] [data file, default stubs/meddi-data.json]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeddiStub {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String[] USER_KEYS = { "firstName", "lastName", "birthDate", "birthNumber", "insuranceNumber",
            "insuranceCompanyCode", "street", "guideNumber", "descriptiveNumber", "city", "postCode", "contactEmail", "contactPhone" };
    private static final String WP = "/api/v1/workplaces/([^/]+)";
    private static final String PAT = WP + "/patients/([^/]+)";

    /** An answer other than 200: status and message. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: the current user, the path groups (1 = workplace id, 2 = patient id, …), query and body. */
    private record Call(JSONObject user, Matcher path, Map<String, String> query, JSONObject body) {
        String wp() {
            return path.group(1);
        }

        String id(int group) {
            return path.group(group);
        }
    }

    private interface Handler {
        JSONObject handle(Call call);
    }

    private record Route(String method, Pattern pattern, Handler handler) {
    }

    private final HttpsServer server;
    private final String apiKey;
    private final String baseUrl;
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, JSONObject> jobs = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private int lastId = 1000;

    private MeddiStub(HttpsServer server, JSONObject data) {
        this.server = server;
        this.apiKey = data.getString("apikey");
        this.baseUrl = "https://localhost:" + server.getAddress().getPort();
        for (String key : data.keySet()) {
            if (data.get(key) instanceof JSONArray) {
                JSONArray rows = data.getJSONArray(key);
                tables.put(key, IntStream.range(0, rows.length()).mapToObj(rows::getJSONObject).collect(Collectors.toCollection(ArrayList::new)));
            }
        }
        rows("patients").forEach(p -> p.getJSONObject("user").put("id", p.getString("id")));
        route("GET", "/api/v1/users/me", c -> new JSONObject(c.user(), "id", "firstName", "lastName", "email", "phone"));
        route("GET", "/api/v1/workplaces", c -> list(rows("workplaces").filter(w -> isMember(c.user(), w.getString("id")))));
        route("GET", WP + "/members", c -> list(rows("members").filter(m -> c.wp().equals(m.getString("workplaceId"))).map(this::memberOut)));
        route("POST", WP + "/invitations", this::inviteUser);
        route("GET", WP + "/calendars", c -> list(rows("calendars").filter(k -> c.wp().equals(k.getString("workplaceId")))
                .map(k -> new JSONObject(k, "id", "type", "name").put("links", links("self", baseUrl + "/calendars/" + k.getString("id"))))));
        route("GET", WP + "/cases", c -> list(ofDoctor(c, "cases").sorted(byKey("createdAt")).map(r -> withPatient(r, "/cases/"))));
        route("POST", WP + "/cases/([^/]+)/finish", this::finishCase);
        route("GET", WP + "/events", c -> list(ofDoctor(c, "events").sorted(byKey("startAt")).map(r -> withPatient(r, "/events/"))));
        route("POST", WP + "/patients", c -> importPatient(c.wp(), c.body()));
        route("POST", WP + "/patients/import", c -> startJob(c, this::importPatient));
        route("POST", WP + "/patients/update", c -> startJob(c, (wp, p) -> updatePatient(wp, p.optString("id"), p)));
        route("GET", WP + "/patients/jobs/([^/]+)", this::jobResult);
        route("GET", PAT, c -> patientOut(patient(c)));
        route("PUT", PAT, c -> updatePatient(c.wp(), c.id(2), c.body()));
        route("DELETE", PAT, c -> patientOut(archive(patient(c), now())));
        route("POST", PAT + "/restore", c -> patientOut(archive(patient(c), null)));
        route("POST", PAT + "/invite", this::invitePatient);
        route("GET", PAT + "/cases", c -> list(ofPatient(c, "cases").sorted(byKey("createdAt")).map(r -> withPatient(r, "/cases/"))));
        route("GET", PAT + "/events", c -> list(ofPatient(c, "events").sorted(byKey("startAt")).map(r -> withPatient(r, "/events/"))));
        route("GET", PAT + "/documents", c -> list(ofPatient(c, "documents").map(d -> linked(d, "pdf", "/documents/"))));
        route("GET", PAT + "/prescriptions", c -> list(ofPatient(c, "prescriptions").map(d -> linked(d, "self", "/prescriptions/"))));
        route("GET", PAT + "/questionnaires", c -> list(ofPatient(c, "questionnaires").map(d -> linked(d, "self", "/questionnaires/"))));
        route("GET", PAT + "/documentations", c -> list(ofPatient(c, "folders")
                .filter(f -> "true".equals(c.query().get("originals")) || !"originals".equals(f.optString("type"))).map(this::folderOut)));
        route("POST", PAT + "/documentations", this::createFolder);
        route("GET", PAT + "/documentations/([^/]+)/files", c -> list(rows("files")
                .filter(f -> folder(c).getString("id").equals(f.getString("folderId"))).map(this::fileOut)));
        route("POST", PAT + "/documentations/([^/]+)/files", this::createFile);
        route("PUT", PAT + "/documentations/([^/]+)/files/([^/]+)/content", this::uploadFile);
    }

    public static MeddiStub start(int port, File dataFile) throws IOException, GeneralSecurityException {
        JSONObject data = new JSONObject(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataFile.getAbsoluteFile().getParentFile(), "localhost.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        MeddiStub result = new MeddiStub(server, data);
        server.createContext("/", result::handle);
        server.start();
        return result;
    }

    public void stop() {
        this.server.stop(0);
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8443;
        File dataFile = new File((args.length > 1) ? args[1] : "stubs/meddi-data.json");
        start(port, dataFile);
        System.out.println(String.format("MeddiStub|https://localhost:%d|%s", port, dataFile));
    }

    private void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject result;
        try {
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject user = rows("users").filter(u -> u.has("token") && ("Bearer " + u.getString("token")).equals(token)).findFirst()
                    .orElseThrow(() -> new Fail(401, "Neplatný token uživatele."));
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
                throw new Fail(403, "Neplatný API klíč.");
            }
            Route route = routes.stream().filter(r -> r.method().equals(method) && r.pattern().matcher(path).matches()).findFirst()
                    .orElseThrow(() -> new Fail(404, String.format("Neznámá adresa %s %s.", method, path)));
            Matcher matcher = route.pattern().matcher(path);
            matcher.matches();
            if (matcher.groupCount() > 0) {
                row("workplaces", matcher.group(1), "Pracoviště nenalezeno.", w -> true);
                if (!isMember(user, matcher.group(1))) {
                    throw new Fail(403, "Uživatel není členem pracoviště.");
                }
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            result = route.handler().handle(new Call(user, matcher, query(exchange.getRequestURI().getRawQuery()),
                    body.isBlank() ? new JSONObject() : new JSONObject(body)));
        } catch (Fail e) {
            status = e.status;
            result = errors("", e.getMessage());
        } catch (JSONException | ClassCastException e) {
            status = 400;
            result = errors("", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            result = errors("", String.valueOf(e));
        }
        if (result.has("@status")) {
            status = (Integer) result.remove("@status");
        }
        System.out.println(String.format("-handle|%s|%s|%d", method, path, status));
        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    // --- workplaces, members, invitations

    private boolean isMember(JSONObject user, String workplaceId) {
        JSONObject workplace = rows("workplaces").filter(w -> workplaceId.equals(w.getString("id"))).findFirst().orElse(new JSONObject());
        return rows("members").anyMatch(m -> user.getString("id").equals(m.getString("userId")) && m.optBoolean("approved")
                && (workplaceId.equals(m.getString("workplaceId")) || m.getString("workplaceId").equals(workplace.optString("parentWorkplaceId"))));
    }

    private JSONObject memberOut(JSONObject member) {
        List<Object> roleRefs = member.getJSONArray("roles").toList();
        List<JSONObject> roles = rows("roles").filter(r -> roleRefs.contains(r.getString("id")) || roleRefs.contains(r.getString("key")))
                .collect(Collectors.toList());
        JSONObject user = new JSONObject(row("users", member.getString("userId"), "Uživatel nenalezen.", u -> true), "id", "email", "firstName", "lastName", "phone")
                .put("isDoctor", roles.stream().anyMatch(r -> "doctor".equals(r.getString("key"))))
                .put("isNurse", roles.stream().anyMatch(r -> "nurse".equals(r.getString("key"))))
                .put("approved", member.optBoolean("approved"));
        return new JSONObject().put("id", member.getString("id")).put("userId", member.getString("userId")).put("user", user).put("roles", roles);
    }

    private JSONObject inviteUser(Call call) {
        String email = call.body().optString("email");
        JSONArray roleIds = call.body().optJSONArray("roleIds", new JSONArray());
        if (email.isEmpty() || roleIds.isEmpty()) {
            throw new Fail(400, "Chybí e-mail nebo role.");
        }
        JSONObject user = rows("users").filter(u -> email.equalsIgnoreCase(u.optString("email"))).findFirst()
                .orElseGet(() -> insert("users", "u", new JSONObject().put("email", email)));
        JSONObject member = rows("members").filter(m -> call.wp().equals(m.getString("workplaceId")) && user.getString("id").equals(m.getString("userId")))
                .findFirst().orElseGet(() -> insert("members", "m", new JSONObject().put("workplaceId", call.wp())
                        .put("userId", user.getString("id")).put("approved", false)));
        member.put("roles", roleIds).put("invitedAt", now());
        return new JSONObject().put("result", new JSONArray().put(new JSONObject().put("workplaceId", call.wp())
                .put("userId", user.getString("id")).put("email", email)));
    }

    // --- cases and events

    private Stream<JSONObject> ofDoctor(Call call, String table) {
        String doctorId = call.query().getOrDefault("doctorId", "");
        return rows(table).filter(r -> call.wp().equals(r.getString("workplaceId")) && (doctorId.isEmpty() || doctorId.equals(r.getString("doctorId"))));
    }

    private JSONObject withPatient(JSONObject row, String path) {
        JSONObject patient = rows("patients").filter(p -> p.getString("id").equals(row.getString("patientId"))).findFirst().orElse(new JSONObject());
        return new JSONObject(row.toString()).put("patient", patient.optJSONObject("user"))
                .put("links", links("self", baseUrl + path + row.getString("id")));
    }

    private JSONObject finishCase(Call call) {
        JSONObject item = row("cases", call.id(2), "Případ nenalezen.", c -> call.wp().equals(c.getString("workplaceId")));
        if ("finished".equals(item.getString("status"))) {
            throw new Fail(400, "Případ je již uzavřen.");
        }
        item.put("status", "finished").put("finishedAt", now());
        return withPatient(item, "/cases/");
    }

    // --- patients

    private JSONObject patient(Call call) {
        return row("patients", call.id(2), "Pacient nenalezen.", p -> call.wp().equals(p.getString("workplaceId")));
    }

    private Stream<JSONObject> ofPatient(Call call, String table) {
        String patientId = patient(call).getString("id");
        return rows(table).filter(r -> patientId.equals(r.getString("patientId")));
    }

    private JSONObject patientOut(JSONObject patient) {
        String self = baseUrl + "/api/v1/workplaces/" + patient.getString("workplaceId") + "/patients/" + patient.getString("id");
        JSONObject user = patient.getJSONObject("user");
        return new JSONObject().put("id", patient.getString("id")).put("status", user.has("archivedAt") ? "archived" : "active")
                .put("user", user).put("links", links("self", self, "createEvent", self + "/events/new"));
    }

    private static JSONObject userOf(JSONObject input, JSONObject user) {
        for (String key : USER_KEYS) {
            user.put(key, input.opt(key));
        }
        return user;
    }

    private static JSONObject validate(JSONObject user, int status) {
        JSONArray errors = new JSONArray();
        for (String key : new String[] { "firstName", "lastName" }) {
            if (user.optString(key).isBlank()) {
                errors.put(new JSONObject().put("path", "/" + key).put("message", "Povinná položka chybí."));
            }
        }
        return errors.isEmpty() ? null : new JSONObject().put("@status", status).put("errors", errors);
    }

    /** ImportPatientInput: 200 patient, 400 errors, 409 the active patients of the same birth number unless ignoreConflict. */
    private JSONObject importPatient(String workplaceId, JSONObject input) {
        JSONObject user = userOf(input.optJSONObject("patient", new JSONObject()), new JSONObject());
        JSONObject result = validate(user, 400);
        if (result == null) {
            List<JSONObject> conflicts = rows("patients").filter(p -> workplaceId.equals(p.getString("workplaceId"))
                    && !p.getJSONObject("user").has("archivedAt") && !user.optString("birthNumber").isEmpty()
                    && user.optString("birthNumber").equals(p.getJSONObject("user").optString("birthNumber"))).map(this::patientOut).collect(Collectors.toList());
            if (conflicts.isEmpty() || input.optBoolean("ignoreConflict")) {
                JSONObject patient = insert("patients", "p", new JSONObject().put("workplaceId", workplaceId).put("user", user));
                user.put("id", patient.getString("id"));
                if (input.optBoolean("sendEmailInvitation") && user.has("contactEmail")) {
                    patient.put("invitedAt", now());
                }
                result = patientOut(patient);
            } else {
                result = list(conflicts.stream()).put("@status", 409);
            }
        }
        return result;
    }

    private JSONObject updatePatient(String workplaceId, String patientId, JSONObject input) {
        JSONObject patient = rows("patients").filter(p -> p.getString("id").equals(patientId) && workplaceId.equals(p.getString("workplaceId")))
                .findFirst().orElse(null);
        JSONObject result = (patient == null) ? errors("/id", "Pacient nenalezen.").put("@status", 404) : validate(userOf(input, new JSONObject()), 422);
        if (result == null) {
            userOf(input, patient.getJSONObject("user"));
            result = patientOut(patient);
        }
        return result;
    }

    private JSONObject archive(JSONObject patient, String archivedAt) {
        patient.getJSONObject("user").put("archivedAt", archivedAt);
        return patient;
    }

    private JSONObject invitePatient(Call call) {
        JSONObject patient = patient(call);
        if (patient.getJSONObject("user").optString("contactEmail").isEmpty()) {
            throw new Fail(400, "Pacient nemá kontaktní e-mail.");
        }
        patient.put("invitedAt", now());
        return patientOut(patient);
    }

    // --- bulk jobs: done at once, the result is answered from the second ask on (202 before)

    private JSONObject startJob(Call call, BiFunction<String, JSONObject, JSONObject> itemHandler) {
        JSONArray result = new JSONArray();
        for (Object item : call.body().getJSONArray("data")) {
            JSONObject answer = itemHandler.apply(call.wp(), (JSONObject) item);
            int status = answer.has("@status") ? (Integer) answer.remove("@status") : 200;
            result.put(new JSONObject().put("status", status).put("data", answer));
        }
        String jobId = "job-" + (++lastId);
        jobs.put(jobId, new JSONObject().put("workplaceId", call.wp()).put("result", result).put("asked", false));
        return new JSONObject().put("jobId", jobId);
    }

    private JSONObject jobResult(Call call) {
        JSONObject job = jobs.get(call.id(2));
        if (job == null || !call.wp().equals(job.getString("workplaceId"))) {
            throw new Fail(404, "Úloha nenalezena.");
        }
        JSONObject result = job.getBoolean("asked") ? new JSONObject().put("result", job.getJSONArray("result")) : new JSONObject().put("@status", 202);
        job.put("asked", true);
        return result;
    }

    // --- documentation folders and files

    private JSONObject folder(Call call) {
        String patientId = patient(call).getString("id");
        return row("folders", call.id(3), "Složka nenalezena.", f -> patientId.equals(f.getString("patientId")));
    }

    private JSONObject folderOut(JSONObject folder) {
        return new JSONObject(folder, "id", "name", "type").put("parentDocumentationFolderId", folder.opt("parentDocumentationFolderId"));
    }

    private JSONObject fileOut(JSONObject file) {
        return new JSONObject(file, "id", "name", "createdAt").put("size", Base64.getDecoder().decode(file.optString("content")).length)
                .put("links", links("self", baseUrl + "/files/" + file.getString("id")));
    }

    private JSONObject createFolder(Call call) {
        String name = call.body().optString("name");
        if (name.isBlank()) {
            throw new Fail(400, "Chybí název složky.");
        }
        return folderOut(insert("folders", "f", new JSONObject().put("patientId", patient(call).getString("id")).put("name", name)
                .put("type", call.body().optString("type", "documentation")).put("parentDocumentationFolderId", JSONObject.NULL)));
    }

    private JSONObject createFile(Call call) {
        String name = call.body().optString("name");
        if (name.isBlank()) {
            throw new Fail(400, "Chybí název souboru.");
        }
        return fileOut(insert("files", "fl", new JSONObject().put("folderId", folder(call).getString("id")).put("name", name)
                .put("createdAt", now()).put("content", "")));
    }

    private JSONObject uploadFile(Call call) {
        String folderId = folder(call).getString("id");
        JSONObject file = row("files", call.id(4), "Soubor nenalezen.", f -> folderId.equals(f.getString("folderId")));
        String content = call.body().optString("content");
        try {
            Base64.getDecoder().decode(content);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "Obsah není v kódování base64.");
        }
        file.put("content", content);
        return fileOut(file);
    }

    // --- helpers

    private Stream<JSONObject> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>()).stream();
    }

    private JSONObject row(String table, String id, String notFound, Predicate<JSONObject> belongs) {
        return rows(table).filter(r -> id.equals(r.getString("id")) && belongs.test(r)).findFirst().orElseThrow(() -> new Fail(404, notFound));
    }

    private JSONObject insert(String table, String prefix, JSONObject row) {
        row.put("id", prefix + "-" + (++lastId));
        tables.computeIfAbsent(table, t -> new ArrayList<>()).add(row);
        return row;
    }

    private JSONObject linked(JSONObject row, String rel, String path) {
        return new JSONObject(row.toString()).put("links", links(rel, baseUrl + path + row.getString("id")));
    }

    private static Comparator<JSONObject> byKey(String key) {
        return Comparator.comparing(o -> o.optString(key));
    }

    private static JSONObject list(Stream<JSONObject> items) {
        JSONArray data = new JSONArray(items.collect(Collectors.toList()));
        return new JSONObject().put("data", data).put("meta", new JSONObject().put("count", data.length()));
    }

    private static JSONArray links(String... relHrefs) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < relHrefs.length; i += 2) {
            result.put(new JSONObject().put("rel", relHrefs[i]).put("href", relHrefs[i + 1]));
        }
        return result;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        for (String pair : (rawQuery == null) ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            result.put(keyValue[0], URLDecoder.decode((keyValue.length > 1) ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        return result;
    }

    private static JSONObject errors(String path, String message) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("path", path).put("message", message)));
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
