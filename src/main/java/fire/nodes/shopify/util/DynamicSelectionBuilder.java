/*
 * Generates GraphQL selection-set text for a type from field metadata supplied by
 * TypeCacheIntrospector, entering at buildNodeSelection and recursing through
 * buildSelectionForType, buildConnectionSelection, buildUnionSelection and
 * buildInterfaceSelection. Recursion is bounded by a depth budget that drops by one for each
 * nested object, union, interface or connection field, and by a per-path set of types being
 * expanded that turns a cycle into a bare __typename. One counter, passed along in BuildCtx, caps
 * how many connections the whole selection may contain when bulkSafe is on. A listness flag keeps
 * connections out from under list-valued fields, and the output is newline-separated text nested
 * with indent.
 */
package fire.nodes.shopify.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dynamic selection builder designed for Shopify schema limits and Shopify bulk export restrictions.
 *
 * Handles UNION and INTERFACE types.
 */
public class DynamicSelectionBuilder {

    /**
     * Tuning knobs read on every recursive step; the instance is held by reference, so changing a
     * field between builds changes the next result.
     */
    public static class Config {
        /**
         * Passed straight to every getFields call, so it decides for root, nested, connection,
         * edge and interface types alike whether deprecated fields appear.
         */
        public boolean includeDeprecated = false;

        // How deep we allow subselections (including inline fragments) under this root.
        // Keep this modest to prevent schema explosion.
        public int maxDepth = 2;

        // Connection defaults
        public int connectionFirst = 25;

        // Bulk / Shopify reality
        public boolean bulkSafe = true;

        /**
         * Max connections per row (including root '{ connection { ... } }').
         */
        public int maxConnections = 5;

        /**
         * If true, connections will NOT be included underneath fields that return lists.
         */
        public boolean forbidConnectionsUnderList = true;

        // include id when present
        public boolean forceIncludeId = true;

        // Never include fields with these names, at any level
        public Set<String> denyFieldNames = new HashSet<>();
    }

    private final TypeCacheIntrospector intro;
    private final Config cfg;

    /**
     * Per-branch build state: insideList is fixed per subtree, while connectionsUsed is one object
     * shared by every context made from the same root.
     */
    private static class BuildCtx {
        final boolean insideList;
        final AtomicInteger connectionsUsed;

        BuildCtx(boolean insideList, AtomicInteger connectionsUsed) {
            this.insideList = insideList;
            this.connectionsUsed = connectionsUsed;
        }

        /**
         * Only the listness changes; the same counter is handed on, so sibling and nested branches
         * draw from one connection budget rather than each getting their own.
         */
        BuildCtx withInsideList(boolean v) {
            return new BuildCtx(v, connectionsUsed);
        }
    }

    public DynamicSelectionBuilder(TypeCacheIntrospector intro, Config cfg) {
        this.intro = intro;
        this.cfg = cfg;
    }

    /**
     * Build the root "node { ... }" selection for an Object type (used inside connection edges).
     * Counts the root connection as 1 connection for bulk safety.
     */
    public String buildNodeSelection(String rootTypeName) throws Exception {
        // Holds the type names on the current expansion path; it is copied on each descent and
        // restored in a finally, so it never records siblings.
        Set<String> visiting = new HashSet<>();
        // The counter starts at 1 for the connection this node sits in, so with maxConnections 5
        // at most 4 nested connections can be added.
        AtomicInteger globalConnCount = new AtomicInteger(1); // root connection counts as 1
        BuildCtx ctx = new BuildCtx(false, globalConnCount);

        String inner = buildSelectionForType(rootTypeName, cfg.maxDepth, visiting, ctx);
        return "node {\n" + indent(inner, 2) + "}\n";
    }

