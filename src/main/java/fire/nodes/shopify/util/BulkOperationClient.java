/*
 * Submits a GraphQL query as a Shopify bulk operation and sorts any userErrors into BulkErrorInfo
 * categories. It then polls the shop's current bulk operation until it reaches a terminal status
 * and streams a result file to disk. runBulkQueryWithErrorInfo stores the new id in
 * lastBulkOperationId, and runBulkQuery returns it, so runs on one instance share that field.
 * waitForCompletion reads currentBulkOperation rather than the stored id. GraphQL calls go through
 * gql, while downloads use a separate HttpClient with a 30-second connect timeout.
 */
package fire.nodes.shopify.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BulkOperationClient {
  private final ShopifyGraphQLClient gql;
  private final HttpClient http;

  public BulkOperationClient(ShopifyGraphQLClient gql) {
    this.gql = gql;
    this.http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .build();
  }

  /**
   * Runs the bulk query and returns the operation id; throws on user errors.
   * See {@link #runBulkQueryWithErrorInfo(String)} for structured error handling.
   */
  public String runBulkQuery(String graphqlQueryLiteral) throws Exception {
    // Any structured error becomes a RuntimeException carrying only its message. On success the id
    // saved by the call above is returned.
    BulkErrorInfo error = runBulkQueryWithErrorInfo(graphqlQueryLiteral);
    if (error != null) {
      throw new RuntimeException("Bulk run userErrors: " + error.message);
    }
    return getLastBulkOperationId();
  }

  /**
   * Null until the first successful run; a failed run leaves the previous id in place.
   */
  private String lastBulkOperationId = null;

  /**
   * Run bulk operation query and return error info if it fails.
   * @return null if successful, BulkErrorInfo if user errors occurred
   */
  public BulkErrorInfo runBulkQueryWithErrorInfo(String graphqlQueryLiteral) throws Exception {
    // The caller's query is embedded as a GraphQL string literal, so its backslashes and double
    // quotes must be escaped first or the mutation would not parse.
    String mutation =
        "mutation {" +
        "  bulkOperationRunQuery(query: \"" + escapeGraphQLString(graphqlQueryLiteral) + "\") {" +
        "    bulkOperation { id status }" +
        "    userErrors { field message }" +
        "  }" +
        "}";

    JsonNode root = gql.executeJson(mutation, null);
    
    // Check for GraphQL errors first
    JsonNode errors = root.get("errors");
    // Top-level GraphQL errors throw instead of producing a BulkErrorInfo, so only userErrors get
    // classified.
    if (errors != null && errors.isArray() && errors.size() > 0) {
      throw new RuntimeException("Bulk run mutation errors: " + errors.toString());
    }

    // Jackson's at() yields a missing node rather than null for an absent path; that node is not
    // an array, so control falls through to the bulkOperation check.
    JsonNode userErrors = root.at("/data/bulkOperationRunQuery/userErrors");
    if (userErrors != null && userErrors.isArray() && userErrors.size() > 0) {
      return parseBulkUserErrors(userErrors);
    }

    JsonNode op = root.at("/data/bulkOperationRunQuery/bulkOperation");
    if (op == null || op.isMissingNode() || op.isNull()) {
      throw new RuntimeException("bulkOperationRunQuery returned no bulkOperation: " + root.toString());
    }

    String id = text(op, "id");
    if (id == null || id.isBlank()) {
      throw new RuntimeException("bulkOperationRunQuery returned empty id: " + op.toString());
    }
    
    // Store the operation ID for later retrieval
    this.lastBulkOperationId = id;
    
    // Null signals success; the id is read back through getLastBulkOperationId.
    return null;  // Success
  }
  
  public String getLastBulkOperationId() {
    return lastBulkOperationId;
  }

  /**
   * Parse bulk operation user errors into structured BulkErrorInfo.
   */
  private BulkErrorInfo parseBulkUserErrors(JsonNode userErrors) {
    if (userErrors == null || !userErrors.isArray()) {
      return BulkErrorInfo.other("Unknown bulk error");
    }

    // Errors are scanned in order. A too-many-connections, nesting-depth or connection-without-id
    // match returns at once, ignoring later errors. Access-denied fields accumulate across all
    // errors. Messages are joined with "; ".
    StringBuilder messages = new StringBuilder();
    List<String> deniedFields = new ArrayList<>();

    for (JsonNode err : userErrors) {
      String message = err.path("message").asText("");
      if (!message.isEmpty()) {
        if (messages.length() > 0) messages.append("; ");
        messages.append(message);
      }

      // Check for "too many connections" error
      if (message.contains("more than 5 connections") || 
          message.contains("cannot contain more than")) {
        // The returned message is only the current error's text. The second phrase matches any
        // wording containing "cannot contain more than".
        return BulkErrorInfo.tooManyConnections(message);
      }

      // Check for nested connection depth error (> 2 levels)
      if (message.contains("nesting depth greater than 2")) {
        return BulkErrorInfo.nestedConnectionDepth(message);
      }

      // Check for "connection fields without id" error
      if (message.contains("Connection fields without") && message.contains("id")) {
        // Try to extract field names from message first
        // Handles forms like "without 'id': links"
        Pattern pattern = Pattern.compile("without ['\"]id['\"]:?\\s*([^.]+)");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
          String fieldsStr = matcher.group(1);
          String[] fieldNames = fieldsStr.split(",");
          for (String fieldName : fieldNames) {
            String cleaned = fieldName.trim();
            if (!cleaned.isEmpty()) {
              deniedFields.add(cleaned);
            }
          }
        }
        // Also check field path
        JsonNode fieldNode = err.get("field");
        // Each textual field entry is split on "/" and its last segment is added unless already
        // present, e.g. "customers/edges/node/links" gives links.
        if (fieldNode != null && fieldNode.isArray()) {
          for (JsonNode f : fieldNode) {
            if (f.isTextual()) {
              String fieldName = f.asText();
              String[] parts = fieldName.split("/");
              if (parts.length > 0) {
                String lastPart = parts[parts.length - 1];
                if (!deniedFields.contains(lastPart)) {
                  deniedFields.add(lastPart);
                }
              }
            }
          }
        }
        // If still nothing found, take the identifier list after the first colon
        if (deniedFields.isEmpty()) {
          // Runs only when the quoted-id pattern and the field path found nothing. Example:
          // "Connection fields without id: links, tags" has no quotes, so this takes the
          // identifiers after the colon, giving links and tags, and drops any entry equal to "id".
          Pattern fallbackPattern = Pattern.compile(":\\s*([a-zA-Z_][a-zA-Z0-9_]*(?:,\\s*[a-zA-Z_][a-zA-Z0-9_]*)*)");
          Matcher fallbackMatcher = fallbackPattern.matcher(message);
          if (fallbackMatcher.find()) {
            String fieldsStr = fallbackMatcher.group(1);
            String[] fieldNames = fieldsStr.split(",");
            for (String fieldName : fieldNames) {
              String cleaned = fieldName.trim();
              if (!cleaned.isEmpty() && !cleaned.equals("id")) {
                deniedFields.add(cleaned);
              }
            }
          }
        }
        // If still nothing found, deniedFields stays empty
        if (!deniedFields.isEmpty()) {
          // The message here is the joined text of this error and the errors before it, and the
          // field list may be empty.
          return BulkErrorInfo.connectionWithoutId(messages.toString(), deniedFields);
        }
        return BulkErrorInfo.connectionWithoutId(messages.toString(), new ArrayList<>());
      }

      // Check for access denied
      if (message.contains("Access denied") || message.contains("ACCESS_DENIED") ||
          message.contains("access scope")) {
        // Extract field path if available
        JsonNode fieldNode = err.get("field");
        // Errors without a textual field path add nothing. If no field is collected by the end of
        // the loop, the result falls through to the later checks instead of ACCESS_DENIED.
        if (fieldNode != null && fieldNode.isArray()) {
          for (JsonNode f : fieldNode) {
            if (f.isTextual()) {
              String fieldName = f.asText();
              // Extract just the field name (e.g., "customers/edges/node/field" -> "field")
              String[] parts = fieldName.split("/");
              if (parts.length > 0) {
                deniedFields.add(parts[parts.length - 1]);
              }
            }
          }
        }
      }
    }

    // If we found denied fields, it's an access denied error
    if (!deniedFields.isEmpty()) {
      // Only the access-denied branch reaches this point with fields, because the
      // connection-without-id branch always returns inside the loop.
      return BulkErrorInfo.accessDenied(messages.toString(), deniedFields);
    }

    // Check if message contains "Connection fields without" error even if not caught above
    String allMessages = messages.toString();
    // Repeats the quoted-id extraction on the joined text of all messages and returns
    // CONNECTION_WITHOUT_ID even when no field name is found.
    if (allMessages.contains("Connection fields without") && allMessages.contains("id")) {
      // Try to extract field names
      Pattern pattern = Pattern.compile("without ['\"]id['\"]:?\\s*([^.]+)");
      Matcher matcher = pattern.matcher(allMessages);
      if (matcher.find()) {
        String fieldsStr = matcher.group(1);
        String[] fieldNames = fieldsStr.split(",");
        for (String fieldName : fieldNames) {
          String cleaned = fieldName.trim();
          if (!cleaned.isEmpty()) {
            deniedFields.add(cleaned);
          }
        }
      }
      if (!deniedFields.isEmpty()) {
        return BulkErrorInfo.connectionWithoutId(allMessages, deniedFields);
      }
      return BulkErrorInfo.connectionWithoutId(allMessages, new ArrayList<>());
    }

    // The message is an empty string when no error carried a message.
    return BulkErrorInfo.other(messages.toString());
  }

  /**
   * The deadline is fixed once. Status is checked before the deadline, so a terminal state seen
   * late is still returned. Total wait can pass the timeout by up to one poll interval plus a
   * request. FAILED, CANCELED and EXPIRED are returned too, so the caller must inspect status. A
   * missing status counts as non-terminal.
   */
  public JsonNode waitForCompletion(Duration pollInterval, Duration timeout) throws Exception {
    long deadlineMs = System.currentTimeMillis() + timeout.toMillis();
    while (true) {
      JsonNode op = getCurrentBulkOperation();
      String status = text(op, "status");
      status = status == null ? "" : status;

      if ("COMPLETED".equalsIgnoreCase(status)
          || "FAILED".equalsIgnoreCase(status)
          || "CANCELED".equalsIgnoreCase(status)
          || "EXPIRED".equalsIgnoreCase(status)) {
        return op;
      }

      if (System.currentTimeMillis() > deadlineMs) {
        throw new RuntimeException("Timed out waiting for bulk operation. Last state: " + op.toString());
      }
      Thread.sleep(pollInterval.toMillis());
    }
  }

  public JsonNode getCurrentBulkOperation() throws Exception {
    // Requests url and partialDataUrl alongside status and counts, so the node returned after
    // completion carries what downloadToFile needs.
    String q =
        "{" +
        "  currentBulkOperation {" +
        "    id    status    errorCode    createdAt    completedAt    objectCount    fileSize    url    partialDataUrl" +
        "  }" +
        "}";

    JsonNode root = gql.executeJson(q, null);
    JsonNode errors = root.get("errors");
    if (errors != null && errors.isArray() && errors.size() > 0) {
      throw new RuntimeException("CurrentBulkOperation errors: " + errors.toString());
    }
    JsonNode op = root.at("/data/currentBulkOperation");
    // Throws when the shop reports no current operation, so the wait fails at once if nothing has
    // been started.
    if (op == null || op.isMissingNode() || op.isNull()) {
      throw new RuntimeException("No currentBulkOperation found: " + root.toString());
    }
    return op;
  }

  public void downloadToFile(String url, Path outFile) throws Exception {
    if (url == null || url.isBlank()) throw new IllegalArgumentException("url is required");
    if (outFile == null) throw new IllegalArgumentException("outFile is required");

    // Parent directories are created before the request is sent.
    Path parent = outFile.getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }

    HttpRequest req = HttpRequest.newBuilder()
        .uri(URI.create(url))
        .timeout(Duration.ofMinutes(10))
        .GET()
        .build();

    HttpResponse<InputStream> resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
    int code = resp.statusCode();
    // A non-2xx status throws before the output file is opened, so no file is created for a failed
    // HTTP response.
    if (code < 200 || code >= 300) {
      throw new RuntimeException("Download HTTP " + code + " url=" + url);
    }

    // The body is streamed straight to disk. Files.newOutputStream truncates an existing file, and
    // an exception mid-transfer leaves whatever was already written.
    try (InputStream in = resp.body(); OutputStream out = Files.newOutputStream(outFile)) {
      in.transferTo(out);
    }
  }

  /**
   * Returns null for a null node, an absent field or a JSON null; any other value goes through
   * asText, so numbers come back as strings.
   */
  private static String text(JsonNode node, String field) {
    JsonNode v = node == null ? null : node.get(field);
    return v == null || v.isNull() ? null : v.asText();
  }

  private static String escapeGraphQLString(String s) {
    // Backslashes are doubled before quotes are escaped; reversing the order would double the
    // backslash added before each quote. Example: a"b becomes a\"b.
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
