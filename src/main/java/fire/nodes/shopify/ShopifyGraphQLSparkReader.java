package fire.nodes.shopify;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.explode;

/**
 * Reads one Shopify Admin GraphQL connection into a Spark DataFrame, one row per edge node. The
 * query text is rewritten with regular expressions to set the page size, add a search filter and
 * add pagination fields. Only orders, products, customers, variants, collections and metafields
 * are recognised.
 */
public class ShopifyGraphQLSparkReader {

    private static final Logger logger =
            LoggerFactory.getLogger(ShopifyGraphQLSparkReader.class);

    // ===========================
    // EXECUTION MODES
    // ===========================
    public enum Mode {
        INTERACTIVE,   // small preview — first 10 records only
        EXECUTION      // full extraction with cursor pagination
    }

    // Page sizes per mode
    public static int INTERACTIVE_LIMIT   = 10;
    /**
     * These are public, static and mutable, so a change applies to every reader in the JVM.
     */
    public static int EXECUTION_PAGE_SIZE = 250;

    private final SparkSession spark;
    private final String shop;
    private final String token;
    private final String apiVersion;
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * The 15 s bound covers only opening the connection. No request timeout is set, so send()
     * waits for the full response.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    // ===========================
    // CONSTRUCTOR
    // ===========================
    public ShopifyGraphQLSparkReader(
            SparkSession spark,
            String shop,
            String token,
            String apiVersion
    ) {
        this.spark      = spark;
        this.shop       = shop.replaceAll("https?://", "").replaceAll("/+$", "");
        this.token      = token;
        this.apiVersion = apiVersion;
    }

