/*
 * Stand-in for the Microsoft identity platform's token service and Microsoft Graph's SharePoint calls (it is not
 * Microsoft's), over HTTPS (StandInTls), for fire.util.sharepoint.SharepointLargeFileDownloader. It holds one site,
 * https://<host>/<sitePath> (sitePath such as sites/Finance or personal/ada_example_com), whose one drive is a local
 * folder, and answers:
 *
 *   POST <tenant>/oauth2/v2.0/token                client_credentials, or refresh_token with the refresh token given
 *                                                  at start, for the app's client ID and secret: a new bearer token
 *   GET  v1.0/sites/<host>[:/<sitePath>]            the site ({"id": ...})
 *   GET  v1.0/sites/<siteId>/drives                 its drive
 *   GET  v1.0/sites/<siteId>/drives/<driveId>/root:/<path>             an item: file (with
 *                                                  "@microsoft.graph.downloadUrl") or folder
 *   GET  v1.0/sites/<siteId>/drives/<driveId>/root/children,
 *        .../root:/<path>:/children                 a folder's items
 *   GET  download/<id>                              a file's bytes (the download URL needs no token, as in Graph)
 *
 * The v1.0 calls need a token it issued, else 401 (InvalidAuthenticationToken). The code reaches it through the
 * settings fire.graph.url and fire.microsoft.login.url, both set to its base URL. Start (from the test classes):
 *   java -cp target/test-classes:$(cat target/cp.txt) fire.stubs.StandInGraphApi [--port 8092] [--root stubs/data]
 *        [--keystore target/graph-standin.p12] [--host contoso.sharepoint.com] [--site sites/Finance]
 *        [--tenant contoso-tenant] [--client-id graph-client] [--client-secret graph-secret]
 *        [--refresh-token graph-refresh]
 */
package fire.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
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

/**
 * Serves one SharePoint site whose single drive is a local folder, issuing bearer tokens and
 * handing out item ids as items are first listed or fetched.
 */
public class StandInGraphApi {

    private static final Pattern TOKEN = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token");
    private static final Pattern SITE = Pattern.compile("/v1\\.0/sites/([^/:]+)(?::/(.+))?");
    private static final Pattern DRIVES = Pattern.compile("/v1\\.0/sites/([^/]+)/drives");
    private static final Pattern ROOT = Pattern.compile("/v1\\.0/sites/([^/]+)/drives/([^/]+)/root(?:/children|:/(.*?)(:/children)?)");
    private static final Pattern DOWNLOAD = Pattern.compile("/download/([^/]+)");

