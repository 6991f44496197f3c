/*
 * Stand-in for the Shopify Admin API, for running the Shopify tools (fire.nodes.shopify) on this machine:
 * not Shopify, a small local HTTP/HTTPS server that answers the calls those tools make from the records
 * in stubs/shopify/shop.json.
 *
 *   POST /admin/oauth/access_token             client_credentials token exchange
 *   POST /admin/api/{version}/graphql.json     GraphQL: __type introspection, orders/products/customers
 *                                               connections, shop, currentBulkOperation, appInstallation, and
 *                                               the mutation bulkOperationRunQuery (the bulk query runs at
 *                                               once; the operation is COMPLETED on the first poll)
 *   GET  /bulk/{n}.jsonl                       the finished bulk operation's JSONL file
 *
 * Requests need the header X-Shopify-Access-Token with the stand-in's token. It listens on 127.0.0.1 with
 * plain HTTP (--port, default 8089) and HTTPS (--tls-port, default 8443). The HTTPS certificate is
 * self-signed for 127.0.0.1 and localhost; it is made with the JDK's keytool on first start and kept in
 * --keystore (default target/shopify-standin.p12, password "changeit"), which clients name as their trust
 * store (-Djavax.net.ssl.trustStore=...). Start it (see README.md, "Stand-ins"):
 *
 *   java -cp target/test-classes:target/classes:$(cat target/cp.txt) stubs.shopify.ShopifyStandIn
 *        [--port 8089] [--tls-port 8443] [--data stubs/shopify/shop.json] [--keystore target/shopify-standin.p12]
 *        [--token shpat_standin] [--client-id standin-client] [--client-secret standin-secret]
 */
package stubs.shopify;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves the Admin API calls from one handler that both an HTTP and an HTTPS server on the
 * loopback address share, answering from a ShopGraph built once from the data file. GraphQL
 * requests go through the synchronized graphql method, which hands a bulkOperationRunQuery
 * mutation to a callback on the Run. That callback runs the bulk query at once, stores its JSONL
 * in memory under a rising number and replaces currentBulkOperation, which later queries get as
 * their root value. File downloads read that store under the same instance lock. On start, the
 * HTTPS key store is made with keytool if it does not already exist.
 */
public final class ShopifyStandIn {

    public static final String STORE_PASSWORD = "changeit";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ShopGraph graph;
    private final String token;
    private final String clientId;
    private final String clientSecret;
    private final HttpServer http;
    private final HttpsServer https;
    private final Path keyStore;

    private final Map<Integer, byte[]> bulkFiles = new HashMap<>();
    private Map<String, Object> currentBulkOperation;
    private int bulkCount;