    // =============================================================
    // MAIN ENTRY POINT
    // =============================================================
    public Dataset<Row> execute(String userQuery,
                                Mode mode,
                                String filter) throws Exception {

        // The page size goes into the top-level resource's arguments only. For the sample query,
        // orders(first: 5) becomes orders(first: 10) in INTERACTIVE mode and orders(first: 250) in
        // EXECUTION mode, while the nested lineItems(first: 5) keeps 5.
        int pageSize = (mode == Mode.INTERACTIVE)
                ? INTERACTIVE_LIMIT
                : EXECUTION_PAGE_SIZE;

        // Step 1: force first: pageSize into the query
        String preparedQuery = injectFirstArgument(userQuery, pageSize);

        // Step 2: inject Shopify search filter if provided
        preparedQuery = injectFilter(preparedQuery, filter);

        // Step 3: ensure pagination fields exist
        preparedQuery = injectPaginationFields(preparedQuery);

        // Step 4: detect the resource root (orders / products / customers / etc.)
        String resourceName = detectResourceName(preparedQuery);

        logger.info("============================================================");
        logger.info("MODE        : " + mode);
        logger.info("RESOURCE    : " + resourceName);
        logger.info("PAGE SIZE   : " + pageSize);
        logger.info("FILTER      : " + (filter != null ? filter : "none"));
        logger.info("FINAL QUERY :");
        logger.info(preparedQuery);
        logger.info("============================================================");

        Dataset<Row> finalDf = null;
        String cursor      = null;
        // The loop runs until a page reports no next page, returns no edges, or the cursor is
        // unusable.
        boolean hasNext    = true;
        int page           = 0;
        long total         = 0;
        List<String> allNodeLines = new ArrayList<>();

        while (hasNext) {

            page++;
            logger.info("── Fetching page " + page
                    + " (cursor: " + cursor + ") ...");

            // ── Build variables ───────────────────────────────────────────────
            Map<String, Object> vars = new HashMap<>();
            vars.put("after", cursor);   // null on first page

            // ── POST to Shopify GraphQL ───────────────────────────────────────
            String responseJson = postGraphQL(preparedQuery, vars);
            JsonNode root = mapper.readTree(responseJson);

            // ── Fail loudly on GraphQL errors ─────────────────────────────────
            JsonNode errors = root.path("errors");
            // Any entry in errors aborts the whole run, even when data is also present.
            if (errors.isArray() && errors.size() > 0) {
                throw new RuntimeException(
                        "GraphQL errors on page " + page + ": "
                                + errors.toPrettyString());
            }

            // path() yields a missing node rather than null. If resourceName does not match the
            // key under data, edges is not an array, and the check below throws with the whole
            // response.
            JsonNode conn     = root.path("data").path(resourceName);
            JsonNode edges    = conn.path("edges");
            JsonNode pageInfo = conn.path("pageInfo");

            if (!edges.isArray()) {
                throw new RuntimeException(
                        "edges is not an array on page " + page
                                + ". Response: " + root.toPrettyString());
            }

            // An empty page ends the loop. If it is the first page, finalDf stays null and an
            // empty DataFrame is returned.
            if (edges.size() == 0) {
                logger.info("Page " + page + " returned 0 records. Stopping.");
                break;
            }

            // ── Flatten edges.node into JSON strings ──────────────────────────
            List<String> nodeLines = new ArrayList<>();
            for (JsonNode edge : edges) {
                JsonNode node = edge.path("node");
                // An edge without a node is skipped and not counted in total.
                if (!node.isMissingNode()) {
                    nodeLines.add(node.toString());
                    total++;
                }
            }

            logger.info("   Page " + page + " → " + nodeLines.size()
                    + " records | hasNextPage: "
                    + pageInfo.path("hasNextPage").asBoolean(false)
                    + " | total so far: " + total);

            // ── Collect nodes; the DataFrame is built once after the loop ──────
            // The schema is inferred over all pages together, so a field that is null on every
            // node of one page still takes its type from the other pages.
            allNodeLines.addAll(nodeLines);

            // ── Interactive mode or no next page → done ───────────────────────
            if (mode == Mode.INTERACTIVE) {
                logger.info("   Interactive mode — stopping after page 1.");
                break;
            }

            // A response without pageInfo.hasNextPage counts as false and ends the loop after this
            // page.
            hasNext = pageInfo.path("hasNextPage").asBoolean(false);

            if (hasNext) {
                // Cursor of the last edge on this page
                JsonNode lastEdge = edges.get(edges.size() - 1);
                cursor = lastEdge.path("cursor").asText(null);
                // Stops rather than asking again with a null cursor, which would fetch the first
                // page again.
                if (cursor == null || cursor.isBlank()) {
                    logger.info("WARNING: hasNextPage=true but cursor is null. Stopping.");
                    break;
                }
            }
        }

        logger.info("============================================================");
        // page counts every request made, including a final empty one. total counts only nodes
        // read.
        logger.info("DONE. Total records: " + total + " | Pages: " + page);
        logger.info("============================================================");

        if (!allNodeLines.isEmpty()) {
            finalDf = spark.read().json(
                    spark.createDataset(allNodeLines, Encoders.STRING())
            );
        }

        if (finalDf == null) {
            logger.info("WARNING: No records returned. Returning empty DataFrame.");
            return spark.emptyDataFrame();
        }

        return finalDf;
    }

    // =============================================================
    // INJECT first: PAGE SIZE
    // Handles all existing first: values including first: 5
    // =============================================================
    private String injectFirstArgument(String query, int limit) {

        // The top-level resource is the first listed name followed by its argument block or '{'
        // (as in detectResourceName); nested connections keep their own first: values.
        Matcher top = Pattern.compile(
                "\\b(orders|products|customers|variants|collections|metafields)\\s*(?:\\(([^)]*)\\))?\\s*\\{"
        ).matcher(query);
        if (!top.find()) return query;

        // No args block at all — add one containing first:
        if (top.group(2) == null)
            return query.substring(0, top.end(1)) + "(first: " + limit + ")" + query.substring(top.end(1));

        // Replace an existing first: N value in the resource's own argument block
        if (top.group(2).matches("(?s).*first\\s*:\\s*\\d+.*"))
            return query.substring(0, top.start(2))
                    + top.group(2).replaceFirst("first\\s*:\\s*\\d+", "first: " + limit)
                    + query.substring(top.end(2));

        // No existing first: — inject into the resource's existing argument block, e.g.
        // orders(query: "x") becomes orders(first: 10, query: "x").
        return query.substring(0, top.start(2)) + "first: " + limit + ", " + query.substring(top.start(2));
    }

