package fire.util.sharepoint;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads files from a SharePoint folder path into a local folder,
 * using the Microsoft Graph API.
 *
 * Path format for input files:
 *   sharepoint://<folder1>/<file1>*
 *   sharepoint://<folder2>/<file2>
 * A wildcard (*) in the last path segment selects all matching files in the folder.
 */
public class SharepointLargeFileDownloader {

    private static final Logger logger = LoggerFactory.getLogger(SharepointLargeFileDownloader.class);

    /**
     * Separates local download folders so different nodes do not overwrite each other's files.
     */
    private int nodeId;

    /**
     * Factory method: returns a downloader configured for the given node/sub-workflow identifier.
     */
    public static SharepointLargeFileDownloader getInstance(int nodeId) {
        // Every call creates a new instance, and nothing is cached.
        return new SharepointLargeFileDownloader(nodeId);
    }

    public SharepointLargeFileDownloader(int nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Downloads file(s) from a single SharePoint path into a node-scoped local folder.
     *
     * Behavior:
     * - Create local folder: ~/sharepoint_downloads/<nodeId>/<sanitized sharepointPath>
     * - If folder exists, recursively delete it.
     * - Copy matching file(s) to local folder (overwriting if present).
     * - If the last path segment contains "*", returns the local folder path (as a String).
     *   Otherwise, returns the full local path of the single downloaded file.
     *
     * @param sharepointUrl site base URL, e.g. "https://tenant.sharepoint.com/sites/Site" or ".../personal/user@domain"
     * @param sharepointPath  single path starting with "sharepoint://" or "sharepoint:/"; a query string is stripped
     * @param isInteractiveMode not used
     * @param accessToken  existing OAuth access token (optional if credentials present)
     * @param tenantId     Azure tenant ID
     * @param clientId     App client ID
     * @param clientSecret App client secret
     * @param refreshToken Optional refresh token
     */
    public String downloadFromSharepointPath(String accessToken, String tenantId, String clientId,
                                                 String clientSecret, String refreshToken, String sharepointUrl,
                                                 String sharepointPath, boolean isInteractiveMode) throws Exception {
        String cleanPath = sharepointPath;

        // Strip query string if the path includes parameters
        if (sharepointPath.contains("?")) {
            cleanPath = sharepointPath.substring(0, sharepointPath.indexOf("?"));
        }

        // Sanitize the path for use as a local directory name
        String sanitizedPath = cleanPath.replaceAll("[^a-zA-Z0-9/]", "_");

        // Base directory
        Path tempDir = Paths.get(System.getProperty("user.home"),
                "sharepoint_downloads", String.valueOf(nodeId),
                sanitizedPath);

        // If directory exists, remove it recursively
        if (Files.exists(tempDir)) {
            logger.info("Removing old SharePoint download directory: {}", tempDir.toAbsolutePath());
            deleteDirectoryRecursively(tempDir.toFile());
        }

        // Create fresh directory
        Files.createDirectories(tempDir);

        // Use cleanPath for actual SharePoint download
        downloadFromSharepointPath(accessToken, tenantId, clientId, clientSecret, refreshToken,
                        sharepointUrl, cleanPath, tempDir);

        // Normalize the path for detection
        String pathWithoutScheme;
        if (cleanPath.startsWith("sharepoint://")) {
            pathWithoutScheme = cleanPath.substring("sharepoint://".length());
        } else {
            pathWithoutScheme = cleanPath.substring("sharepoint:/".length());
        }

        // Get the final path segment
        String[] segments = pathWithoutScheme.split("/");
        // split drops trailing empty strings, so a path ending in "/" yields the folder name as
        // the last segment.
        String lastSegment = segments[segments.length - 1];

        // If wildcard in last segment → return folder path
        if (lastSegment.contains("*")) {
            return tempDir.toAbsolutePath().toString();
        }

        // No wildcard → assume a file (return its full path)
        return tempDir.resolve(lastSegment).toAbsolutePath().toString();
    }

    /**
     * Downloads file(s) from a single SharePoint path into the given local folder,
     * retrying once with a freshly obtained token if the request is unauthorized.
     */
    public void downloadFromSharepointPath(String accessToken, String tenantId,
                                                   String clientId, String clientSecret,
                                                   String refreshToken, String sharepointUrl,
                                                   String sharepointPath, Path localDir) throws Exception {

        String token = getValidAccessToken(accessToken, tenantId, clientId, clientSecret, refreshToken);

        try {
            downloadFromSharepointPathInternal(token, tenantId, clientId, clientSecret, sharepointUrl, sharepointPath, localDir);
        } catch (IOException e) {
            // The retry depends on message text. executeGetRequest reports failures as "HTTP
            // <code>: <body>", so a 401 from the site, drive or metadata request matches.
            // listFolderItems logs its errors and rethrows them, so a 401 during listing also
            // matches.
            if (e.getMessage() != null && (e.getMessage().contains("401") || e.getMessage().contains("Unauthorized"))) {
                logger.info("Access token expired or unauthorized (401). Attempting token refresh and retry...");
                // An empty access token makes getValidAccessToken skip the supplied token and go
                // straight to the refresh-token grant, then the client-credentials grant. The
                // retry happens once. If the second attempt fails, its exception propagates.
                token = getValidAccessToken("", tenantId, clientId, clientSecret, refreshToken);
                downloadFromSharepointPathInternal(token, tenantId, clientId, clientSecret, sharepointUrl, sharepointPath, localDir);
            } else {
                throw e;
            }
        }
    }

    private void downloadFromSharepointPathInternal(String accessToken, String tenantId,
                                                    String clientId, String clientSecret,
                                                    String sharepointUrl, String sharepointPath,
                                                    Path localDir) throws Exception {
        // A blank token reaches this point when getValidAccessToken could not obtain one.
        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Access token cannot be null or empty");
        }
        if (sharepointPath == null || sharepointPath.trim().isEmpty()) {
            throw new IllegalArgumentException("sharepointPath cannot be null or empty");
        }

        // Parse site + drive
        String[] parsedUrl = parseSharepointUrl(sharepointUrl);
        String host = parsedUrl[0];
        String siteName = parsedUrl[1];

        String siteId = getSiteId(accessToken, host, siteName);
        // The drive is resolved once per call and reused for every file in the pattern.
        String driveId = getDriveId(accessToken, siteId);

        // Parse the sharepoint:// path
        String path;
        if (sharepointPath.startsWith("sharepoint://")) {
            path = sharepointPath.substring("sharepoint://".length());
        } else {
            path = sharepointPath.substring("sharepoint:/".length());
        }
        String[] segments = path.split("/");
        if (segments.length == 0) {
            throw new IllegalArgumentException("Invalid sharepoint path: " + sharepointPath);
        }

        String lastSegment = segments[segments.length - 1];
        // The last segment is the file name or pattern, and the rest is the folder. Example:
        // "Reports/Q1/a*.csv" gives folderPath "Reports/Q1" and lastSegment "a*.csv". A single
        // segment gives an empty folderPath, which means the drive root.
        String[] folderSegments = Arrays.copyOf(segments, segments.length - 1);
        String folderPath = String.join("/", folderSegments);

        // Decide pattern or exact filename based on wildcard
        if (lastSegment.contains("*")) {
            downloadByPattern(accessToken, siteId, driveId, folderPath, lastSegment, localDir);
        } else {
            downloadExactFile(accessToken, siteId, driveId, folderPath, lastSegment, localDir);
        }

    }

