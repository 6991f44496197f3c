/*
 * Part of the Shopify Admin API stand-in (see ShopifyStandIn): a small Admin GraphQL schema (orders,
 * products, customers, their line items and variants, bulk operations) and an executor that answers
 * queries from the local records in shop.json. Connections take first/after/query, where query is a
 * Shopify search string ("created_at:>=2026-03-20 AND status:active"). In bulk mode every record of a
 * connection is returned, one JSONL line per node, nested connection nodes on their own lines with
 * __parentId, as the Admin API's bulk operations write them.
 */
package stubs.shopify;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.shopify.GraphQLParser.EnumValue;
import stubs.shopify.GraphQLParser.Field;
import stubs.shopify.GraphQLParser.Fragment;
import stubs.shopify.GraphQLParser.Variable;

final class ShopGraph {

    static final String[] SCALARS = {"ID", "String", "Int", "Float", "Boolean", "DateTime", "Decimal", "Money",
            "URL", "UnsignedInt64"};
    static final String[] ENUMS = {"CurrencyCode", "OrderDisplayFinancialStatus", "OrderDisplayFulfillmentStatus",
            "ProductStatus", "CustomerState", "BulkOperationStatus", "BulkOperationErrorCode"};

    /** Object types: "field(arg: Type, ...): Type" lines; "@deprecated" marks a deprecated field. */
    static final String[][] OBJECTS = {
            {"QueryRoot",
                    "orders(first: Int, after: String, query: String): OrderConnection!",
                    "products(first: Int, after: String, query: String): ProductConnection!",
                    "customers(first: Int, after: String, query: String): CustomerConnection!",
                    "currentBulkOperation: BulkOperation",
                    "shop: Shop!",
                    "appInstallation: AppInstallation!"},
            {"Mutation", "bulkOperationRunQuery(query: String!): BulkOperationRunQueryPayload"},
            {"Order", "id: ID!", "legacyResourceId: UnsignedInt64!", "name: String!", "email: String",
                    "createdAt: DateTime!", "updatedAt: DateTime!", "displayFinancialStatus: OrderDisplayFinancialStatus",
                    "displayFulfillmentStatus: OrderDisplayFulfillmentStatus!", "totalPriceSet: MoneyBag!",
                    "totalPrice: Money! @deprecated", "tags: [String!]!", "note: String", "customer: Customer",
                    "shippingAddress: MailingAddress", "lineItems(first: Int, after: String): LineItemConnection!"},
            {"LineItem", "id: ID!", "title: String!", "quantity: Int!", "sku: String",
                    "originalUnitPriceSet: MoneyBag!", "variant: ProductVariant"},
            {"Customer", "id: ID!", "legacyResourceId: UnsignedInt64!", "firstName: String", "lastName: String",
                    "displayName: String!", "email: String", "phone: String", "note: String", "state: CustomerState!",
                    "numberOfOrders: UnsignedInt64!", "createdAt: DateTime!", "updatedAt: DateTime!",
                    "tags: [String!]!", "defaultAddress: MailingAddress"},
            {"Product", "id: ID!", "legacyResourceId: UnsignedInt64!", "title: String!", "handle: String!",
                    "vendor: String!", "productType: String!", "status: ProductStatus!", "createdAt: DateTime!",
                    "updatedAt: DateTime!", "tags: [String!]!", "totalInventory: Int!",
                    "variants(first: Int, after: String): ProductVariantConnection!"},
            {"ProductVariant", "id: ID!", "legacyResourceId: UnsignedInt64!", "title: String!",
                    "displayName: String!", "sku: String", "price: Money!", "inventoryQuantity: Int",
                    "product: Product!"},
            {"MoneyBag", "shopMoney: MoneyV2!", "presentmentMoney: MoneyV2!"},
            {"MoneyV2", "amount: Decimal!", "currencyCode: CurrencyCode!"},
            {"MailingAddress", "id: ID!", "address1: String", "city: String", "province: String",
                    "country: String", "zip: String"},
            {"PageInfo", "hasNextPage: Boolean!", "hasPreviousPage: Boolean!", "startCursor: String",
                    "endCursor: String"},
            {"BulkOperation", "id: ID!", "status: BulkOperationStatus!", "errorCode: BulkOperationErrorCode",
                    "createdAt: DateTime!", "completedAt: DateTime", "objectCount: UnsignedInt64!",
                    "fileSize: UnsignedInt64", "url: URL", "partialDataUrl: URL", "query: String!"},
            {"BulkOperationRunQueryPayload", "bulkOperation: BulkOperation", "userErrors: [UserError!]!"},
            {"UserError", "field: [String!]", "message: String!"},
            {"Shop", "id: ID!", "name: String!", "email: String!", "myshopifyDomain: String!",
                    "currencyCode: CurrencyCode!"},
            {"AppInstallation", "accessScopes: [AccessScope!]!"},
            {"AccessScope", "handle: String!"},
    };
    static final String[] CONNECTION_NODES = {"Order", "LineItem", "Customer", "Product", "ProductVariant"};