    // =============================================================
    // INJECT Shopify search FILTER
    // e.g. filter = "created_at:>=2026-03-20 AND created_at:<2026-03-21"
    // Injected as:  orders(first: 250, query: "created_at:>=2026-03-20 ...")
    // =============================================================
    private String injectFilter(String query, String filter) {

        if (filter == null || filter.isBlank()) return query;

        Pattern pattern = Pattern.compile(
                "(orders|products|customers|variants|collections|metafields)\\s*\\(([^)]*)\\)"
        );
        Matcher matcher = pattern.matcher(query);

        // execute calls injectFirstArgument before this, so a resource written with no parentheses
        // has gained "(first: N)" by now. Without that order this pattern would not match and the
        // filter would be silently dropped. [^)]* also means the argument block must not itself
        // contain a ')'.
        if (matcher.find()) {
            String resource     = matcher.group(1);
            String existingArgs = matcher.group(2).trim();
            // Escape the filter so it stays inside the GraphQL string literal
            String escapedFilter = filter.replace("\\", "\\\\").replace("\"", "\\\"");
            // Append query: arg inside the existing argument block
            String newArgs = existingArgs + ", query: \"" + escapedFilter + "\"";
            // String.replace rewrites every identical copy of the matched text, not just the
            // first. Example: orders(first: 250) with filter status:open becomes orders(first:
            // 250, query: "status:open").
            return query.replace(matcher.group(0), resource + "(" + newArgs + ")");
        }

        // No argument block found — return query unchanged
        return query;
    }

    // =============================================================
    // INJECT PAGINATION FIELDS — cursor + pageInfo { hasNextPage }
    // cursor goes inside the edges block, pageInfo right after it
    // =============================================================
    private String injectPaginationFields(String query) {

        // This is a plain substring test on the whole query, so the text "cursor" anywhere skips
        // the injection. replaceFirst touches only the first edges block.
        if (!query.contains("cursor")) {
            query = query.replaceFirst(
                    "edges\\s*\\{",
                    "edges {\n            cursor"
            );
        }

        // The closing-brace search runs after the cursor injection, so the inserted "cursor" line
        // lies inside the span it measures, and pageInfo lands as a sibling just after the edges
        // block.
        if (!query.contains("pageInfo")) {
            // Only inject if pageInfo is not already present
            int edgesClose = findEdgesClosingBrace(query);
            if (edgesClose != -1) {
                query = query.substring(0, edgesClose + 1)
                        + "\n        pageInfo { hasNextPage }"
                        + query.substring(edgesClose + 1);
            }
        }

        // execute() sends the cursor as the variable "after": the resource reads it and the
        // operation declares it (for a query written as "{ ... }" or "query [Name] { ... }").
        if (!query.contains("$after")) {
            String paged = query.replaceFirst(
                    "(orders|products|customers|variants|collections|metafields)\\s*\\(",
                    "$1(after: \\$after, ");
            if (!paged.equals(query)) {
                query = paged.replaceFirst("^\\s*(?:query\\s*(\\w*)\\s*)?\\{", "query $1(\\$after: String) {");
            }
        }

        return query;
    }

    // =============================================================
    // FIND THE } THAT CLOSES THE edges { block
    // Uses brace-depth counting to handle nested node { ... } blocks
    // =============================================================
    private int findEdgesClosingBrace(String query) {

        int edgesStart = query.indexOf("edges");
        if (edgesStart == -1) return -1;

        int openBrace = query.indexOf("{", edgesStart);
        if (openBrace == -1) return -1;

        int depth = 0;
        for (int i = openBrace; i < query.length(); i++) {
            if (query.charAt(i) == '{') depth++;
            // Depth starts at 0 on the opening brace, so it becomes 1 at once and returns to 0
            // only at the matching brace. Only the first "edges" in the text is measured, so the
            // outer connection's edges block must come before any nested edges block.
            if (query.charAt(i) == '}' && --depth == 0) return i;
        }

        return -1;
    }

