/*
 * Runs a one-off, non-bulk GraphQL query against a top-level connection to check that a node
 * selection is accepted by the server. It builds the query from the connection name, a page size,
 * an optional search filter and a ready-made node block, then prints the query (or a notice) and
 * sends it through ShopifyGraphQLClient. A GraphQL error array is printed and returned; otherwise
 * it prints how many edges came back and the keys of the first node, and returns null.
 */
package fire.nodes.shopify.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Quick non-bulk probe/debug for Shopify to validate query structure/selection quickly.
 */
public class NonBulkProbe {

    /**
     * Returns the errors array when the server reports errors, and null on success.
     */
    public static JsonNode run(ShopifyGraphQLClient gql,
                               String connectionName,   // e.g. "products" or "customers"
                               String filterOrNull,     // e.g. "updated_at:>='2023-01-01T00:00:00Z'" or null
                               String nodeSelection,    // your "node { ... }" block (multi-line fine)
                               int first,
                               int printQueryLines,
                               boolean quietQuery) throws Exception {

        if (connectionName == null || connectionName.isBlank()) {
            throw new IllegalArgumentException("connectionName is required");
        }
        if (nodeSelection == null || nodeSelection.isBlank()) {
            throw new IllegalArgumentException("nodeSelection is required");
        }

        // A page size below 1 is raised to 1, so first 0 gives "first: 1".
        if (first < 1) first = 1;

        String args = "(first: " + first;
        // Example: connection "products", first 5 and filter status:active give products(first: 5,
        // query: "status:active").
        if (filterOrNull != null && !filterOrNull.isBlank()) {
            args += ", query: \"" + escapeGraphQLString(filterOrNull) + "\"";
        }
        args += ")";

        // Only edges and the caller's node block are requested; no pageInfo is asked for.
        String query =
                "{\n" +
                        "  " + connectionName + args + " {\n" +
                        "    edges {\n" +
                        indent(nodeSelection, 6) +
                        "    }\n" +
                        "  }\n" +
                        "}\n";

        System.out.println("\n================ Non-bulk probe (first:" + first + ") ================\n");
        if (!quietQuery) {
            printTruncated(query, printQueryLines);
        } else {
            System.out.println("(query output suppressed; use --quietQuery false or --printQueryLines N)\n");
        }

        // The query has no variables, so none are sent.
        JsonNode root = gql.executeJson(query, null);

        JsonNode errors = root.get("errors");
        if (errors != null && errors.isArray() && errors.size() > 0) {
            System.out.println("\n================ Non-bulk probe ERRORS ===================\n");
            System.out.println(errors.toPrettyString());
            System.out.println("\n==========================================================\n");
            // Callers can tell failure from success by a non-null return.
            return errors;
        }

        System.out.println("\n================ Non-bulk probe OK =======================\n");

        // At least prove it "ran"
        JsonNode edges = root.at("/data/" + connectionName + "/edges");
        // at() returns a missing node rather than null when the path is absent, so the isArray
        // check is what catches a missing connection.
        if (edges != null && edges.isArray() && edges.size() > 0) {
            System.out.println("Returned edges: " + edges.size());
            // Print just top-level keys of the first node (good enough)
            List<String> keys = new ArrayList<>();
            // For an edge with no node, path gives a missing node with no field names, so the
            // printed list is empty.
            edges.get(0).path("node").fieldNames().forEachRemaining(keys::add);
            System.out.println("First node keys: " + keys);
        } else {
            System.out.println("Returned 0 edges (query executed successfully, but no results).");
        }

        System.out.println("\n==========================================================\n");
        return null;
    }

    /**
     * Backslashes are escaped first so the backslash added before each quote isn't doubled; a"b
     * becomes a\"b.
     */
    private static String escapeGraphQLString(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String indent(String s, int spaces) {
        String pad = " ".repeat(spaces);
        StringBuilder out = new StringBuilder();
        for (String line : s.split("\n", -1)) {
            if (!line.isEmpty()) out.append(pad).append(line);
            out.append("\n");
        }
        return out.toString();
    }

    /**
     * Prints at most maxLines lines; example: a 12-line query with maxLines 10 prints 10 lines and
     * then "truncated 2 lines".
     */
    private static void printTruncated(String s, int maxLines) {
        if (maxLines <= 0) return;
        // split without a limit drops trailing empty strings, so the final newline adds no line to
        // the count.
        String[] lines = s.split("\n");
        int n = Math.min(lines.length, maxLines);
        for (int i = 0; i < n; i++) System.out.println(lines[i]);
        if (lines.length > maxLines) {
            System.out.println("... (truncated " + (lines.length - maxLines) + " lines)\n");
        }
    }
}
