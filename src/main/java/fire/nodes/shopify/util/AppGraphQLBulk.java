package fire.nodes.shopify.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal runner for App GraphQL bulk exports:
 * - Builds probe selection + bulk selection
 * - Probes or runs a bulk operation
 * - Downloads JSONL to disk
 */
public class AppGraphQLBulk {



  /**
   * Insertion order is kept so the printed deny set lists these fields in a stable order.
   */
  private static final Set<String> CUSTOMER_PII_FIELDS =
      new LinkedHashSet<>(Arrays.asList(
          "email",
          "firstName",
          "lastName",
          "phone",
          "displayName",
          "note"
      ));

  /**
   * Static function to call GraphQL bulk operation and write results to file.
   *
   * @param shop Shopify shop domain
   * @param token Shopify access token
   * @param apiVersion Shopify API version
   * @param args Command-line arguments array (e.g., ["--resource", "orders", "--jsonl", "/path/to/output.jsonl"])
   * @throws Exception if operation fails
   */
  public static void callGraphQLBulk(String shop, String token, String apiVersion, String[] args) throws Exception {
    // Inconsistent flags throw IllegalArgumentException here, before any client is created.
    Args a = Args.parse(args);

    ShopifyGraphQLClient gql = new ShopifyGraphQLClient(shop, token, apiVersion);

    // Handle --query: just execute and write results (no probing)
    if (a.query != null && !a.query.isBlank()) {
      executeUserQuery(gql, a);
      return;
    }

    // Handle --resource: existing bulk export workflow with probing
    TypeCacheIntrospector typeIntro = new TypeCacheIntrospector(gql);
    ResourceMapping rm = ResourceMapping.fromResource(a.resource);

    System.out.println("Resource: " + a.resource);
    System.out.println("Type: " + rm.typeName);
    System.out.println("Connection: " + rm.connectionName);
    if (a.filter != null) System.out.println("Filter: " + a.filter);

    // This set is passed to the probe and gains every field pruned there.
    Set<String> deny = buildDenySet(a);

    // Probe to discover and prune problematic fields (must succeed)
    // Returns the exact successful probe selection to reuse for bulk operations
    ProbeResult probeResult = runSelfTuningProbe(gql, typeIntro, rm, a, deny);

    // The probe still runs first, so probe-only mode exits only after a successful probe and still
    // fails if probing fails.
    if (a.probeOnly) {
      System.out.println("Probe-only requested; exiting.");
      return;
    }

    // Run bulk operation with retry/auto-adapt strategy
    // Try the probe's exact successful selection first, then adapt if needed
    executeBulkWithRetries(gql, typeIntro, rm, a, deny, probeResult);
  }

  /**
   * Command-line entry point; reads shop and API version from the environment.
   */
  public static void main(String[] args) throws Exception {
    Args a = Args.parse(args);

    String shop = Env.must("SHOPIFY_SHOP");
    String token = ShopifyAuth.getAccessToken(shop);
    // Used when SHOPIFY_API_VERSION is unset or blank.
    String apiVersion = Env.get("SHOPIFY_API_VERSION", "2024-04");

    ShopifyGraphQLClient gql = new ShopifyGraphQLClient(shop, token, apiVersion);

    // Handle --query: just execute and write results (no probing)
    if (a.query != null && !a.query.isBlank()) {
      executeUserQuery(gql, a);
      return;
    }

    // Handle --resource: existing bulk export workflow with probing
    TypeCacheIntrospector typeIntro = new TypeCacheIntrospector(gql);
    ResourceMapping rm = ResourceMapping.fromResource(a.resource);

    System.out.println("Resource: " + a.resource);
    System.out.println("Type: " + rm.typeName);
    System.out.println("Connection: " + rm.connectionName);
    if (a.filter != null) System.out.println("Filter: " + a.filter);

    Set<String> deny = buildDenySet(a);

    // Probe to discover and prune problematic fields (must succeed)
    // Returns the exact successful probe selection to reuse for bulk operations
    ProbeResult probeResult = runSelfTuningProbe(gql, typeIntro, rm, a, deny);

    if (a.probeOnly) {
      System.out.println("Probe-only requested; exiting.");
      return;
    }

    // Run bulk operation with retry/auto-adapt strategy
    // Try the probe's exact successful selection first, then adapt if needed
    executeBulkWithRetries(gql, typeIntro, rm, a, deny, probeResult);
  }

  /**
   * Merges the --deny names with the alias expansion. The returned set is mutable and grows during
   * probing.
   */
  private static Set<String> buildDenySet(Args a) {
    Set<String> deny = new LinkedHashSet<>();
    // The customer_pii alias expands to the fixed field list first. The loop below then drops the
    // alias itself, in any letter case, so it is never passed on as a field name.
    if (a.deny.stream().anyMatch(d -> d != null && "customer_pii".equalsIgnoreCase(d.trim()))) {
      deny.addAll(CUSTOMER_PII_FIELDS);
    }
    for (String d : a.deny) {
      if (d == null) continue;
      String t = d.trim();
      if (t.isEmpty() || "customer_pii".equalsIgnoreCase(t)) continue;
      deny.add(t);
    }
    System.out.println("deny(initial)=" + deny);
    return deny;
  }

  /**
   * Result from probe phase, containing the exact successful selection and metadata.
   */
  private static class ProbeResult {
    final String nodeSelection;  // Exact successful probe selection
    final int finalDepth;        // Final depth at which probe succeeded
    final Set<String> denySet;    // Denied fields discovered during probe

