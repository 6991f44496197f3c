package fire.nodes.shopify.util;

import java.util.List;

/**
 * Builds GraphQL text from a flat list of fields: the "node { ... }" selection and the
 * "{ connection(first: N, query: "...") { edges { node { ... } } } }" query around it.
 */
public class SelectionBuilder {

    /** Page size used when the caller gives none. */
    private static final int DEFAULT_FIRST = 25;

    /**
     * Returns "node {\n  field\n  ...}\n", the same wrapper DynamicSelectionBuilder.buildNodeSelection
     * returns.
     */
    public static String buildNodeSelection(List<String> scalarFields) {
        StringBuilder sb = new StringBuilder("node {\n");
        for (String f : scalarFields) {
            sb.append("  ").append(f).append("\n");
        }
        return sb.append("}\n").toString();
    }

    public static String buildEdgesQuery(String connectionName, String filter, String nodeSelection) {
        return buildEdgesQuery(connectionName, filter, nodeSelection, DEFAULT_FIRST);
    }

    /**
     * Wraps a "node { ... }" selection in the connection's edges. The filter becomes the search
     * argument query: "...".
     */
    public static String buildEdgesQuery(String connectionName, String filter, String nodeSelection, int first) {
        String args = "(first: " + Math.max(1, first);
        if (filter != null && !filter.isBlank()) {
            args += ", query: \"" + filter.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        args += ")";

        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  ").append(connectionName).append(args).append(" {\n");
        sb.append("    edges {\n");
        for (String line : nodeSelection.split("\n")) {
            if (!line.isEmpty()) sb.append("      ").append(line).append("\n");
        }
        sb.append("    }\n");
        sb.append("  }\n");
        sb.append("}\n");
        return sb.toString();
    }
}
