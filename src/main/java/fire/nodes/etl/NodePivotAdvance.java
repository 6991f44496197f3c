/*
 * Turns an input Spark dataset into a cross-tab: rows are grouped by the grouping columns, values
 * of the pivot column become columns, and one or more aggregations of the aggregate column fill
 * the cells. Requested percentages, a total column and a bottom total row are then derived from
 * per-pivot sums, and column names are cleaned unless special characters are kept. When only
 * totals are requested, the pivot is skipped and each group gets a single summed "Total" column.
 * The public fields carry the configuration, and execute writes inferred output columns back into
 * them, which getOutputSchema then reports. Private helpers rebuild the column list through select
 * to rename, replace or prefix generated columns.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.RelationalGroupedDataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node configured entirely through its public fields; execute reads the inherited input dataset
 * and hands its result to the next nodes.
 */
public class NodePivotAdvance extends Node implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(NodePivotAdvance.class);

    /**
     * Grouping keys; they stay unchanged in the output and receive the literal "Total" in any
     * total row.
     */
    public String[] groupingCols = new String[0];
    public String pivotCol = "";
    /**
     * Comma-separated pivot values; when blank, Spark discovers the values from the data instead.
     */
    public String uniqueValues = "";
    public String aggregateCol = "";
    /**
     * Mix of plain aggregations such as "sum" or "concat" and the special entries percent_row,
     * percent_col, total_row and total_col.
     */
    public String[] aggregateOperations = new String[0];
    /**
     * When true, grouping values are lowercased before grouping, so "East" and "east" fall into
     * the same group.
     */
    public boolean caseInsensitive = false;
    public boolean retainSpecialChars = false;
    public String concatSeparator = ",";
    /**
     * Concat results are cut to this many characters; zero or less turns truncation off.
     */
    public int maxConcatLength = 2048;
    /**
     * These three parallel arrays describe the output; when empty, execute fills them from the
     * result schema.
     */
    public String[] outputColNames = new String[0];
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
    public String[] outputColFormats = new String[0];

    public NodePivotAdvance() {}

    public NodePivotAdvance(int nodeId, String nodeName) {
        super(nodeId, nodeName);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        try {
            if (outputColNames != null && outputColNames.length > 0) {
                FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
                schema.setColMLTypes();
                return schema;
            } else {
                logger.info("Falling back to input schema");
                return inputSchema;
            }
        } catch (Exception e) {
            logger.error("Error getting output schema", e);
            throw e;
        }
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        logger.info("Starting NodePivotAdvance execution");
        try {

            // Input dataset set on the node before execute runs; the original frame is reused
            // later for group and overall totals.
            Dataset<Row> df = dataFrame;
            logger.info("Retrieved input DataFrame with schema ");

            boolean didPersist = false;
            Dataset<Row> persistedResult = null;

            // Checked before the schema lookup below, because looking up an unknown field name in
            // a Spark schema throws.
            if (aggregateCol.isEmpty()) {
                logger.error("Aggregate Column is empty");
                throw new IllegalArgumentException("Aggregate Column must be specified.");
            }

            if (groupingCols.length == 0 && !pivotCol.trim().isEmpty()) logger.warn("No grouping columns specified; proceeding with pivot.");


            DataType aggType = df.schema().apply(aggregateCol).dataType();
            // Only an exact StringType counts as text; every other type takes the numeric path.
            boolean isStringAgg = aggType.equals(DataTypes.StringType);
            logger.info("Aggregate column '{}' type: {}, isStringAgg: {}", aggregateCol, aggType.typeName(), isStringAgg);

            logger.info("All aggregate operations: {}", Arrays.toString(aggregateOperations));

            // Special entries are not Spark aggregations, so they are removed from the list that
            // builds aggregate expressions; normalOps keeps the configured order of the rest.
            Set<String> specialOps = new HashSet<>(Arrays.asList("percent_row", "percent_col", "total_row", "total_col"));
            List<String> normalOps = new ArrayList<>();
            for (String op : aggregateOperations) {
                if (!specialOps.contains(op)) normalOps.add(op);
            }
            logger.info("Separated normalOps: {}", normalOps);

            // Text columns keep only concat, first and last, e.g. ["sum","concat","percent_row"]
            // leaves ["concat"]; the other operations are dropped without an error.
            if (isStringAgg) {
                List<String> allowedOps = Arrays.asList("concat", "first", "last");
                normalOps = normalOps.stream().filter(allowedOps::contains).collect(Collectors.toList());
                logger.info("Filtered normalOps for string agg to: {}", normalOps);
            }

            // Snapshot taken before a helper sum is added, so totalOnly below reflects only what
            // the user asked for.
            List<String> originalNormalOps = new ArrayList<>(normalOps);

            boolean hasTotalRow = Arrays.asList(aggregateOperations).contains("total_row");
            boolean hasTotalCol = Arrays.asList(aggregateOperations).contains("total_col");
            logger.info("Flags - hasTotalRow: {}, hasTotalCol: {}", hasTotalRow, hasTotalCol);

            // Totals add up values, which text cannot provide.
            if (isStringAgg && (hasTotalRow || hasTotalCol)) {
                logger.error("Total operations requested with string aggregate column");
                throw new Exception("Total operations not supported for string aggregate columns.");
            }

            boolean hasPercentRow = Arrays.asList(aggregateOperations).contains("percent_row");
            boolean hasPercentCol = Arrays.asList(aggregateOperations).contains("percent_col");
            // Percentages need a numeric sum as numerator; for text columns they are not computed
            // at all.
            boolean needsSumForPercent = (hasPercentRow || hasPercentCol) && !isStringAgg;
            boolean needsSumForTotal = hasTotalCol && !isStringAgg;
            boolean needsSum = needsSumForPercent || needsSumForTotal;
            boolean addedSum = false;
            logger.info("Percentage flags - hasPercentRow: {}, hasPercentCol: {}, needsSum: {}", hasPercentRow, hasPercentCol, needsSum);

            // Percentages and totals are derived from per-pivot sums, so sum is added if the user did not request it
            if (needsSum && !normalOps.contains("sum")) {
                normalOps.add("sum");
                addedSum = true;
                logger.info("Added 'sum' to normalOps for percentages/totals");
            }


            // Reached when no usable plain operation remains. Totals alone still need numbers to
            // add up, so sum becomes the default; addedSum stays false, so its Sum columns are
            // kept in the output.
            if (normalOps.isEmpty()) {
                boolean addSum = hasTotalCol || hasTotalRow;
                if (!addSum) {
                    logger.error("No normal operations specified");
                    throw new Exception("At least one CrossTab Method must be specified (Not counting Total Row)");
                } else {
                    if (isStringAgg) {
                        logger.error("Attempting to add sum for string aggregate column");
                        throw new Exception("Cannot add sum for string aggregate column.");
                    }
                    normalOps.add("sum");
                    addedSum = false;
                    logger.info("Added 'sum' as default for totals");
                }
            }

            // Example: ["total_col"] gives true and skips the pivot; ["total_col","percent_row"]
            // gives false because percentages need per-pivot sums; ["avg","total_col"] gives
            // false.
            boolean totalOnly = originalNormalOps.isEmpty() && !needsSumForPercent && (hasTotalRow || hasTotalCol);
            logger.info("totalOnly mode determined: {}", totalOnly);

            // Prefix per operation, used both as the aggregation alias and as the name prefix of
            // generated columns, e.g. "Avg_East".
            Map<String, String> opToPrefix = new HashMap<>();
            opToPrefix.put("sum", "Sum");
            opToPrefix.put("avg", "Avg");
            opToPrefix.put("min", "Min");
            opToPrefix.put("max", "Max");
            opToPrefix.put("count", "Count");
            opToPrefix.put("count_distinct", "CountDistinct");
            opToPrefix.put("concat", "Concat");
            opToPrefix.put("first", "First");
            opToPrefix.put("last", "Last");
            opToPrefix.put("count_with_nulls", "CountWithNulls");
            opToPrefix.put("count_distinct_with_nulls", "CountDistinctWithNulls");


            // All expressions are built once over the aggregate column; only those named in
            // normalOps are used.
            Map<String, Column> opToExpr = new HashMap<>();
            opToExpr.put("sum", functions.sum(functions.col(aggregateCol)));
            opToExpr.put("avg", functions.avg(functions.col(aggregateCol)));
            opToExpr.put("min", functions.min(functions.col(aggregateCol)));
            opToExpr.put("max", functions.max(functions.col(aggregateCol)));
            opToExpr.put("count", functions.count(functions.col(aggregateCol)));
            opToExpr.put("count_distinct", functions.countDistinct(functions.col(aggregateCol)));
            // collect_list leaves out nulls, then the list is joined with the configured separator
            // into one string per cell.
            opToExpr.put("concat", functions.array_join(functions.collect_list(functions.col(aggregateCol)), concatSeparator));
            opToExpr.put("first", functions.first(functions.col(aggregateCol)));
            opToExpr.put("last", functions.last(functions.col(aggregateCol)));

            // Null-aware counts: every row counts, and nulls are treated as a distinct "NULL" value
            opToExpr.put("count_with_nulls", functions.sum(functions.lit(1)));
            // Example: values 1, null, 1 become "1", "NULL", "1", so the distinct count is 2,
            // where plain count_distinct gives 1.
            opToExpr.put("count_distinct_with_nulls", functions.countDistinct(functions.coalesce(functions.col(aggregateCol).cast(DataTypes.StringType), functions.lit("NULL"))));


            // Lowercasing keeps the original column name through the alias, so later joins and
            // selects by name still find it.
            Column[] groupColumns = Arrays.stream(groupingCols)
                    .map(c -> caseInsensitive ? functions.lower(functions.col(c)).as(c) : functions.col(c))
                    .toArray(Column[]::new);

            // Used throughout to tell grouping columns from generated value columns.
            Set<String> groupingSet = new HashSet<>(Arrays.asList(groupingCols));

            Dataset<Row> result = null;

            if (totalOnly) {
                    logger.info("Entering totalOnly mode");
                    if (!pivotCol.trim().isEmpty()) logger.warn("Ignoring provided Pivot Column since no standard aggregations are selected, only total operations.");
                    // A bottom total alone would be one overall sum with no per-group rows to sit
                    // under, so this combination is rejected.
                    if (hasTotalRow && !hasTotalCol) {
                        logger.error("Invalid configuration for total row without total col or pivot");
                        throw new Exception("Total row (bottom total) requires either pivot columns, other aggregations, or total column.");
                    }
                    if (!hasTotalRow && !hasTotalCol) {
                        logger.error("No total operations specified");
                        throw new Exception("No operations specified.");
                    }


                    // In this mode the pivot column plays no part in the output; only the grouping
                    // columns and the summed "Total" are selected.
                    Dataset<Row> pivotSafeDF = pivotCol.trim().isEmpty() ? df : df.withColumn(pivotCol,
                            functions.regexp_replace(functions.col(pivotCol).cast("string"), "[^a-zA-Z0-9_]", "_"));

                    RelationalGroupedDataset group = pivotSafeDF.groupBy(groupColumns);
                    // One row per group with a single "Total" column holding the group's sum.
                    result = group.agg(functions.sum(functions.col(aggregateCol)).as("Total"));
                    logger.info("Total aggregation result schema: {}", result.schema().simpleString());

                    if (hasTotalRow) {
                        logger.info("Adding overall total row");
                        // Overall sum over all input rows, relabelled below so its columns line up
                        // with the grouped result.
                        Dataset<Row> totalRowDF = df.agg(functions.sum(functions.col(aggregateCol)).as("Total"));
                        List<Column> selectCols = new ArrayList<>();
                        for (String gc : groupingCols) {
                            selectCols.add(functions.lit("Total").as(gc));
                        }
                        selectCols.add(functions.col("Total"));
                        // union matches columns by position, so the grouping columns come first
                        // and "Total" last, the same order as the grouped result.
                        totalRowDF = totalRowDF.select(selectCols.toArray(new Column[0]));
                        result = result.union(totalRowDF);
                    }

                } else {
                    logger.info("Entering standard pivot mode");
                    if (pivotCol.isEmpty()) {
                        logger.error("Pivot column is empty in standard mode");
                        throw new Exception("Pivot Column is required.");
                    }

                    // Pivot values become column names, so special characters are replaced up front
                    Dataset<Row> pivotSafeDF = df.withColumn(pivotCol,
                            functions.regexp_replace(functions.col(pivotCol).cast("string"), "[^a-zA-Z0-9_]", "_"));

                    // Grouping uses the sanitized pivot column, so pivot values and listed
                    // uniqueValues share the same character replacement.
                    RelationalGroupedDataset group = pivotSafeDF.groupBy(groupColumns);
                    List<String> pivotValuesList = null;
                    RelationalGroupedDataset pivotGroup;
                    if (uniqueValues.trim().isEmpty()) {
                        // Without explicit values Spark first runs a separate job to collect the
                        // distinct pivot values.
                        pivotGroup = group.pivot(pivotCol);
                    } else {
                        // The -1 limit keeps trailing empty entries, so "a, ,b," gives four
                        // values. Each value gets the same character replacement as the pivot
                        // column data. Empty values become "Blank", "Blank_1" and so on in order,
                        // e.g. ["a","Blank","b","Blank_1"], and empty data values read as "Blank".
                        pivotValuesList = Arrays.stream(uniqueValues.split(",", -1))
                                .map(String::trim)
                                .map(v -> v.replaceAll("[^a-zA-Z0-9_]", "_"))
                                .collect(Collectors.toList());

                        if (pivotValuesList.size() > 0) {
                            boolean hasBlank = pivotValuesList.contains("");
                            if (hasBlank) {
                                // Only empty pivot strings in the data become "Blank"; list
                                // entries such as "Blank_1" match only rows whose value already
                                // reads that way.
                                group = pivotSafeDF.withColumn(pivotCol, functions.when(functions.col(pivotCol).equalTo(""), functions.lit("Blank")).otherwise(functions.col(pivotCol))).groupBy(groupColumns);
                                int blankCount = 0;
                                for (int i = 0; i < pivotValuesList.size(); i++) {
                                    if (pivotValuesList.get(i).equals("")) {
                                        if (++blankCount == 1) pivotValuesList.set(i, "Blank");
                                        else pivotValuesList.set(i, "Blank_" + (blankCount - 1));
                                    }
                                }
                            }
                        }

                        // Spark's pivot overload takes a List<Object>, so the strings are copied
                        // into that type.
                        List<Object> pivotValuesObj = pivotValuesList.stream()
                                .map(Object::toString)
                                .collect(Collectors.toList());
                        pivotGroup = group.pivot(pivotCol, pivotValuesObj);
                    }

                    logger.info("Applying aggregations: {}", normalOps);
                    // With one unaliased aggregation Spark names each pivot column by its value
                    // alone, e.g. "East"; with several aliased ones it uses "<value>_<alias>",
                    // e.g. "East_Sum".
                    if (normalOps.size() == 1) {
                        String op = normalOps.get(0);
                        Column aggCol = opToExpr.get(op);
                        result = pivotGroup.agg(aggCol);
                        logger.info("Single agg '{}' applied", op);
                    } else {
                        List<Column> aggExprsWithAs = new ArrayList<>();
                        for (String op : normalOps) {
                            aggExprsWithAs.add(opToExpr.get(op).as(opToPrefix.get(op)));
                        }
                        Column[] aggArray = aggExprsWithAs.toArray(new Column[0]);
                        // agg takes the first column separately from the rest, so the array is
                        // split at its first element.
                        result = aggArray.length > 1 ?
                                pivotGroup.agg(aggArray[0], Arrays.copyOfRange(aggArray, 1, aggArray.length)) :
                                pivotGroup.agg(aggArray[0]);
                        logger.info("Multiple aggs applied: {}", normalOps);
                    }

                    if (uniqueValues.trim().isEmpty()) {
                        // When Spark chose the values, they are read back from the generated
                        // column names; an empty name is listed as "Blank".
                        pivotValuesList = parsePivotValues(result.columns(), normalOps, opToPrefix, groupingSet);
                        if (pivotValuesList.contains("")) {
                            int idx = pivotValuesList.indexOf("");
                            if (idx >= 0) pivotValuesList.set(idx, "Blank");
                        }
                    }

                    Map<String, String> renameMap = new HashMap<>();
                    if (normalOps.size() == 1) {
                        String op = normalOps.get(0);
                        Column aggCol = opToExpr.get(op);
                        // Takes the function name from the expression's printed form, e.g.
                        // "sum(amount)" gives "sum", and looks for columns like
                        // "sum(amount)_East"; only names actually present are renamed to the bare
                        // value.
                        String aggName = aggCol.toString().split("\\(")[0].trim();
                        String fullAggName = aggName + "(" + aggregateCol + ")";
                        for (String v : pivotValuesList) {
                            String oldCol = fullAggName + "_" + v;
                            String newCol = v;
                            if (Arrays.asList(result.columns()).contains(oldCol)) {
                                renameMap.put(oldCol, newCol);
                            }
                        }
                    } else {
                        for (String op : normalOps) {
                            String prefix = opToPrefix.get(op);
                            for (String v : pivotValuesList) {
                                // Spark's "East_Sum" becomes "Sum_East"; concat columns become the
                                // bare value, e.g. "East_Concat" becomes "East", which the
                                // truncation step below relies on.
                                String oldCol = v + "_" + prefix;
                                String newCol = op.equals("concat") ? v : prefix + "_" + v;
                                if (Arrays.asList(result.columns()).contains(oldCol)) {
                                    renameMap.put(oldCol, newCol);
                                }
                            }
                        }
                    }
                    result = applyRenameMap(result, renameMap);
                    logger.info("Rename applied, new columns");

                    if (normalOps.size() == 1) {
                        // For a single avg, min, max or count-style operation the bare value
                        // columns get their prefix now, e.g. "East" becomes "Avg_East"; sum,
                        // first, last and concat keep bare names at this point.
                        result = addPrefixForSingleAgg(result, normalOps.get(0), pivotValuesList, opToPrefix);
                    }

                    boolean needsCache = hasTotalRow || hasPercentRow || hasPercentCol || hasTotalCol || addedSum || !retainSpecialChars;
                    logger.info("needsCache determined: {}", needsCache);

                    // Percentages read the pivoted result more than once (grand totals, join,
                    // union), so it is persisted; it is released only after the next nodes have
                    // run.
                    if (needsCache && (hasPercentRow || hasPercentCol)) {
                        result = result.persist(StorageLevel.MEMORY_AND_DISK());
                        persistedResult = result;
                        didPersist = true;
                    }

                    if (normalOps.contains("concat") && maxConcatLength > 0) {
                        Map<String, Column> transformMap = new HashMap<>();
                        String concatPrefix = "";
                        for (String v : pivotValuesList) {
                            // Concat columns carry no prefix after renaming, so the bare pivot
                            // value is the column name.
                            String colName = concatPrefix + v;
                            if (Arrays.asList(result.columns()).contains(colName)) {
                                // substring is 1-based, so positions 1 to maxConcatLength keep the
                                // first maxConcatLength characters; the warning is logged for each
                                // present concat column whether or not it was actually cut.
                                transformMap.put(colName, functions.substring(functions.col(colName), 1, maxConcatLength).as(colName));
                                logger.warn("Concatenated string in column {} truncated to {} characters.", colName, maxConcatLength);
                            }
                        }
                        result = applyTransformMap(result, transformMap);
                    }

                    String totalSumCol = null;
                    boolean hasSumInOps = normalOps.contains("sum");
                    // Example: ["sum"] reads "East"; ["sum","avg"] or ["avg"] plus a helper sum
                    // reads "Sum_East". Values with no matching column are skipped.
                    String sumPrefix = (normalOps.size() == 1 && hasSumInOps) ? "" : "Sum_";

                    Set<String> resultCols = new HashSet<>(Arrays.asList(result.columns()));
                    // Recorded before percentage columns are added, so it names exactly the
                    // per-pivot sum columns that a helper sum may later drop.
                    List<String> sumColNames = pivotValuesList.stream()
                            .map(v -> sumPrefix + v)
                            .filter(resultCols::contains)
                            .collect(Collectors.toList());

                    if (hasTotalCol) {
                        logger.info("Computing total column");
                        // Group totals come from the original rows, not from the pivot cells, and
                        // are joined back on the grouping column names; with caseInsensitive both
                        // sides use the same lowercased keys.
                        Dataset<Row> totalDF = df.groupBy(groupColumns)
                                .agg(functions.sum(functions.col(aggregateCol)).as("Total"));
                        result = result.join(totalDF, groupingCols, "left");
                        totalSumCol = "Total";
                    } else if (needsSum) {
                        logger.info("Computing temp group total for percentages");
                        Dataset<Row> tempTotalDF = df.groupBy(groupColumns)
                                .agg(functions.sum(functions.col(aggregateCol)).as("temp_group_total"));
                        result = result.join(tempTotalDF, groupingCols, "left");
                        totalSumCol = "temp_group_total";
                    }

                    if (hasPercentRow && result != null && !isStringAgg && totalSumCol != null) {
                        logger.info("Computing row percentages");
                        Map<String, Column> percentMap = new HashMap<>();
                        for (String v : pivotValuesList) {
                            String sumColName = sumPrefix + v;
                            String percentColName = "XRow_" + v;
                            if (Arrays.asList(result.columns()).contains(sumColName) && Arrays.asList(result.columns()).contains(totalSumCol)) {
                                // Example: East sum 30 in a group totalling 120 gives XRow_East =
                                // 30 / 120 * 100 = 25. A null cell gives a null percentage. The
                                // new columns are placed ahead of the existing ones in HashMap
                                // order.
                                percentMap.put(percentColName, functions.col(sumColName).divide(functions.col(totalSumCol)).multiply(functions.lit(100)).as(percentColName));
                            }
                        }
                        result = applyTransformMap(result, percentMap);
                        logger.info("Row percentages added for {} columns", percentMap.size());
                    }

                    if (hasPercentCol && result != null && !isStringAgg) {
                        logger.info("Computing column percentages");
                        Map<String, Column> grandAggMap = new HashMap<>();
                        Map<String, String> grandNameMap = new HashMap<>();
                        for (String v : pivotValuesList) {
                            String sumColName = sumPrefix + v;
                            if (Arrays.asList(result.columns()).contains(sumColName)) {
                                String grandName = sumColName + "_grand";
                                // Sums each per-pivot sum column over every group, giving a
                                // single-row dataset of column totals.
                                grandAggMap.put(grandName, functions.sum(functions.col(sumColName)).as(grandName));
                                grandNameMap.put(sumColName, grandName);
                            }
                        }
                        if (!grandAggMap.isEmpty()) {
                            List<Column> grandAggCols = new ArrayList<>(grandAggMap.values());
                            if (grandAggCols.isEmpty()) {
                                logger.error("No grand agg columns available");
                                throw new Exception("No columns available for column percentage calculation");
                            }
                            Column firstAgg = grandAggCols.get(0);
                            Column[] restAgg = grandAggCols.size() > 1 ? grandAggCols.subList(1, grandAggCols.size()).toArray(new Column[0]) : new Column[0];
                            Dataset<Row> grandTotalsDF = restAgg.length > 0 ? result.agg(firstAgg, restAgg) : result.agg(firstAgg);

                            // Attach the single-row column totals to every row
                            result = result.crossJoin(functions.broadcast(grandTotalsDF));

                            Map<String, Column> percentMap = new HashMap<>();
                            List<String> grandCols = new ArrayList<>(grandNameMap.values());
                            for (String v : pivotValuesList) {
                                String sumColName = sumPrefix + v;
                                String grandName = grandNameMap.get(sumColName);
                                String percentColName = "XCol_" + v;
                                if (grandName != null) {
                                    // Example: East is 30 in this group and 90 over all groups, so
                                    // XCol_East = 30 / 90 * 100, about 33.3.
                                    percentMap.put(percentColName, functions.col(sumColName).divide(functions.col(grandName)).multiply(functions.lit(100)).as(percentColName));
                                }
                            }
                            result = applyTransformMap(result, percentMap);
                            logger.info("Column percentages added for {} columns", percentMap.size());
                            // The helper grand columns exist only for the division and leave the
                            // result once the percentages are computed.
                            result = result.drop(grandCols.toArray(new String[0]));
                        }
                    }

                    // When sum was added only as a helper, its per-pivot columns and the temporary
                    // group total are dropped, after the total row when one is requested. "Total"
                    // stays when total_col was requested.
                    if (addedSum && result != null && !hasTotalRow) {
                        // When a total row follows, this drop is skipped and the helper sums are
                        // removed after the union instead, because the total row needs them for
                        // its own percentages.
                        List<String> dropCols = new ArrayList<>(sumColNames);
                        if (!dropCols.isEmpty() && totalSumCol != null && !hasTotalCol) dropCols.add(totalSumCol);
                        if (!dropCols.isEmpty()) result = result.drop(dropCols.toArray(new String[0]));
                    } else if (!hasTotalCol && totalSumCol != null) result = result.drop(totalSumCol);

                    // For a single sum, first or last operation, a prefix is added only when other
                    // columns sit beside the values, e.g. "Sum_East" next to "XRow_East".
                    boolean hasSpecialExceptTotalRow = hasPercentRow || hasPercentCol || hasTotalCol;
                    if (normalOps.size() == 1) {
                        result = addConditionalPrefixForSingleAgg(result, normalOps.get(0), pivotValuesList, opToPrefix, hasSpecialExceptTotalRow);
                    }

                    if (hasTotalRow) {
                        logger.info("Computing and adding total row");
                        Map<String, Column> grandAggMap = new HashMap<>();
                        for (String colName : result.columns()) {
                            if (!groupingSet.contains(colName)) {
                                grandAggMap.put(colName, functions.sum(functions.col(colName)).as(colName));
                            }
                        }
                        List<Column> aggColsList = new ArrayList<>(grandAggMap.values());
                        // Thrown when the result holds only grouping columns, leaving nothing to
                        // add up.
                        if (aggColsList.isEmpty()) {
                            logger.error("No agg columns for total row");
                            throw new Exception("No columns available for total row aggregation");
                        }
                        Column firstAgg = aggColsList.get(0);
                        Column[] restAgg = aggColsList.size() > 1 ? aggColsList.subList(1, aggColsList.size()).toArray(new Column[0]) : new Column[0];

                        List<Column> totalCols = new ArrayList<>();
                        for (String c : result.columns()) {
                            if (!groupingSet.contains(c)) totalCols.add(functions.sum(functions.col(c)).as(c));
                        }
                        // A select made only of aggregate expressions yields exactly one row: the
                        // column-wise sums of the current result, including percentage columns
                        // that are overwritten below.
                        Dataset<Row> pivotedTotal = result.select(totalCols.toArray(new Column[0]));

                        if (normalOps.size() == 1) {
                            // The same prefix helpers run on the total row; they only rename bare
                            // value columns still present and log the others.
                            pivotedTotal = addPrefixForSingleAgg(pivotedTotal, normalOps.get(0), pivotValuesList, opToPrefix);
                            pivotedTotal = addConditionalPrefixForSingleAgg(pivotedTotal, normalOps.get(0), pivotValuesList, opToPrefix, hasSpecialExceptTotalRow);
                        }

                        if (normalOps.contains("concat") && maxConcatLength > 0) {
                            Map<String, Column> transformMap = new HashMap<>();
                            String concatPrefix = "";
                            for (String v : pivotValuesList) {
                                String colName = concatPrefix + v;
                                if (Arrays.asList(pivotedTotal.columns()).contains(colName)) {
                                    transformMap.put(colName, functions.substring(functions.col(colName), 1, maxConcatLength).as(colName));
                                    logger.warn("Concatenated string in total row column {} truncated to {} characters.", colName, maxConcatLength);
                                }
                            }
                            pivotedTotal = applyTransformMap(pivotedTotal, transformMap);
                        }

                        String totalSumColForTotalRow = null;
                        if (hasPercentRow && pivotedTotal != null && !isStringAgg) {
                            // With total_col, the total row's "Total" already holds the sum of all
                            // group totals, so it serves as denominator; otherwise the overall
                            // input sum is joined in.
                            if (hasTotalCol) totalSumColForTotalRow = "Total";
                            else {
                                Dataset<Row> overallDF = df.agg(functions.sum(functions.col(aggregateCol)).as("overall_total"));
                                pivotedTotal = pivotedTotal.crossJoin(overallDF);
                                totalSumColForTotalRow = "overall_total";
                            }

                            boolean hasSumInOpsLocal = normalOps.contains("sum");
                            // Always "Sum_" here, because by now even a single sum operation has
                            // been prefixed, as row percentages set the conditional prefix.
                            String sumPrefixLocal = "Sum_";

                            Map<String, Column> percentMap = new HashMap<>();
                            for (String v : pivotValuesList) {
                                String sumColName = sumPrefixLocal + v;
                                String percentColName = "XRow_" + v;
                                if (Arrays.asList(pivotedTotal.columns()).contains(sumColName) && Arrays.asList(pivotedTotal.columns()).contains(totalSumColForTotalRow)) {
                                    percentMap.put(percentColName, functions.col(sumColName).divide(functions.col(totalSumColForTotalRow)).multiply(functions.lit(100)).as(percentColName));
                                }
                            }
                            pivotedTotal = applyTransformMap(pivotedTotal, percentMap);

                            // The overall sum was only a denominator and would break the column
                            // alignment of the union.
                            if (!hasTotalCol) pivotedTotal = pivotedTotal.drop(totalSumColForTotalRow);
                        }

                        if (hasPercentCol && pivotedTotal != null && !isStringAgg) {
                            Map<String, Column> percentMap = new HashMap<>();
                            boolean hasSumInOpsLocal = normalOps.contains("sum");
                            String sumPrefixLocal = (normalOps.size() == 1 && hasSumInOpsLocal) ? "" : "Sum_";

                            // In the total row each column percentage is 100 by definition
                            for (String v : pivotValuesList) {
                                String percentColName = "XCol_" + v;
                                // One XCol column is written for every pivot value; any that the
                                // result does not have are dropped by the aligning select below.
                                percentMap.put(percentColName, functions.lit(100.0).as(percentColName));
                            }
                            pivotedTotal = applyTransformMap(pivotedTotal, percentMap);
                        }

                        Map<String, String> totalCleanMap = new HashMap<>();
                        if (!retainSpecialChars) {
                            // The result itself is cleaned only at the end, so the cleaned total
                            // row names are mapped back through totalCleanMap when aligning
                            // columns.
                            totalCleanMap = buildCleanRenameMap(pivotedTotal.columns(), groupingCols);
                            pivotedTotal = applyRenameMap(pivotedTotal, totalCleanMap);
                        }

                        Map<String, Column> groupTransform = new HashMap<>();
                        for (String gc : groupingCols) {
                            // The grouping columns do not exist in the single-row total, so they
                            // are added as the literal "Total", placed first by applyTransformMap.
                            groupTransform.put(gc, functions.lit("Total").as(gc));
                        }
                        pivotedTotal = applyTransformMap(pivotedTotal, groupTransform);

                        // Align the total row's column order with the result before the union
                        List<Column> selectCols = new ArrayList<>();
                        for (String gc : groupingCols) {
                            selectCols.add(functions.col(gc));
                        }
                        for (String c : result.columns()) {
                            if (!groupingSet.contains(c)) {
                                // Looks up each result column under its cleaned name in the total
                                // row, so both sides have the same columns in the same order.
                                selectCols.add(functions.col(totalCleanMap.getOrDefault(c, c)));
                            }
                        }
                        pivotedTotal = pivotedTotal.select(selectCols.toArray(new Column[0]));

                        // union pairs columns by position and keeps the result's column names.
                        result = result.union(pivotedTotal);
                        // Helper sums that were kept for the total row are dropped now; names that
                        // are absent are ignored by drop.
                        if (addedSum) result = result.drop(pivotValuesList.stream().map(v -> "Sum_" + v).toArray(String[]::new));
                        logger.info("Total row union applied");
                    }
                }


            if (!retainSpecialChars && result != null) {
                // Grouping columns are excluded from cleaning, so join keys and user-facing
                // grouping names keep their exact spelling.
                Map<String, String> cleanMap = buildCleanRenameMap(result.columns(), groupingCols);
                result = applyRenameMap(result, cleanMap);
            }


            // Inference runs only while no output columns are set; once filled, later runs keep
            // these names and types even if the result changes.
            boolean shouldUpdateSchema = (outputColNames == null || outputColNames.length == 0);
            if (shouldUpdateSchema && result != null) {
                logger.info("Inferring output schema from result");
                StructType sch = result.schema();
                List<String> names = Arrays.asList(sch.fieldNames());
                List<FireSchema.Type> types = new ArrayList<>();
                for (StructField f : sch.fields()) {
                    types.add(mapToFireType(f.dataType()));
                }
                // Inferred columns carry no format, so each entry is null.
                List<String> formats = new ArrayList<>(Collections.nCopies(names.size(), null));
                outputColNames = names.toArray(new String[0]);
                outputColTypes = types.toArray(new FireSchema.Type[0]);
                outputColFormats = formats.toArray(new String[0]);
            }

            // In local synchronous runs only the first 20 rows are passed on.
            if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && result != null) result = result.limit(20);
            if (result == null) {
                logger.error("Result is null after processing");
                throw new Exception("Result is null");
            }

            passDataFrameToNextNodesAndExecute(jobContext, result);

            // Released only after downstream nodes ran, since they read the persisted data; false
            // means the call does not wait for the blocks to be freed.
            if (didPersist) persistedResult.unpersist(false);
            logger.info("DataFrame passed to next nodes");
        } catch (Exception e) {
            logger.error("Error executing NodePivotAdvance", e);
            throw e;
        }
        logger.info("NodePivotAdvance execution completed");
    }

    // Recovers the pivot values from the column names Spark generated for the aggregation
    private List<String> parsePivotValues(String[] columns, List<String> normalOps, Map<String, String> opToPrefix, Set<String> groupingSet) {
        // Single aggregation: Spark names each column by its value alone, so every non-grouping
        // column is a value. Several aggregations: "East_Sum" gives "East". The set removes
        // duplicates across operations, and the list is sorted for a stable order.
        Set<String> values = new HashSet<>();
        if (normalOps.size() == 1) {
            for (String c : columns) {
                if (!groupingSet.contains(c)) values.add(c);
            }
        } else {
            for (String c : columns) {
                for (String op : normalOps) {
                    String prefix = opToPrefix.get(op);
                    if (c.endsWith("_" + prefix)) {
                        // Example: "East_CountDistinct" has length 18 and the prefix 13, so
                        // substring(0, 18 - 13 - 1) gives "East".
                        String v = c.substring(0, c.length() - prefix.length() - 1);
                        values.add(v);
                    }
                }
            }
        }
        List<String> list = new ArrayList<>(values);
        list.sort(String::compareTo);
        return list;
    }

    /**
     * Keeps every column in place and only aliases the names found in the map; keys that match no
     * column have no effect, and an empty map returns the input.
     */
    private Dataset<Row> applyRenameMap(Dataset<Row> ds, Map<String, String> renameMap) {
        if (renameMap.isEmpty()) return ds;
        List<Column> newCols = new ArrayList<>();
        for (String colName : ds.columns()) {
            if (renameMap.containsKey(colName)) {
                newCols.add(functions.col(colName).as(renameMap.get(colName)));
            } else {
                newCols.add(functions.col(colName));
            }
        }
        return ds.select(newCols.toArray(new Column[0]));
    }

    // Transformed columns come first, followed by the untouched remaining columns
    private Dataset<Row> applyTransformMap(Dataset<Row> ds, Map<String, Column> transformMap) {
        if (transformMap.isEmpty()) return ds;
        List<Column> newCols = new ArrayList<>();
        Set<String> transformed = new HashSet<>();
        // Iteration follows HashMap order, so the relative order of transformed columns is not
        // fixed; a key naming an existing column replaces it and moves it to the front.
        for (Map.Entry<String, Column> entry : transformMap.entrySet()) {
            newCols.add(entry.getValue());
            transformed.add(entry.getKey());
        }
        for (String colName : ds.columns()) {
            if (!transformed.contains(colName)) {
                newCols.add(functions.col(colName));
            }
        }
        return ds.select(newCols.toArray(new Column[0]));
    }

    /**
     * Grouping columns keep their names. In other columns symbols turn into "_", runs of "_"
     * collapse and leading or trailing "_" are removed, e.g. "Sum_New York" becomes "Sum_New_York". A name that cleans to "" gets "column_" plus the
     * current time in milliseconds. Only changed names enter the map.
     */
    private Map<String, String> buildCleanRenameMap(String[] columns, String[] groupingCols) {
        // Grouping columns are left out so their names always match the grouping keys used in
        // joins and selects.
        Set<String> groupingSet = new HashSet<>(Arrays.asList(groupingCols));
        Map<String, String> cleanMap = new HashMap<>();
        for (String oldName : columns) {
            if (!groupingSet.contains(oldName)) {
                String cleaned = oldName.trim()
                        .replaceAll("[^a-zA-Z0-9_]", "_")
                        .replace(" ", "_")
                        .replace("#", "_")
                        .replaceAll("_+", "_")
                        .replaceAll("^_+|_+$", "");
                if (cleaned.isEmpty()) {
                    cleaned = "column_" + System.currentTimeMillis();
                    logger.warn("Generated new column name: {}", cleaned);
                }
                // Names already clean produce no entry, so applyRenameMap leaves them as they are.
                if (!oldName.equals(cleaned)) {
                    cleanMap.put(oldName, cleaned);
                }
            }
        }
        return cleanMap;
    }

    /**
     * Prefixes bare value columns for operations whose single-aggregation names would otherwise
     * hide what they hold, e.g. min turns "East" into "Min_East"; sum, first, last and concat are
     * left to the conditional helper or stay bare. Missing columns are logged, not treated as
     * errors.
     */
    private Dataset<Row> addPrefixForSingleAgg(Dataset<Row> ds, String op, List<String> pivotValuesList, Map<String, String> opToPrefix) {
        Set<String> prefixOps = new HashSet<>(Arrays.asList("avg", "min", "max", "count", "count_distinct", "count_with_nulls", "count_distinct_with_nulls"));
        if (!prefixOps.contains(op)) return ds;
        String prefix = opToPrefix.get(op);
        Map<String, String> renameMap = new HashMap<>();
        Set<String> currentCols = new HashSet<>(Arrays.asList(ds.columns()));
        for (String v : pivotValuesList) {
            String oldCol = v;
            if (currentCols.contains(oldCol)) {
                String newCol = prefix + "_" + v;
                renameMap.put(oldCol, newCol);
            } else {
                logger.warn("Column {} not found for adding prefix in single agg", oldCol);
            }
        }
        return applyRenameMap(ds, renameMap);
    }

    /**
     * Adds the sum, first or last prefix only when percentage or total columns sit beside the
     * values; a plain single sum therefore keeps bare value names. Concat is never prefixed here.
     */
    private Dataset<Row> addConditionalPrefixForSingleAgg(Dataset<Row> ds, String op, List<String> pivotValuesList, Map<String, String> opToPrefix, boolean hasSpecialExceptTotalRow) {
        if (!hasSpecialExceptTotalRow) return ds;
        Set<String> conditionalPrefixOps = new HashSet<>(Arrays.asList("sum", "first", "last"));
        if (!conditionalPrefixOps.contains(op)) return ds;
        String prefix = opToPrefix.get(op);
        Map<String, String> renameMap = new HashMap<>();
        Set<String> currentCols = new HashSet<>(Arrays.asList(ds.columns()));
        for (String v : pivotValuesList) {
            String oldCol = v;
            if (currentCols.contains(oldCol)) {
                String newCol = prefix + "_" + v;
                renameMap.put(oldCol, newCol);
            } else {
                logger.warn("Column {} not found for conditional prefix in single agg", oldCol);
            }
        }
        return applyRenameMap(ds, renameMap);
    }

    /**
     * Matches Spark's type name strings; any other type, such as short, byte or decimal, is
     * reported as STRING.
     */
    private FireSchema.Type mapToFireType(DataType dt) {
        String typeName = dt.typeName();
        switch (typeName) {
            case "string": return FireSchema.Type.STRING;
            case "integer": return FireSchema.Type.INTEGER;
            case "long": return FireSchema.Type.LONG;
            case "double": return FireSchema.Type.DOUBLE;
            case "float": return FireSchema.Type.FLOAT;
            case "boolean": return FireSchema.Type.BOOLEAN;
            case "date": return FireSchema.Type.DATE;
            case "timestamp": return FireSchema.Type.TIMESTAMP;
            default: return FireSchema.Type.STRING;
        }
    }
}