    private static void downloadByPattern(String accessToken, String siteId, String driveId,
                                          String folderPath, String pattern, Path localDir) throws Exception {

        List<SharepointItem> items = listFolderItems(accessToken, siteId, driveId, folderPath);
        int count = 0;
        for (SharepointItem item : items) {
            // Folders are skipped, and only the one folder level is examined, with no descent into
            // subfolders.
            if (!item.isDirectory && wildcardMatch(item.name, pattern)) {
                count++;
                Path dest = localDir.resolve(item.name);
                logger.info("Downloading SharePoint file (pattern match): {} -> {}", item.name, dest);
                downloadFileFromUrl(accessToken, item.downloadUrl, dest);
            }
        }
        // Zero matches is only logged. The caller still gets the (empty) folder path.
        if (count == 0) {
            logger.warn("No SharePoint files matched pattern '{}' in folder {}", pattern, folderPath);
        }
    }

    private static void downloadExactFile(String accessToken, String siteId, String driveId,
                                          String folderPath, String fileName, Path localDir) throws Exception {

        // First, try direct metadata lookup by path (no file listing).
        // Build relative path
        String relativePath = folderPath.isEmpty() ? fileName : folderPath + "/" + fileName;
        // URLEncoder does form encoding. Spaces become "+", which is then changed to "%20", and
        // "/" becomes "%2F". Example: "A/b c.txt" becomes "A%2Fb%20c.txt".
        String quotedPath = URLEncoder.encode(relativePath, "UTF-8").replace("+", "%20");
        String url = graphUrl() + "/v1.0/sites/" + siteId + "/drives/" + driveId + "/root:/" + quotedPath;

        // Any failure in this block is logged at debug level and falls through to the folder
        // listing. That includes an HTTP error, metadata without "@microsoft.graph.downloadUrl"
        // (for example a folder), or a failed download. If the listing also fails, its exception
        // propagates.
        try {
            String json = executeGetRequest(accessToken, url);
            JSONObject obj = new JSONObject(json);
            if (obj.has("@microsoft.graph.downloadUrl")) {
                String downloadUrl = obj.getString("@microsoft.graph.downloadUrl");
                Path dest = localDir.resolve(fileName);
                logger.info("Downloading SharePoint file (exact match): {} -> {}", fileName, dest);
                downloadFileFromUrl(accessToken, downloadUrl, dest);
                return;
            }
        } catch (Exception e) {
            logger.debug("Direct metadata lookup failed for file {}. Trying folder listing fallback.", relativePath, e);
        }

        // Fallback: list items and compare names case-insensitively
        List<SharepointItem> items = listFolderItems(accessToken, siteId, driveId, folderPath);
        for (SharepointItem item : items) {
            // In the fallback, the first name that matches case-insensitively wins. The file is
            // saved under the requested spelling of the name.
            if (!item.isDirectory && fileName.equalsIgnoreCase(item.name)) {
                Path dest = localDir.resolve(fileName);
                logger.info("Downloading SharePoint file (exact match fallback): {} -> {}", item.name, dest);
                downloadFileFromUrl(accessToken, item.downloadUrl, dest);
                return;
            }
        }

        // If we get here, the requested file was not found
        throw new FileNotFoundException("SharePoint file '" + fileName + "' not found in folder " + folderPath);
    }

