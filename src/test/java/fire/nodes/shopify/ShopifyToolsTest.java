/*
 * Tests three Shopify tools end to end against a local HTTPS Admin API server that ShopifyStandIn
 * starts once for the class from shop.json and stops after the last test. AppGraphQLBulk is called
 * in the test JVM, and its JSONL or JSON output files are read back. AppSchemaProbe runs in a
 * child JVM through runMain, so its exit code, printed text and environment can be checked.
 * ShopifyGraphQLSparkReader is built through reader(), which swaps the JVM's default TLS context
 * only while the reader is constructed. Output files go under the per-test temporary directory,
 * while the server and token are shared across tests.
 */
package fire.nodes.shopify;

import fire.TestWorkflows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fire.nodes.shopify.util.AppGraphQLBulk;
import fire.nodes.shopify.util.ShopifyGraphQLClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.shopify.ShopifyStandIn;

/** The three Shopify programs against the Admin API stand-in (stubs/shopify) and its records in shop.json. */
class ShopifyToolsTest {

    /**
     * Token given to ShopifyStandIn.start and reused by the direct client calls below, so the
     * server and the callers agree on it.
     */
    private static final String TOKEN = "test-token";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Shared by all tests; it is set in startStandIn and stopped in stopStandIn.
     */
    private static ShopifyStandIn shopify;

