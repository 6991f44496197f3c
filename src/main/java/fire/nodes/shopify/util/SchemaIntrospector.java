package fire.nodes.shopify.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Introspects Shopify schema to discover the real fields on a type.
 */
public class SchemaIntrospector {

    private final ShopifyGraphQLClient gql;

    public static class FieldInfo {
        public String name;
        /** "SCALAR", "OBJECT", "ENUM", etc (the NAMED type kind) */
        public String kind;
        /** The NAMED type name for this field (even if list/nonNull wrapped) */
        public String typeName;
        /** True if the resolved type is a scalar/enum (safe to select without subselection) */
        public boolean isScalarLike;
        /** True if field is deprecated */
        public boolean deprecated;

        @Override
        public String toString() {
            return "FieldInfo{" +
                    "name='" + name + '\'' +
                    ", kind='" + kind + '\'' +
                    ", typeName='" + typeName + '\'' +
                    ", isScalarLike=" + isScalarLike +
                    ", deprecated=" + deprecated +
                    '}';
        }
    }

    public SchemaIntrospector(ShopifyGraphQLClient gql) {
        this.gql = gql;
    }

    /**
     * Returns the list of actual fields for a GraphQL object type name.
     * Example: getTypeFields("Product")
     */
    public List<FieldInfo> getTypeFields(String typeName) throws Exception {
        // Three nested ofType levels reach a named type behind up to three wrappers, e.g.
        // NON_NULL(LIST(NON_NULL(Product))). Deeper wrapping resolves to a null name.
        String q =
                "query($typeName: String!) {" +
                        "  __type(name: $typeName) {" +
                        "    name" +
                        "    kind" +
                        "    fields(includeDeprecated: true) {" +
                        "      name" +
                        "      isDeprecated" +
                        "      type { kind name ofType { kind name ofType { kind name ofType { kind name } } } }" +
                        "    }" +
                        "  }" +
                        "}";


        // The variables JSON is built by hand; only backslashes and quotes are escaped.
        String vars = "{ \"typeName\": \"" + escapeJson(typeName) + "\" }";

        JsonNode root = gql.executeJson(q, vars);

        JsonNode errors = root.get("errors");
        if (errors != null && errors.isArray() && errors.size() > 0) {
            // Schema/type mismatch on introspection itself is weird, but handle it.
            throw new RuntimeException("Introspection errors: " + errors.toString());
        }

        JsonNode typeNode = root.at("/data/__type");
        // An unknown type throws. A known type without fields, such as a scalar or union, returns
        // an empty list below.
        if (typeNode == null || typeNode.isMissingNode() || typeNode.isNull()) {
            throw new RuntimeException("Type not found via introspection: " + typeName);
        }

        JsonNode fields = typeNode.get("fields");
        if (fields == null || !fields.isArray()) {
            return List.of();
        }

        List<FieldInfo> out = new ArrayList<>();
        for (JsonNode f : fields) {
            FieldInfo fi = new FieldInfo();
            fi.name = text(f, "name");
            // Deprecated fields are always fetched, so filtering is left to callers such as
            // getScalarFieldNames.
            fi.deprecated = f.path("isDeprecated").asBoolean(false);

            JsonNode t = f.get("type");
            ResolvedType rt = resolveType(t);

            fi.kind = rt.kind; // named kind
            fi.typeName = rt.name; // named type name
            fi.isScalarLike = rt.scalarLike;

            out.add(fi);
        }

        return out;
    }

    /**
     * Convenience: returns the names of SCALAR/ENUM fields only.
     */
    public List<String> getScalarFieldNames(String typeName, Set<String> denyList, boolean includeDeprecated) throws Exception {
        // "id" is prepended whenever it is absent, even if the type has no id field or it is on
        // the deny list.
        List<FieldInfo> fields = getTypeFields(typeName);
        List<String> names = new ArrayList<>();
        for (FieldInfo f : fields) {
            if (!includeDeprecated && f.deprecated) continue;
            if (!f.isScalarLike) continue;
            if (denyList != null && denyList.contains(f.name)) continue;
            names.add(f.name);
        }
        // Always ensure id is included; prepend it if missing
        if (!names.contains("id")) names.add(0, "id");
        return names;
    }

    // --- helpers ---

    private static class ResolvedType {
        String kind;
        String name;
        boolean scalarLike;
    }

    /**
     * Resolve NON_NULL/LIST wrappers until we reach the NAMED type.
     * Returns named kind + named name, and whether the resolved thing is scalar-like (scalar/enum).
     */
    private static ResolvedType resolveType(JsonNode typeNode) {
        // typeNode here is the field's type ref at query depth (may be NON_NULL/LIST wrapper)
        JsonNode cur = typeNode;
        // The guard caps the unwrapping at 10 levels, so a malformed type chain cannot loop
        // forever.
        int guard = 0;

        String lastKind = text(cur, "kind");
        String lastName = text(cur, "name");

        while (cur != null && !cur.isNull() && guard++ < 10) {
            String kind = text(cur, "kind");
            String name = text(cur, "name");

            // Named kinds that terminate wrapper traversal:
            if (name != null && !name.isBlank()) {
                lastKind = kind;
                lastName = name;
                break;
            }

            // Otherwise it's a wrapper (NON_NULL/LIST) and name is null; keep unwrapping via ofType
            JsonNode ofType = cur.get("ofType");
            // With no ofType left, the result may be a wrapper kind with a null name. It then
            // counts as not scalar-like.
            if (ofType == null || ofType.isNull() || ofType.isMissingNode()) {
                // No more unwrapping possible; accept current as named-ish
                lastKind = kind;
                lastName = name;
                break;
            }

            cur = ofType;
        }

        ResolvedType rt = new ResolvedType();
        rt.kind = lastKind;
        rt.name = lastName;
        // Only SCALAR and ENUM count as scalar-like. Any other kind, or a null kind, needs a
        // subselection.
        rt.scalarLike = "SCALAR".equalsIgnoreCase(lastKind) || "ENUM".equalsIgnoreCase(lastKind);
        return rt;
    }


    /**
     * Both a missing key and a JSON null map to Java null, so callers check a single case.
     */
    private static String text(JsonNode node, String field) {
        JsonNode v = node == null ? null : node.get(field);
        return (v == null || v.isNull()) ? null : v.asText();
    }

    private static String escapeJson(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