    private String buildSelectionForType(String typeName, int depthLeft, Set<String> visiting, BuildCtx ctx) throws Exception {
        // A missing type name still yields a valid selection, since __typename can be asked of any
        // composite type.
        if (typeName == null || typeName.isBlank()) return "__typename\n";
        // Cycle stop: if Product is already being expanded higher up this path, a nested Product
        // field gets only __typename.
        if (visiting.contains(typeName)) return "__typename\n";

        visiting.add(typeName);
        try {
            String kind = intro.getKind(typeName);
            if (kind == null) return "__typename\n";
            // Kinds are compared upper-case, so a lower-case kind from the cache still matches.
            kind = kind.toUpperCase(Locale.ROOT);

            // Handle UNION types
            if ("UNION".equals(kind)) {
                // UNION itself is invalid to select fields directly -> must use inline fragments
                String sel = buildUnionSelection(typeName, Math.max(0, depthLeft - 1), new HashSet<>(visiting), ctx);
                // The union's members were expanded with one level less depth, floored at 0 so a
                // negative budget never reaches them.
                return sel.isBlank() ? "__typename\n" : sel;
            }

            // Handle INTERFACE types
            if ("INTERFACE".equals(kind)) {
                // Select the fields declared on the interface itself
                String sel = buildInterfaceSelection(typeName, depthLeft, new HashSet<>(visiting), ctx);
                return sel.isBlank() ? "__typename\n" : sel;
            }

            // Leaf types
            if ("SCALAR".equals(kind) || "ENUM".equals(kind) || "INPUT_OBJECT".equals(kind)) {
                // These kinds take no subselection; returning __typename keeps the caller's
                // non-blank check satisfied without selecting fields.
                return "__typename\n";
            }

            List<TypeCacheIntrospector.GqlField> fields = intro.getFields(typeName, cfg.includeDeprecated);
            if (fields == null || fields.isEmpty()) return "__typename\n";

            // Null entries in the field list are tolerated here and skipped again in the loop.
            boolean hasId = fields.stream().anyMatch(x -> x != null && "id".equals(x.name));

            StringBuilder sb = new StringBuilder();
            // id is placed first, and the later id check keeps it from being written a second
            // time.
            if (cfg.forceIncludeId && hasId) sb.append("id\n");

            // helpful default
            sb.append("__typename\n");

            for (TypeCacheIntrospector.GqlField f : fields) {
                if (f == null) continue;
                // The deny list is applied before every other rule, including the
                // InventoryItem.variant special case.
                if (cfg.denyFieldNames != null && cfg.denyFieldNames.contains(f.name)) continue;

                // Special case: InventoryItem.variant is always expanded, with a fixed minimal selection at depth 0
                boolean isVariantOnInventoryItem = "variant".equals(f.name) && "InventoryItem".equals(typeName);
                // This branch runs before the required-argument, depth and connection checks, so
                // none of them apply to InventoryItem.variant.
                if (isVariantOnInventoryItem) {
                    TypeCacheIntrospector.TypeRef nt = f.namedType;
                    if (nt != null && nt.name != null && !nt.name.isBlank()) {
                        // even at depth 0, we still want a single-level selection of ProductVariant
                        if (depthLeft <= 0) {
                            // allow ONE-level expansion attempt regardless of maxDepth
                            sb.append(f.name).append(" {\n");
                            // minimal but useful
                            sb.append("  id\n");
                            // The fixed fields are written without checking the schema; when
                            // depthLeft is above 0 the schema-driven branch below is used instead.
                            sb.append("  __typename\n");
                            sb.append("  displayName\n");
                            sb.append("  title\n");
                            sb.append("  price\n");
                            sb.append("  sku\n");
                            sb.append("  legacyResourceId\n");
                            sb.append("}\n");
                        } else {
                            // With budget left, ProductVariant is expanded like any object, at one
                            // level less depth and under the current context.
                            String variantSel = buildSelectionForType(nt.name, depthLeft - 1, new HashSet<>(visiting), ctx);
                            if (!variantSel.isBlank()) {
                                sb.append(f.name).append(" {\n");
                                sb.append(indent(variantSel, 2));
                                sb.append("}\n");
                            }
                        }
                    }
                    continue;
                }

                // No argument values are ever generated, so a field that needs them is left out.
                if (f.hasRequiredArgs) continue;
                if ("id".equals(f.name) && cfg.forceIncludeId && hasId) continue;

                // scalarLike fields, lists of scalars included, are written bare and are kept even
                // when no depth is left.
                if (f.scalarLike) {
                    sb.append(f.name).append("\n");
                    continue;
                }

                // From here on every field needs a subselection, so at depth 0 only the fields
                // already written remain.
                if (depthLeft <= 0) continue;

                TypeCacheIntrospector.TypeRef nt = f.namedType;
                if (nt == null || nt.name == null || nt.name.isBlank()) continue;

                String namedName = nt.name;
                // A missing kind becomes an empty string so the kind comparisons below fall
                // through and the field is dropped.
                String namedKind = f.namedKind == null ? "" : f.namedKind.toUpperCase(Locale.ROOT);

                // Connection field
                if (isConnectionType(namedName)) {
                    // Bulk: disallow connections under list parents
                    if (cfg.bulkSafe
                            && cfg.forbidConnectionsUnderList
                            && ctx.insideList) {
                        // Once any ancestor field is a list, no connection is added anywhere below
                        // it.
                        continue;
                    }

                    // Bulk: cap connections per row, INCLUDING this one
                    if (cfg.bulkSafe && ctx.connectionsUsed.get() >= cfg.maxConnections) {
                        // Example: with maxConnections 5 and the counter already at 5, this field
                        // is skipped before the counter changes.
                        continue;
                    }

                    // The count is taken before building the child so the connections nested
                    // inside it see this one as already used.
                    int newCount = ctx.connectionsUsed.incrementAndGet();
                    if (cfg.bulkSafe && newCount > cfg.maxConnections) {
                        ctx.connectionsUsed.decrementAndGet();
                        continue;
                    }

                    // The node type gets one less depth level; the same ctx goes along, so the
                    // listness of this parent carries into the node.
                    String connSel = buildConnectionSelection(namedName, depthLeft - 1, new HashSet<>(visiting), ctx);
                    if (!connSel.isBlank()) {
                        sb.append(f.name).append("(first: ").append(cfg.connectionFirst).append(") {\n");
                        sb.append(indent(connSel, 2));
                        sb.append("}\n");
                    } else {
                        // revert if we couldn't make a connection selection
                        ctx.connectionsUsed.decrementAndGet();
                    }
                    continue;
                }

                // Propagate listness into child ctx
                BuildCtx childCtx = ctx.withInsideList(ctx.insideList || f.isList);

                // Handle union field via inline fragments
                if ("UNION".equals(namedKind)) {
                    // The union field uses the child context, so a list of union values also
                    // blocks connections inside the fragments.
                    String unionSel = buildUnionSelection(namedName, depthLeft - 1, new HashSet<>(visiting), childCtx);
                    if (!unionSel.isBlank()) {
                        sb.append(f.name).append(" {\n");
                        sb.append(indent(unionSel, 2));
                        sb.append("}\n");
                    }
                    continue;
                }

                // Handle interface field
                if ("INTERFACE".equals(namedKind)) {
                    // Interface fields are expanded with the fields the interface itself declares
                    // rather than through fragments.
                    String ifaceSel = buildInterfaceSelection(namedName, depthLeft - 1, new HashSet<>(visiting), childCtx);
                    if (!ifaceSel.isBlank()) {
                        sb.append(f.name).append(" {\n");
                        sb.append(indent(ifaceSel, 2));
                        sb.append("}\n");
                    }
                    continue;
                }

                // Only include object lists / non-connection lists as selectable objects
                // (scalar lists are already handled by scalarLike=true)
                if ("OBJECT".equals(namedKind)) {
                    // OBJECT-kind fields recurse with one less depth level; fields of any other
                    // kind that reach this point are dropped.
                    String sub = buildSelectionForType(namedName, depthLeft - 1, new HashSet<>(visiting), childCtx);
                    if (!sub.isBlank()) {
                        sb.append(f.name).append(" {\n");
                        sb.append(indent(sub, 2));
                        sb.append("}\n");
                    }
                }
            }

            String out = sb.toString();
            // The output always holds __typename, so the blank fallback only guards an empty
            // builder.
            return out.isBlank() ? "__typename\n" : out;

        } finally {
            // Removing in finally keeps the set correct even when introspection throws midway.
            visiting.remove(typeName);
        }
    }

