/*
 * Command-line probe that reads options, builds a Shopify GraphQL client from environment
 * variables, and asks SchemaIntrospector for a type's scalar field names minus a denylist. It
 * prints those names, the node selection set SelectionBuilder makes from them, and an edges query
 * when a connection is named. Options are parsed first, so their defaults are in place before Env
 * is read and the client is built. The shop must be set, the API version falls back to a default,
 * and the token is fetched from ShopifyAuth for that shop.
 */
package fire.nodes.shopify.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * CLI to verify scalar field discovery + filtering quickly.
 * Run:
 *   export SHOPIFY_SHOP=...
 *   java -cp ... fire.nodes.shopify.util.AppSchemaProbe --type Customer --connection customers --filter "updated_at:>=2026-01-01" --deny customer_pii
 */
public class AppSchemaProbe {

  public static void main(String[] args) throws Exception {
    Args a = Args.parse(args);

    // Env.must throws IllegalArgumentException when SHOPIFY_SHOP is unset or blank, so the probe
    // stops before asking for a token.
    String shop = Env.must("SHOPIFY_SHOP");
    String token = ShopifyAuth.getAccessToken(shop);
    String apiVersion = Env.get("SHOPIFY_API_VERSION", "2024-04");

    ShopifyGraphQLClient gql = new ShopifyGraphQLClient(shop, token, apiVersion);
    SchemaIntrospector intro = new SchemaIntrospector(gql);

    Set<String> deny = new HashSet<>();
    // Only the mode "customer_pii" (any letter case) fills the denylist, and it is the default
    // mode. Any other --deny value leaves the set empty, the same as --no-deny, which sets the
    // mode to null.
    if (a.denyMode != null && a.denyMode.equalsIgnoreCase("customer_pii")) {
      deny.add("email");
      deny.add("firstName");
      deny.add("lastName");
      deny.add("phone");
      deny.add("addresses");
      deny.add("defaultAddress");
      deny.add("displayName");
      deny.add("note");
    }

    List<String> scalarFields = intro.getScalarFieldNames(a.typeName, deny, a.includeDeprecated);

    System.out.println("Type: " + a.typeName);
    System.out.println("Scalar-like fields (after denylist): " + scalarFields.size());
    System.out.println(String.join(", ", scalarFields));

    System.out.println();
    String nodeSel = SelectionBuilder.buildNodeSelection(scalarFields);
    System.out.println("Generated selection set:\n" + nodeSel);

    // A query is printed only for a non-blank --connection; the filter passed along is null when
    // --filter was not given.
    if (a.connectionName != null && !a.connectionName.isBlank()) {
      String q = SelectionBuilder.buildEdgesQuery(a.connectionName, a.filter, nodeSel);
      System.out.println("Generated query snippet:\n" + q);
      System.out.println("NOTE: This query shape (edges->node) is compatible with both normal GraphQL and Bulk.");
    }
  }

  private static class Args {
    String typeName;
    String connectionName;
    String filter;
    boolean includeDeprecated = false;
    String denyMode = "customer_pii";

    /**
     * Value-taking flags given as the last argument are ignored, because of the i + 1 < length
     * check. The ++i consumes the value so it is not read again as a flag. Unknown tokens are
     * skipped, and a repeated flag keeps its last value.
     */
    static Args parse(String[] args) {
      Args a = new Args();
      a.typeName = "Customer";
      for (int i = 0; i < args.length; i++) {
        String k = args[i];
        if ("--type".equals(k) && i + 1 < args.length) a.typeName = args[++i];
        else if ("--connection".equals(k) && i + 1 < args.length) a.connectionName = args[++i];
        else if ("--filter".equals(k) && i + 1 < args.length) a.filter = args[++i];
        else if ("--include-deprecated".equals(k)) a.includeDeprecated = true;
        else if ("--deny".equals(k) && i + 1 < args.length) a.denyMode = args[++i];
        else if ("--no-deny".equals(k)) a.denyMode = null;
      }
      return a;
    }
  }

  /**
   * Both lookups trim the value and treat a blank value as missing.
   */
  public static class Env {
    public static String must(String k) {
      String v = System.getenv(k);
      if (v == null || v.isBlank()) throw new IllegalArgumentException("Missing env: " + k);
      return v.trim();
    }
    public static String get(String k, String dflt) {
      String v = System.getenv(k);
      return (v == null || v.isBlank()) ? dflt : v.trim();
    }
  }
}