    static final class FieldDef {
        String name;
        String type;
        boolean deprecated;
        final Map<String, String> args = new LinkedHashMap<>();
    }

    private static final Pattern FIELD_LINE =
            Pattern.compile("(\\w+)(?:\\(([^)]*)\\))?:\\s*([\\[\\]\\w!]+)(\\s+@deprecated)?");

    final Map<String, Map<String, FieldDef>> objects = new LinkedHashMap<>();
    final Map<String, Object> records;
    private final Map<String, Object> byId = new HashMap<>();

    ShopGraph(Map<String, Object> records) {
        this.records = records;
        List<String[]> defs = new ArrayList<>(List.of(OBJECTS));
        for (String n : CONNECTION_NODES) {
            defs.add(new String[] {n + "Connection", "edges: [" + n + "Edge!]!", "pageInfo: PageInfo!"});
            defs.add(new String[] {n + "Edge", "cursor: String!", "node: " + n + "!"});
        }
        for (String[] d : defs) {
            Map<String, FieldDef> fields = new LinkedHashMap<>();
            for (int i = 1; i < d.length; i++) {
                Matcher m = FIELD_LINE.matcher(d[i]);
                if (!m.matches()) throw new IllegalStateException(d[i]);
                FieldDef f = new FieldDef();
                f.name = m.group(1);
                f.type = m.group(3);
                f.deprecated = m.group(4) != null;
                if (m.group(2) != null) {
                    for (String a : m.group(2).split(",")) {
                        String[] kv = a.split(":");
                        f.args.put(kv[0].trim(), kv[1].trim());
                    }
                }
                fields.put(f.name, f);
            }
            objects.put(d[0], fields);
        }
        index(records);
    }

    /** Records that have a gid are found by it, so "customer": "gid://shopify/Customer/1" is a reference. */
    @SuppressWarnings("unchecked")
    private void index(Object o) {
        if (o instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (m.get("id") instanceof String) byId.put((String) m.get("id"), m);
            m.values().forEach(this::index);
        } else if (o instanceof List) {
            ((List<Object>) o).forEach(this::index);
        }
    }

    String kind(String type) {
        if (objects.containsKey(type)) return "OBJECT";
        if (List.of(SCALARS).contains(type)) return "SCALAR";
        if (List.of(ENUMS).contains(type)) return "ENUM";
        return null;
    }

    static String named(String typeRef) {
        return typeRef.replaceAll("[\\[\\]!]", "");
    }

    // ------------------------------------------------------------------ execution

    /** State of one request: its variables, its errors, and in bulk mode the JSONL lines. */
    static final class Run {
        final Map<String, Object> variables;
        final List<Map<String, Object>> errors = new ArrayList<>();
        final boolean bulk;
        final List<Map<String, Object>> lines = new ArrayList<>();
        int cost = 1;
        /** Answers the Mutation type's fields; set by the server. */
        Function<Field, Object> mutation;

        Run(Map<String, Object> variables, boolean bulk) {
            this.variables = variables;
            this.bulk = bulk;
        }