    ProbeResult(String nodeSelection, int finalDepth, Set<String> denySet) {
      this.nodeSelection = nodeSelection;
      this.finalDepth = finalDepth;
      this.denySet = denySet;
    }
  }

  /**
   * Run self-tuning probe to discover problematic fields.
   * Iteratively ramps up depth, pruning denied fields, and keeps the deepest successful selection.
   *
   * @return ProbeResult containing the exact successful selection
   */
  private static ProbeResult runSelfTuningProbe(ShopifyGraphQLClient gql, TypeCacheIntrospector typeIntro,
                                                 ResourceMapping rm, Args a, Set<String> deny) throws Exception {
    // Start at depth 0 or 1 (never above 1), ramp up to at least depth 4
    int maxDepth = Math.max(a.depth, 4);
    int startDepth = Math.min(a.probeDepth, 1);
    String probeNodeSel = null;
    int successfulDepth = startDepth;

    // Iterative ramp-up: start at minimum depth, increase until all denied fields are pruned
    for (int depth = startDepth; depth <= maxDepth; depth++) {
      // Build selection at current depth
      DynamicSelectionBuilder.Config probeCfg = new DynamicSelectionBuilder.Config();
      probeCfg.includeDeprecated = a.includeDeprecated;
      probeCfg.bulkSafe = true;
      probeCfg.maxDepth = depth;
      probeCfg.connectionFirst = a.probeFirst;  // Default 1
      probeCfg.maxConnections = a.probeMaxConnections;  // Default 2
      probeCfg.forbidConnectionsUnderList = true;  // Prevent N+1 explosions
      probeCfg.denyFieldNames = deny;

      DynamicSelectionBuilder probeBuilder = new DynamicSelectionBuilder(typeIntro, probeCfg);
      String testSel = probeBuilder.buildNodeSelection(rm.typeName);

      // Check query size before testing
      int lineCount = testSel.split("\n", -1).length;
      // The -1 limit keeps trailing empty strings, so a trailing newline counts as a line.
      int charCount = testSel.length();
      // Depths 0 and 1 are always probed whatever their size, so at least one attempt happens
      // before this cutoff. 60000 stays under the 65535-character limit checked at bulk time,
      // leaving room for the connection wrapper added by buildEdgesQuery.
      if ((charCount > 60000 || lineCount > 2000) && depth > 1) {
        System.out.println("Selection size limit reached at depth " + depth + " (chars=" + charCount + ", lines=" + lineCount + "), stopping ramp-up");
        break;
      }

      System.out.println("\n=== Probe depth " + depth + " ===");
      System.out.println("probeFirst=" + a.probeFirst + " probeMaxConnections=" + a.probeMaxConnections + " denyCount=" + deny.size());

      // Run probe query - returns raw error payload for analysis
      JsonNode probeErrors = NonBulkProbe.run(gql, rm.connectionName, a.filter, testSel,
              a.probeFirst, a.printQueryLines, a.quietQuery);

      if (probeErrors == null) {
        // Success! This depth works.
        probeNodeSel = testSel;
        successfulDepth = depth;
        System.out.println("Probe successful at depth " + depth);
        // Keep ramping up to the next depth
        continue;
      }

      // Probe failed - analyze error payload to extract denied fields
      // First check for ACCESS_DENIED extension codes
      Set<String> deniedFields = DeniedFieldExtractor.extractAllDeniedFieldNames(probeErrors);
      // Only names not already denied count as progress. The retry below reruns the same depth, so
      // re-adding known names would rebuild the same selection and repeat the same failure without
      // end.
      deniedFields.removeAll(deny); // Filter out already-denied

      // If no extension-coded fields, check for node subfields with errors (at any depth)
      if (deniedFields.isEmpty()) {
        Set<String> runtimePrunableFields = extractNodeFieldsFromAllErrors(probeErrors);
        // Same filtering as above, so a same-depth retry only happens when the denylist really
        // grows.
        runtimePrunableFields.removeAll(deny); // Filter out already-denied

        if (!runtimePrunableFields.isEmpty()) {
          // Found node fields with errors (top-level or nested)
          System.out.println("Auto-pruning fields with runtime errors: " + String.join(", ", runtimePrunableFields));
          // Each same-depth retry follows at least one new entry in deny, so retries at one depth
          // are bounded by the distinct field names the server reports.
          deny.addAll(runtimePrunableFields);
          // Retry same depth with updated denylist
          depth--; // Loop will increment back to same depth
          continue;
        }

        // Check if error is ACCESS_DENIED at the entire resource (top-level) vs individual node fields
        boolean hasAccessDenied = false;
        boolean isRootLevelDenial = false;
        for (JsonNode err : probeErrors) {
          String code = err.path("extensions").path("code").asText("");
          if ("ACCESS_DENIED".equalsIgnoreCase(code)) {
            hasAccessDenied = true;
            // Check if this is a root-level access denial (path is just ["fieldName"])
            // vs a node-level denial (path contains "edges" or "node")
            JsonNode path = err.get("path");
            // A one-element path such as ["orders"] means the root connection field itself was
            // refused. Deeper paths point at fields that pruning could remove. Only the first
            // ACCESS_DENIED error is inspected, because the loop breaks after it.
            if (path != null && path.isArray() && path.size() == 1) {
              isRootLevelDenial = true;
            }
            break;
          }
        }

        // If it's a root-level ACCESS_DENIED, that's a hard failure - user needs to fix scopes/plan
        if (isRootLevelDenial) {
          throw new RuntimeException(
              "Access denied for entire resource '" + rm.connectionName + "'. " +
              "This resource requires additional access scopes or plan permissions. " +
              "Errors: " + probeErrors.toString()
          );
        }

        // If we have ACCESS_DENIED but couldn't extract field names, log and continue
        // (might be permission issue on a nested field we can't identify)
        if (hasAccessDenied) {
          System.out.println("Warning: ACCESS_DENIED errors detected but couldn't extract field names");
          // Continue to check if we can still succeed at current depth
          if (probeNodeSel != null) {
            // We have a working selection, stop ramping up
            break;
          }
        }

        // No extension-coded or node-level denied fields, but probe failed
        // Check if this is the first iteration (initial depth) - this is a hard failure
        if (depth == startDepth) {
          // Check if it's a "field does not exist" error at root level
          // This means the resource doesn't exist, not an ACCESS_DENIED issue
          boolean fieldDoesNotExist = false;
          // Reached only on the first iteration. There, a failure with nothing to prune is always
          // fatal; at later depths the loop falls back to the last good selection or moves on to
          // the next depth.
          for (JsonNode err : probeErrors) {
            String code = err.path("extensions").path("code").asText("");
            if ("undefinedField".equalsIgnoreCase(code)) {
              // Field doesn't exist - this is a real error, not a permission issue
              fieldDoesNotExist = true;
              break;
            }
          }

          if (fieldDoesNotExist) {
            throw new RuntimeException(
                "Resource '" + rm.connectionName + "' does not exist as a root connection. " +
                "Check the resource name. " +
                "Errors: " + probeErrors.toString()
            );
          }

          // Other errors at initial depth with no denied fields - hard failure
          throw new RuntimeException(
              "Probe failed at initial depth with non-prunable errors. " +
              "Errors: " + probeErrors.toString()
          );
        }

        // At increasing depths, errors may be depth-related rather than access-denied domain errors
        // If we have a successful probe from a previous depth, use that instead
        if (probeNodeSel != null) {
          System.out.println("Probe errors at depth " + depth + ", using previous successful depth " + successfulDepth);
          break;
        }

        // No previous successful depth available
        // Continue to next depth - it might work with more restrictive denylist
        // If continuing eventually fails, we'll throw at the end
        continue;
      } else {
        // Use extension-coded denied fields
        System.out.println("Auto-pruning ACCESS_DENIED fields: " + String.join(", ", deniedFields));
        deny.addAll(deniedFields);
        // Retry same depth with updated denylist
        depth--; // Loop will increment back to same depth
      }
    }

    // A null selection means no depth succeeded, including the case where every failed depth
    // simply moved on to the next one.
    if (probeNodeSel == null) {
      // No depth produced a successful probe
      throw new RuntimeException("Probe failed at all depths. DenyCount=" + deny.size());
    }

    // The returned deny set is the same object the caller passed in, now holding every name added
    // during probing.
    return new ProbeResult(probeNodeSel, successfulDepth, deny);
  }

