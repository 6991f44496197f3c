/*
 * Runs a Spark aggregation configured through parallel arrays of target names and SQL expressions,
 * one pair for grouping and one for aggregating, with an optional pivot and optional carry-through
 * of the remaining input columns. performAggregation builds the group-by and aggregation column
 * lists, then picks pivot, grouped or global aggregation. execute hands the result downstream, cut
 * to 20 rows in local synchronous runs. getOutputSchema predicts the output without Spark, either
 * from an explicit name and type list or by rebuilding names from the same arrays, using
 * extractColumnNameFromExpression to trace each expression back to one input column.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.RelationalGroupedDataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeAggregateColumns extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This array runs parallel to aggregateexpressions: target i names expression i, and an empty
     * target keeps Spark's default name. If the two arrays differ in length, every aggregation
     * expression is ignored.
     */
    public String[] aggregatetargetColumns = new String[0];

    public String[] aggregateexpressions = new String[0];

    /**
     * When true, each input column not found in a group-by, pivot or aggregation expression is
     * carried through as first() of its values, under its own name.
     */
    public boolean propagateAllInputColumns = false;

    /**
     * This array runs parallel to groupByExpressions under the same rules; unequal lengths drop
     * all grouping, which turns a non-pivot run into a global aggregation.
     */
    public String[] groupByTargetColumns = new String[0];

    public String[] groupByExpressions = new String[0];

    // pivot
    public String pivotCol = "";

    /**
     * Entries are trimmed and blank ones are dropped, so "A, B,,C" gives A, B and C. When the
     * string is empty, Spark works out the pivot values from the data itself.
     */
    public String uniqueValues = ""; // comma-separated pivot values

    /**
     * This is the explicit output schema. getOutputSchema uses it only when names are non-empty
     * and the types array has the same length; otherwise the schema is derived from the expression
     * arrays.
     */
    public String outputColNames[] = new String[0];

    public FireSchema.Type outputColTypes[] = new FireSchema.Type[0];

    public String outputColFormats[] = new String[0];

    public NodeAggregateColumns() {
        super();
    }

    public NodeAggregateColumns(int nodeId, String name) {
        super(nodeId, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        Dataset<Row> df = dataFrame;

        // With no input, null is passed on so the downstream nodes still run.
        if (df == null) {
            passDataFrameToNextNodesAndExecute(jobContext, null);
            return;
        }

        Dataset<Row> result = performAggregation(df);

        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            result = result.limit(20);
        }

        passDataFrameToNextNodesAndExecute(jobContext, result);
    }

    private Dataset<Row> performAggregation(Dataset<Row> df) {
        List<Column> groupByCols = buildGroupByColumns();
        List<Column> aggExprs = buildAggregationExpressions(df);

        // Pivot wins whenever pivotCol is non-blank, even with no valid group-by, in which case
        // handlePivotAggregation throws. Otherwise any surviving group-by column means grouped
        // aggregation, and none means one global row.
        if (isPivotEnabled()) {
            return handlePivotAggregation(df, groupByCols, aggExprs);
        } else if (!groupByCols.isEmpty()) {
            return handleGroupedAggregation(df, groupByCols, aggExprs);
        } else {
            return handleGlobalAggregation(df, aggExprs);
        }
    }

    private List<Column> buildGroupByColumns() {
        List<Column> groupByCols = new ArrayList<>();

        // Mismatched or null arrays yield no grouping at all.
        if (groupByTargetColumns == null || groupByExpressions == null ||
                groupByTargetColumns.length != groupByExpressions.length) {
            return groupByCols;
        }

        for (int i = 0; i < groupByExpressions.length; i++) {
            // isValidTarget rejects only null, so an empty target still adds the expression, just
            // without an alias; a blank expression skips index i.
            if (isValidExpression(groupByExpressions[i]) && isValidTarget(groupByTargetColumns[i])) {
                Column exprCol = functions.expr(groupByExpressions[i]);
                if (!groupByTargetColumns[i].trim().isEmpty()) {
                    exprCol = exprCol.as(groupByTargetColumns[i].trim());
                }
                groupByCols.add(exprCol);
            }
        }
        return groupByCols;
    }

    private List<Column> buildAggregationExpressions(Dataset<Row> df) {
        List<Column> aggExprs = new ArrayList<>();

        // Build explicit aggregation expressions
        if (aggregatetargetColumns != null && aggregateexpressions != null &&
                aggregatetargetColumns.length == aggregateexpressions.length) {

            for (int i = 0; i < aggregateexpressions.length; i++) {
                if (isValidExpression(aggregateexpressions[i]) && isValidTarget(aggregatetargetColumns[i])) {
                    Column exprCol = functions.expr(aggregateexpressions[i]);
                    if (!aggregatetargetColumns[i].trim().isEmpty()) {
                        exprCol = exprCol.as(aggregatetargetColumns[i].trim());
                    }
                    aggExprs.add(exprCol);
                }
            }
        }

        // Add propagated columns if enabled
        if (propagateAllInputColumns) {
            // Propagated columns come after the explicit ones, so aggExprs.get(0), the only one a
            // pivot uses, is an explicit expression whenever any exist.
            aggExprs.addAll(buildPropagatedColumns(df));
        }

        return aggExprs;
    }

    /**
     * Names are compared exactly against the column pulled out of each expression. For example
     * "sum(price)" excludes price, but "price * qty" has no parentheses, so it yields the whole
     * string, matches no column, and leaves both price and qty to be propagated.
     */
    private List<Column> buildPropagatedColumns(Dataset<Row> df) {
        List<Column> propagatedCols = new ArrayList<>();
        String[] allColumns = df.columns();

        // Collect columns that are used in other parts of the aggregation
        // Get columns used in group by expressions
        List<String> groupByUsedCols = Arrays.stream(groupByExpressions)
                .filter(this::isValidExpression)
                .map(expr -> extractColumnNameFromExpression(expr))
                .collect(Collectors.toList());

        String pivotColumn = pivotCol != null ? pivotCol.trim() : "";

        // Get columns used in aggregation expressions - simplified approach
        List<String> aggUsedCols = Arrays.stream(aggregateexpressions)
                .filter(this::isValidExpression)
                .map(expr -> extractColumnNameFromExpression(expr))
                .collect(Collectors.toList());

        for (String colName : allColumns) {
            boolean skipColumn = groupByUsedCols.contains(colName) || 
                               colName.equals(pivotColumn) || 
                               aggUsedCols.contains(colName);
            
            if (!skipColumn) {
                // first() takes one value of the column per group and keeps the column's name.
                propagatedCols.add(functions.first(functions.col(colName)).as(colName));
            }
        }
        return propagatedCols;
    }

    private boolean isPivotEnabled() {
        return pivotCol != null && !pivotCol.trim().isEmpty();
    }

    private Dataset<Row> handlePivotAggregation(Dataset<Row> df, List<Column> groupByCols, List<Column> aggExprs) {
        if (groupByCols.isEmpty()) {
            throw new RuntimeException("Pivot operation requires at least one group by column");
        }

        if (aggExprs.isEmpty()) {
            throw new RuntimeException("Pivot operation requires at least one aggregation expression");
        }

        // For pivot, we use the first aggregation expression
        Column primaryAggExpr = aggExprs.get(0);

        // Create base aggregation df
        RelationalGroupedDataset groupedDataset = df.groupBy(
                groupByCols.toArray(new Column[0])
        );

        // Apply pivot with unique values
        if (uniqueValues != null && !uniqueValues.trim().isEmpty()) {
            String[] pivotValues = Arrays.stream(uniqueValues.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .toArray(String[]::new);

            // Only the first aggregation expression feeds the pivot; each listed value becomes one
            // output column holding that aggregate for the group.
            return groupedDataset.pivot(pivotCol.trim(), Arrays.asList(pivotValues))
                    .agg(primaryAggExpr);
        } else {
            // Without listed values, Spark first finds the distinct pivot values, which costs an
            // extra pass over the data.
            return groupedDataset.pivot(pivotCol.trim())
                    .agg(primaryAggExpr);
        }
    }

    private Dataset<Row> handleGroupedAggregation(Dataset<Row> df, List<Column> groupByCols, List<Column> aggExprs) {
        if (aggExprs.isEmpty()) {
            // If no aggregation expressions, but we have group by, return distinct combinations
            return df.select(groupByCols.toArray(new Column[0])).distinct();
        }
        // agg takes its first column separately from the varargs, so the list is split into
        // element 0 and a copy of elements 1 up to size; with one expression the varargs are
        // empty.
        return df.groupBy(groupByCols.toArray(new Column[0])).agg(aggExprs.get(0), Arrays.copyOfRange(aggExprs.toArray(new Column[0]), 1, aggExprs.size()));
    }

    private Dataset<Row> handleGlobalAggregation(Dataset<Row> df, List<Column> aggExprs) {
        if (aggExprs.isEmpty()) {
            throw new RuntimeException("Global aggregation requires at least one aggregation expression");
        }
        // This uses the same split as the grouped case, and the result is a single row.
        return df.agg(aggExprs.get(0), Arrays.copyOfRange(aggExprs.toArray(new Column[0]), 1, aggExprs.size()));
    }

    private boolean isValidExpression(String expression) {
        return expression != null && !expression.trim().isEmpty();
    }

    private boolean isValidTarget(String target) {
        return target != null;
    }

    /**
     * Extract the column name from an expression.
     * Handles:
     * - Simple columns: "column_name"
     * - Functions with columns: "first(col("column_name"))"
     * - Functions with a double-quoted column name: "first("column_name")"
     */
    private String extractColumnNameFromExpression(String expression) {
        if (expression == null) {
            return "";
        }
        
        String cleanExpr = expression.trim();
        
        // If expression contains function calls like first(col("..."))
        if (cleanExpr.contains("(") && cleanExpr.contains(")")) {
            // Extract content between the first '(' and the last ')'
            int firstParen = cleanExpr.indexOf('(');
            int lastParen = cleanExpr.lastIndexOf(')');
            
            // Cutting at the last ')' keeps nested calls whole, so first(col("name")) yields
            // col("name") here, and the col(" branch below then strips it to name.
            String insideParens = cleanExpr.substring(firstParen + 1, lastParen);
            
            // Only the first argument is used, so "round(price, 2)" gives price and "count(a, b)"
            // gives only a.
            String[] parts = insideParens.split("[,]"); // Split by comma for functions with multiple args
            
            if (parts.length > 0) {
                String firstPart = parts[0].trim();
                
                // Clean up the first part - extract column name from various formats
                if (firstPart.startsWith("col(\"") && firstPart.endsWith("\")")) {
                    // Handle col("column_name") format
                    return firstPart.substring(5, firstPart.length() - 2);
                } else if (firstPart.startsWith("\"") && firstPart.endsWith("\"")) {
                    // Handle "column_name" format (including quoted column names with dots)
                    return firstPart.substring(1, firstPart.length() - 1);
                } else {
                    // Return as-is if no special formatting
                    return firstPart;
                }
            }
        }
        
        // If it's a simple expression without functions, return as-is
        return cleanExpr;
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // A complete explicit schema wins and skips all derivation.
        if (outputColNames != null && outputColNames.length > 0 && outputColTypes != null && outputColTypes.length == outputColNames.length) {
            // explicitly specified output schema
            FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
            schema.setColMLTypes();
            return schema;
        }
        // With no connected inputs an empty schema is returned; otherwise the first schema under
        // the "input" key is used for type lookups.
        if (inputSchemas == null || inputSchemas.isEmpty()) {
            return new FireSchema(new String[0], new FireSchema.Type[0], new String[0]);
        }
        FireSchema inputFireSchema = inputSchemas.get("input").get(0).fireSchema;

        List<String> outputNames = new ArrayList<>();
        List<FireSchema.Type> outputTypes = new ArrayList<>();
        List<String> outputFormats = new ArrayList<>();

        if (groupByTargetColumns != null) {
            for (int i = 0; i < groupByTargetColumns.length; i++) {
                String targetCol = groupByTargetColumns[i];
                String expression = groupByExpressions != null && i < groupByExpressions.length ? groupByExpressions[i] : null;
                // An empty target keeps Spark's default name for its expression, as in execution.
                if (isValidTarget(targetCol) && (!targetCol.trim().isEmpty() || isValidExpression(expression))) {
                    outputNames.add(targetCol.trim().isEmpty() ? functions.expr(expression).toString() : targetCol.trim());
                    // A named target is traced back to its expression's column. For example,
                    // target region with expression upper(region_code) takes the type of
                    // region_code; an unknown column falls back to STRING.
                    FireSchema.Type originalType = findColumnType(inputFireSchema, targetCol.trim().isEmpty()
                            ? extractColumnNameFromExpression(expression) : extractColumnNameFromGroupBy(targetCol));
                    outputTypes.add(originalType != null ? originalType : FireSchema.Type.STRING);
                    outputFormats.add("");
                }
            }
        }

        // A pivot with listed values declares one DOUBLE column per trimmed, non-empty value,
        // named after the value. A pivot without listed values takes the else branch instead.
        if (isPivotEnabled() && uniqueValues != null && !uniqueValues.trim().isEmpty()) {
            String[] pivotValues = uniqueValues.split(",");
            String baseAggName = aggregatetargetColumns != null && aggregatetargetColumns.length > 0 ?
                    aggregatetargetColumns[0] : "agg_value";

            for (String pivotValue : pivotValues) {
                String cleanValue = pivotValue.trim();
                if (!cleanValue.isEmpty()) {
                    outputNames.add(cleanValue);
                    outputTypes.add(FireSchema.Type.DOUBLE);
                    outputFormats.add("");
                }
            }
        } else {
            if (aggregatetargetColumns != null) {
                for (String targetCol : aggregatetargetColumns) {
                    // Only non-empty targets are listed here, while execution keeps an unnamed
                    // aggregate under Spark's default name.
                    if (isValidTarget(targetCol) && !targetCol.trim().isEmpty()) {
                        outputNames.add(targetCol.trim());
                        outputTypes.add(FireSchema.Type.DOUBLE); // Simplified - should be based on aggregation function
                        outputFormats.add("");
                    }
                }
            }
        }

        // Propagated columns are listed only without a pivot, since the pivot path uses just the
        // first aggregation expression.
        if (propagateAllInputColumns && inputFireSchema != null && !isPivotEnabled()) {
            String[] inputCols = inputFireSchema.getColNames();
            FireSchema.Type[] inputColTypes = inputFireSchema.getColTypes();
            List<String> excludedCols = getExcludedColumnsForPropagation();

            for (int i = 0; i < inputCols.length; i++) {
                if (!excludedCols.contains(inputCols[i])) {
                    outputNames.add(inputCols[i]);
                    outputTypes.add(inputColTypes[i]);
                    outputFormats.add("");
                }
            }
        }

        FireSchema result = new FireSchema(
                outputNames.toArray(new String[0]),
                outputTypes.toArray(new FireSchema.Type[0]),
                outputFormats.toArray(new String[0])
        );
        result.setColMLTypes();

        return result;
    }

    /**
     * The search is exact and case-sensitive, and the first matching name wins. A null schema, a
     * null name or no match gives STRING.
     */
    private FireSchema.Type findColumnType(FireSchema schema, String columnName) {
        if (schema == null || columnName == null) {
            return FireSchema.Type.STRING;
        }

        String[] colNames = schema.getColNames();
        FireSchema.Type[] colTypes = schema.getColTypes();

        for (int i = 0; i < colNames.length; i++) {
            if (columnName.equals(colNames[i])) {
                return colTypes[i];
            }
        }

        return FireSchema.Type.STRING;
    }

    /**
     * Maps a group-by target back to the column in its expression at the same index. The first
     * equal target wins, and an unmatched target is returned unchanged.
     */
    private String extractColumnNameFromGroupBy(String targetCol) {
        if (groupByExpressions != null && groupByTargetColumns != null) {
            for (int i = 0; i < groupByTargetColumns.length; i++) {
                if (targetCol.equals(groupByTargetColumns[i]) && i < groupByExpressions.length) {
                    return extractColumnNameFromExpression(groupByExpressions[i]);
                }
            }
        }
        return targetCol;
    }

    /**
     * Builds the same exclusions as buildPropagatedColumns: group-by columns, the pivot column and
     * aggregation columns, each found through extractColumnNameFromExpression. Null and blank
     * entries give empty names, which are dropped.
     */
    private List<String> getExcludedColumnsForPropagation() {
        List<String> excluded = new ArrayList<>();

        // Add all columns used in group by expressions
        if (groupByExpressions != null) {
            for (String expr : groupByExpressions) {
                String colName = extractColumnNameFromExpression(expr);
                if (!colName.isEmpty()) {
                    excluded.add(colName);
                }
            }
        }

        // Add pivot column
        if (pivotCol != null && !pivotCol.trim().isEmpty()) {
            excluded.add(pivotCol.trim());
        }

        // Add all columns used in aggregation expressions - simplified approach
        if (aggregateexpressions != null) {
            for (String expr : aggregateexpressions) {
                String colName = extractColumnNameFromExpression(expr);
                if (!colName.isEmpty()) {
                    excluded.add(colName);
                }
            }
        }

        return excluded;
    }

}
