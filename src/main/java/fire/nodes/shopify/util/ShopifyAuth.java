/*
 * Resolves an Admin API access token from environment variables: a directly configured token is
 * returned as is, otherwise a client ID and secret are exchanged for a token by a form-encoded
 * POST to the shop's OAuth endpoint. Nothing is stored between calls, so without a direct token
 * each call to getAccessToken makes a new HTTP request.
 */
package fire.nodes.shopify.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class ShopifyAuth {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    // Environment variable names used for authentication
    private static final String ACCESS_TOKEN_KEY = "SHOPIFY_ACCESS_TOKEN";
    private static final String CLIENT_ID_KEY = "SHOPIFY_CLIENT_ID";
    private static final String CLIENT_SECRET_KEY = "SHOPIFY_CLIENT_SECRET";

    /**
     * Returns a valid Shopify Admin API access token.
     *
     * Priority:
     *  1) SHOPIFY_ACCESS_TOKEN (if present)
     *  2) SHOPIFY_CLIENT_ID + SHOPIFY_CLIENT_SECRET -> fetch token using client_credentials
     *
     * @param shop shop domain (or full https://... base)
     */
    public static String getAccessToken(String shop) throws Exception {
        // 1) If access token is already stored, use it
        String direct = getEnv(ACCESS_TOKEN_KEY);
        if (direct != null && !direct.isBlank()) {
            return direct;
        }

        // 2) Otherwise use client credentials to fetch one
        String clientId = getEnv(CLIENT_ID_KEY);
        String clientSecret = getEnv(CLIENT_SECRET_KEY);

        // Both credentials must be present; having only one of them is treated the same as having
        // neither.
        if (clientId == null || clientId.isBlank() || clientSecret == null || clientSecret.isBlank()) {
            throw new IllegalArgumentException(
                    "Missing auth: set either " + ACCESS_TOKEN_KEY +
                            " or both " + CLIENT_ID_KEY + " and " + CLIENT_SECRET_KEY + "."
            );
        }

        return fetchTokenViaClientCredentials(shop, clientId, clientSecret);
    }

    /* ---------------- helpers ---------------- */

    private static String getEnv(String key) {
        String v = System.getenv(key);
        // Unset, empty and whitespace-only values all come back as null, and set values are
        // trimmed, so callers only need a null check.
        return (v == null || v.isBlank()) ? null : v.trim();
    }

    private static String fetchTokenViaClientCredentials(String shop, String clientId, String clientSecret) throws Exception {
        String base = (shop.startsWith("http://") || shop.startsWith("https://")) ? shop : "https://" + shop;
        base = base.replaceAll("/+$", "");
        String url = base + "/admin/oauth/access_token";

        // Each value is URL-encoded so characters such as '&' or '=' in a secret cannot split the
        // form body into extra parameters.
        String body = String.join("&",
                "grant_type=client_credentials",
                "client_id=" + URLEncoder.encode(clientId, StandardCharsets.UTF_8),
                "client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)
        );

        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int code = resp.statusCode();
        String responseBody = resp.body() == null ? "" : resp.body();

        // Any status outside 200–299 aborts, with the response body in the message to show the
        // server's reason.
        if (code < 200 || code >= 300) {
            throw new RuntimeException("Token request failed HTTP " + code + " body=" + responseBody);
        }

        JsonNode root = MAPPER.readTree(responseBody);
        JsonNode accessToken = (root == null) ? null : root.get("access_token");
        // A missing or non-string access_token, such as a JSON number or an object, is rejected
        // rather than returned.
        if (accessToken == null || !accessToken.isTextual()) {
            throw new RuntimeException("Token response missing access_token: " + responseBody);
        }

        String token = accessToken.asText();
        // Only a notice goes to stderr; the token value itself is not printed.
        System.err.println("SHOPIFY_ACCESS_TOKEN obtained from client credentials");
        return token;
    }
}