  /**
   * Execute bulk operation with retry/auto-adapt strategy.
   * - When the bulk depth equals the probe depth, first tries the probe's exact successful selection
   * - If bulk succeeds, use the downloaded result
   * - If bulk fails with ACCESS_DENIED or a retryable error, adapt by adding denied fields
   *   and/or reducing depth or connections, then retry bulk
   * - Guarantees download only occurs on COMPLETED status
   */
  private static void executeBulkWithRetries(ShopifyGraphQLClient gql, TypeCacheIntrospector typeIntro,
                                            ResourceMapping rm, Args a, Set<String> initialDeny,
                                            ProbeResult probeResult) throws Exception {
    // Copied so that names added during bulk retries do not change probeResult.denySet.
    Set<String> deny = new LinkedHashSet<>(probeResult.denySet);
    BulkOperationClient bulk = new BulkOperationClient(gql);

    // Start at the larger of the requested depth and the probe's successful depth
    int bulkDepth = Math.max(a.depth, probeResult.finalDepth);
    // The probe ramps to at least depth 4, so finalDepth can exceed a.depth. Example: with
    // a.depth=2 and the probe last succeeding at 3, bulkDepth above is 3, which equals the probe
    // depth, so the probe selection is tried first.
    int bulkMaxConnections = a.maxConnections;
    boolean triedProbeSelection = false;

    // First attempt: If bulk depth equals probe depth, try the exact probe selection first
    if (bulkDepth == probeResult.finalDepth) {
      System.out.println("Attempting bulk operation with probe's exact successful selection first");
      String bulkQueryWithProbeSel = SelectionBuilder.buildEdgesQuery(
          rm.connectionName, a.filter, probeResult.nodeSelection, a.first);

      // Check query size
      if (bulkQueryWithProbeSel.length() <= 65535) {
        // An oversized probe selection is skipped without an attempt, but triedProbeSelection is
        // still set below.
        BulkErrorInfo probeError = bulk.runBulkQueryWithErrorInfo(bulkQueryWithProbeSel);
        if (probeError == null) {
          // Started; wait for the operation to finish
          bulk.getLastBulkOperationId();
          JsonNode finalOp = bulk.waitForCompletion(Duration.ofSeconds(3), Duration.ofMinutes(30));
          String status = finalOp.path("status").asText("");

          if ("COMPLETED".equalsIgnoreCase(status)) {
            // A missing or JSON-null url yields null here.
            String url = finalOp.path("url").asText(null);
            if (url != null && !url.isBlank()) {
              Path out = Path.of(a.jsonlPath);
              System.out.println("Downloading JSONL to: " + out);
              bulk.downloadToFile(url, out);
              System.out.println("Done.");
              return;
            }
          } else if ("FAILED".equalsIgnoreCase(status)) {
            // A FAILED status other than ACCESS_DENIED, like any other final status, reaches the
            // retry loop with the depth unchanged.
            String errorCode = finalOp.path("errorCode").asText("");
            if ("ACCESS_DENIED".equalsIgnoreCase(errorCode)) {
              // Example: finalDepth 3 drops to depth 2; finalDepth 1 stays at 1.
              System.out.println("Probe selection also failed with ACCESS_DENIED, will try reducing depth");
              // Continue to retry loop with reduced depth
              bulkDepth = Math.max(1, probeResult.finalDepth - 1);
            }
            // Fall through to adaptive retry loop
          }
        }
      }
      // Set whether the attempt ran, was skipped for size or failed. Only a depth change inside
      // the loop clears it again.
      triedProbeSelection = true;
    }

    // Retry loop with adaptation
    int maxRetries = 7; // Allow for: initial probe selection, depth reductions, field denial, and connection reductions
    // Every pass consumes one attempt, including passes that only shrink an oversized query or add
    // denied names. The nested probe-selection and minimal-selection attempts below run inside a
    // single pass.
    for (int retry = 0; retry < maxRetries; retry++) {
      // Build bulk selection with current depth and denylist
      String bulkNodeSel;

      // If we're at the probe depth and haven't tried probe selection yet, use it
      if (bulkDepth == probeResult.finalDepth && !triedProbeSelection && retry > 0) {
        // The retry > 0 condition keeps the first pass on a freshly built selection even at the
        // probe depth. The exact probe selection is reused only after a depth change has cleared
        // triedProbeSelection.
        System.out.println("Using probe's exact successful selection (bulk failed at same depth)");
        bulkNodeSel = probeResult.nodeSelection;
        triedProbeSelection = true;
      } else {
        // Build bulk selection at current depth
        DynamicSelectionBuilder.Config bulkCfg = new DynamicSelectionBuilder.Config();
        bulkCfg.includeDeprecated = a.includeDeprecated;
        bulkCfg.bulkSafe = true;
        bulkCfg.maxDepth = bulkDepth;
        bulkCfg.connectionFirst = a.first;
        bulkCfg.maxConnections = bulkMaxConnections;
        bulkCfg.forbidConnectionsUnderList = true;
        bulkCfg.denyFieldNames = deny;

        DynamicSelectionBuilder bulkBuilder = new DynamicSelectionBuilder(typeIntro, bulkCfg);
        bulkNodeSel = bulkBuilder.buildNodeSelection(rm.typeName);
      }

      // Run bulk with current configuration
      String bulkQuery = SelectionBuilder.buildEdgesQuery(rm.connectionName, a.filter, bulkNodeSel, a.first);
      System.out.println("\n=== Bulk attempt " + (retry + 1) + " ===");
      System.out.println("depth=" + bulkDepth + " first=" + a.first + " maxConnections=" + bulkMaxConnections);
      System.out.println("denyCount=" + deny.size());
      System.out.println("Selection length: " + bulkNodeSel.length());
      System.out.println("Selection lines: " + bulkNodeSel.split("\n", -1).length);

      // Check query size
      if (bulkQuery.length() > 65535) {
        // Example: bulkDepth 4 with finalDepth 3 drops to 3, then 2, then 1 on successive passes;
        // at depth 1 the size limit is fatal.
        System.out.println("Query too long (" + bulkQuery.length() + " chars), reducing depth...");
        if (bulkDepth > probeResult.finalDepth) {
          bulkDepth = probeResult.finalDepth;
        } else {
          if (bulkDepth <= 1) {
            throw new RuntimeException(
                "Query exceeds Shopify's 65535 character limit even at depth 1. " +
                "Try using --deny to exclude more fields or reduce --max-connections.");
          }
          bulkDepth--;
        }
        continue;
      }

      System.out.println("Starting bulk operation...");

      // Run bulk operation with error detection
      BulkErrorInfo error = bulk.runBulkQueryWithErrorInfo(bulkQuery);
      if (error == null) {
        // Success! But still need to check if operation completed
        String opId = bulk.getLastBulkOperationId();
        System.out.println("Bulk operation id: " + opId);

        // Wait for completion and check final status
        JsonNode finalOp = bulk.waitForCompletion(Duration.ofSeconds(3), Duration.ofMinutes(30));
        String status = finalOp.path("status").asText("");
        String errorCode = finalOp.path("errorCode").asText("");
        System.out.println("Bulk final status: " + status);
        System.out.println("objectCount: " + finalOp.path("objectCount").asText(""));
        System.out.println("fileSize: " + finalOp.path("fileSize").asText(""));
        System.out.println("errorCode: " + errorCode);

        if ("COMPLETED".equalsIgnoreCase(status)) {
          // Success! Download the result
          String url = finalOp.path("url").asText(null);
          if (url != null && !url.isBlank()) {
            Path out = Path.of(a.jsonlPath);
            System.out.println("Downloading JSONL to: " + out);
            bulk.downloadToFile(url, out);
            System.out.println("Done.");
            return;
          }

          // No URL returned (e.g., 0 objects returned by filter)
          String partial = finalOp.path("partialDataUrl").asText(null);
          // A completed job without a url is fatal, not retried.
          throw new RuntimeException("Bulk completed but no url returned. partialDataUrl=" + partial + " op=" + finalOp);
        } else if ("FAILED".equalsIgnoreCase(status)) {
          // Bulk operation failed - check if we can adapt and retry
          if ("ACCESS_DENIED".equalsIgnoreCase(errorCode)) {
            System.out.println("Bulk operation failed with ACCESS_DENIED - adapting and retrying...");

            // Try to extract denied fields from error message
            boolean extractedFields = false;
            String errorMessage = finalOp.path("errorMessage").asText("");
            if (errorMessage != null && !errorMessage.isEmpty() && (errorMessage.contains("field") || errorMessage.contains("Field"))) {
              // Try to extract field names from error message patterns
              Pattern pattern = Pattern.compile("field['\"]?s?['\"]?\\s+['\"]?([a-zA-Z_][a-zA-Z0-9_]*)");
              // Matches phrases such as "field 'email'" or "fields email" and captures the
              // identifier after them.
              Matcher matcher = pattern.matcher(errorMessage);
              int beforeSize = deny.size();
              while (matcher.find()) {
                String fieldName = matcher.group(1);
                if (!deny.contains(fieldName)) {
                  System.out.println("Extracting denied field from error message: " + fieldName);
                  deny.add(fieldName);
                }
              }
              // Only a grown denylist justifies retrying at the same depth; otherwise depth or
              // connections are reduced instead.
              extractedFields = deny.size() > beforeSize;
              if (extractedFields) {
                // Continue to retry with same depth and updated denylist
                continue;
              }
            }

            // Can't extract fields, try reducing depth to probe depth first (most likely to succeed)
            // Priority: probe depth > depth-1 > reduce connections
            if (bulkDepth > probeResult.finalDepth) {
              // Reduce to probe depth first
              System.out.println("Reducing depth from " + bulkDepth + " to probe's successful depth " + probeResult.finalDepth);
              bulkDepth = probeResult.finalDepth;
              // The next pass sees a depth equal to finalDepth with the flag cleared and retry >
              // 0, so it reuses the probe's exact selection.
              triedProbeSelection = false; // Reset to try probe selection at new depth
            } else {
              // This inline attempt does not consume a retry. If it does not complete, the depth
              // is still reduced below.
              if (bulkDepth == probeResult.finalDepth && !triedProbeSelection) {
                // We're at probe depth but haven't tried the exact probe selection yet
                System.out.println("Bulk failed at probe depth, trying probe's exact selection");
                triedProbeSelection = true;
                // Retry with probe's exact selection at the same depth
                String bulkQueryWithProbeSel = SelectionBuilder.buildEdgesQuery(
                    rm.connectionName, a.filter, probeResult.nodeSelection, a.first);
                System.out.println("Retrying with probe's exact selection (length: " + probeResult.nodeSelection.length() + ")");
                BulkErrorInfo retryError = bulk.runBulkQueryWithErrorInfo(bulkQueryWithProbeSel);
                if (retryError == null) {
                  // Started; wait for the operation to finish
                  bulk.getLastBulkOperationId();
                  JsonNode retryFinalOp = bulk.waitForCompletion(Duration.ofSeconds(3), Duration.ofMinutes(30));
                  String retryStatus = retryFinalOp.path("status").asText("");

                  if ("COMPLETED".equalsIgnoreCase(retryStatus)) {
                    String url = retryFinalOp.path("url").asText(null);
                    if (url != null && !url.isBlank()) {
                      Path out = Path.of(a.jsonlPath);
                      System.out.println("Downloading JSONL to: " + out);
                      bulk.downloadToFile(url, out);
                      System.out.println("Done.");
                      return;
                    }
                  }
                }
                // Probe selection did not complete; fall through to further reduction
              }

              if (bulkDepth > 1) {
                // Already at probe depth or below, reduce by 1
                System.out.println("Reducing depth from " + bulkDepth + " to " + (bulkDepth - 1) + " (bulk operations may require lower depth than probe)");
                bulkDepth--;
                // Cleared so that landing on finalDepth again would allow the exact probe
                // selection once more.
                triedProbeSelection = false; // Allow trying probe selection again at new depth
              } else if (bulkMaxConnections > 1) {
                System.out.println("Reducing maxConnections from " + bulkMaxConnections + " to " + (bulkMaxConnections - 1));
                bulkMaxConnections = Math.max(1, bulkMaxConnections - 1);
              } else {
                // Depth-1 with max connections=1 still failing
                // Try switching to ultra-minimal selection (id + __typename + core scalars)
                if (retry < maxRetries - 1) {
                  // Skipped on the final pass. The minimal selection ignores the denylist and
                  // depth settings and is a fixed field list for whatever type the connection
                  // returns.
                  System.out.println("Trying ultra-minimal selection (id, __typename, and core scalars only)");
                  // Build minimal selection with just essential fields
                  String minimalSel = "node {\n" +
                      "  id\n" +
                      "  __typename\n" +
                      "  name\n" +
                      "  createdAt\n" +
                      "  updatedAt\n" +
                      "  legacyResourceId\n" +
                      "}\n";

                  String minimalQuery = SelectionBuilder.buildEdgesQuery(rm.connectionName, a.filter, minimalSel, a.first);
                  BulkErrorInfo minimalError = bulk.runBulkQueryWithErrorInfo(minimalQuery);
                  if (minimalError == null) {
                    // Started; wait for the operation to finish
                    bulk.getLastBulkOperationId();
                    JsonNode minimalFinalOp = bulk.waitForCompletion(Duration.ofSeconds(3), Duration.ofMinutes(30));
                    String minimalStatus = minimalFinalOp.path("status").asText("");

                    if ("COMPLETED".equalsIgnoreCase(minimalStatus)) {
                      String url = minimalFinalOp.path("url").asText(null);
                      if (url != null && !url.isBlank()) {
                        Path out = Path.of(a.jsonlPath);
                        System.out.println("Downloading JSONL to: " + out);
                        bulk.downloadToFile(url, out);
                        System.out.println("Done (with minimal selection - limited fields).");
                        return;
                      }
                    }
                  }
                }
                // Even minimal failed - treat as job failure
                throw new RuntimeException(
                    "Bulk operation failed with ACCESS_DENIED and cannot adapt further. " +
                    "Probe succeeded at depth " + probeResult.finalDepth + " but bulk failed even at depth 1 " +
                    "with minimal selection. This indicates bulk-specific access restrictions that prevent exporting " +
                    "orders data. Try adding explicit --deny fields or check your Shopify plan/access scopes. " +
                    finalOp.toString());
              }
            }
          } else {
            // FAILED for other reasons (not ACCESS_DENIED)
            throw new RuntimeException("Bulk operation failed with status " + status + ", errorCode: " + errorCode + ". " + finalOp.toString());
          }
        } else {
          // Unknown status (not COMPLETED, not FAILED) - this shouldn't happen after waitForCompletion
          throw new RuntimeException("Bulk operation did not complete successfully: " + finalOp.toString());
        }
        // Retry with the adapted configuration
        continue;
      }

      // Bulk failed - check if retryable
      // This section handles errors reported when starting the job (connection without id, nested connection depth, etc.)
      if (!error.isRetryable()) {
        // Errors reported when starting the job end the run unless they are marked retryable.
        throw new RuntimeException("Bulk operation failed with non-retryable error: " + error.message);
      }

      System.out.println("Bulk error (retryable): " + error.message);

      // Adapt and retry for connection/nested-connection errors
      if (error.type == BulkErrorInfo.ErrorType.TOO_MANY_CONNECTIONS) {
        // Too many connections - reduce maxConnections
        bulkMaxConnections = Math.max(1, bulkMaxConnections - 1);
        System.out.println("Reducing maxConnections to " + bulkMaxConnections);
      } else if (error.type == BulkErrorInfo.ErrorType.NESTED_CONNECTION_DEPTH) {
        // Nested connection depth error - reduce depth further
        int newDepth = Math.min(bulkDepth, 2);
        // Example: depth 4 becomes 2. At depth 2 or lower nothing can change, and the run fails.
        if (newDepth < bulkDepth) {
          System.out.println("Reducing depth from " + bulkDepth + " to " + newDepth + " due to nested connection depth limit");
          bulkDepth = newDepth;
          continue;
        }
        // Depth already at 2 or below, can't reduce further - fail
        throw new RuntimeException("Bulk operation failed after retries: " + error.message);
      } else if ((error.type == BulkErrorInfo.ErrorType.ACCESS_DENIED ||
                  error.type == BulkErrorInfo.ErrorType.CONNECTION_WITHOUT_ID) &&
                 !error.deniedFields.isEmpty()) {
        // Discovered additional denied fields - add to deny list and retry
        System.out.println("Adding denied fields: " + String.join(", ", error.deniedFields));
        deny.addAll(error.deniedFields);
        // Continue to next retry with updated denylist
        continue;
      } else {
        // Unknown retryable error or can't adapt - fail
        throw new RuntimeException("Bulk operation failed after retries: " + error.message);
      }
    }

    throw new RuntimeException("Bulk operation failed after " + maxRetries + " retry attempts");
  }

