package fire.nodes.shopify.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses GraphQL queries to detect bulk operation compatibility.
 */
public class QueryParser {

    /**
     * This needs "{ name(args) { edges {". A connection with no parentheses does not match, and
     * arguments containing ")" stop the match early.
     */
    private static final Pattern BULK_CONNECTION_PATTERN = Pattern.compile(
            "\\{\\s*([a-zA-Z][a-zA-Z0-9]*)\\s*\\([^)]*\\)\\s*\\{\\s*edges\\s*\\{",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    public static class BulkQueryInfo {
        public final String connectionName;
        public final String filter;
        public final String originalQuery;

        BulkQueryInfo(String connectionName, String filter, String originalQuery) {
            this.connectionName = connectionName;
            this.filter = filter;
            this.originalQuery = originalQuery;
        }
    }

    /**
     * Detects if a query is bulk-compatible; returns null if not.
     */
    public static BulkQueryInfo detectBulkCompatibility(String query) {
        if (query == null || query.isBlank()) return null;

        String normalized = query.replaceAll("\\s+", " ").trim();
        Matcher m = BULK_CONNECTION_PATTERN.matcher(normalized);

        if (m.find()) {
            String connectionName = m.group(1);
            // The filter is taken from the unnormalized query: the first query: "..." anywhere,
            // case-insensitive. Escaped characters inside the value are kept as written.
            String filter = extractFilter(query);
            return new BulkQueryInfo(connectionName, filter, query);
        }

        return null;
    }

    private static String extractFilter(String query) {
        Pattern filterPattern = Pattern.compile("query\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)+)\"", Pattern.CASE_INSENSITIVE);
        Matcher m = filterPattern.matcher(query);
        if (m.find()) return m.group(1);
        return null;
    }
}
