/*
 * Stand-in for an Incorta cluster's public REST API and its materialized-view deploy service (it is not Incorta),
 * over HTTP, for fire.nodes.incorta.SaveIncortaMV and ReadIncorta. It keeps, in memory, the tables of each schema of
 * one tenant; with a data folder, every folder <data>/<schema>/<table> (a Delta table) is a table too. It answers:
 *
 *   POST api/v2/<tenant>/schema/<schema>/list     {"tablesDetails":[{"name": ...}, ...]}; a table of the data folder
 *                                                 also has "lastVersionPath" (its folder, then "/" and a version
 *                                                 timestamp) and "lastVersionTimestamp"; an unknown schema gets 404
 *   POST mv/deploy                                {"schemaName","tableName","tenant","script",...}: adds the table to
 *                                                 the schema (creating the schema) and keeps its script; 201
 *   POST api/v2/<tenant>/schema/load              {"schemaNames":[...]}: marks each schema's last load done
 *   GET  api/v2/<tenant>/schema/<schema>/status   {"physicalSchemaDetails":{"lastLoadStatus":{"stateType",
 *                                                 "jobStatus"}}}
 *
 * The api/v2 calls need "Authorization: Bearer <apiKey>", mv/deploy needs "Authorization: <apiKey>" (the keys given
 * at start), else 401; another tenant gets 404. The code reaches it through the node's incortaHostName and host
 * fields, both set to its base URL.
 * Start (from the test classes):
 *   java -cp target/test-classes:$(cat target/cp.txt) fire.stubs.StandInIncorta [port 8097] [tenant demo]
 *        [apiKey incorta-key] [dataFolder -] [schema ...]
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StandInIncorta {

    private static final Pattern SCHEMA_CALL = Pattern.compile("/api/v2/([^/]+)/schema/([^/]+)/(list|status)");

    private final HttpServer server;
    private final String tenant;
    private final String apiKey;
    /** schema -> table -> the MV script that made it */
    private final Map<String, Map<String, String>> schemas = new ConcurrentHashMap<>();
    private final Map<String, String> loads = new ConcurrentHashMap<>();
    private final Path data;

    public StandInIncorta(int port, String tenant, String apiKey, String... schemaNames) throws IOException {
        this(port, tenant, apiKey, null, schemaNames);
    }

    /** data: the folder whose folders <schema>/<table> are tables too; null for none. */
    public StandInIncorta(int port, String tenant, String apiKey, Path data, String... schemaNames) throws IOException {
        this.tenant = tenant;
        this.apiKey = apiKey;
        this.data = data;
        for (String s : schemaNames) {
            schemas.put(s, new ConcurrentHashMap<>());
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        String[] names = args.length > 4 ? java.util.Arrays.copyOfRange(args, 4, args.length) : new String[0];
        StandInIncorta s = new StandInIncorta(args.length > 0 ? Integer.parseInt(args[0]) : 8097,
                args.length > 1 ? args[1] : "demo", args.length > 2 ? args[2] : "incorta-key",
                args.length > 3 && !args[3].equals("-") ? Path.of(args[3]) : null, names);
        System.out.println("Incorta stand-in: incortaHostName=" + s.endpoint() + " host=" + s.endpoint());
    }

    /** The base URL, for the node's incortaHostName and host. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The MV script of schema.table, or null when there is no such table. */
    public String script(String schema, String table) {
        Map<String, String> t = schemas.get(schema);
        return t == null ? null : t.get(table);
    }

    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = SCHEMA_CALL.matcher(path);
        if (path.equals("/mv/deploy") && "POST".equals(ex.getRequestMethod())) {
            if (!auth.equals(apiKey)) {
                reply(ex, 401, message("Unauthorized"));
                return;
            }
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            if (!tenant.equals(req.get("tenant").getAsString())) {
                reply(ex, 404, message("Tenant not found"));
                return;
            }
            schemas.computeIfAbsent(req.get("schemaName").getAsString(), k -> new ConcurrentHashMap<>())
                    .put(req.get("tableName").getAsString(), req.get("script").getAsString());
            reply(ex, 201, message("MV deployed"));
        } else if (!auth.equals("Bearer " + apiKey)) {
            reply(ex, 401, message("Unauthorized"));
        } else if (path.equals("/api/v2/" + tenant + "/schema/load") && "POST".equals(ex.getRequestMethod())) {
            for (JsonElement s : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("schemaNames")) {
                loads.put(s.getAsString(), "Success");
            }
            reply(ex, 200, message("Load started"));
        } else if (m.matches() && m.group(1).equals(tenant) && (schemas.containsKey(m.group(2)) || isDir(m.group(2)))) {
            JsonObject o = new JsonObject();
            if (m.group(3).equals("list")) {
                JsonArray tables = new JsonArray();
                if (isDir(m.group(2))) {
                    try (Stream<Path> dirs = Files.list(data.resolve(m.group(2)))) {
                        for (Path t : dirs.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
                            long version = Files.getLastModifiedTime(t).toMillis();
                            JsonObject d = new JsonObject();
                            d.addProperty("name", t.getFileName().toString());
                            d.addProperty("lastVersionPath", t.toAbsolutePath() + "/" + version);
                            d.addProperty("lastVersionTimestamp", version);
                            tables.add(d);
                        }
                    }
                }
                schemas.getOrDefault(m.group(2), Map.of()).keySet().forEach(t -> {
                    JsonObject d = new JsonObject();
                    d.addProperty("name", t);
                    tables.add(d);
                });
                o.add("tablesDetails", tables);
            } else {
                JsonObject last = new JsonObject();
                last.addProperty("stateType", loads.containsKey(m.group(2)) ? "Terminator State" : "Not Started");
                last.addProperty("jobStatus", loads.getOrDefault(m.group(2), "None"));
                JsonObject phys = new JsonObject();
                phys.add("lastLoadStatus", last);
                o.add("physicalSchemaDetails", phys);
            }
            reply(ex, 200, o.toString());
        } else {
            reply(ex, 404, message("Not found: " + path));
        }
    }

    private boolean isDir(String schema) {
        return data != null && !schema.contains("..") && Files.isDirectory(data.resolve(schema));
    }

    private static String message(String m) {
        JsonObject o = new JsonObject();
        o.addProperty("message", m);
        return o.toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