  /**
   * Collects the field name under the last "node" of each error path. Returns an empty set for
   * null or non-array input.
   */
  private static Set<String> extractNodeFieldsFromAllErrors(JsonNode errors) {
    Set<String> fields = new LinkedHashSet<>();
    if (errors == null || !errors.isArray()) return fields;

    for (JsonNode err : errors) {
      JsonNode path = err.get("path");
      if (path == null || !path.isArray()) continue;

      // Look for pattern: ["<connection>", "edges", ..., "node", "<fieldName>"]
      // We want to extract the <fieldName> right after the last "node"
      for (int i = path.size() - 2; i >= 0; i--) {
        // The scan starts at size-2, so i+1 is always a valid index, and a path ending in "node"
        // yields nothing. For ["orders","edges",0,"node","lineItems","edges",1,"node","sku"] the
        // result is "sku", the field under the innermost node.
        if ("node".equals(path.get(i).asText())) {
          JsonNode next = path.get(i + 1);
          // Numeric list indices in the path are not textual and are skipped.
          if (next != null && next.isTextual()) {
            fields.add(next.asText());
          }
          break; // Only take the last node field in the path
        }
      }
    }
    return fields;
  }

  /**
   * Execute a user-provided GraphQL query. If the query is bulk-compatible,
   * execute as bulk operation. Otherwise, execute as regular query and write
   * the result to the --json file, or to stdout if none is given.
   */
  private static void executeUserQuery(ShopifyGraphQLClient gql, Args a) throws Exception {
    System.out.println("Executing user-provided GraphQL query...");

    // Detect if query is bulk-compatible
    QueryParser.BulkQueryInfo bulkInfo = QueryParser.detectBulkCompatibility(a.query);

    // A null result means the query runs as a regular request instead of a bulk job.
    if (bulkInfo != null) {
      // Query is bulk-compatible - execute as bulk operation
      System.out.println("Detected bulk-compatible query (connection: " + bulkInfo.connectionName + ")");

      BulkOperationClient bulk = new BulkOperationClient(gql);
      BulkErrorInfo error = bulk.runBulkQueryWithErrorInfo(a.query);

      if (error != null) {
        // Bulk operation failed
        throw new RuntimeException("Bulk query failed: " + error.message);
      }

      // Bulk operation started successfully - wait for completion
      String opId = bulk.getLastBulkOperationId();
      System.out.println("Bulk operation id: " + opId);

      JsonNode finalOp = bulk.waitForCompletion(Duration.ofSeconds(3), Duration.ofMinutes(30));
      String status = finalOp.path("status").asText("");

      // Any status other than COMPLETED is fatal here; user queries get no adaptation or retry.
      if (!"COMPLETED".equalsIgnoreCase(status)) {
        throw new RuntimeException("Bulk operation did not complete successfully: " + finalOp.toString());
      }

      String url = finalOp.path("url").asText(null);
      if (url == null || url.isBlank()) {
        throw new RuntimeException("Bulk completed but no url returned");
      }

      Path out = Path.of(a.jsonlPath != null && !a.jsonlPath.isBlank() ? a.jsonlPath : a.jsonPath);
      System.out.println("Downloading JSONL to: " + out);
      bulk.downloadToFile(url, out);
      System.out.println("Done.");

    } else {
      // Query is not bulk-compatible - execute as regular GraphQL query
      System.out.println("Executing as regular GraphQL query (not bulk-compatible)");

      // On this path only --json is used as output; with just --jsonl set, the result goes to
      // stdout.
      JsonNode result = gql.executeJson(a.query, null);

      // Check for errors
      JsonNode errors = result.get("errors");
      if (errors != null && errors.isArray() && errors.size() > 0) {
        throw new RuntimeException("GraphQL query errors: " + errors.toString());
      }

      // Write result to output file if specified, otherwise stdout
      if (a.jsonPath != null && !a.jsonPath.isBlank()) {
        Path out = Path.of(a.jsonPath);
        // A bare file name has no parent, so no directory is created.
        if (out.getParent() != null) {
          Files.createDirectories(out.getParent());
        }
        Files.writeString(out, result.toPrettyString());
        System.out.println("Query result written to: " + out);
      } else {
        System.out.println("\n=== Query Result ===");
        System.out.println(result.toPrettyString());
      }

      System.out.println("Done.");
    }
  }

