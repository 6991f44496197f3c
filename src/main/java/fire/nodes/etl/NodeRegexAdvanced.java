/*
 * Applies a regex operation to one column of the incoming DataFrame, chosen by regexMode: replace
 * in place, add a match flag, parse capture groups into new columns, split matches into numbered
 * columns, or explode matches into rows. execute skips the operation and passes the input through
 * when the input is null, the column name is blank or the column is missing. getOutputSchema works
 * out the same added columns from the configuration without running Spark, unless an explicit
 * output schema is set. Both methods treat a null mode as PARSE, upper-case the mode, and clamp
 * tokenSplit to at least 1.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF2;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeRegexAdvanced extends NodeETL implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(NodeRegexAdvanced.class);

    // Selected column to operate on
    public String inputCol = "";

    // One of: REPLACE, MATCH, PARSE, TOKENIZE_COL, TOKENIZE_ROW
    public String regexMode = "REPLACE";

    // Regex pattern string
    public String regexPattern = "";

    // case sensitivity flag ("true" or "false")
    public String caseSensitive = "true";

    // Replace mode: replacement text & copy unmatched handling
    public String replacementText = "";
    /**
     * In REPLACE mode, "true" (any case) keeps the original value on rows the pattern does not
     * match, and any other value puts null there.
     */
    public String copyUnmatchedText = "true";

    // Tokenize modes:
    public String tokenSplit = "1";

    /**
     * Prefix for TOKENIZE_COL output columns, which are named root1 to rootN. For example, "tok"
     * with tokenSplit "3" gives tok1, tok2 and tok3. An empty prefix gives 1, 2 and 3.
     */
    public String tokenizeColName = "";

    /**
     * Applies when a row yields more tokens than there are columns. The extra tokens are never
     * kept: DROP only logs a warning, ERROR throws, and any other value does neither.
     */
    public String extraColumnsPolicy = "DROP"; // "DROP" | "ERROR"

    // Match mode: output column name & error behavior
    public String inputMatchCol = "";
    /**
     * "true" (any case) makes MATCH mode throw if at least one row's flag is false.
     */
    public String errorIfNotMatched = "false";

    // Parse mode: output column names for the capture groups
    public String[] parseColNames = new String[] {};

    // Optional explicit output schema (if consumed by schema inference)
    public String[] outputColNames = new String[] {};
    /**
     * getOutputSchema uses the explicit names only when outputColTypes has exactly as many entries
     * as outputColNames.
     */
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[] {};
    public String[] outputColFormats = new String[] {};

    public NodeRegexAdvanced() {}
    public NodeRegexAdvanced(int nodeId, String name) { super(nodeId, name); }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        // A missing input still runs the downstream nodes, with null.
        if (dataFrame == null) {
            passDataFrameToNextNodesAndExecute(jobContext, null);
            return;
        }

        Dataset<Row> df = dataFrame;

        if (inputCol == null || inputCol.trim().isEmpty()) {
            logger.warn("NodeRegexAdvanced: inputCol is empty. Skipping regex operation.");
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
            return;
        }

        // The lookup is an exact, case-sensitive name match against the DataFrame's columns.
        Set<String> dfCols = new HashSet<>(Arrays.asList(df.columns()));
        if (!dfCols.contains(inputCol)) {
            logger.warn("NodeRegexAdvanced: input column '{}' not found in DataFrame. Skipping regex operation.", inputCol);
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame); // pass-through
            return;
        }

        // Normalize the pattern and optionally add the case-insensitive flag
        String pattern = regexPattern == null ? "" : regexPattern.replace("\\\\", "\\"); // normalize typical JSON escapes if any
        // Only the value "false" (any case) makes matching case-insensitive; null or any other
        // value keeps it case-sensitive. The (?i) flag is prepended once and skipped if the
        // pattern already starts with it.
        boolean caseInsensitive = "false".equalsIgnoreCase(caseSensitive);
        if (caseInsensitive && !pattern.startsWith("(?i)")) {
            pattern = "(?i)" + pattern;
        }

        // An unrecognised mode is not rejected here; it reaches the final else and throws.
        // Lower-case modes such as "replace" work because of toUpperCase.
        String mode = regexMode == null ? "PARSE" : regexMode.toUpperCase();

        // Register UDF for ALL matches if needed
        if ("TOKENIZE_COL".equals(mode) || "TOKENIZE_ROW".equals(mode)) {
            SparkSession spark = jobContext.session();
            // The UDF is registered under a session-wide name, and this check skips registration
            // when a function of that name already exists.
            if (!spark.catalog().functionExists("regex_all_matches")) {
                spark.udf().register("regex_all_matches", new UDF2<String, String, java.util.List<String>>() {
                    @Override
                    public java.util.List<String> call(String input, String patStr) {
                        // A null input or an empty pattern yields an empty array. TOKENIZE_ROW's
                        // explode_outer turns that into one row with null.
                        if (input == null || patStr == null || patStr.isEmpty()) return Collections.emptyList();
                        java.util.List<String> out = new java.util.ArrayList<>();
                        Matcher m = java.util.regex.Pattern.compile(patStr).matcher(input);
                        while (m.find()) {
                            // With at least one capture group, the token is group 1; otherwise it
                            // is the whole match. Null or blank tokens are dropped. For example,
                            // pattern "(\d+)-" on "12-34-" gives ["12", "34"].
                            String v = m.groupCount() > 0 ? m.group(1) : m.group();
                            if (v != null && !v.trim().isEmpty()) out.add(v);
                        }
                        return out;
                    }
                }, DataTypes.createArrayType(DataTypes.StringType));
            }
        }

        Dataset<Row> result;

        if ("REPLACE".equals(mode)) {
            // Replace mode
            Column replaced = functions.regexp_replace(functions.col(inputCol), pattern, replacementText == null ? "" : replacementText);
            // regexp_replace replaces every occurrence, and rlike decides whether the replaced or
            // the fallback value is used. For example, with pattern "a" and replacement "b", "cat"
            // becomes "cbt", while "dog" stays "dog" or becomes null depending on
            // copyUnmatchedText.
            Column finalCol = "true".equalsIgnoreCase(copyUnmatchedText)
                    ? functions.when(functions.col(inputCol).rlike(pattern), replaced).otherwise(functions.col(inputCol))
                    : functions.when(functions.col(inputCol).rlike(pattern), replaced).otherwise(functions.lit((String) null));
            // Reusing inputCol as the name overwrites that column in place rather than adding a
            // new one.
            result = df.withColumn(inputCol, finalCol);

        } else if ("MATCH".equals(mode)) {
            // Falls back to the column name is_match when no name is given.
            String matchCol = (inputMatchCol == null || inputMatchCol.trim().isEmpty()) ? "is_match" : inputMatchCol.trim();
            // A null value makes rlike null, so the otherwise branch marks that row false.
            result = df.withColumn(matchCol, functions.when(functions.col(inputCol).rlike(pattern), functions.lit(true)).otherwise(functions.lit(false)));
            if ("true".equalsIgnoreCase(errorIfNotMatched)) {
                // A single non-matching row is enough to throw, so limit(1) keeps the check from
                // counting the whole result.
                if (result.filter(functions.col(matchCol).equalTo(false)).limit(1).count() > 0) {
                    throw new Exception("Regex did not match for one or more rows.");
                }
            }

        } else if ("PARSE".equals(mode)) {
            // PARSE to selected headers (only non-empty headers)
            String[] newCols = java.util.Arrays.stream(parseColNames == null ? new String[0] : parseColNames)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toArray(String[]::new);

            // Keeps every original column first, then appends one column per parsed name.
            java.util.List<Column> selectCols = new java.util.ArrayList<>();
            for (String c : df.columns()) selectCols.add(functions.col(c));

            for (int i = 0; i < newCols.length; i++) {
                // Capture group i+1 goes to newCols[i], so blank names removed above shift the
                // numbering. For example, names ["", "host"] give host group 1. Non-matching rows
                // get null instead of regexp_extract's empty string. For example, pattern
                // "(\w+)@(\w+)" with names user and host turns "a@b" into user "a" and host "b".
                Column val = functions.when(functions.col(inputCol).rlike(pattern),
                                functions.regexp_extract(functions.col(inputCol), pattern, i + 1))
                        .otherwise(functions.lit((String) null));
                selectCols.add(val.alias(newCols[i]));
            }

            result = df.select(selectCols.toArray(new Column[0]));

        } else if ("TOKENIZE_COL".equals(mode)) {
            // Tokenize to columns
            int numCols;
            // A missing or non-numeric value falls back to 1, and values below 1 are raised to 1.
            // For example, "0" becomes 1 and "4" stays 4.
            try { numCols = Math.max(1, Integer.parseInt(tokenSplit.trim())); }
            catch (Exception e) {
                logger.warn("Invalid tokenSplit '{}', defaulting to 1", tokenSplit);
                numCols = 1;
            }

            Column tokens = functions.callUDF("regex_all_matches",
                    new Column[]{ functions.col(inputCol), functions.lit(pattern) });

            // _tokens is a working column; the final select only takes df's original columns plus
            // the numbered ones, so it is left out of the result.
            Dataset<Row> withTokens = df.withColumn("_tokens", tokens);

            String policy = extraColumnsPolicy == null ? "DROP" : extraColumnsPolicy.toUpperCase();
            if ("ERROR".equals(policy)) {
                // Both policies look for a row whose token count is greater than numCols.
                if (withTokens.filter(functions.size(functions.col("_tokens")).gt(numCols)).limit(1).count() > 0) {
                    throw new Exception("Tokenize to columns: extra tokens found.");
                }
            } else if ("DROP".equals(policy)) {
                if (withTokens.filter(functions.size(functions.col("_tokens")).gt(numCols)).limit(1).count() > 0) {
                    logger.warn("Extra tokens dropped during Tokenize to Columns.");
                }
            }

            java.util.List<Column> selectCols = new java.util.ArrayList<>();
            for (String c : df.columns()) selectCols.add(functions.col(c));

            String root = tokenizeColName == null ? "" : tokenizeColName.trim();
            for (int i = 1; i <= numCols; i++) {
                // element_at is 1-based. With Spark's default non-ANSI setting, rows with fewer
                // tokens get null in the remaining columns.
                selectCols.add(functions.element_at(functions.col("_tokens"), i).alias(root + i));
            }

            result = withTokens.select(selectCols.toArray(new Column[0]));

        } else if ("TOKENIZE_ROW".equals(mode)) {
            // Tokenize to rows
            Column tokens = functions.callUDF("regex_all_matches",
                    new Column[]{ functions.col(inputCol), functions.lit(pattern) });

            // explode tokens into multiple rows, keep rows with no matches (empty array -> null row)
            result = df.withColumn(inputCol, functions.explode_outer(tokens));

        } else {
            // Reached for any upper-cased mode other than the five handled above.
            throw new Exception("Unknown regex mode: " + mode);
        }

        // Limit preview when running locally synchronous
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && result != null) {
            // Local synchronous runs keep only the first 20 rows.
            result = result.limit(20);
        }

        passDataFrameToNextNodesAndExecute(jobContext, result);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // If explicit outputs are provided, return them as the schema (for metadata/UI)
        if (outputColNames != null && outputColNames.length > 0 &&
            outputColTypes != null && outputColTypes.length == outputColNames.length) {
            // The explicit schema replaces the whole output, input columns included.
            FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
            schema.setColMLTypes();
            return schema;
        }

        // Otherwise, infer outputs from config:
        // Start with copy of input schema
        java.util.List<String> colNames = new java.util.ArrayList<>(java.util.Arrays.asList(inputSchema.colNames));
        // Copies the input schema's arrays into new lists, so inputSchema itself is not changed.
        // When colFormats is null, the formats list starts empty and can end up shorter than the
        // names.
        java.util.List<FireSchema.Type> colTypes = new java.util.ArrayList<>(java.util.Arrays.asList(inputSchema.colTypes));
        java.util.List<String> colFormats = inputSchema.colFormats != null
                ? new java.util.ArrayList<>(java.util.Arrays.asList(inputSchema.colFormats))
                : new java.util.ArrayList<>();

        String mode = regexMode == null ? "PARSE" : regexMode.toUpperCase();

        if ("MATCH".equals(mode)) {
            // Mirrors execute's default name is_match for the flag column.
            colNames.add((inputMatchCol == null || inputMatchCol.isEmpty()) ? "is_match" : inputMatchCol);
            colTypes.add(FireSchema.Type.BOOLEAN);
            colFormats.add(null);
        } else if ("PARSE".equals(mode)) {
            // Skips blank names the same way execute does, so the added columns line up with the
            // parsed ones.
            for (String c : parseColNames) {
                if (c == null || c.trim().isEmpty()) continue;
                colNames.add(c.trim());
                colTypes.add(FireSchema.Type.STRING);
                colFormats.add(null);
            }
        } else if ("TOKENIZE_COL".equals(mode)) {
            int n;
            // Uses the same clamping as execute, so the number of declared columns matches the
            // number of columns selected.
            try { n = Math.max(1, Integer.parseInt(tokenSplit.trim())); } catch (Exception e) { n = 1; }
            String root = tokenizeColName == null ? "" : tokenizeColName.trim();
            for (int i = 1; i <= n; i++) {
                colNames.add(root + i);
                colTypes.add(FireSchema.Type.STRING);
                colFormats.add(null);
            }
        }
        // REPLACE & TOKENIZE_ROW: fields unchanged except token row replaces inputCol (schema typically unchanged)

        FireSchema schema = new FireSchema(colNames.toArray(new String[0]), colTypes.toArray(new FireSchema.Type[0]),
                colFormats.toArray(new String[0]));
        schema.setColMLTypes();
        return schema;
    }
}
