/*
 * Stand-in for the web server that the workflow runners (fire.execute) fetch workflows from and post
 * their results to. The real server is not part of this tree; this one does the work of the endpoints
 * the code calls, keeping everything in memory. Settings: the port (first argument, default 8080) and
 * the data folder (second argument, default stubs/data), whose workflows/<jobId>.json files are the
 * workflows it hands out.
 *
 *   GET  api/v1/workflows/workflowExecutions/<jobId>        the workflow JSON of that job
 *   POST api/v1/workflows/workflowExecutions/<jobId>/stop   asks the job to stop (answered "stop" from then on)
 *   POST messageFromSparkJob (form: jobId, message)          records and prints the message; answers "stop"
 *                                                            for a job asked to stop, else "success"
 *   GET  messageFromSparkJob?jobId=<jobId>                   the messages recorded for that job, as a JSON array
 *   POST api/v1/cdc[?type=schema] (form: jobId, nodeId, message)   keeps the incremental info of a job's node
 *   GET  api/v1/cdc/jobs?jobId=&nodeId=[&type=schema]        what was kept, or {"message":"CDC_NOT_FOUND"}
 *   POST api/v1/datasets/auto-create/<jobId>,
 *        api/v1/workflows/workflowExecutions/<jobId>/email/notification   adds the JSON body (GET lists them)
 *   POST api/v1/champion-model/<jobId>, api/v1/ml/<uuid>/baseline/metrics   keeps the JSON body; GET answers
 *                                                            it, or the not-found answer the code expects
 *
 * Start: java stubs/fire/stubs/StandInWebServer.java [port] [dataFolder]
 */
package fire.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInWebServer {

    private static final Pattern WORKFLOW = Pattern.compile("/api/v1/workflows/workflowExecutions/([^/]+)");
    private static final Pattern STOP = Pattern.compile("/api/v1/workflows/workflowExecutions/([^/]+)/stop");
    private static final Pattern LISTS = Pattern.compile("/api/v1/datasets/auto-create/[^/]+|/api/v1/workflows/workflowExecutions/[^/]+/email/notification");
    private static final Pattern CHAMPION = Pattern.compile("/api/v1/champion-model/([^/]+)");
    private static final Pattern BASELINE = Pattern.compile("/api/v1/ml/[^/]+/baseline/metrics");

    private final HttpServer server;
    private final Path dataFolder;
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final Set<String> stopped = ConcurrentHashMap.newKeySet();
    private final Map<String, String> cdc = new ConcurrentHashMap<>();
    private final Map<String, List<String>> lists = new ConcurrentHashMap<>();
    private final Map<String, String> kept = new ConcurrentHashMap<>();

    public StandInWebServer(int port, Path dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        StandInWebServer s = new StandInWebServer(port, data);
        System.out.println("Stand-in web server: " + s.postbackUrl() + " (workflows from " + data.toAbsolutePath() + "/workflows)");
    }

    /** The postback URL the runners take with -u. */
    public String postbackUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/messageFromSparkJob";
    }

    /** The messages posted for the job, in order. */
    public List<String> messages(String jobId) {
        return new ArrayList<>(messages.getOrDefault(jobId, Collections.emptyList()));
    }

    /** The incremental info kept for the job's node, or null. */
    public String cdc(String jobId, String nodeId) {
        return cdc.get(jobId + "/" + nodeId);
    }

    public void close() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            boolean post = "POST".equals(ex.getRequestMethod());
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String body = post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";
            Matcher m;
            if (path.equals("/messageFromSparkJob")) {
                if (!post) {
                    reply(ex, 200, jsonArray(messages(query.get("jobId"))));
                    return;
                }
                Map<String, String> f = form(body);
                String jobId = f.get("jobId");
                messages.computeIfAbsent(jobId, k -> Collections.synchronizedList(new ArrayList<>())).add(f.get("message"));
                System.out.println("[job " + jobId + "] " + f.get("message"));
                reply(ex, 200, stopped.contains(jobId) ? "stop" : "success");
            } else if (post && (m = STOP.matcher(path)).matches()) {
                stopped.add(m.group(1));
                reply(ex, 200, "success");
            } else if (!post && (m = WORKFLOW.matcher(path)).matches()) {
                Path file = dataFolder.resolve("workflows").resolve(m.group(1) + ".json");
                if (Files.isRegularFile(file))
                    reply(ex, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                else
                    reply(ex, 404, "No workflow for job " + m.group(1));
            } else if (post && path.equals("/api/v1/cdc")) {
                Map<String, String> f = form(body);
                String key = f.get("jobId") + "/" + f.get("nodeId") + ("schema".equals(query.get("type")) ? "/schema" : "");
                cdc.put(key, f.get("message"));
                reply(ex, 200, "success");
            } else if (!post && path.equals("/api/v1/cdc/jobs")) {
                String key = query.get("jobId") + "/" + query.get("nodeId") + ("schema".equals(query.get("type")) ? "/schema" : "");
                reply(ex, 200, cdc.getOrDefault(key, "{\"message\":\"CDC_NOT_FOUND\"}"));
            } else if (LISTS.matcher(path).matches()) {
                List<String> list = lists.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>()));
                if (post)
                    list.add(body);
                reply(ex, 200, post ? "success" : jsonArray(new ArrayList<>(list)));
            } else if ((m = CHAMPION.matcher(path)).matches() || BASELINE.matcher(path).matches()) {
                if (post)
                    kept.put(path, body);
                String none = path.startsWith("/api/v1/champion-model/") ? "{\"Message\":\"No champion model for job " + m.group(1) + "\"}"
                        : "Baseline metrics not found";
                reply(ex, 200, post ? "success" : kept.getOrDefault(path, none));
            } else {
                reply(ex, 404, "Not found: " + ex.getRequestMethod() + " " + path);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e));
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null || s.isEmpty())
            return out;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    /** Items that are JSON texts go in as they are, others as JSON strings. */
    private static String jsonArray(List<String> items) {
        List<String> out = new ArrayList<>();
        for (String s : items)
            out.add(s != null && (s.startsWith("{") || s.startsWith("[")) ? s
                    : "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"");
        return "[" + String.join(",", out) + "]";
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