  // ---------------- Args ----------------

  private static class Args {
    String resource;           // e.g. "orders"
    String query;              // e.g. "query { orders(first: 10) { edges { node { id name } } } }"
    String filter;
    String jsonlPath;          // bulk output path
    String jsonPath;           // optional, for regular query results

    boolean includeDeprecated = false;
    Set<String> deny = new LinkedHashSet<>();

    int depth = 2;                 // max nesting depth
    int first = 25;                // connection `first` in bulk
    int maxConnections = 5;        // cap bulk connections

    // probe knobs
    int probeDepth = 1;
    int probeFirst = 1;                  // connection `first` in probe
    int probeMaxConnections = 2;         // cap probe connections
    int printQueryLines = 40;
    boolean quietQuery = true;
    boolean probeOnly = false;

    /**
     * Reads all flags in one pass, then validates the combination and clamps numeric values.
     */
    static Args parse(String[] args) {
      Args a = new Args();

      // Unknown flags, and value flags given as the last argument, are ignored without error.
      for (int i = 0; i < args.length; i++) {
        String k = args[i];

        if ("--resource".equals(k) && i + 1 < args.length) {
          a.resource = args[++i];
        } else if ("--query".equals(k) && i + 1 < args.length) {
          a.query = args[++i];
        } else if ("--filter".equals(k) && i + 1 < args.length) {
          a.filter = args[++i];
        } else if ("--jsonl".equals(k) && i + 1 < args.length) {
          a.jsonlPath = args[++i];
        } else if ("--json".equals(k) && i + 1 < args.length) {
          a.jsonPath = args[++i];
        } else if ("--include-deprecated".equals(k)) {
          a.includeDeprecated = true;
        } else if ("--deny".equals(k) && i + 1 < args.length) {
          // comma-separated list
          String v = args[++i];
          for (String part : v.split(",")) {
            String t = part.trim();
            if (!t.isEmpty()) a.deny.add(t);
          }

        } else if (("--depth".equals(k) || "--maxDepth".equals(k) || "--max-depth".equals(k)) && i + 1 < args.length) {
          // Non-numeric values throw NumberFormatException from Integer.parseInt.
          a.depth = Integer.parseInt(args[++i]);
        } else if ("--first".equals(k) && i + 1 < args.length) {
          a.first = Integer.parseInt(args[++i]);
        } else if (("--maxConnections".equals(k) || "--max-connections".equals(k)) && i + 1 < args.length) {
          a.maxConnections = Integer.parseInt(args[++i]);

        } else if (("--probeDepth".equals(k) || "--probe-depth".equals(k)) && i + 1 < args.length) {
          a.probeDepth = Integer.parseInt(args[++i]);
        } else if (("--probeFirst".equals(k) || "--probe-first".equals(k)) && i + 1 < args.length) {
          a.probeFirst = Integer.parseInt(args[++i]);
        } else if (("--probeMaxConnections".equals(k) || "--probe-max-connections".equals(k)) && i + 1 < args.length) {
          a.probeMaxConnections = Integer.parseInt(args[++i]);
        } else if ("--probe-only".equals(k)) {
          a.probeOnly = true;

        } else if (("--printQueryLines".equals(k) || "--print-query-lines".equals(k)) && i + 1 < args.length) {
          a.printQueryLines = Integer.parseInt(args[++i]);
        } else if (("--quietQuery".equals(k) || "--quiet-query".equals(k))) {
          // optional value
          if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
            // The next argument is taken as the value unless it starts with "--".
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" turns
            // quiet mode off. This flag and --show-query overwrite each other, and the last one
            // wins.
            a.quietQuery = Boolean.parseBoolean(args[++i]);
          } else {
            a.quietQuery = true;
          }
        } else if ("--showQuery".equals(k) || "--show-query".equals(k)) {
          a.quietQuery = false;
        }
      }

