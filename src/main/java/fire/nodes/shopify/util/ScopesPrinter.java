/*
 * Prints the access-scope handles granted to the app installation, after one GraphQL call; a
 * response with errors throws instead of printing.
 */
package fire.nodes.shopify.util;

import com.fasterxml.jackson.databind.JsonNode;

public class ScopesPrinter {

    public static void print(ShopifyGraphQLClient gql) throws Exception {
        String q = "{ appInstallation { accessScopes { handle } } }";
        JsonNode root = gql.executeJson(q, null);

        JsonNode errors = root.get("errors");
        if (errors != null && errors.isArray() && errors.size() > 0) {
            throw new RuntimeException("Scope query errors: " + errors.toString());
        }

        System.out.println("Granted access scopes:");
        // at() yields a missing node if the path is absent, and iterating it prints no scopes.
        for (JsonNode s : root.at("/data/appInstallation/accessScopes")) {
            System.out.println(" - " + s.path("handle").asText(""));
        }
        System.out.println();
    }
}
