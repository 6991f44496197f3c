package fire.nodes.shopify.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Small utility class for extracting denied field names from GraphQL error responses.
 * Extracts from error paths like: ["node", "fieldName"] where extensions.code = "ACCESS_DENIED"
 */
public class DeniedFieldExtractor {

  /**
   * Parse GraphQL errors array and return top-level node field names that are denied.
   * 
   * Example error:
   * {
   *   "locations": [...],
   *   "path": ["node", "userIdentifier"],
   *   "extensions": {
   *     "code": "ACCESS_DENIED",
   *     "requiredAccess": "..."
   *   }
   * }
   * 
   * Returns: {"userIdentifier"}
   */
  public static Set<String> extractDeniedTopLevelNodeFields(JsonNode errors) {
    // Returns an empty set, never null, when errors is null or not an array.
    Set<String> denied = new HashSet<>();
    if (errors == null || !errors.isArray()) return denied;

    for (JsonNode err : errors) {
      String code = err.path("extensions").path("code").asText("");
      // The code is compared ignoring case. Errors without extensions.code are skipped.
      if (!"ACCESS_DENIED".equalsIgnoreCase(code)) continue;

      JsonNode path = err.get("path");
      if (path == null || !path.isArray()) continue;

      // Find the field after the first "node" in the path
      // Path format: ["node", "fieldName"] or ["edges", 0, "node", "fieldName"]
      for (int i = 0; i < path.size() - 1; i++) {
        if ("node".equals(path.get(i).asText())) {
          JsonNode next = path.get(i + 1);
          if (next != null && next.isTextual()) {
            denied.add(next.asText());
          }
          break; // Only get the field immediately after "node"
        }
      }
    }
    return denied;
  }

  /**
   * Parse GraphQL errors and return denied field names in a map.
   * 
   * All denied field names are collected under the single key "*".
   */
  public static Map<String, Set<String>> extractDeniedFieldsByType(JsonNode errors) {
    Map<String, Set<String>> deniedByType = new HashMap<>();
    if (errors == null || !errors.isArray()) return deniedByType;

    for (JsonNode err : errors) {
      String code = err.path("extensions").path("code").asText("");
      if (!"ACCESS_DENIED".equalsIgnoreCase(code)) continue;

      JsonNode path = err.get("path");
      if (path == null || !path.isArray()) continue;

      // Extract the field name from the path
      // Look for pattern: ["node", "fieldName"] or deeper nesting
      String fieldName = null;
      
      // Find the last "node" in the path followed by a text element
      for (int i = path.size() - 2; i >= 0; i--) {
        JsonNode node = path.get(i);
        if (node != null && "node".equals(node.asText())) {
          JsonNode next = path.get(i + 1);
          if (next != null && next.isTextual()) {
            fieldName = next.asText();
            break;
          }
        }
      }

      if (fieldName != null && !fieldName.isEmpty()) {
        // Generic key for all denied fields
        deniedByType.computeIfAbsent("*", k -> new HashSet<>()).add(fieldName);
      }
    }
    return deniedByType;
  }

  /**
   * Extract all denied field names (for the common case where we just need the list).
   * This is a convenience method that returns all denied fields found in errors.
   */
  public static Set<String> extractAllDeniedFieldNames(JsonNode errors) {
    Set<String> denied = new HashSet<>();
    if (errors == null || !errors.isArray()) return denied;

    for (JsonNode err : errors) {
      String code = err.path("extensions").path("code").asText("");
      if (!"ACCESS_DENIED".equalsIgnoreCase(code)) continue;

      JsonNode path = err.get("path");
      if (path == null || !path.isArray()) continue;

      // Look for field after the last "node" in path
      for (int i = path.size() - 2; i >= 0; i--) {
        JsonNode node = path.get(i);
        if (node != null && "node".equals(node.asText())) {
          JsonNode next = path.get(i + 1);
          if (next != null && next.isTextual()) {
            denied.add(next.asText());
            break;
          }
        }
      }
    }
    return denied;
  }
}