      // Must have either --resource or --query
      if ((a.resource == null || a.resource.isBlank()) && (a.query == null || a.query.isBlank())) {
        // Blank strings count as absent in both checks.
        throw new IllegalArgumentException("Must provide either --resource (e.g., orders) or --query \"query string\"");
      }
      if (a.resource != null && !a.resource.isBlank() && a.query != null && !a.query.isBlank()) {
        throw new IllegalArgumentException("Cannot use both --resource and --query; they are mutually exclusive");
      }

      // Require output path (jsonl for bulk, json for regular queries) unless probe-only
      if (!a.probeOnly) {
        if (a.query != null && !a.query.isBlank()) {
          // If query is provided, accept either --jsonl or --json
          if ((a.jsonlPath == null || a.jsonlPath.isBlank()) &&
              (a.jsonPath == null || a.jsonPath.isBlank())) {
            throw new IllegalArgumentException("With --query, must provide either --jsonl (for bulk) or --json (for regular queries)");
          }
        } else {
          // For resource-based queries, still require jsonl
          if (a.jsonlPath == null || a.jsonlPath.isBlank()) {
            throw new IllegalArgumentException("Missing --jsonl /path/out.jsonl (unless --probe-only)");
          }
        }
      }

      // guard rails
      if (a.maxConnections < 1) a.maxConnections = 1;
      if (a.depth < 0) a.depth = 0;
      if (a.first < 1) a.first = 1;