    // -------------------------------------------------------------------------
    // Graph / HTTP helpers
    // -------------------------------------------------------------------------

    private static List<SharepointItem> listFolderItems(String accessToken, String siteId,
                                                        String driveId, String folderPath) throws Exception {
        String url;
        // A null or blank folder addresses the drive root.
        if (folderPath == null || folderPath.trim().isEmpty()) {
            url = graphUrl() + "/v1.0/sites/" + siteId + "/drives/" + driveId + "/root/children";
        } else {
            String quotedPath = URLEncoder.encode(folderPath, "UTF-8").replace("+", "%20");
            url = graphUrl() + "/v1.0/sites/" + siteId + "/drives/" + driveId + "/root:/" + quotedPath + ":/children";
        }

        // Listing errors are logged and rethrown to the caller. All result pages are read.
        List<SharepointItem> items = new ArrayList<>();
        try {
            while (url != null) {
                String json = executeGetRequest(accessToken, url);
                JSONObject obj = new JSONObject(json);
                if (obj.has("value")) {
                    JSONArray array = obj.getJSONArray("value");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject itemObj = array.getJSONObject(i);
                        SharepointItem item = new SharepointItem();
                        item.name = itemObj.getString("name");
                        // Graph marks a folder by the presence of a "folder" facet.
                        item.isDirectory = itemObj.has("folder");
                        if (itemObj.has("@microsoft.graph.downloadUrl")) {
                            item.downloadUrl = itemObj.getString("@microsoft.graph.downloadUrl");
                        }
                        items.add(item);
                    }
                }
                url = obj.optString("@odata.nextLink", null);
            }
        } catch (Exception e) {
            logger.error("Error listing SharePoint folder items: {}", e.getMessage(), e);
            throw e;
        }
        return items;
    }

    static class SharepointItem {
        String name;
        boolean isDirectory;
        String downloadUrl;
    }

    /**
     * The token is chosen in this order: the supplied token, the refresh-token grant, then the
     * client-credentials grant. If every step fails, the original (null or blank) token is
     * returned, and downloadFromSharepointPathInternal then rejects it with
     * IllegalArgumentException. A null clientId or clientSecret in the refresh step throws inside
     * the try, is logged, and does not stop the client-credentials attempt.
     */
    private String getValidAccessToken(String accessToken, String tenantId,
                                       String clientId, String clientSecret, String refreshToken) {
        String token = accessToken;

        if (accessToken != null && !accessToken.trim().isEmpty()) {
            return accessToken;
        }

        try {
            if (refreshToken != null && !refreshToken.trim().isEmpty()
                    && tenantId != null && !tenantId.trim().isEmpty()) {
                String tokenUrl = loginUrl() + "/" + tenantId + "/oauth2/v2.0/token";
                String body = "grant_type=refresh_token"
                        + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8")
                        + "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                        + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8")
                        + "&scope=https://graph.microsoft.com/.default";

                String json = executePostRequest(tokenUrl, body);
                JSONObject obj = new JSONObject(json);
                if (obj.has("access_token")) {
                    return obj.getString("access_token");
                }
            }
        } catch (Exception e) {
            logger.error("Failed to refresh SharePoint access token: {}", e.getMessage(), e);
        }

        try {
            if (clientId != null && !clientId.trim().isEmpty()
                    && clientSecret != null && !clientSecret.trim().isEmpty()
                    && tenantId != null && !tenantId.trim().isEmpty()) {
                String tokenUrl = loginUrl() + "/" + tenantId + "/oauth2/v2.0/token";
                String body = "grant_type=client_credentials"
                        + "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
                        + "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8")
                        + "&scope=https://graph.microsoft.com/.default";

                String json = executePostRequest(tokenUrl, body);
                JSONObject obj = new JSONObject(json);
                if (obj.has("access_token")) {
                    return obj.getString("access_token");
                }
            }
        } catch (Exception e) {
            logger.error("Failed to obtain SharePoint access token via client credentials: {}", e.getMessage(), e);
        }

        return token;
    }

    /**
     * Only status 200 counts as success. Any other status becomes IOException "HTTP <code>", with
     * the error body appended when there is one. Response lines are joined without newlines.
     */
    private static String executePostRequest(String urlStr, String body) throws Exception {
        URL url = new URL(urlStr);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("User-Agent", "SharepointJavaDownloader/1.0");
        conn.setDoOutput(true);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);

        try (OutputStream os = conn.getOutputStream()) {
            byte[] input = body.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        try {
            int code = conn.getResponseCode();
            if (code == 200) {
                try (InputStream in = conn.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    return sb.toString();
                }
            } else {
                try (InputStream err = conn.getErrorStream()) {
                    if (err != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(err, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        throw new IOException("HTTP " + code + ": " + sb.toString());
                    }
                }
                throw new IOException("HTTP " + code);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String executeGetRequest(String accessToken, String urlStr) throws Exception {
        URL url = new URL(urlStr);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + accessToken.trim());
        conn.setRequestProperty("User-Agent", "SharepointJavaDownloader/1.0");
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);

        try {
            // Only status 200 counts as success. Other statuses produce the "HTTP <code>" message
            // that the 401 retry check searches.
            int code = conn.getResponseCode();
            if (code == 200) {
                try (InputStream in = conn.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    return sb.toString();
                }
            } else {
                try (InputStream err = conn.getErrorStream()) {
                    if (err != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(err, "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        throw new IOException("HTTP " + code + ": " + sb.toString());
                    }
                }
                throw new IOException("HTTP " + code);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Download a file from a URL to the destination path, following redirects.
     */
    private static void downloadFileFromUrl(String accessToken, String downloadUrl, Path destination) throws Exception {
        URL url = new URL(downloadUrl);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        try {
            // The bearer token is sent only to the Graph host; download links are pre-authenticated.
            if (url.getHost().equalsIgnoreCase(new URL(graphUrl()).getHost())) {
                conn.setRequestProperty("Authorization", "Bearer " + accessToken.trim());
            }
            conn.setRequestProperty("User-Agent", "SharepointJavaDownloader/1.0");
            conn.setConnectTimeout(15000);
            // 300_000 ms is a 5-minute limit on each wait for data, not on the whole download.
            conn.setReadTimeout(300_000);
            conn.connect();

            int responseCode = conn.getResponseCode();

            // Handle redirection (3xx)
            if (responseCode >= 300 && responseCode < 400) {
                String redirectUrl = conn.getHeaderField("Location");
                if (redirectUrl != null && !redirectUrl.isEmpty()) {
                    conn.disconnect();
                    downloadFileFromUrl(accessToken, redirectUrl, destination);
                    return;
                } else {
                    throw new IOException("SharePoint returned redirect but no Location header");
                }
            }

            if (responseCode != HttpsURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " when downloading file");
            }

            // Ensure parent exists
            Files.createDirectories(destination.getParent());

            try (InputStream in = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(destination.toFile(), false);
                 BufferedOutputStream out = new BufferedOutputStream(fos)
            ) {
                // 256 * 1024 = 262,144 bytes per read.
                byte[] buffer = new byte[256 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Microsoft Graph's base URL: the setting fire.graph.url (system property) or FIRE_GRAPH_URL (environment), else https://graph.microsoft.com. */
    private static String graphUrl() {
        return setting("fire.graph.url", "FIRE_GRAPH_URL", "https://graph.microsoft.com");
    }

    /** The token service's base URL: fire.microsoft.login.url or FIRE_MICROSOFT_LOGIN_URL, else https://login.microsoftonline.com. */
    private static String loginUrl() {
        return setting("fire.microsoft.login.url", "FIRE_MICROSOFT_LOGIN_URL", "https://login.microsoftonline.com");
    }

    private static String setting(String property, String variable, String defaultUrl) {
        String url = System.getProperty(property, System.getenv(variable));
        return url == null || url.trim().isEmpty() ? defaultUrl : url.trim().replaceAll("/+$", "");
    }

    // Site URL parsing: returns {host, siteName}
    private static String[] parseSharepointUrl(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("SharePoint URL is empty");
        }

        // Removes the scheme text wherever it occurs, not just at the start.
        String cleanUrl = url.replace("https://", "").replace("http://", "");
        String host;
        String siteName = null;

        // "/personal/" is checked before "/sites/", so a URL containing both is treated as
        // OneDrive. Example: "tenant-my.sharepoint.com/personal/user_domain/Documents" gives host
        // "tenant-my.sharepoint.com" and siteName "personal/user_domain".
        if (cleanUrl.contains("/personal/")) {
            // Handle OneDrive (personal)
            String[] parts = cleanUrl.split("/personal/");
            String hostPart = parts[0];
            if (hostPart.contains("/")) {
                host = hostPart.split("/")[0]; // e.g. tenant-my.sharepoint.com
            } else {
                host = hostPart;
            }
            // A URL ending in "/personal/" has no parts[1], because split drops trailing empty
            // strings, so this throws ArrayIndexOutOfBoundsException.
            String rest = parts[1]; // user@domain or similar
            String[] restParts = rest.split("/");
            String userAccount = restParts[0];
            // Graph site-id format for OneDrive root: host:/personal/user@domain
            siteName = "personal/" + userAccount;

        } else if (cleanUrl.contains("/sites/")) {
            // Handle SharePoint site
            String[] parts = cleanUrl.split("/sites/");
            host = parts[0]; // tenant.sharepoint.com
            String siteAndPath = parts[1];
            String[] siteParts = siteAndPath.split("/", 2);
            siteName = siteParts[0];
        } else {
            // Root site
            String[] parts = cleanUrl.split("/", 2);
            host  = parts[0];
        }
        return new String[]{host, siteName};
    }

    private static String getSiteId(String accessToken, String host, String siteName) throws Exception {
        String resolvedHost = host;
        String url;

        if (siteName != null && !siteName.isEmpty()) {
            if (siteName.startsWith("personal/")) {
                // Use OneDrive root
                url = graphUrl() + "/v1.0/sites/" + resolvedHost + ":/" + siteName;
            } else {
                // Non-personal sites on a OneDrive host are looked up on the main tenant host.
                // Example: "tenant-my.sharepoint.com" becomes "tenant.sharepoint.com".
                if (resolvedHost.contains("-my.sharepoint.com")) {
                    resolvedHost = resolvedHost.replace("-my.sharepoint.com", ".sharepoint.com");
                }
                url = graphUrl() + "/v1.0/sites/" + resolvedHost + ":/sites/" + siteName;
            }
        } else {
            url = graphUrl() + "/v1.0/sites/" + resolvedHost;
        }

        String json = executeGetRequest(accessToken, url);
        JSONObject obj = new JSONObject(json);
        return obj.getString("id");
    }

    private static String getDriveId(String accessToken, String siteId) throws Exception {
        String url = graphUrl() + "/v1.0/sites/" + siteId + "/drives";
        String json = executeGetRequest(accessToken, url);
        JSONObject obj = new JSONObject(json);
        JSONArray value = obj.getJSONArray("value");

        // Only the first drive in the response is used. A site with no drives throws.
        if (value.length() > 0) {
            return value.getJSONObject(0).getString("id");
        } else {
            throw new Exception("No drives found for SharePoint site " + siteId);
        }
    }

    // Wildcard + filesystem helpers
    private static boolean wildcardMatch(String text, String pattern) {
        // Converts the glob to a regex. "*" becomes ".*", "?" becomes ".", and every other
        // character that is not a letter or digit is escaped so it matches literally. Example: "Q1
        // data*.csv" becomes "Q1\ data.*\.csv". String.matches needs the whole name to match, and
        // the match is case-sensitive.
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            switch (c) {
                case '*':
                    regex.append(".*");
                    break;
                case '?':
                    regex.append('.');
                    break;
                case '.':
                    regex.append("\\.");
                    break;
                default:
                    // Treat other regex metacharacters literally
                    if (!Character.isLetterOrDigit(c)) {
                        regex.append('\\');
                    }
                    regex.append(c);
            }
        }
        return text.matches(regex.toString());
    }
    private static void deleteDirectoryRecursively(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectoryRecursively(f);
                } else {
                    f.delete();
                }
            }
        }
        dir.delete();
    }
}