    /**
     * Finds the node type by following the connection's edges field to its type and that type's
     * node field, then builds edges and pageInfo around it.
     */
    private String buildConnectionSelection(String connectionTypeName, int depthLeft, Set<String> visiting, BuildCtx ctx) throws Exception {
        List<TypeCacheIntrospector.GqlField> fields = intro.getFields(connectionTypeName, cfg.includeDeprecated);
        if (fields == null || fields.isEmpty()) return "";

        TypeCacheIntrospector.GqlField edgesField = fields.stream()
                .filter(f -> "edges".equals(f.name))
                .findFirst()
                .orElse(null);

        String nodeType = null;
        if (edgesField != null && edgesField.namedType != null) {
            String edgeType = edgesField.namedType.name;
            if (edgeType != null) {
                List<TypeCacheIntrospector.GqlField> edgeFields = intro.getFields(edgeType, cfg.includeDeprecated);
                TypeCacheIntrospector.GqlField nodeField = edgeFields.stream()
                        .filter(f -> "node".equals(f.name))
                        .findFirst()
                        .orElse(null);
                if (nodeField != null && nodeField.namedType != null) nodeType = nodeField.namedType.name;
            }
        }

        if (nodeType == null || nodeType.isBlank()) {
            // If the node type can't be resolved, a fixed minimal shape is returned, so this
            // method only returns empty when the connection type has no fields.
            return "edges { node { __typename } }\npageInfo { __typename hasNextPage endCursor }\n";
        }

        // depthLeft was already lowered by the caller, so the node is expanded at exactly that
        // budget.
        String nodeSel = buildSelectionForType(nodeType, depthLeft, new HashSet<>(visiting), ctx);

        return "edges {\n" +
                "  node {\n" +
                indent(nodeSel, 4) +
                "  }\n" +
                "}\n" +
                "pageInfo {\n" +
                "  __typename\n" +
                "  hasNextPage\n" +
                "  endCursor\n" +
                "  hasPreviousPage\n" +
                "  startCursor\n" +
                "}\n";
    }

