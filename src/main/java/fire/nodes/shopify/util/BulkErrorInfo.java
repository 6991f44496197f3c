/*
 * Describes why a bulk query was rejected: a category, the message text, and field names the
 * caller can drop from the query. Instances come only from the static factories, which decide
 * which categories carry a field list. The constructor replaces a null list with an empty one, so
 * deniedFields is never null.
 */
package fire.nodes.shopify.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Structured error information from Shopify Bulk Operations.
 */
public class BulkErrorInfo {
  public enum ErrorType {
    TOO_MANY_CONNECTIONS,        // "more than 5 connections" 
    ACCESS_DENIED,                // Field not accessible
    CONNECTION_WITHOUT_ID,        // Connection missing "id" (bulk only)
    NESTED_CONNECTION_DEPTH,      // Connection nesting depth > 2 (bulk only)
    OTHER
  }

  public final ErrorType type;
  public final String message;
  public final List<String> deniedFields;  // Populated for ACCESS_DENIED and CONNECTION_WITHOUT_ID errors

  private BulkErrorInfo(ErrorType type, String message, List<String> deniedFields) {
    this.type = type;
    this.message = message;
    this.deniedFields = deniedFields != null ? deniedFields : new ArrayList<>();
  }

  /**
   * This factory and nestedConnectionDepth pass null, so their deniedFields is always an empty
   * list.
   */
  public static BulkErrorInfo tooManyConnections(String message) {
    return new BulkErrorInfo(ErrorType.TOO_MANY_CONNECTIONS, message, null);
  }

  public static BulkErrorInfo accessDenied(String message, List<String> deniedFields) {
    return new BulkErrorInfo(ErrorType.ACCESS_DENIED, message, deniedFields);
  }

  public static BulkErrorInfo connectionWithoutId(String message, List<String> deniedFields) {
    return new BulkErrorInfo(ErrorType.CONNECTION_WITHOUT_ID, message, deniedFields);
  }

  public static BulkErrorInfo nestedConnectionDepth(String message) {
    return new BulkErrorInfo(ErrorType.NESTED_CONNECTION_DEPTH, message, null);
  }

  public static BulkErrorInfo other(String message) {
    return new BulkErrorInfo(ErrorType.OTHER, message, null);
  }

  /**
   * True for every category except OTHER, so an error whose message matched none of the known
   * patterns is the only kind reported as not retryable.
   */
  public boolean isRetryable() {
    return type == ErrorType.TOO_MANY_CONNECTIONS || 
           type == ErrorType.ACCESS_DENIED || 
           type == ErrorType.CONNECTION_WITHOUT_ID ||
           type == ErrorType.NESTED_CONNECTION_DEPTH;
  }
}
