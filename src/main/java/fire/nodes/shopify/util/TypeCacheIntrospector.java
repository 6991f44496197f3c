/*
 * Looks up GraphQL types by name with an introspection query through a ShopifyGraphQLClient and
 * keeps each raw __type result in a per-instance map, so each type name costs one request.
 * getFields, getPossibleTypes and getKind all read through getTypeNode; getFields turns the raw
 * field list into GqlField and GqlArg objects whose types are parsed into TypeRef chains and
 * unwrapped to the inner named type. Unknown types are cached as misses and answered with empty
 * lists or null.
 */
package fire.nodes.shopify.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeCacheIntrospector {

    // ---------------- DTO ----------------

    public static class GqlArg {
        public String name;
        public String defaultValue;
        public TypeRef typeRef;      // full type reference (may be NON_NULL / LIST wrappers)
        /**
         * Only the outermost wrapper counts: "String!" with no default is required, while "Int! =
         * 10" and plain "Int" are not.
         */
        public boolean required;     // derived: type is NON_NULL and no default value
    }

    public static class GqlField {
        public String name;
        public boolean deprecated;
        public List<GqlArg> args = new ArrayList<>();
        public TypeRef typeRef;       // full type reference
        /**
         * Null when no link of the parsed chain has a name, which happens if the wrapping is
         * deeper than the introspection query fetches.
         */
        public TypeRef namedType;     // resolved inner named type (unwrap NON_NULL/LIST)
        /**
         * True when the named type's kind is SCALAR or ENUM, meaning the field is selected without
         * a sub-selection.
         */
        public boolean scalarLike;
        public boolean hasRequiredArgs;

        /**
         * Convenience flag: true if the field's type is (or contains) a LIST.
         */
        public boolean isList;

        /**
         * Convenience: the resolved named type's kind (OBJECT/SCALAR/ENUM/etc).
         */
        public String namedKind;
    }

    /**
     * Linked chain mirroring introspection's nested ofType, e.g. "[Product!]!" is NON_NULL → LIST
     * → NON_NULL → OBJECT named Product.
     */
    public static class TypeRef {
        public String kind;   // NON_NULL / LIST / OBJECT / SCALAR / etc
        public String name;   // null for wrappers
        public TypeRef ofType;
    }

    // ---------------- client/cache ----------------

    private final ShopifyGraphQLClient gql;
    /**
     * Maps a type name to its __type node; a null value records a type the server did not find,
     * which containsKey tells apart from a name never looked up.
     */
    private final Map<String, JsonNode> typeCache = new HashMap<>();

    public TypeCacheIntrospector(ShopifyGraphQLClient gql) {
        this.gql = gql;
    }

    /**
     * Fetch raw introspection JSON for a type name (cached).
     *
     * @return "__type" JSON node or null if not found
     */
    public JsonNode getTypeNode(String typeName) throws Exception {
        if (typeCache.containsKey(typeName)) {
            return typeCache.get(typeName);
        }

        // Field and argument types are fetched through four nested ofType levels, five kind/name
        // pairs in all; deeper wrapping is cut off.
        String q =
                "query($typeName: String!) {" +
                        "  __type(name: $typeName) {" +
                        "    name kind" +
                        "    fields(includeDeprecated: true) {" +
                        "      name" +
                        "      isDeprecated" +
                        "      args {" +
                        "        name" +
                        "        defaultValue" +
                        "        type { kind name ofType { kind name ofType { kind name ofType { kind name ofType { kind name } } } } }" +
                        "      }" +
                        "      type { kind name ofType { kind name ofType { kind name ofType { kind name ofType { kind name } } } } }" +
                        "    }" +
                        "    possibleTypes { name kind }" +
                        "  }" +
                        "}";

        // Backslashes and double quotes in the name are escaped so the name stays inside the JSON
        // string literal.
        String vars = "{ \"typeName\": \"" + escapeJson(typeName) + "\" }";

        JsonNode root = gql.executeJson(q, vars);

        // If there are GraphQL errors, surface them
        JsonNode errors = root.get("errors");
        // Errors throw before anything is cached, so a later call for the same name queries again.
        if (errors != null && errors.isArray() && errors.size() > 0) {
            throw new RuntimeException("Introspection errors: " + errors.toString());
        }

        // at() yields a missing node rather than null when the path is absent, and a null node
        // when the server reports no such type; both are cached as a miss.
        JsonNode typeNode = root.at("/data/__type");
        if (typeNode == null || typeNode.isMissingNode() || typeNode.isNull()) {
            typeCache.put(typeName, null);
            return null;
        }

        typeCache.put(typeName, typeNode);
        return typeNode;
    }

    // ---------------- public helpers ----------------

    /**
     * Return fields for a type (cached).
     *
     * @param includeDeprecated if false, filters out deprecated fields
     */
    public List<GqlField> getFields(String typeName, boolean includeDeprecated) throws Exception {
        JsonNode typeNode = getTypeNode(typeName);
        if (typeNode == null) return List.of();

        JsonNode fieldsNode = typeNode.get("fields");
        if (fieldsNode == null || !fieldsNode.isArray()) return List.of();

        List<GqlField> out = new ArrayList<>();
        // New GqlField objects are built on every call from the cached JSON, so changing them does
        // not affect later results.
        for (JsonNode f : fieldsNode) {
            boolean deprecated = f.path("isDeprecated").asBoolean(false);
            if (!includeDeprecated && deprecated) continue;

            GqlField gf = new GqlField();
            gf.name = f.path("name").asText();
            gf.deprecated = deprecated;

            JsonNode fieldTypeNode = f.get("type");
            gf.typeRef = parseTypeRef(fieldTypeNode);
            gf.namedType = resolveNamedType(gf.typeRef);

            // list detection
            gf.isList = containsList(fieldTypeNode);
            gf.namedKind = (gf.namedType != null && gf.namedType.kind != null) ? gf.namedType.kind : null;

            gf.scalarLike = gf.namedType != null &&
                    ("SCALAR".equalsIgnoreCase(gf.namedType.kind) || "ENUM".equalsIgnoreCase(gf.namedType.kind));

            // args
            JsonNode argsNode = f.get("args");
            if (argsNode != null && argsNode.isArray()) {
                for (JsonNode a : argsNode) {
                    GqlArg ga = new GqlArg();
                    ga.name = a.path("name").asText();
                    // An absent or JSON-null defaultValue becomes Java null; otherwise the literal
                    // text the server sent is kept.
                    ga.defaultValue = (a.get("defaultValue") == null || a.get("defaultValue").isNull())
                            ? null : a.get("defaultValue").asText();

                    ga.typeRef = parseTypeRef(a.get("type"));
                    boolean argNonNull = (ga.typeRef != null && "NON_NULL".equalsIgnoreCase(ga.typeRef.kind));
                    ga.required = argNonNull && ga.defaultValue == null;

                    gf.args.add(ga);
                }
            }

            gf.hasRequiredArgs = gf.args.stream().anyMatch(arg -> arg.required);
            out.add(gf);
        }

        return out;
    }

    /**
     * Return possible types for a union/interface from cached introspection.
     */
    public List<JsonNode> getPossibleTypes(String typeName) throws Exception {
        JsonNode typeNode = getTypeNode(typeName);
        if (typeNode == null) return List.of();

        JsonNode pt = typeNode.get("possibleTypes");
        // Non-abstract types report possibleTypes as JSON null, which is not an array, so they
        // yield an empty list.
        if (pt == null || !pt.isArray()) return List.of();

        List<JsonNode> out = new ArrayList<>();
        pt.forEach(out::add);
        return out;
    }

    public String getKind(String typeName) throws Exception {
        JsonNode typeNode = getTypeNode(typeName);
        if (typeNode == null) return null;
        JsonNode k = typeNode.get("kind");
        return (k == null || k.isNull()) ? null : k.asText();
    }

    // ---------------- helpers ----------------

    private static TypeRef parseTypeRef(JsonNode node) {
        if (node == null || node.isNull()) return null;
        TypeRef tr = new TypeRef();
        tr.kind = text(node, "kind");
        tr.name = text(node, "name");
        JsonNode of = node.get("ofType");
        // Recursion stops at the first absent or null ofType, so the chain is only as deep as the
        // JSON the query returned.
        if (of != null && !of.isNull() && !of.isMissingNode()) {
            tr.ofType = parseTypeRef(of);
        }
        return tr;
    }

    private static TypeRef resolveNamedType(TypeRef tr) {
        TypeRef cur = tr;
        int guard = 0;
        // Returns the first link with a non-blank name, e.g. NON_NULL → LIST → NON_NULL → OBJECT
        // Product yields the Product link; the counter caps the walk at 30 links.
        while (cur != null && guard++ < 30) {
            if (cur.name != null && !cur.name.isBlank()) return cur;
            cur = cur.ofType;
        }
        return null;
    }

    /**
     * Returns true if the given introspection "type" JSON (same shape as GqlField type)
     * contains a LIST wrapper.
     */
    private static boolean containsList(JsonNode typeNode) {
        JsonNode cur = typeNode;
        int guard = 0;
        // Walks the raw JSON rather than a TypeRef; get("ofType") gives null when the key is
        // absent and a null node when it is JSON null, and the loop stops on either.
        while (cur != null && !cur.isNull() && guard++ < 30) {
            String kind = cur.path("kind").asText("");
            if ("LIST".equalsIgnoreCase(kind)) return true;
            cur = cur.get("ofType");
        }
        return false;
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node == null ? null : node.get(field);
        return (v == null || v.isNull()) ? null : v.asText();
    }

    private static String escapeJson(String s) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