    /**
     * Starts with __typename, which is valid outside fragments, then adds one inline fragment for
     * each possible type whose name is present.
     */
    private String buildUnionSelection(String unionTypeName, int depthLeft, Set<String> visiting, BuildCtx ctx) throws Exception {
        StringBuilder sb = new StringBuilder();
        // IMPORTANT: allowed outside fragments
        sb.append("__typename\n");

        List<JsonNode> pts = intro.getPossibleTypes(unionTypeName);

        for (JsonNode pt : pts) {
            // asText(null) gives null for an entry without a name, and the check below skips it.
            String ptName = pt.path("name").asText(null);
            if (ptName == null || ptName.isBlank()) continue;

            // Each member gets the same depth and the same ctx, so connections inside fragments
            // count against the shared budget.
            String sub = buildSelectionForType(ptName, depthLeft, new HashSet<>(visiting), ctx);
            if (sub.isBlank()) continue;

            sb.append("... on ").append(ptName).append(" {\n");
            sb.append(indent(sub, 2));
            sb.append("}\n");
        }

        return sb.toString();
    }

    /**
     * Follows the object path's field rules but writes __typename before id and has no
     * InventoryItem case; nested interfaces go back through buildSelectionForType.
     */
    private String buildInterfaceSelection(String interfaceTypeName, int depthLeft, Set<String> visiting, BuildCtx ctx) throws Exception {
        List<TypeCacheIntrospector.GqlField> fields = intro.getFields(interfaceTypeName, cfg.includeDeprecated);

        StringBuilder sb = new StringBuilder();
        // IMPORTANT: __typename allowed outside fragments
        sb.append("__typename\n");

        boolean hasId = fields.stream().anyMatch(f -> f != null && "id".equals(f.name));
        // id sits right after __typename; the loop check below keeps it from being written twice.
        if (cfg.forceIncludeId && hasId) sb.append("id\n");

        for (TypeCacheIntrospector.GqlField f : fields) {
            if (f == null) continue;
            if (cfg.denyFieldNames != null && cfg.denyFieldNames.contains(f.name)) continue;
            if (f.hasRequiredArgs) continue;
            if ("id".equals(f.name) && cfg.forceIncludeId && hasId) continue;

            if (f.scalarLike) {
                sb.append(f.name).append("\n");
                continue;
            }

            if (depthLeft <= 0) continue;

            TypeCacheIntrospector.TypeRef nt = f.namedType;
            if (nt == null || nt.name == null) continue;
            String namedName = nt.name;
            String namedKind = f.namedKind == null ? "" : f.namedKind.toUpperCase(Locale.ROOT);

            if (isConnectionType(namedName)) {
                // Apply same bulk rules
                if (cfg.bulkSafe && cfg.forbidConnectionsUnderList && ctx.insideList) continue;
                // These are the same bulk checks as in the object path: no connection below a
                // list, and the shared counter may not pass maxConnections.
                if (cfg.bulkSafe && ctx.connectionsUsed.get() >= cfg.maxConnections) continue;

                int newCount = ctx.connectionsUsed.incrementAndGet();
                if (cfg.bulkSafe && newCount > cfg.maxConnections) {
                    ctx.connectionsUsed.decrementAndGet();
                    continue;
                }

                String connSel = buildConnectionSelection(namedName, depthLeft - 1, new HashSet<>(visiting), ctx);
                if (!connSel.isBlank()) {
                    sb.append(f.name).append("(first: ").append(cfg.connectionFirst).append(") {\n");
                    sb.append(indent(connSel, 2));
                    sb.append("}\n");
                } else {
                    // The slot taken above is given back when no connection text is produced.
                    ctx.connectionsUsed.decrementAndGet();
                }
                continue;
            }

            BuildCtx childCtx = ctx.withInsideList(ctx.insideList || f.isList);

            if ("UNION".equals(namedKind)) {
                String unionSel = buildUnionSelection(namedName, depthLeft - 1, new HashSet<>(visiting), childCtx);
                if (!unionSel.isBlank()) {
                    sb.append(f.name).append(" {\n");
                    sb.append(indent(unionSel, 2));
                    sb.append("}\n");
                }
                continue;
            }

            if ("OBJECT".equals(namedKind) || "INTERFACE".equals(namedKind)) {
                // A nested INTERFACE field goes through buildSelectionForType, which sends it back
                // here with that lowered depth.
                String sub = buildSelectionForType(namedName, depthLeft - 1, new HashSet<>(visiting), childCtx);
                if (!sub.isBlank()) {
                    sb.append(f.name).append(" {\n");
                    sb.append(indent(sub, 2));
                    sb.append("}\n");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Any type name ending in Connection, such as ProductConnection, is treated as a paginated
     * connection.
     */
    private static boolean isConnectionType(String typeName) {
        return typeName != null && typeName.endsWith("Connection");
    }

    private static String indent(String s, int spaces) {
        String pad = " ".repeat(spaces);
        // The -1 limit keeps trailing empty pieces, so "a\nb\n" becomes "  a", "  b" and a final
        // empty line; empty lines get no padding.
        String[] lines = s.split("\n", -1);
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            if (!line.isEmpty()) out.append(pad).append(line);
            out.append("\n");
        }
        return out.toString();
    }
}