    // =============================================================
    // DETECT RESOURCE NAME from query
    // Matches: orders, products, customers, variants, collections, metafields
    // =============================================================
    private String detectResourceName(String query) {

        // The first listed name that appears in the text as a whole word followed by '(' or '{'
        // wins. It must be the top-level field, because execute reads data.<name> from the
        // response.
        Pattern pattern = Pattern.compile(
                "\\b(orders|products|customers|variants|collections|metafields)\\s*[({]"
        );
        Matcher matcher = pattern.matcher(query);

        if (matcher.find()) return matcher.group(1);

        throw new IllegalArgumentException(
                "Could not detect resource name from query. "
                        + "Supported: orders, products, customers, variants, collections, metafields"
        );
    }

    // =============================================================
    // POST GRAPHQL — sends query + variables to Shopify Admin API
    // Logs throttle status on every call
    // Sleeps if throttle is low
    // =============================================================
    private String postGraphQL(String query,
                               Map<String, Object> variables) throws Exception {

        String url = "https://" + shop + "/admin/api/" + apiVersion + "/graphql.json";

        Map<String, Object> body = new HashMap<>();
        body.put("query", query);
        // The variables member is omitted when there are none. execute always passes an "after"
        // entry, so it is always sent there, as JSON null on the first page.
        if (variables != null && !variables.isEmpty()) {
            body.put("variables", variables);
        }

        String requestBody = mapper.writeValueAsString(body);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("X-Shopify-Access-Token", token)
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
        );

        // Any status other than 200 aborts with the response body in the message. No retry is
        // made.
        if (response.statusCode() != 200) {
            throw new RuntimeException(
                    "Shopify API HTTP " + response.statusCode()
                            + ": " + response.body()
            );
        }

        // ── Throttle awareness ────────────────────────────────────────────────
        JsonNode root = mapper.readTree(response.body());
        JsonNode cost = root.path("extensions").path("cost");

        if (!cost.isMissingNode()) {
            // A missing throttleStatus field reads as -1, which is below 100, so it also triggers
            // the sleep. The pause is a fixed 2 s, not derived from restoreRate or actualCost.
            int available = cost.path("throttleStatus")
                    .path("currentlyAvailable").asInt(-1);
            double restoreRate = cost.path("throttleStatus")
                    .path("restoreRate").asDouble(-1);
            int actualCost = cost.path("actualQueryCost").asInt(-1);

            logger.info("   Throttle → available: " + available
                    + " | restoreRate: " + restoreRate
                    + " | actualCost: " + actualCost);

            if (available < 100) {
                logger.info("   Throttle low (" + available
                        + ") — sleeping 2s...");
                Thread.sleep(2000);
            }
        }

