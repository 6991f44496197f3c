/*
 * Sends GraphQL requests to a shop's Admin API endpoint, which is built once in the constructor
 * from the shop and API version and reused, with one HttpClient, by every call. execute posts the
 * query and optional variables with the token header and returns the raw body, and executeJson
 * parses that body with Jackson.
 */
package fire.nodes.shopify.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class ShopifyGraphQLClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String endpoint; // https://{shop}/admin/api/{version}/graphql.json
    private final String token;
    private final HttpClient http;

    public ShopifyGraphQLClient(String shop, String token, String apiVersion) {
        if (shop == null || shop.isBlank()) {
            throw new IllegalArgumentException("shop is required");
        }
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("token is required");
        }
        if (apiVersion == null || apiVersion.isBlank()) {
            throw new IllegalArgumentException("apiVersion is required");
        }

        // allow domain or full base URL
        String normalizedShop = shop.startsWith("http://") || shop.startsWith("https://") ? shop : "https://" + shop;
        normalizedShop = normalizedShop.replaceAll("/+$", "");

        this.endpoint = normalizedShop + "/admin/api/" + apiVersion + "/graphql.json";
        this.token = token;

        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    /**
     * Executes a GraphQL request.
     *
     * @param query          GraphQL query string
     * @param variablesJson  Optional JSON string for variables (may be null/blank)
     * @return raw JSON response body
     */
    public String execute(String query, String variablesJson) throws Exception {
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("query is required");
        }

        String payload;
        if (variablesJson == null || variablesJson.isBlank()) {
            // writeValueAsString turns the query into a quoted, escaped JSON string, so quotes and
            // newlines inside it keep the payload valid; with no variables the "variables" key is
            // left out, and otherwise the caller's text becomes its value unchanged.
            payload = "{"
                    + "\"query\":" + MAPPER.writeValueAsString(query)
                    + "}";
        } else {
            // Assumes variablesJson is valid JSON (object)
            payload = "{"
                    + "\"query\":" + MAPPER.writeValueAsString(query) + ","
                    + "\"variables\":" + variablesJson
                    + "}";
        }

        // The 60-second request timeout covers the whole exchange and is separate from the
        // 30-second connect timeout set on the client.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .timeout(Duration.ofSeconds(60))
                .header("X-Shopify-Access-Token", token)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload))
                .build();

        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        int code = resp.statusCode();
        String body = resp.body() == null ? "" : resp.body();

        // Only the HTTP status is checked: a 200 response carrying a GraphQL "errors" array is
        // returned as success, so callers must inspect the body, as
        // TypeCacheIntrospector.getTypeNode does.
        if (code < 200 || code >= 300) {
            throw new RuntimeException("GraphQL HTTP " + code + " body=" + body);
        }

        return body;
    }

    /**
     * Executes a GraphQL request and parses JSON response.
     */
    public JsonNode executeJson(String query, String variablesJson) throws Exception {
        String raw = execute(query, variablesJson);
        // Delegates to execute, so the same status check and exceptions apply before parsing.
        return MAPPER.readTree(raw);
    }
}