    @SuppressWarnings("unchecked")
    private ShopifyStandIn(int port, int tlsPort, Path data, Path keyStore, String token, String clientId,
                           String clientSecret) throws Exception {
        this.graph = new ShopGraph(MAPPER.readValue(data.toFile(), Map.class));
        this.token = token;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.keyStore = keyStore;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext(keyStore)));
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    /** Starts the stand-in; port 0 picks a free port. */
    public static ShopifyStandIn start(int port, int tlsPort, Path data, Path keyStore, String token,
                                       String clientId, String clientSecret) throws Exception {
        return new ShopifyStandIn(port, tlsPort, data, keyStore, token, clientId, clientSecret);
    }

    /** Plain HTTP base, e.g. http://127.0.0.1:8089. */
    public String httpBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** HTTPS shop domain, e.g. 127.0.0.1:8443. */
    public String tlsShop() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    /** A context that trusts only this stand-in's certificate. */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(keyStore));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("--port", "8089", "--tls-port", "8443",
                "--data", "stubs/shopify/shop.json", "--keystore", "target/shopify-standin.p12",
                "--token", "shpat_standin", "--client-id", "standin-client", "--client-secret", "standin-secret"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!o.containsKey(args[i])) throw new IllegalArgumentException("Unknown option " + args[i]);
            o.put(args[i], args[i + 1]);
        }
        ShopifyStandIn s = start(Integer.parseInt(o.get("--port")), Integer.parseInt(o.get("--tls-port")),
                Path.of(o.get("--data")), Path.of(o.get("--keystore")), o.get("--token"), o.get("--client-id"),
                o.get("--client-secret"));
        System.out.println("Shopify stand-in: SHOPIFY_SHOP=" + s.httpBase() + " (HTTP) or SHOPIFY_SHOP=" + s.tlsShop()
                + " (HTTPS, -Djavax.net.ssl.trustStore=" + o.get("--keystore") + " -Djavax.net.ssl.trustStorePassword="
                + STORE_PASSWORD + "); token " + o.get("--token") + ", client " + o.get("--client-id") + "/"
                + o.get("--client-secret"));
    }

    // ------------------------------------------------------------------ TLS

    private static SSLContext serverContext(Path keyStore) throws Exception {
        if (!Files.exists(keyStore)) {
            if (keyStore.toAbsolutePath().getParent() != null) Files.createDirectories(keyStore.toAbsolutePath().getParent());
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "shopify-standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore), STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static KeyStore load(Path keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/admin/oauth/access_token")) {
                tokenExchange(ex);
            } else if (method.equals("POST") && path.matches("/admin/api/\\d{4}-\\d{2}/graphql\\.json")) {
                if (!token.equals(ex.getRequestHeaders().getFirst("X-Shopify-Access-Token"))) {
                    send(ex, 401, Map.of("errors",
                            "[API] Invalid API key or access token (unrecognized login or wrong password)"));
                    return;
                }
                send(ex, 200, graphql(MAPPER.readTree(ex.getRequestBody()), ex));
            } else if (method.equals("GET") && path.matches("/bulk/\\d+\\.jsonl")) {
                byte[] body;
                synchronized (this) {
                    body = bulkFiles.get(Integer.parseInt(path.replaceAll("\\D", "")));
                }
                if (body == null) {
                    send(ex, 404, Map.of("errors", "Not Found"));
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "application/jsonl");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else {
                send(ex, 404, Map.of("errors", "Not Found"));
            }
        } catch (Exception e) {
            send(ex, 400, Map.of("errors", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void tokenExchange(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) form.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
                || !clientSecret.equals(form.get("client_secret"))) {
            send(ex, 400, Map.of("error", "invalid_client",
                    "error_description", "Client authentication failed due to unknown client or invalid credentials."));
            return;
        }
        send(ex, 200, Map.of("access_token", token, "scope", "read_orders,read_products,read_customers",
                "expires_in", 86399));
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> graphql(JsonNode body, HttpExchange ex) {
        Map<String, Object> vars = body.hasNonNull("variables") && body.get("variables").isObject()
                ? MAPPER.convertValue(body.get("variables"), Map.class) : new HashMap<>();
        ShopGraph.Run run = new ShopGraph.Run(vars, false);
        Map<String, Object> resp = new LinkedHashMap<>();
        GraphQLParser.Operation op;
        try {
            op = GraphQLParser.parse(body.path("query").asText(""));
        } catch (GraphQLParser.ParseException e) {
            resp.put("errors", List.of(Map.of("message", e.getMessage())));
            return resp;
        }
        op.variableDefaults.forEach(vars::putIfAbsent);
        String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
        run.mutation = f -> bulkOperationRunQuery(String.valueOf(graph.arg(f, "query", run)), base);
        Map<String, Object> root = new HashMap<>();
        root.put("currentBulkOperation", currentBulkOperation);
        Map<String, Object> data = new LinkedHashMap<>();
        graph.select(data, op.kind.equals("mutation") ? "Mutation" : "QueryRoot", root, op.selections, run, List.of());
        if (!run.errors.isEmpty()) resp.put("errors", run.errors);
        boolean invalid = run.errors.stream().anyMatch(e -> e.containsKey("extensions"));
        if (!invalid) resp.put("data", data);
        Map<String, Object> throttle = new LinkedHashMap<>();
        throttle.put("maximumAvailable", 2000.0);
        // Each response reports the full 2000-point bucket less only this request's own cost, and
        // no usage is kept between requests. Shopify's bucket drains across calls and refills at
        // the restore rate; nothing here throttles a client.
        throttle.put("currentlyAvailable", 2000 - run.cost);
        throttle.put("restoreRate", 100.0);
        resp.put("extensions", Map.of("cost", Map.of("requestedQueryCost", run.cost, "actualQueryCost", run.cost,
                "throttleStatus", throttle)));
        return resp;
    }

    /** Runs the bulk query at once over the local records and keeps its JSONL for /bulk/{n}.jsonl. */
    private Map<String, Object> bulkOperationRunQuery(String query, String base) {
        Map<String, Object> payload = new LinkedHashMap<>();
        String problem;
        ShopGraph.Run run = new ShopGraph.Run(new HashMap<>(), true);
        try {
            GraphQLParser.Operation op = GraphQLParser.parse(query);
            problem = graph.bulkQueryProblem(op.selections);
            if (problem == null) {
                graph.select(new LinkedHashMap<>(), "QueryRoot", new HashMap<>(), op.selections, run, List.of());
                if (!run.errors.isEmpty()) problem = "Invalid bulk query: " + run.errors.get(0).get("message");
            }
        } catch (GraphQLParser.ParseException e) {
            problem = "Invalid bulk query: " + e.getMessage();
        }
        if (problem != null) {
            payload.put("bulkOperation", null);
            payload.put("userErrors", List.of(Map.of("field", List.of("query"), "message", problem)));
            return payload;
        }
        StringBuilder jsonl = new StringBuilder();
        for (Map<String, Object> line : run.lines) {
            try {
                jsonl.append(MAPPER.writeValueAsString(line)).append('\n');
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        byte[] file = jsonl.toString().getBytes(StandardCharsets.UTF_8);
        int n = ++bulkCount;
        // Result files stay in memory until the process stops and never expire, whereas Shopify's
        // bulk result URLs lapse after a week.
        bulkFiles.put(n, file);
        String now = Instant.now().toString();
        Map<String, Object> bulkOp = new LinkedHashMap<>();
        bulkOp.put("id", "gid://shopify/BulkOperation/" + n);
        bulkOp.put("status", "COMPLETED");
        bulkOp.put("errorCode", null);
        bulkOp.put("createdAt", now);
        bulkOp.put("completedAt", now);
        bulkOp.put("objectCount", String.valueOf(run.lines.size()));
        bulkOp.put("fileSize", String.valueOf(file.length));
        // as the Admin API does, an operation that found nothing has no file
        bulkOp.put("url", run.lines.isEmpty() ? null : base + "/bulk/" + n + ".jsonl");
        bulkOp.put("partialDataUrl", null);
        bulkOp.put("query", query);
        currentBulkOperation = bulkOp;
        Map<String, Object> created = new LinkedHashMap<>(bulkOp);
        created.put("status", "CREATED");
        created.put("completedAt", null);
        created.put("url", null);
        payload.put("bulkOperation", created);
        payload.put("userErrors", new ArrayList<>());
        return payload;
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] b = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