      if (a.probeMaxConnections < 1) a.probeMaxConnections = 1;
      if (a.probeDepth < 0) a.probeDepth = 0;
      if (a.probeFirst < 1) a.probeFirst = 1;

      return a;
    }
  }

  // ---------------- Env ----------------

  private static class Env {
    public static String must(String k) {
      String v = System.getenv(k);
      if (v == null || v.isBlank()) throw new IllegalArgumentException("Missing env: " + k);
      // Returned trimmed; unset or blank values fail.
      return v.trim();
    }
    public static String get(String k, String dflt) {
      String v = System.getenv(k);
      return (v == null || v.isBlank()) ? dflt : v.trim();
    }
  }

  // ---------------- Resource mapping ----------------

  private static class ResourceMapping {
    final String typeName;
    final String connectionName;

    ResourceMapping(String typeName, String connectionName) {
      this.typeName = typeName;
      this.connectionName = connectionName;
    }

    static ResourceMapping fromResource(String resource) {
      // Reached only for --resource runs, where parse has ensured that resource is non-blank.
      String r = resource.trim();
      // Names outside these three fall back to a guessed type name.
      Map<String, ResourceMapping> map = new HashMap<>();
      map.put("orders", new ResourceMapping("Order", "orders"));
      map.put("products", new ResourceMapping("Product", "products"));
      map.put("customers", new ResourceMapping("Customer", "customers"));

      ResourceMapping rm = map.get(r);
      if (rm != null) return rm;

      // Best-effort: infer type name from connection name (orders -> Order)
      String typeGuess = guessTypeFromConnection(r);
      return new ResourceMapping(typeGuess, r);
    }

    /**
     * Derives a singular, capitalized type name from a plural connection name.
     */
    static String guessTypeFromConnection(String connection) {
      // Examples: "orders" gives "Order", "categories" gives "Category", "inventoryItems" gives
      // "InventoryItem".
      String c = connection;
      // strip plural suffix ("ies" -> "y", trailing "s") to form singular
      if (c.endsWith("ies")) c = c.substring(0, c.length() - 3) + "y";
      else if (c.endsWith("s")) c = c.substring(0, c.length() - 1);
      // A bare "s" shrinks to nothing, so the input is returned unchanged.
      if (c.isEmpty()) return connection;
      return Character.toUpperCase(c.charAt(0)) + c.substring(1);
    }
  }
}