        void error(String message, List<Object> path, Map<String, Object> extensions) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("message", message);
            if (path != null) e.put("path", path);
            if (extensions != null) e.put("extensions", extensions);
            errors.add(e);
        }
    }

    private static final Object OMIT = new Object();

    /** Fills out with the selections made on a value of the given object type. */
    @SuppressWarnings("unchecked")
    void select(Map<String, Object> out, String type, Map<String, Object> rec, List<Object> sels, Run run,
                List<Object> path) {
        for (Object s : sels) {
            if (s instanceof Fragment) {
                Fragment fr = (Fragment) s;
                if (fr.onType == null || fr.onType.equals(type)) select(out, type, rec, fr.selections, run, path);
                continue;
            }
            Field f = (Field) s;
            List<Object> p = new ArrayList<>(path);
            p.add(f.key());
            if (f.name.equals("__typename")) {
                out.put(f.key(), type);
                continue;
            }
            // Only __type and __typename are answered here. A __schema selection falls through to
            // the undefinedField error below, while the Admin API supports full introspection.
            if (type.equals("QueryRoot") && f.name.equals("__type")) {
                out.put(f.key(), introspect(String.valueOf(arg(f, "name", run)), f.selections, run));
                continue;
            }
            FieldDef fd = objects.get(type).get(f.name);
            if (fd == null) {
                // The Admin API validates the whole query before running it and answers an unknown
                // field with errors and no data. Here the error is recorded and the other fields
                // are still answered.
                run.error("Field '" + f.name + "' doesn't exist on type '" + type + "'", p,
                        Map.of("code", "undefinedField", "typeName", type, "fieldName", f.name));
                continue;
            }
            Object raw;
            if (type.equals("QueryRoot")) raw = (f.name.equals("currentBulkOperation") ? rec : records).get(f.name);
            else if (type.equals("Mutation")) raw = run.mutation.apply(f);
            else raw = rec.get(f.name);
            Object v = value(fd.type, raw, f, run, p, rec, type.equals("QueryRoot"));
            if (v != OMIT) out.put(f.key(), v);
        }
    }

    @SuppressWarnings("unchecked")
    private Object value(String typeRef, Object raw, Field f, Run run, List<Object> path, Map<String, Object> parent,
                         boolean root) {
        String t = typeRef.endsWith("!") ? typeRef.substring(0, typeRef.length() - 1) : typeRef;
        if (named(t).endsWith("Connection") && !t.startsWith("[")) {
            return connection(named(t), raw instanceof List ? (List<Object>) raw : List.of(), f, run, path, parent,
                    root);
        }
        // A null or missing value for a non-null field comes back as plain null, with no error.
        // The GraphQL spec instead reports an error and nulls the nearest nullable parent.
        if (raw == null) return null;
        if (t.startsWith("[")) {
            List<Object> out = new ArrayList<>();
            int i = 0;
            for (Object item : (List<Object>) raw) {
                List<Object> p = new ArrayList<>(path);
                p.add(i++);
                out.add(value(t.substring(1, t.length() - 1), item, f, run, p, parent, false));
            }
            return out;
        }
        if (!objects.containsKey(t)) return raw;
        Object rec = raw instanceof String ? byId.get(raw) : raw;
        if (rec == null) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        select(out, t, (Map<String, Object>) rec, f.selections, run, path);
        return out;
    }

    @SuppressWarnings("unchecked")
    private Object connection(String connType, List<Object> items, Field f, Run run, List<Object> path,
                              Map<String, Object> parent, boolean root) {
        String nodeType = connType.substring(0, connType.length() - "Connection".length());
        List<Map<String, Object>> matched = new ArrayList<>();
        // Records keep the order they have in shop.json. Arguments other than first, after and
        // query are parsed but ignored, including sortKey and reverse, which the Admin API
        // accepts.
        Object q = arg(f, "query", run);
        for (Object item : items) {
            Map<String, Object> rec = (Map<String, Object>) (item instanceof String ? byId.get(item) : item);
            if (rec != null && (q == null || Search.matches(String.valueOf(q), rec))) matched.add(rec);
        }

        if (run.bulk) {
            // every node on its own line; pagination arguments and pageInfo do not apply
            List<Object> nodeSels = new ArrayList<>();
            for (Object s : f.selections) {
                if (s instanceof Field && ((Field) s).name.equals("edges")) {
                    for (Object e : ((Field) s).selections) {
                        if (e instanceof Field && ((Field) e).name.equals("node")) nodeSels.addAll(((Field) e).selections);
                    }
                }
            }
            for (Map<String, Object> rec : matched) {
                Map<String, Object> line = new LinkedHashMap<>();
                run.lines.add(line);
                select(line, nodeType, rec, nodeSels, run, path);
                if (!root) line.put("__parentId", parent.get("id"));
            }
            return OMIT;
        }

        Object first = arg(f, "first", run);
        // Only forward paging exists here. Neither last nor before is read, so a query that gives
        // only last gets this error, while the Admin API accepts last and before. The Admin API's
        // upper limit on first is not checked either.
        if (!(first instanceof Number)) {
            run.error("you must provide one of first or last", path, null);
            return null;
        }
        int start = 0;
        Object after = arg(f, "after", run);
        // A cursor here is only the base64 of "cursor:" plus the record's position in the filtered
        // list, so it shifts if records are added or removed between pages. An after value that
        // does not decode to that form throws out of the executor instead of becoming a GraphQL
        // error.
        if (after != null) start = Integer.parseInt(new String(Base64.getDecoder().decode(String.valueOf(after)),
                StandardCharsets.UTF_8).replace("cursor:", "")) + 1;
        int end = Math.min(matched.size(), start + ((Number) first).intValue());
        List<Object> edges = new ArrayList<>();
        for (int i = start; i < end; i++) {
            Map<String, Object> edge = new LinkedHashMap<>();
            edge.put("cursor", cursor(i));
            edge.put("node", matched.get(i));
            edges.add(edge);
        }
        run.cost += edges.size();
        Map<String, Object> pageInfo = new LinkedHashMap<>();
        pageInfo.put("hasNextPage", end < matched.size());
        pageInfo.put("hasPreviousPage", start > 0);
        pageInfo.put("startCursor", end > start ? cursor(start) : null);
        pageInfo.put("endCursor", end > start ? cursor(end - 1) : null);
        Map<String, Object> conn = new LinkedHashMap<>();
        conn.put("edges", edges);
        conn.put("pageInfo", pageInfo);
        Map<String, Object> out = new LinkedHashMap<>();
        select(out, connType, conn, f.selections, run, path);
        return out;
    }

    private static String cursor(int i) {
        return Base64.getEncoder().encodeToString(("cursor:" + i).getBytes(StandardCharsets.UTF_8));
    }

    Object arg(Field f, String name, Run run) {
        Object v = f.args.get(name);
        if (v instanceof Variable) v = run.variables.get(((Variable) v).name);
        if (v instanceof EnumValue) v = v.toString();
        return v;
    }

    // ------------------------------------------------------------------ bulk query checks

    /**
     * The limits the Admin API puts on a bulk query: one root connection, at most 5 connections and a
     * connection nesting depth of at most 2. Returns the message of the first broken rule, or null.
     */
    String bulkQueryProblem(List<Object> rootSels) {
        List<Field> roots = new ArrayList<>();
        for (Object s : rootSels) if (s instanceof Field) roots.add((Field) s);
        if (roots.size() != 1 || !objects.get("QueryRoot").containsKey(roots.get(0).name)
                || !named(objects.get("QueryRoot").get(roots.get(0).name).type).endsWith("Connection")) {
            return "Bulk queries must contain exactly one top-level connection field";
        }
        int[] countAndDepth = new int[2];
        walk("QueryRoot", rootSels, 0, countAndDepth);
        if (countAndDepth[0] > 5) return "Bulk queries cannot contain more than 5 connections";
        if (countAndDepth[1] > 2) return "Bulk queries cannot contain connections with a nesting depth greater than 2";
        return null;
    }

    private void walk(String type, List<Object> sels, int depth, int[] countAndDepth) {
        for (Object s : sels) {
            if (s instanceof Fragment) {
                walk(type, ((Fragment) s).selections, depth, countAndDepth);
                continue;
            }
            Field f = (Field) s;
            FieldDef fd = objects.containsKey(type) ? objects.get(type).get(f.name) : null;
            if (fd == null) continue;
            String n = named(fd.type);
            int d = depth;
            if (n.endsWith("Connection")) {
                countAndDepth[0]++;
                countAndDepth[1] = Math.max(countAndDepth[1], ++d);
            }
            walk(n, f.selections, d, countAndDepth);
        }
    }

    // ------------------------------------------------------------------ introspection

    /** __type(name:) answered from the schema above. */
    private Object introspect(String name, List<Object> sels, Run run) {
        String kind = kind(name);
        if (kind == null) return null;
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("name", name);
        t.put("kind", kind);
        // Descriptions are always null here, while the Admin API schema describes its types. A
        // field's description is not set either, so selecting it through project gives null.
        t.put("description", null);
        List<Object> fields = null;
        if (kind.equals("OBJECT")) {
            fields = new ArrayList<>();
            for (FieldDef fd : objects.get(name).values()) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("name", fd.name);
                f.put("isDeprecated", fd.deprecated);
                f.put("deprecationReason", fd.deprecated ? "Use totalPriceSet instead." : null);
                List<Object> args = new ArrayList<>();
                fd.args.forEach((an, at) -> {
                    Map<String, Object> a = new LinkedHashMap<>();
                    a.put("name", an);
                    a.put("defaultValue", null);
                    a.put("type", typeRef(at));
                    args.add(a);
                });
                f.put("args", args);
                f.put("type", typeRef(fd.type));
                fields.add(f);
            }
        }
        t.put("fields", fields);
        t.put("possibleTypes", null);
        t.put("interfaces", kind.equals("OBJECT") ? List.of() : null);
        return project(t, sels, run);
    }

    private Map<String, Object> typeRef(String ref) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (ref.endsWith("!")) {
            m.put("kind", "NON_NULL");
            m.put("name", null);
            m.put("ofType", typeRef(ref.substring(0, ref.length() - 1)));
        } else if (ref.startsWith("[")) {
            m.put("kind", "LIST");
            m.put("name", null);
            m.put("ofType", typeRef(ref.substring(1, ref.length() - 1)));
        } else {
            m.put("kind", kind(ref));
            m.put("name", ref);
            m.put("ofType", null);
        }
        return m;
    }

    /** Picks the selected keys out of plain maps and lists (fields(includeDeprecated:) filters). */
    @SuppressWarnings("unchecked")
    private Object project(Object v, List<Object> sels, Run run) {
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) out.add(project(o, sels, run));
            return out;
        }
        if (!(v instanceof Map) || sels.isEmpty()) return v;
        Map<String, Object> m = (Map<String, Object>) v;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object s : sels) {
            if (!(s instanceof Field)) continue;
            Field f = (Field) s;
            Object val = m.get(f.name);
            if (f.name.equals("fields") && val != null && !Boolean.TRUE.equals(arg(f, "includeDeprecated", run))) {
                List<Object> kept = new ArrayList<>();
                for (Object fd : (List<Object>) val) {
                    if (!Boolean.TRUE.equals(((Map<String, Object>) fd).get("isDeprecated"))) kept.add(fd);
                }
                val = kept;
            }
            out.put(f.key(), project(val, f.selections, run));
        }
        return out;
    }

    // ------------------------------------------------------------------ search syntax

    /**
     * Shopify search strings: terms joined by spaces or AND, each "field:value" or "field:>=value" (also
     * >, <=, <), or a bare word matched against every text value. Field names are snake_case record keys
     * (created_at is createdAt); values may be quoted.
     */
    static final class Search {
        private static final Pattern TERM = Pattern.compile("(\\w+):(>=|<=|>|<)?('[^']*'|\"[^\"]*\"|\\S+)|(\\S+)");

        @SuppressWarnings("unchecked")
        static boolean matches(String query, Map<String, Object> rec) {
            Matcher m = TERM.matcher(query);
            // Only implicit AND is handled. OR, NOT, a leading minus and parentheses are all part
            // of Shopify search syntax, but here they are read as bare words or as values and
            // filter as such. For example, "status:active OR status:draft" needs a record whose
            // status is active, that contains the word "or" in some text value, and whose status
            // is also draft.
            while (m.find()) {
                if (m.group(4) != null) {
                    if (m.group(4).equals("AND")) continue;
                    String word = m.group(4).toLowerCase(Locale.ROOT);
                    if (rec.values().stream().noneMatch(v -> v instanceof String
                            && ((String) v).toLowerCase(Locale.ROOT).contains(word))) return false;
                    continue;
                }
                Object v = rec.get(camel(m.group(1)));
                String want = m.group(3).replaceAll("^['\"]|['\"]$", "");
                String op = m.group(2) == null ? "" : m.group(2);
                if (v instanceof List) {
                    if (((List<Object>) v).stream().noneMatch(x -> String.valueOf(x).equalsIgnoreCase(want))) return false;
                    continue;
                }
                if (v == null) return false;
                int c = compare(String.valueOf(v), want);
                boolean ok;
                switch (op) {
                    case ">=": ok = c >= 0; break;
                    case "<=": ok = c <= 0; break;
                    case ">": ok = c > 0; break;
                    case "<": ok = c < 0; break;
                    default: ok = String.valueOf(v).equalsIgnoreCase(want);
                }
                if (!ok) return false;
            }
            return true;
        }

        private static int compare(String have, String want) {
            try {
                return Double.compare(Double.parseDouble(have), Double.parseDouble(want));
            } catch (NumberFormatException e) {
                return have.compareTo(want);
            }
        }

        private static String camel(String snake) {
            StringBuilder sb = new StringBuilder();
            boolean up = false;
            for (char c : snake.toCharArray()) {
                if (c == '_') {
                    up = true;
                } else {
                    sb.append(up ? Character.toUpperCase(c) : c);
                    up = false;
                }
            }
            return sb.toString();
        }
    }
}