    private final HttpsServer server;
    private final Path root;
    private final String host;
    private final String sitePath;
    private final String tenant;
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;
    private final String siteId;
    private final String driveId = "b!drive-0001";
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<Path, String> ids = new ConcurrentHashMap<>();
    private final Map<String, Path> paths = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);

    public StandInGraphApi(int port, Path keyStore, Path root, String host, String sitePath, String tenant,
            String clientId, String clientSecret, String refreshToken) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        this.host = host;
        this.sitePath = sitePath;
        this.tenant = tenant;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        this.siteId = host + ",site-0001,web-0001";
        server = StandInTls.server(port, keyStore);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL for fire.graph.url and fire.microsoft.login.url. */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("--port", "8092", "--root", "stubs/data", "--keystore",
                "target/graph-standin.p12", "--host", "contoso.sharepoint.com", "--site", "sites/Finance", "--tenant",
                "contoso-tenant", "--client-id", "graph-client", "--client-secret", "graph-secret"));
        o.put("--refresh-token", "graph-refresh");
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i], args[i + 1]);
        StandInGraphApi s = new StandInGraphApi(Integer.parseInt(o.get("--port")), Path.of(o.get("--keystore")),
                Path.of(o.get("--root")), o.get("--host"), o.get("--site"), o.get("--tenant"), o.get("--client-id"),
                o.get("--client-secret"), o.get("--refresh-token"));
        System.out.println("Graph stand-in: -Dfire.graph.url=" + s.baseUrl() + " -Dfire.microsoft.login.url=" + s.baseUrl()
                + " (trust store " + o.get("--keystore") + ", password " + StandInTls.STORE_PASSWORD + "), site https://"
                + o.get("--host") + "/" + o.get("--site") + " holding " + s.root);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher m;
            if ("POST".equals(ex.getRequestMethod()) && (m = TOKEN.matcher(path)).matches()) {
                token(ex, m.group(1), form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if ((m = DOWNLOAD.matcher(path)).matches() && paths.containsKey(m.group(1))
                    && Files.isRegularFile(paths.get(m.group(1)))) {
                // Download URLs here never expire, unlike Graph's short-lived pre-authenticated
                // ones.
                byte[] bytes = Files.readAllBytes(paths.get(m.group(1)));
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            } else if (!path.startsWith("/v1.0/")) {
                reply(ex, 404, graphError("itemNotFound", "The resource could not be found."));
            } else if (!tokens.contains(bearer(ex))) {
                reply(ex, 401, graphError("InvalidAuthenticationToken", "Access token has expired or is not yet valid."));
            } else if ((m = DRIVES.matcher(path)).matches() && m.group(1).equals(siteId)) {
                reply(ex, 200, new JSONObject().put("value", new JSONArray().put(new JSONObject().put("id", driveId)
                        .put("name", "Documents").put("driveType", "documentLibrary"))).toString());
            } else if ((m = ROOT.matcher(path)).matches() && m.group(1).equals(siteId) && m.group(2).equals(driveId)) {
                Path item = m.group(3) == null ? root : root.resolve(m.group(3)).normalize();
                boolean children = m.group(3) == null || m.group(4) != null;
                if (!item.startsWith(root) || !Files.exists(item) || (children && !Files.isDirectory(item))) {
                    reply(ex, 404, graphError("itemNotFound", "The resource could not be found."));
                } else if (children) {
                    JSONArray value = new JSONArray();
                    try (Stream<Path> list = Files.list(item)) {
                        // All children come back in one response with no @odata.nextLink, while
                        // Graph can split a large folder listing into pages.
                        for (Path child : list.sorted().collect(Collectors.toList())) value.put(item(child));
                    }
                    reply(ex, 200, new JSONObject().put("value", value).toString());
                } else {
                    reply(ex, 200, item(item).toString());
                }
            } else if ((m = SITE.matcher(path)).matches() && m.group(1).equals(host)
                    && sitePath.equals(m.group(2) == null ? "" : m.group(2))) {
                reply(ex, 200, new JSONObject().put("id", siteId).put("name", sitePath)
                        .put("webUrl", "https://" + host + "/" + sitePath).toString());
            } else {
                reply(ex, 404, graphError("itemNotFound", "The resource could not be found."));
            }
        } catch (Exception e) {
            reply(ex, 500, graphError("generalException", String.valueOf(e)));
        }
    }

    private void token(HttpExchange ex, String tenantInPath, Map<String, String> f) throws IOException {
        String grant = String.valueOf(f.get("grant_type"));
        if (!tenant.equals(tenantInPath)) {
            reply(ex, 400, oauthError("invalid_tenant", "Tenant '" + tenantInPath + "' not found."));
        } else if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret"))) {
            reply(ex, 401, oauthError("invalid_client", "Invalid client secret provided."));
        } else if (grant.equals("refresh_token") && !f.getOrDefault("refresh_token", "").equals(refreshToken)) {
            reply(ex, 400, oauthError("invalid_grant", "The refresh token is not valid."));
        } else if (grant.equals("refresh_token") || grant.equals("client_credentials")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            // Tokens stay valid until the server stops, although expires_in is reported as 3599
            // seconds.
            tokens.add(token);
            reply(ex, 200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3599)
                    .put("access_token", token).toString());
        } else {
            reply(ex, 400, oauthError("unsupported_grant_type", "The grant type is not supported."));
        }
    }

    private JSONObject item(Path p) throws IOException {
        // Ids are made up the first time a path is listed or fetched in this run, so they change
        // across restarts, and a download URL works only for an item already returned.
        String id = ids.computeIfAbsent(p, c -> "item-" + nextId.incrementAndGet());
        paths.put(id, p);
        JSONObject o = new JSONObject().put("id", id).put("name", p.getFileName().toString());
        if (Files.isDirectory(p)) {
            try (Stream<Path> list = Files.list(p)) {
                o.put("size", 0).put("folder", new JSONObject().put("childCount", list.count()));
            }
        } else {
            o.put("size", Files.size(p)).put("file", new JSONObject().put("mimeType", "application/octet-stream"))
                    .put("@microsoft.graph.downloadUrl", baseUrl() + "/download/" + id);
        }
        return o;
    }

    private static String graphError(String code, String message) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
    }

}