        return response.body();
    }

    // =============================================================
    // MAIN — Interactive preview → full execution → transformations
    // =============================================================
    public static void main(String[] args) throws Exception {

        String shop    = System.getenv("SHOPIFY_SHOP");
        String token   = System.getenv("SHOPIFY_ACCESS_TOKEN");
        // Only the API version has a default. Shop and token must be set in the environment.
        String version = System.getenv().getOrDefault(
                "SHOPIFY_API_VERSION", "2024-10"
        );

        if (shop == null || shop.isBlank())
            throw new IllegalArgumentException("Missing env: SHOPIFY_SHOP");
        if (token == null || token.isBlank())
            throw new IllegalArgumentException("Missing env: SHOPIFY_ACCESS_TOKEN");

        SparkSession spark = SparkSession.builder()
                .appName("ShopifyGraphQLSparkReader")
                .master("local[*]")
                .getOrCreate();

        spark.sparkContext().setLogLevel("WARN");

        // ── Sample query ───────────────────────────────────────────────────────
        String userQuery = """
        {
            orders(first: 5) {
                edges {
                    node {
                        id
                        name
                        createdAt
                        updatedAt
                        displayFinancialStatus
                        displayFulfillmentStatus
                        totalPriceSet {
                            shopMoney {
                                amount
                                currencyCode
                            }
                        }
                        customer {
                            id
                            email
                        }
                        lineItems(first: 5) {
                            edges {
                                node {
                                    title
                                    quantity
                                    sku
                                    originalUnitPriceSet {
                                        shopMoney {
                                            amount
                                            currencyCode
                                        }
                                    }
                                }
                            }
                        }
                        shippingAddress {
                            city
                            country
                        }
                    }
                }
            }
        }""";

        ShopifyGraphQLSparkReader reader =
                new ShopifyGraphQLSparkReader(spark, shop, token, version);

        // =============================================================
        // STEP 1 — INTERACTIVE MODE
        // Returns 10 records max
        // Use this for schema preview
        // =============================================================
        logger.info("\n\n========== INTERACTIVE MODE ==========");

        // INTERACTIVE mode ignores nothing but stops after one page, so a filter passed here would
        // still be injected.
        Dataset<Row> previewDf = reader.execute(
                userQuery,
                Mode.INTERACTIVE,
                null // no filter in interactive mode
        );

        logger.info("Schema:");
        previewDf.printSchema();
        logger.info("Preview (10 rows):");
        previewDf.show(10, false);

        // =============================================================
        // STEP 2 — EXECUTION MODE WITH SEARCH FILTER
        // Filter is injected as: orders(first: 250, query: "...")
        // Loops pages until hasNextPage = false
        // =============================================================
        logger.info("\n\n========== EXECUTION MODE ==========");

        String filter = "created_at:>=2026-03-20 AND created_at:<2026-03-21";

        Dataset<Row> fullDf = reader.execute(
                userQuery,
                Mode.EXECUTION,
                filter
        );

        logger.info("Schema:");
        fullDf.printSchema();
        // count() runs the whole Spark plan over the collected pages.
        logger.info("Total records: " + fullDf.count());

        if (fullDf.columns().length == 0) {
            logger.info("No records returned. Skipping transformations.");
            spark.stop();
            return;
        }

        // =============================================================
        // STEP 3 — TRANSFORMATIONS
        //
        // After execute() the DataFrame has columns matching the query
        // path exactly. Use dot notation for nested fields.
        //
        // Patterns:
        //   flat field           →  col("id")
        //   nested scalar        →  col("totalPriceSet.shopMoney.amount")
        //   nested edges/nodes   →  explode / explode_outer
        //
        // ── For orders ────────────────────────────────────────────────
        // =============================================================

        logger.info("\n\n========== TRANSFORMATIONS ==========");

        // ── Flatten scalar top-level fields ───────────────────────────
        Dataset<Row> flatDf = fullDf.select(
                col("id"),
                col("name"),
                col("createdAt"),
                col("updatedAt"),
                col("displayFinancialStatus"),
                col("displayFulfillmentStatus"),

                // Nested scalar — use dot notation
                col("totalPriceSet.shopMoney.amount").alias("totalAmount"),
                col("totalPriceSet.shopMoney.currencyCode").alias("currency"),

                col("customer.id").alias("customerId"),
                col("customer.email").alias("customerEmail"),

                col("shippingAddress.city").alias("city"),
                col("shippingAddress.country").alias("country"),

                // Array of edges → explode into individual rows
                col("lineItems.edges").alias("lineItemEdges")
        );

        // ── Explode lineItems — one row per line item ──────────────────
        //    explode drops orders with 0 line items
        Dataset<Row> explodedDf = flatDf
                .withColumn("lineItem", explode(col("lineItemEdges")))
                .select(
                        col("id").alias("orderId"),
                        col("name").alias("orderName"),
                        col("createdAt"),
                        col("displayFinancialStatus"),
                        col("displayFulfillmentStatus"),
                        col("totalAmount"),
                        col("currency"),
                        col("customerId"),
                        col("customerEmail"),
                        col("city"),
                        col("country"),

                        // Line item fields
                        col("lineItem.node.title").alias("lineItemTitle"),
                        col("lineItem.node.quantity").alias("lineItemQty"),
                        col("lineItem.node.sku").alias("lineItemSku"),
                        col("lineItem.node.originalUnitPriceSet.shopMoney.amount")
                                .alias("lineItemPrice"),
                        col("lineItem.node.originalUnitPriceSet.shopMoney.currencyCode")
                                .alias("lineItemCurrency")
                );

        logger.info("Flattened + Exploded Schema:");
        explodedDf.printSchema();

        logger.info("Sample rows:");
        explodedDf.show(20, false);

        // ── Verify row count ──────────────────────────────────────────
        logger.info("Total exploded rows (one per line item): "
                + explodedDf.count());

        spark.stop();
    }
}
