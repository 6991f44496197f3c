/*
 * Stand-in for a Dynamics 365 organisation's Web API and the Microsoft identity platform's token service (it is
 * neither), over HTTP, for fire.nodes.dynamics365.NodeDynamics365. It answers:
 *
 *   POST <tenant>/oauth2/v2.0/token     grant_type=client_credentials for the client ID and secret given at start:
 *                                       a new bearer token; other clients get 401 invalid_client
 *   GET  api/data/v9.2/<entity>         the records of the entity, from the file <entity>.json (a JSON array of
 *                                       objects) in its data folder, in pages of the Prefer header's
 *                                       odata.maxpagesize, each but the last with an @odata.nextLink
 *                                       ($skiptoken); $select keeps the named columns (and @odata.etag); $filter
 *                                       takes comparisons "<column> eq|ne|gt|ge|lt|le <value>" joined by "and"
 *                                       (values: numbers, 'text', or unquoted date-times, compared as text)
 *
 * Web API calls need a token it issued, else 401; an unknown entity gets 404, as from Dynamics. Change tracking
 * (delta links) is not served. The code reaches the token service through the setting fire.microsoft.login.url
 * (or FIRE_MICROSOFT_LOGIN_URL) and the Web API through the node's resourceUrl, both set to its base URL.
 * Start (from the test classes):
 *   java -cp target/test-classes:$(cat target/cp.txt) fire.stubs.StandInDynamics365 [port 8096]
 *        [dataFolder stubs/dynamics365] [clientId d365-client] [clientSecret d365-secret]
 */
package fire.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves Dynamics 365 records from local JSON files and issues bearer tokens for them, handling
 * each request on a cached thread pool through handle.
 */
public class StandInDynamics365 {

    private static final String API = "/api/data/v9.2/";
    private static final Pattern COMPARISON = Pattern.compile("\\(*\\s*(\\w+)\\s+(eq|ne|gt|ge|lt|le)\\s+('(?:[^']|'')*'|[^\\s)]+)\\s*\\)*");

    private final HttpServer server;
    private final Path data;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public StandInDynamics365(int port, Path dataFolder, String clientId, String clientSecret) throws IOException {
        this.data = dataFolder;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInDynamics365 s = new StandInDynamics365(args.length > 0 ? Integer.parseInt(args[0]) : 8096,
                Path.of(args.length > 1 ? args[1] : "stubs/dynamics365"), args.length > 2 ? args[2] : "d365-client",
                args.length > 3 ? args[3] : "d365-secret");
        System.out.println("Dynamics 365 stand-in: resourceUrl=" + s.endpoint() + " -Dfire.microsoft.login.url=" + s.endpoint());
    }

    /** The base URL: the node's resourceUrl and the setting fire.microsoft.login.url. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Any tenant segment before /oauth2/v2.0/token is accepted here, and no scope is read,
            // whereas the identity platform's v2.0 client-credentials grant requires a scope.
            if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/oauth2/v2.0/token")) {
                token(ex);
            } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith(API)) {
                entity(ex, path.substring(API.length()));
            } else {
                reply(ex, 404, error("0x80060888", "Resource not found for the segment '" + path + "'."));
            }
        } catch (RuntimeException e) {
            reply(ex, 400, error("0x80040203", String.valueOf(e.getMessage())));
        }
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(form.get("grant_type"))) {
            reply(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
        } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            reply(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"AADSTS7000215: Invalid client secret provided.\"}");
        } else {
            String t = UUID.randomUUID().toString();
            tokens.add(t);
            // Issued tokens stay valid until the server stops: expires_in is reported but never
            // enforced, unlike the identity platform's tokens.
            reply(ex, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"access_token\":\"" + t + "\"}");
        }
    }

    private void entity(HttpExchange ex, String name) throws IOException {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            reply(ex, 401, error("0x80072560", "The user is not a member of the organization."));
            return;
        }
        Path file = name.matches("\\w+") ? data.resolve(name + ".json") : null;
        if (file == null || !Files.isRegularFile(file)) {
            reply(ex, 404, error("0x80060888", "Resource not found for the segment '" + name + "'."));
            return;
        }
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> q = params(rawQuery == null ? "" : rawQuery);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
            JsonObject r = e.getAsJsonObject();
            if (q.get("$filter") == null || matches(r, q.get("$filter"))) {
                rows.add(select(r, q.get("$select")));
            }
        }
        int size = rows.size();
        String prefer = String.valueOf(ex.getRequestHeaders().getFirst("Prefer"));
        Matcher m = Pattern.compile("odata\\.maxpagesize=(\\d+)").matcher(prefer);
        if (m.find()) {
            // Without odata.maxpagesize the whole filtered set comes back in one page, while
            // Dynamics caps pages at 5000 records by default.
            size = Integer.parseInt(m.group(1));
        }
        int skip = q.get("$skiptoken") == null ? 0 : Integer.parseInt(q.get("$skiptoken"));
        JsonObject page = new JsonObject();
        page.addProperty("@odata.context", endpoint() + API + "$metadata#" + name);
        JsonArray value = new JsonArray();
        rows.subList(Math.min(skip, rows.size()), Math.min(skip + size, rows.size())).forEach(value::add);
        page.add("value", value);
        if (skip + size < rows.size()) {
            Map<String, String> next = new LinkedHashMap<>(q);
            // The skip token here is a plain row offset into the filtered list, rather than the
            // paging cookie Dynamics puts in its next links.
            next.put("$skiptoken", String.valueOf(skip + size));
            StringBuilder link = new StringBuilder(endpoint() + API + name + "?");
            next.forEach((k, v) -> link.append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8).replace("+", "%20")).append('&'));
            page.addProperty("@odata.nextLink", link.substring(0, link.length() - 1));
        }
        reply(ex, 200, page.toString());
    }

    private static JsonObject select(JsonObject r, String select) {
        if (select == null) {
            return r;
        }
        JsonObject o = new JsonObject();
        if (r.has("@odata.etag")) {
            o.add("@odata.etag", r.get("@odata.etag"));
        }
        for (String c : select.split(",")) {
            o.add(c.trim(), r.has(c.trim()) ? r.get(c.trim()) : null);
        }
        return o;
    }

    private static boolean matches(JsonObject r, String filter) {
        for (String clause : filter.split("\\s+and\\s+")) {
            Matcher m = COMPARISON.matcher(clause.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported $filter clause: " + clause);
            }
            JsonElement v = r.get(m.group(1));
            if (v == null || v.isJsonNull()) {
                return false;
            }
            String lit = m.group(3);
            int c;
            if (lit.startsWith("'")) {
                // Comparisons are made only as text or as doubles, so dates and other typed
                // columns order as strings, not by Dynamics' typed comparison.
                c = v.getAsString().compareTo(lit.substring(1, lit.length() - 1).replace("''", "'"));
            } else if (lit.matches("-?\\d+(\\.\\d+)?") && v.getAsJsonPrimitive().isNumber()) {
                c = Double.compare(v.getAsDouble(), Double.parseDouble(lit));
            } else {
                c = v.getAsString().compareTo(lit);
            }
            boolean ok = switch (m.group(2)) {
                case "eq" -> c == 0;
                case "ne" -> c != 0;
                case "gt" -> c > 0;
                case "ge" -> c >= 0;
                case "lt" -> c < 0;
                default -> c <= 0;
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (!kv.isEmpty()) {
                String[] p = kv.split("=", 2);
                m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    private static String error(String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o.toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; odata.metadata=minimal");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