    @TempDir
    Path tmp;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Loads the shop records from shop.json and keeps the TLS key store under target; the
        // token, client id and secret must match what the tests and the probe's environment send.
        shopify = ShopifyStandIn.start(0, 0, Path.of("stubs/shopify/shop.json"), Path.of("target/shopify-standin.p12"),
                TOKEN, "test-client", "test-secret");
    }

    @AfterAll
    static void stopStandIn() {
        shopify.stop();
    }

    /**
     * Reads a JSONL file into one JsonNode per line in file order, which the tests rely on to pair
     * each parent line with the child lines after it.
     */
    private static List<JsonNode> jsonl(Path file) throws Exception {
        List<JsonNode> lines = new ArrayList<>();
        for (String l : Files.readAllLines(file)) lines.add(MAPPER.readTree(l));
        return lines;
    }

    /** Runs a program's main in a new JVM with only the given SHOPIFY_* variables set; returns exit code and output. */
    private static String[] runMain(String mainClass, Map<String, String> env, String... args) throws Exception {
        // Starts the java binary and class path of the test JVM, so the child finds the program's
        // classes.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Removes inherited SHOPIFY_ variables so that only the given map is visible, which lets
        // the second probe run show that a missing SHOPIFY_SHOP is reported.
        pb.environment().keySet().removeIf(k -> k.startsWith("SHOPIFY_"));
        pb.environment().putAll(env);
        Process p = pb.start();
        // The output is read to its end before waitFor; stderr is merged into it, and waiting
        // first could stall if the child filled the pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Index 0 is the exit code as text and index 1 is everything the child printed.
        return new String[] {String.valueOf(p.waitFor()), out};
    }

    @Test
    void bulkExportWritesEveryOrderAndItsLineItems() throws Exception {
        Path out = tmp.resolve("out/orders.jsonl");
        // The out directory does not exist in the fresh temp dir, so the export must create it
        // before writing the JSONL.
        AppGraphQLBulk.callGraphQLBulk(shopify.httpBase(), TOKEN, "2024-04",
                new String[] {"--resource", "orders", "--jsonl", out.toString()});

        List<JsonNode> lines = jsonl(out);
        // Order lines are the ones without __parentId, and the assertion also fixes their order in
        // the file.
        List<String> orders = lines.stream().filter(l -> !l.has("__parentId")).map(l -> l.get("name").asText())
                .collect(Collectors.toList());
        assertEquals(List.of("#1001", "#1002", "#1003", "#1004"), orders);
        // nested connection nodes come on their own lines, after their order, all of them (not the probe's first: 1)
        Map<String, Integer> itemsPerOrder = new TreeMap<>();
        // Each child line adds 1 under its parent's gid, so the two item lines of Order/1002 sum
        // to 2.
        lines.stream().filter(l -> l.has("__parentId"))
                .forEach(l -> itemsPerOrder.merge(l.get("__parentId").asText(), 1, Integer::sum));
        assertEquals(Map.of("gid://shopify/Order/1001", 1, "gid://shopify/Order/1002", 2, "gid://shopify/Order/1003", 1,
                "gid://shopify/Order/1004", 1), itemsPerOrder);
        // the selection reaches nested objects through the schema: order -> customer, item -> variant -> product
        JsonNode first = lines.get(0);
        assertEquals("ada@example.com", first.at("/customer/email").asText());
        assertEquals("38.0", first.at("/totalPriceSet/shopMoney/amount").asText());
        assertEquals("cotton-t-shirt", lines.get(1).at("/variant/product/handle").asText());
    }

    @Test
    void userQueriesRunAsBulkWhenTheyAreAConnectionOtherwiseAsPlainQueries() throws Exception {
        // a filter with quotes passes through the query literal and the bulk mutation's string literal
        Path bulk = tmp.resolve("customers.jsonl");
        // The query asks for first: 1, yet both matching customers come back, which shows it ran
        // as a bulk operation that returns every match instead of a single page.
        AppGraphQLBulk.callGraphQLBulk(shopify.httpBase(), TOKEN, "2024-04", new String[] {"--query",
                "{ customers(first: 1, query: \"state:'enabled' AND updated_at:>='2026-03-20'\") { edges { node { id email } } } }",
                "--jsonl", bulk.toString()});
        assertEquals(List.of("ada@example.com", "grace@example.com"),
                jsonl(bulk).stream().map(l -> l.get("email").asText()).collect(Collectors.toList()));

        Path plain = tmp.resolve("shop.json");
        // With no connection at the top, the query runs as a plain query, and --json writes the
        // whole response; hence the /data/shop path.
        AppGraphQLBulk.callGraphQLBulk(shopify.httpBase(), TOKEN, "2024-04",
                new String[] {"--query", "{ shop { name currencyCode } }", "--json", plain.toString()});
        assertEquals("Stand-in Store", MAPPER.readTree(plain.toFile()).at("/data/shop/name").asText());
    }

    @Test
    void schemaProbePrintsScalarFieldsAndAWorkingQuery() throws Exception {
        // The probe gets a client id and secret but no access token, so it must fetch one itself,
        // as the message checked below confirms.
        String[] run = runMain("fire.nodes.shopify.util.AppSchemaProbe",
                Map.of("SHOPIFY_SHOP", shopify.httpBase(), "SHOPIFY_CLIENT_ID", "test-client",
                        "SHOPIFY_CLIENT_SECRET", "test-secret"),
                "--type", "Customer", "--connection", "customers", "--filter", "state:enabled");
        String out = run[1];
        // The child's output is the failure message, so a failed assertion shows what the probe
        // printed.
        assertEquals("0", run[0], out);
        assertTrue(out.contains("SHOPIFY_ACCESS_TOKEN obtained from client credentials"), out);
        // customer_pii is denied by default; objects, lists of objects and connections are not scalar-like
        assertTrue(out.contains("Scalar-like fields (after denylist): 7\n"
                + "id, legacyResourceId, state, numberOfOrders, createdAt, updatedAt, tags\n"), out);

        // Takes the text between the snippet heading and NOTE:; 25 is the heading's length
        // including its newline, so only the query remains.
        String query = out.substring(out.indexOf("Generated query snippet:\n") + 25, out.indexOf("NOTE:"));
        // Runs the generated query against the server to show that it is valid; two customers are
        // expected, and the second one is enabled.
        JsonNode edges = new ShopifyGraphQLClient(shopify.httpBase(), TOKEN, "2024-04").executeJson(query, null)
                .at("/data/customers/edges");
        assertEquals(2, edges.size());
        assertEquals("ENABLED", edges.get(1).at("/node/state").asText());

        // Only the token is set here, so the missing shop variable must end the probe with a
        // non-zero exit code.
        String[] noShop = runMain("fire.nodes.shopify.util.AppSchemaProbe", Map.of("SHOPIFY_ACCESS_TOKEN", TOKEN));
        assertNotEquals("0", noShop[0]);
        assertTrue(noShop[1].contains("IllegalArgumentException: Missing env: SHOPIFY_SHOP"), noShop[1]);
    }

    /** The reader's HTTPS client, made while the JVM's default TLS context trusts the stand-in's certificate. */
    private static ShopifyGraphQLSparkReader reader(SparkSession spark) throws Exception {
        // Saved first so the finally block can restore the JVM default for the rest of the
        // process.
        SSLContext jvmDefault = SSLContext.getDefault();
        SSLContext.setDefault(shopify.clientContext());
        try {
            // The reader builds its HTTPS client from the default context at construction, so
            // restoring the default afterwards does not affect that client.
            return new ShopifyGraphQLSparkReader(spark, shopify.tlsShop(), TOKEN, "2024-10");
        } finally {
            SSLContext.setDefault(jvmDefault);
        }
    }

    /**
     * Orders with a nested money object and a line-item connection, shared by both reader tests.
     */
    private static final String ORDERS = "{ orders(first: 5) { edges { node { id name totalPriceSet { shopMoney { amount } } "
            + "lineItems(first: 5) { edges { node { sku quantity } } } } } } }";

    @Test
    void sparkReaderPreviewsOrdersAsADataFrame() throws Exception {
        SparkSession spark = TestWorkflows.session();
        // INTERACTIVE mode with no filter turns the preview into a DataFrame whose nested GraphQL
        // objects become struct columns.
        Dataset<Row> df = reader(spark).execute(ORDERS, ShopifyGraphQLSparkReader.Mode.INTERACTIVE, null);

        // size(lineItems.edges) counts the items of each order; sorting by name keeps the string
        // comparison independent of partition order.
        List<Row> rows = df.selectExpr("name", "totalPriceSet.shopMoney.amount", "size(lineItems.edges)")
                .orderBy("name").collectAsList();
        assertEquals("[[#1001,38.0,1], [#1002,46.0,2], [#1003,12.5,1], [#1004,21.0,1]]", rows.toString());
    }

    @Test
    @Timeout(120)
    void sparkReaderExecutionModeFollowsTheCursorThroughEveryPage() throws Exception {
        SparkSession spark = TestWorkflows.session();
        // EXECUTION_PAGE_SIZE is a mutable static; it is saved here and restored in finally so
        // that other tests see the usual value.
        int pageSize = ShopifyGraphQLSparkReader.EXECUTION_PAGE_SIZE;
        // With one order per page, the two matching orders take two requests, so the test passes
        // only if the cursor from the first page is followed.
        ShopifyGraphQLSparkReader.EXECUTION_PAGE_SIZE = 1;
        try {
            // The search string limits orders by creation time to the two orders the assertion
            // names.
            Dataset<Row> df = reader(spark).execute(ORDERS, ShopifyGraphQLSparkReader.Mode.EXECUTION,
                    "created_at:>=2026-03-20 AND created_at:<2026-03-22");
            List<String> names = df.select("name").collectAsList().stream().map(r -> r.getString(0))
                    .collect(Collectors.toList());
            assertEquals(List.of("#1002", "#1003"), names);
        } finally {
            ShopifyGraphQLSparkReader.EXECUTION_PAGE_SIZE = pageSize;
        }
    }
}
