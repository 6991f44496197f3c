/*
 * Stand-in for the Box API (it is not Box), over HTTPS (StandInTls), for fire.util.box: it serves a local folder as
 * the Box account's root folder (ID 0), its sub-folders as folders and its files as files, and answers the calls the
 * code makes:
 *
 *   POST oauth2/token                    JWT grant (urn:ietf:params:oauth:grant-type:jwt-bearer) with the app's
 *                                        client ID and secret; the assertion must name the client (iss), be unexpired
 *                                        and, when the app's public key is given, be signed with its private key
 *                                        (RS256). Answers a new bearer token.
 *   GET  2.0/folders/<id>/items          the folder's entries (type, id, name, and the "fields" asked for, such as size)
 *   GET  2.0/files/<id>/content          302 to the file's download URL, as Box does
 *   GET  dl/<id>                         the file's bytes
 *
 * The 2.0 calls need a token it issued (or one given at start), else 401. Settings: the code reaches it through
 * fire.box.api.url (see BoxAccessCodeUtil.apiUrl). Start (from the test classes):
 *   java -cp target/test-classes:$(cat target/cp.txt) fire.stubs.StandInBoxApi [--port 8091] [--root stubs/data]
 *        [--keystore target/box-standin.p12] [--client-id box-client] [--client-secret box-secret]
 *        [--public-key app-public.pem] [--token a-fixed-token]
 */
package fire.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import static fire.stubs.StandInTls.bearer;
import static fire.stubs.StandInTls.form;
import static fire.stubs.StandInTls.oauthError;
import static fire.stubs.StandInTls.reply;

public class StandInBoxApi {

    private static final Pattern ITEMS = Pattern.compile("/2\\.0/folders/([^/]+)/items");
    private static final Pattern CONTENT = Pattern.compile("/2\\.0/files/([^/]+)/content");
    private static final Pattern DOWNLOAD = Pattern.compile("/dl/([^/]+)");

    private final HttpsServer server;
    private final Path root;
    private final String clientId;
    private final String clientSecret;
    private final PublicKey appKey;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<Path, String> ids = new ConcurrentHashMap<>();
    private final Map<String, Path> paths = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);

    /** appKey: the app's public key that checks the JWT signature, or null to take any signature. */
    public StandInBoxApi(int port, Path keyStore, Path root, String clientId, String clientSecret, PublicKey appKey)
            throws Exception {
        this.root = root.toAbsolutePath().normalize();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.appKey = appKey;
        ids.put(this.root, "0");
        paths.put("0", this.root);
        server = StandInTls.server(port, keyStore);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL for fire.box.api.url. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Accepts the token on the 2.0 calls from now on. */
    public void addToken(String token) {
        tokens.add(token);
    }

    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("--port", "8091", "--root", "stubs/data", "--keystore",
                "target/box-standin.p12", "--client-id", "box-client", "--client-secret", "box-secret"));
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i], args[i + 1]);
        PublicKey key = null;
        if (o.containsKey("--public-key")) {
            String pem = Files.readString(Path.of(o.get("--public-key"))).replaceAll("-----[A-Z ]+-----|\\s", "");
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
        StandInBoxApi s = new StandInBoxApi(Integer.parseInt(o.get("--port")), Path.of(o.get("--keystore")),
                Path.of(o.get("--root")), o.get("--client-id"), o.get("--client-secret"), key);
        if (o.containsKey("--token")) s.addToken(o.get("--token"));
        System.out.println("Box stand-in: -Dfire.box.api.url=" + s.baseUrl() + " (trust store " + o.get("--keystore")
                + ", password " + StandInTls.STORE_PASSWORD + "), root folder " + s.root);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher m;
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/oauth2/token")) {
                token(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if ((m = DOWNLOAD.matcher(path)).matches() && isFile(m.group(1))) {
                byte[] bytes = Files.readAllBytes(paths.get(m.group(1)));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            } else if (!tokens.contains(bearer(ex))) {
                reply(ex, 401, error(401, "unauthorized", "Unauthorized"));
            } else if ((m = ITEMS.matcher(path)).matches() && paths.containsKey(m.group(1))
                    && Files.isDirectory(paths.get(m.group(1)))) {
                String fields = form(ex.getRequestURI().getRawQuery()).get("fields");
                reply(ex, 200, items(paths.get(m.group(1)), fields == null ? null : Arrays.asList(fields.split(","))));
            } else if ((m = CONTENT.matcher(path)).matches() && isFile(m.group(1))) {
                ex.getResponseHeaders().set("Location", baseUrl() + "/dl/" + m.group(1));
                ex.sendResponseHeaders(302, -1);
                ex.close();
            } else {
                reply(ex, 404, error(404, "not_found", "Not Found"));
            }
        } catch (Exception e) {
            reply(ex, 500, error(500, "internal_server_error", String.valueOf(e)));
        }
    }

    private void token(HttpExchange ex, Map<String, String> f) throws Exception {
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(f.get("grant_type"))) {
            reply(ex, 400, oauthError("unsupported_grant_type", "Only the JWT grant is served here"));
            return;
        }
        if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret"))) {
            reply(ex, 400, oauthError("invalid_client", "The client credentials are not valid"));
            return;
        }
        String[] jwt = String.valueOf(f.get("assertion")).split("\\.");
        JSONObject claims = jwt.length == 3 ? new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]),
                StandardCharsets.UTF_8)) : new JSONObject();
        boolean signed = jwt.length == 3 && (appKey == null || verify(jwt));
        if (!signed || !clientId.equals(claims.optString("iss")) || claims.optLong("exp") * 1000 < System.currentTimeMillis()) {
            reply(ex, 400, oauthError("invalid_grant", "Please check the 'iss', 'exp' and signature of the assertion"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        reply(ex, 200, new JSONObject().put("access_token", token).put("expires_in", 3600).put("token_type", "bearer")
                .put("restricted_to", new JSONArray()).toString());
    }

    private boolean verify(String[] jwt) throws Exception {
        Signature rs256 = Signature.getInstance("SHA256withRSA");
        rs256.initVerify(appKey);
        rs256.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        return rs256.verify(Base64.getUrlDecoder().decode(jwt[2]));
    }

    private String items(Path folder, List<String> fields) throws IOException {
        JSONArray entries = new JSONArray();
        try (Stream<Path> children = Files.list(folder)) {
            for (Path child : children.sorted().collect(Collectors.toList())) {
                String id = ids.computeIfAbsent(child, c -> String.valueOf(nextId.incrementAndGet()));
                paths.put(id, child);
                JSONObject entry = new JSONObject().put("type", Files.isDirectory(child) ? "folder" : "file").put("id", id);
                if (fields == null || fields.contains("name")) entry.put("name", child.getFileName().toString());
                if (fields == null) entry.put("etag", "0").put("sequence_id", "0");
                if (fields != null && fields.contains("size")) entry.put("size", Files.isDirectory(child) ? 0 : Files.size(child));
                entries.put(entry);
            }
        }
        return new JSONObject().put("total_count", entries.length()).put("entries", entries).put("offset", 0)
                .put("limit", 1000).toString();
    }

    private boolean isFile(String id) {
        return paths.containsKey(id) && Files.isRegularFile(paths.get(id));
    }

    private static String error(int status, String code, String message) {
        return new JSONObject().put("type", "error").put("status", status).put("code", code).put("message", message).toString();
    }

}
