/*
 * Stand-in for the Databricks DBFS REST API (no Databricks workspace can be had here), used by
 * fire.nodes.dataset.NodeReadDBFSFile and the dbfs: preview of fire.nodes.dataset.NodeDatasetCSV (through
 * fire.nodes.util.DataFrameUtils). It answers, from the files under a local root folder (dbfs:/a/b.csv and /a/b.csv
 * are <root>/a/b.csv):
 *   GET /api/2.0/dbfs/get-status?path=P   {"path", "is_dir", "file_size"}
 *   GET /api/2.0/dbfs/list?path=P         {"files": [{"path", "is_dir", "file_size"}, ...]}
 *   GET /api/2.0/dbfs/read?path=P[&offset=O][&length=L]   {"bytes_read", "data": base64}, at most 1 MB, 0.5 MB by default
 * A request without "Authorization: Bearer <token>" gets 401, an unknown path 404, both with
 * {"error_code", "message"} as Databricks answers.
 * Start: java -cp <test classpath> stubs.dbfs.DbfsStandIn <port> <root folder>. The code finds it through the JDBC
 * URL of the Databricks context: jdbc:databricks://localhost:<port>/default;transportMode=http;ssl=0;...
 * (ssl=0 makes fire.databricks.DatabricksUtil.getClusterHost give http://localhost:<port>).
 */
package stubs.dbfs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class DbfsStandIn {

    private static final int MAX_READ = 1024 * 1024;
    private static final int DEFAULT_READ = 512 * 1024;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("DBFS stand-in on http://localhost:" + server.getAddress().getPort() + " serving " + args[1]);
    }

    /** Starts the server on the port (0: any free port) and returns it; stop it with server.stop(0). */
    public static HttpServer start(int port, Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/2.0/dbfs/", ex -> {
            try {
                handle(ex, root.toAbsolutePath().normalize());
            } catch (Exception e) {
                send(ex, 500, error("INTERNAL_ERROR", String.valueOf(e.getMessage())));
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, Path root) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            send(ex, 401, error("UNAUTHENTICATED", "Missing or empty bearer token"));
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String dbfsPath = q.getOrDefault("path", "");
        Path file = local(root, dbfsPath);
        if (file == null || !Files.exists(file)) {
            send(ex, 404, error("RESOURCE_DOES_NOT_EXIST", "No file or directory exists on path " + dbfsPath + "."));
            return;
        }
        String op = ex.getRequestURI().getPath().substring("/api/2.0/dbfs/".length());
        switch (op) {
            case "get-status":
                send(ex, 200, status(root, file));
                return;
            case "list":
                JsonArray files = new JsonArray();
                if (Files.isDirectory(file)) {
                    try (Stream<Path> s = Files.list(file)) {
                        s.sorted().forEach(f -> files.add(status(root, f)));
                    }
                } else {
                    files.add(status(root, file));
                }
                JsonObject list = new JsonObject();
                list.add("files", files);
                send(ex, 200, list);
                return;
            case "read":
                if (Files.isDirectory(file)) {
                    send(ex, 400, error("INVALID_PARAMETER_VALUE", "The path " + dbfsPath + " is a directory."));
                    return;
                }
                long offset = Long.parseLong(q.getOrDefault("offset", "0"));
                int length = Math.min(MAX_READ, Integer.parseInt(q.getOrDefault("length", String.valueOf(DEFAULT_READ))));
                byte[] data;
                try (InputStream in = Files.newInputStream(file)) {
                    in.skipNBytes(Math.min(offset, Files.size(file)));
                    data = in.readNBytes(length);
                }
                JsonObject read = new JsonObject();
                read.addProperty("bytes_read", data.length);
                read.addProperty("data", Base64.getEncoder().encodeToString(data));
                send(ex, 200, read);
                return;
            default:
                send(ex, 404, error("ENDPOINT_NOT_FOUND", "No API found for " + ex.getRequestURI().getPath()));
        }
    }

    /** dbfs:/a/b, dbfs:a/b and /a/b all name <root>/a/b; a path leaving the root gives null. */
    private static Path local(Path root, String dbfsPath) {
        String p = dbfsPath.replaceFirst("^dbfs:", "").replaceFirst("^/+", "");
        Path file = root.resolve(p).normalize();
        return file.startsWith(root) ? file : null;
    }

    private static JsonObject status(Path root, Path file) {
        JsonObject o = new JsonObject();
        o.addProperty("path", "/" + root.relativize(file).toString().replace('\\', '/'));
        o.addProperty("is_dir", Files.isDirectory(file));
        try {
            o.addProperty("file_size", Files.isDirectory(file) ? 0 : Files.size(file));
        } catch (IOException e) {
            o.addProperty("file_size", 0);
        }
        return o;
    }

    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("message", message);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
