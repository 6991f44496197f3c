/*
 * Joins a "Left" and a "Right" Spark input either row by row on position or on listed key columns,
 * and gives each wired output anchor its own result: a left or right anti join, an inner join, or
 * a left, right or full outer join. execute first selects, renames, casts and drops columns on
 * each side. It then gives clashing right-side names a "Right_" prefix, computes only the joins
 * whose anchors have edges, cleans up each result and passes the frames on. Key values are
 * compared as trimmed strings, and casts on key columns wait until after the join so they cannot
 * change the comparison. The name and cast maps built in preprocessing feed every later step, so
 * preprocessing runs before conflict resolution, which runs before the joins;
 * getOutputSchemaForEdgeIdx applies the same rules to FireSchema metadata to predict each edge's
 * columns.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Edge;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.Window;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructType;

/**
 * Configuration is held in the public fields below; the methods of this class read them but never
 * assign them.
 */
public class NodeJoin extends NodeETL implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(NodeJoin.class);


    /**
     * execute treats null as "Position". "Specific Fields" in any letter case selects the key
     * join, and any other value also does so when both key arrays are non-empty. Example: joinBy
     * "Keys" with keys {"id"} and {"cust_id"} joins on keys, while "position" ignores the key
     * arrays.
     */
    public String joinBy; // {Position, Specific Fields}
    /**
     * Paired by index with rightTableJoinColumn and matched against original input column names;
     * execute rejects arrays of different lengths in key mode. Its length also decides how keys
     * are normalized: with more than one entry, null and blank values are turned into marker
     * strings.
     */
    public String[] leftTableJoinColumn; // relevant if joinBy == Specific Fields
    /**
     * Entry i is compared with leftTableJoinColumn[i], and the conditions for all pairs are
     * combined with AND.
     */
    public String[] rightTableJoinColumn; // relevant if joinBy == Specific Fields

    /**
     * Entry i of a select array pairs with entry i of the matching rename and data type arrays.
     * Selected names absent from the input are skipped, and rename or type entries that are past
     * the end of their array, null or blank are ignored.
     */
    public String[] selectLeftFields;
    public String[] renameLeftFields;
    /**
     * Spark type names passed to Column.cast; non-key columns are cast before the join, key
     * columns only after it.
     */
    public String[] dataTypeLeftFields;
    public String[] selectRightFields;
    public String[] renameRightFields;
    public String[] dataTypeRightFields;

    public String[] outputColNames = new String[0];
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
    public String[] outputColFormats = new String[0];

    /**
     * When false, the inner join output and its predicted schema keep only columns named in the
     * select arrays; when true, all other columns follow them in their existing order. Outer and
     * anti joins do not read it.
     */
    public boolean inputPropagateSchema = true;

    /**
     * Original column names, trimmed before use. A name listed here that is also a join key
     * survives preprocessing so the join can still use it, and it is taken out of the join result
     * afterwards.
     */
    public String[] dropLeftFields = null;
    public String[] dropRightFields = null;

    /**
     * Markers put in place of null and blank values in keys of more than one column, so null
     * equals null and blank equals blank in the comparison; post-processing turns any string value
     * equal to one of them back into null or an empty string.
     */
    private static final String NULL_KEY = "__NULL__";
    private static final String EMPTY_KEY = "__EMPTY__";
    
    public NodeJoin() { super(); }

    public NodeJoin(int id, String name) { super(id, name); }

    /**
     * Builds the value a key is compared on: the column cast to string and trimmed, so an integer
     * 42 on one side matches " 42 " on the other. With a single key column a null stays null and
     * never matches anything. With several, null becomes NULL_KEY and a value empty after trimming
     * becomes EMPTY_KEY, so rows with null in the same key position do match. The mode depends on
     * leftTableJoinColumn only, and the result is used only in join conditions and temporary key
     * columns.
     */
    private Column buildNormalizedJoinKey(Column originalCol) {
        Column stringCol = originalCol.cast(DataTypes.StringType);
        Column trimmed = functions.trim(stringCol);

        if (leftTableJoinColumn != null && leftTableJoinColumn.length > 1) {
            return functions.when(stringCol.isNull(), functions.lit(NULL_KEY))
                    .when(trimmed.equalTo(""), functions.lit(EMPTY_KEY))
                    .otherwise(trimmed);
        }

        return trimmed;
    }


    /**
     * Casts to castType, a Spark SQL type name such as "int". A non-null value that cannot be
     * converted comes out as a null of that type and nulls stay null, so the column has type
     * castType either way. Example: "abc" cast to int gives null, "12" gives 12.
     */
    private Column applySafeCast(Column currentCol, String castType) {
        Column attemptedCast = currentCol.cast(castType);
        Column nullLiteral = functions.lit(null).cast(castType);
        return functions.when(attemptedCast.isNull().and(currentCol.isNotNull()), nullLiteral)
                .otherwise(attemptedCast);
    }

    /**
     * Returns desiredName unless a live column already has it; on a clash the original name is
     * kept and a warning is logged, worded differently for join keys. Example: renaming "a" to "b"
     * while "b" exists keeps "a". Callers remove the column's own name from existingNames first,
     * so renaming a column to its current name is not a clash.
     */
    private String resolveRenameConflict(String desiredName, Set<String> existingNames, String originalName, boolean isJoinColumn) {
        if (!existingNames.contains(desiredName)) return desiredName;
        if (isJoinColumn) {
            log.warn("Rename conflict for join column '" + originalName + "' -> '" + desiredName + "'; keeping original name to preserve join.");
            return originalName;
        } else {
            log.warn("Rename conflict: requested '" + originalName + "' -> '" + desiredName + "' exists; keeping original name.");
            return originalName;
        }
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        // Only the first frame attached to each of the "Left" and "Right" inputs is used.
        Dataset<Row> leftDF = this.dataFrames.get("Left").get(0).dataFrame;
        Dataset<Row> rightDF = this.dataFrames.get("Right").get(0).dataFrame;

        // A null frame on either input stops the node before any Spark work is set up.
        if (leftDF == null || rightDF == null)
            throw new RuntimeException("Both left and right DataFrames are required.");

        // Get all outgoing edges
        ArrayList<Edge> outputEdges = jobContext.workflow.getEdges(this);

        // Check which edges are connected (for expensive join types)
        String anchorLeftAnti = null;
        String anchorInner = null;
        String anchorRightAnti = null;
        String anchorLeftOuter = null;
        String anchorRightOuter = null;
        String anchorFullOuter = null;
        // Records which join outputs have an outgoing edge. Edges with a null or unrecognized
        // anchor are ignored, several edges on one anchor count once, and "Left" and "Right" are
        // accepted as names for the two anti joins. The lowercase values stored here later name
        // the outputs passed on.
        for (Edge edge : outputEdges) {
            String joinType = edge.sourceAnchor;
            if (joinType == null) continue;

            if (joinType.equalsIgnoreCase("LeftAnti") || joinType.equalsIgnoreCase("Left")) {
                anchorLeftAnti = "leftanti"; // Normalize for consistency
            } else if (joinType.equalsIgnoreCase("LeftOuter")) {
                anchorLeftOuter = "leftouter";
            } else if (joinType.equalsIgnoreCase("Join")) {
                anchorInner = "join";
            } else if (joinType.equalsIgnoreCase("RightAnti") || joinType.equalsIgnoreCase("Right")) {
                anchorRightAnti = "rightanti"; // Normalize for consistency
            } else if (joinType.equalsIgnoreCase("RightOuter")) {
                anchorRightOuter = "rightouter";
            } else if (joinType.equalsIgnoreCase("FullOuter")) {
                anchorFullOuter = "fullouter";
            }
        }

        // Whitespace around joinBy is ignored.
        final String by = (joinBy == null) ? "Position" : joinBy.trim();
        boolean hasJoinColumns = (leftTableJoinColumn != null && rightTableJoinColumn != null
                && leftTableJoinColumn.length > 0 && rightTableJoinColumn.length > 0);
        // Example: joinBy null with both key arrays set still joins by position, because null
        // becomes "Position" and "Position" always means a position join.
        final boolean isSpecific = "Specific Fields".equalsIgnoreCase(by) || (!"Position".equalsIgnoreCase(by) && hasJoinColumns);

        // --- 1. PREPROCESS BOTH INPUT DATAFRAMES (SELECT/RENAME/CAST) ---
        Set<String> joinKeyOriginalNames = new HashSet<>();
        if (isSpecific) {
            // Key mode needs one right key per left key, checked before any Spark work. Left and
            // right key names go into one set, so a column whose name is a key on either side is
            // treated as a key on both: it is never dropped in preprocessing and its cast waits
            // until after the join.
            if (leftTableJoinColumn.length != rightTableJoinColumn.length)
                throw new RuntimeException("leftTableJoinColumn and rightTableJoinColumn must have the same length.");
            Arrays.stream(leftTableJoinColumn).filter(Objects::nonNull).forEach(joinKeyOriginalNames::add);
            Arrays.stream(rightTableJoinColumn).filter(Objects::nonNull).forEach(joinKeyOriginalNames::add);
        }
        
        // Filled by preprocessDataFrame. Each FinalNames map takes a kept original column to its
        // output name, and each JoinKeyCasts map takes a key column's output name to the cast it
        // still needs.
        final Map<String, String> leftFinalNames = new HashMap<>();
        final Map<String, String> rightFinalNames = new HashMap<>();
        final Map<String, String> leftJoinKeyCasts = new HashMap<>();
        final Map<String, String> rightJoinKeyCasts = new HashMap<>();

        // Both sides share joinKeyOriginalNames; the last argument only changes log text.
        final Dataset<Row> processedLeft = preprocessDataFrame(leftDF, selectLeftFields, renameLeftFields,
                dataTypeLeftFields, dropLeftFields, joinKeyOriginalNames,
                leftFinalNames, leftJoinKeyCasts, true);

        // After this, resolveColumnConflicts renames clashing right columns and rewrites
        // rightFinalNames and rightJoinKeyCasts in place to match, while the left frame is used
        // exactly as processed.
        final Dataset<Row> processedRight = preprocessDataFrame(rightDF, selectRightFields, renameRightFields,
                dataTypeRightFields, dropRightFields, joinKeyOriginalNames,
                rightFinalNames, rightJoinKeyCasts, false);

        // --- 2. RESOLVE COLUMN NAME CONFLICTS BETWEEN LEFT AND RIGHT ---
        final Dataset<Row> finalRight = resolveColumnConflicts(processedLeft, processedRight,
            dropLeftFields, dropRightFields,
            leftFinalNames, rightFinalNames,
            rightJoinKeyCasts, joinKeyOriginalNames);
        
        // The processedLeft is now considered final.
        final Dataset<Row> finalLeft = processedLeft;


        // --- 3. COMPUTE ONLY NEEDED DATAFRAMES ---
        Dataset<Row> dfLeftAnti = null;
        Dataset<Row> dfInner = null;
        Dataset<Row> dfRightAnti = null;
        Dataset<Row> dfLeftOuter = null;
        Dataset<Row> dfRightOuter = null;
        Dataset<Row> dfFullOuter = null;
        // Each join is built only when its anchor has an edge, so an unwired output costs no Spark
        // work and its frame stays null.
        boolean computeLeftAnti = (anchorLeftAnti != null);
        boolean computeInner = (anchorInner != null);
        boolean computeRightAnti = (anchorRightAnti != null);
        boolean computeLeftOuterJoin = (anchorLeftOuter != null);
        boolean computeRightOuterJoin = (anchorRightOuter != null);
        boolean computeFullOuterJoin = (anchorFullOuter != null);

        // The log reports only the inner and the two anti outputs, not the outer joins.
        log.info(String.format("Edge Availability - LeftAnti(0): %b, Inner(1): %b, RightAnti(2): %b",
                computeLeftAnti, computeInner, computeRightAnti));

        // Compute inner join only if needed
        if (computeInner) {
            log.info("Computing Inner Join.");
            // Every joined result goes through postProcessInnerJoin, and only the inner join
            // passes true, which turns on ordering columns by selection. postProcessInnerJoin
            // works on copies of the right-side maps, so each join starts from the same names.
            final Dataset<Row> rawInner = computeInnerJoin(jobContext, finalLeft, finalRight, isSpecific, leftFinalNames, rightFinalNames);
            dfInner = postProcessInnerJoin(rawInner, isSpecific,
                    dropLeftFields, dropRightFields,
                    selectLeftFields, selectRightFields,
                    renameRightFields, leftFinalNames,
                    rightFinalNames, leftJoinKeyCasts,
                    rightJoinKeyCasts, true);
        }
        if (computeLeftOuterJoin) {
            // The left outer join has its own method, which keeps the left row order and puts key
            // columns first.
            final Dataset<Row> raw = computeLeftOuterJoin(jobContext, finalLeft, finalRight, isSpecific, leftFinalNames, rightFinalNames);
            dfLeftOuter = postProcessInnerJoin(raw, isSpecific, dropLeftFields, dropRightFields, selectLeftFields, selectRightFields, renameRightFields, leftFinalNames, rightFinalNames, leftJoinKeyCasts, rightJoinKeyCasts, false);
        }
        if (computeRightOuterJoin) {
            // Right and full outer joins share computeOuterJoin, which applies no row ordering.
            final Dataset<Row> raw = computeOuterJoin(jobContext, finalLeft, finalRight, isSpecific, leftFinalNames, rightFinalNames, "right_outer");
            dfRightOuter = postProcessInnerJoin(raw, isSpecific, dropLeftFields, dropRightFields, selectLeftFields, selectRightFields, renameRightFields, leftFinalNames, rightFinalNames, leftJoinKeyCasts, rightJoinKeyCasts, false);
        }
        if (computeFullOuterJoin) {
            final Dataset<Row> raw = computeOuterJoin(jobContext, finalLeft, finalRight, isSpecific, leftFinalNames, rightFinalNames, "full_outer");
            dfFullOuter = postProcessInnerJoin(raw, isSpecific, dropLeftFields, dropRightFields, selectLeftFields, selectRightFields, renameRightFields, leftFinalNames, rightFinalNames, leftJoinKeyCasts, rightJoinKeyCasts, false);
        }

        // Compute anti joins only if needed (expensive)
        if (computeLeftAnti) {
            log.info("Computing Left Anti Join.");
            // Anti joins run on the raw leftDF and rightDF with the original key names, so no
            // select, rename, cast or drop applies. The output has the input's columns, which is
            // what getOutputSchemaForEdgeIdx returns for these anchors.
            dfLeftAnti = computeAntiJoin(jobContext, leftDF, rightDF, isSpecific, "left_anti");
        }

        if (computeRightAnti) {
            log.info("Computing Right Anti Join.");
            dfRightAnti = computeAntiJoin(jobContext, leftDF, rightDF, isSpecific, "right_anti");
        }

        // --- 4. PASS DATAFRAMES TO ALL OUTGOING NODES ---
        passDataFrameToNextNodes(jobContext, dfLeftAnti, dfInner, dfRightAnti, 
                                dfLeftOuter, dfRightOuter, dfFullOuter,
                                anchorLeftAnti != null ? anchorLeftAnti.toLowerCase() : "leftanti",
                                anchorInner != null ? anchorInner.toLowerCase() : "join",
                                anchorRightAnti != null ? anchorRightAnti.toLowerCase() : "rightanti",
                                anchorLeftOuter != null ? anchorLeftOuter.toLowerCase() : "leftouter",
                                anchorRightOuter != null ? anchorRightOuter.toLowerCase() : "rightouter",
                                anchorFullOuter != null ? anchorFullOuter.toLowerCase() : "fullouter");

        // --- 5. EXECUTE NEXT NODES ---
        // Pick the first available DataFrame to pass to executeNextNodes
        Dataset<Row> executionDf = null;
        // When several outputs are wired, the frame for executeNextNodes is picked in this order:
        // inner, left outer, right outer, full outer, left anti, right anti. It is null when no
        // recognized anchor has an edge.
        if (dfInner != null) {
            executionDf = dfInner;
        } else if (dfLeftOuter != null) {
            executionDf = dfLeftOuter;
        } else if (dfRightOuter != null) {
            executionDf = dfRightOuter;
        } else if (dfFullOuter != null) {
            executionDf = dfFullOuter;
        } else if (dfLeftAnti != null) {
            executionDf = dfLeftAnti;
        } else if (dfRightAnti != null) {
            executionDf = dfRightAnti;
        }
        executeNextNodes(jobContext, executionDf);
    }

    /**
     * Preprocesses a DataFrame by selecting, renaming, and casting columns.
     * Join keys are never type-cast here, so join comparisons stay compatible.
     */
    private Dataset<Row> preprocessDataFrame(Dataset<Row> df,
                                               String[] selectFields,
                                               String[] renameFields,
                                               String[] dataTypes,
                                               String[] dropFields,
                                               Set<String> joinKeyOriginalNames, // Names of columns to be used as join keys
                                               Map<String, String> finalNamesMap,
                                               Map<String, String> joinKeyCastsMap,
                                               boolean isLeft) {
            // Works in two passes. The loop over selectFields builds rename and cast maps in
            // selection order; then a loop over every input column applies them in input order, so
            // unselected columns pass through unchanged and the output keeps the input's column
            // order.
            String side = isLeft ? "left" : "right";
            log.info("Applying " + side + "-side selection, rename and cast transformations.");

            // Null and blank entries are ignored and names are trimmed, so " col " drops column
            // "col".
            Set<String> dropSet = new HashSet<>();
            if (dropFields != null) {
                for (String d : dropFields) {
                    if (d != null && !d.trim().isEmpty()) dropSet.add(d.trim());
                }
            }

            final Map<String, String> renameMap = new HashMap<>();
            final Map<String, String> castMap = new HashMap<>();

            if (selectFields != null) {
                // Holds the names this side will have after the renames decided so far, so a later
                // rename cannot take a name an earlier one already claimed.
                Set<String> currentColumns = new HashSet<>(Arrays.asList(df.columns()));
                for (int i = 0; i < selectFields.length; i++) {
                    String origCol = selectFields[i] != null ? selectFields[i].trim() : null;
                    // Names must match exactly after trimming; a selected name the frame lacks is
                    // skipped without error.
                    if (origCol == null || !Arrays.asList(df.columns()).contains(origCol)) continue;

                    boolean isJoinCol = joinKeyOriginalNames.contains(origCol);
                    // A key listed for drop is kept here because the join still needs it;
                    // post-processing removes it from the result.
                    if (dropSet.contains(origCol) && !isJoinCol) {
                        log.info("Skipping " + side + " column marked for drop: " + origCol);
                        continue;
                    }

                    String newName = origCol;
                    if (renameFields != null && i < renameFields.length && renameFields[i] != null && !renameFields[i].trim().isEmpty()) {
                        String desiredName = renameFields[i].trim();
                        // Names of non-key columns being dropped are free for reuse, and the
                        // column's own name is removed so renaming it to itself is not a clash.
                        // Example: columns a, b, c with c dropped: renaming a to c succeeds,
                        // renaming a to b keeps a.
                        Set<String> availableNames = new HashSet<>(currentColumns);
                        for (String col : currentColumns) {
                            if (dropSet.contains(col) && !joinKeyOriginalNames.contains(col)) {
                                availableNames.remove(col);
                            }
                        }
                        availableNames.remove(origCol);
                        newName = resolveRenameConflict(desiredName, availableNames, origCol, isJoinCol);
                        if (!newName.equals(origCol)) {
                            currentColumns.remove(origCol);
                            currentColumns.add(newName);
                        }
                    }

                    renameMap.put(origCol, newName);
                    // Casts are recorded for every selected column. For keys the type is also
                    // stored under the column's new name, because post-processing looks it up by
                    // its name in the joined frame. Example: key "id" renamed "cust_id" with type
                    // "int" gives joinKeyCastsMap {cust_id=int}, while the column itself stays
                    // uncast until after the join.
                    if (dataTypes != null && i < dataTypes.length && dataTypes[i] != null && !dataTypes[i].trim().isEmpty()) {
                        String castType = dataTypes[i].trim();
                        castMap.put(origCol, castType);
                        // Track cast type for join keys to be used in post-processing, but don't apply it here.
                        if (isJoinCol) {
                            joinKeyCastsMap.put(newName, castType);
                        }
                    }
                }
            }

            // Apply transformations to ALL columns
            List<Column> selectExprs = new ArrayList<>();
            // Every kept column, selected or not, gets an entry in finalNamesMap; dropped non-key
            // columns get none, so later getOrDefault lookups of a dropped name fall back to the
            // name itself.
            for (String origCol : df.columns()) {
                boolean isJoinCol = joinKeyOriginalNames.contains(origCol);
                if (dropSet.contains(origCol) && !isJoinCol) continue;

                String newName = renameMap.getOrDefault(origCol, origCol);
                String castType = castMap.get(origCol);

                Column currentCol = functions.col(origCol);

                // Only non-join columns are cast here; join key casts are applied in post-processing.
                if (castType != null && !isJoinCol) {
                    // Non-key casts happen here, so the join and every later step see the cast
                    // type; values that fail to convert become null through applySafeCast.
                    currentCol = applySafeCast(currentCol, castType);
                }

                selectExprs.add(currentCol.as(newName));
                finalNamesMap.put(origCol, newName);
            }

            // Empty only when every column was dropped or the frame has none; the input is then
            // returned as is instead of selecting zero columns.
            if (selectExprs.isEmpty()) {
                for (String col : df.columns()) {
                    if (!dropSet.contains(col) || joinKeyOriginalNames.contains(col)) {
                        finalNamesMap.putIfAbsent(col, col);
                    }
                }
                return df;
            }
            return df.select(selectExprs.toArray(new Column[0]));
        }
    
    /**
     * Resolves column name conflicts between the processed left and right dataframes.
     */
    private Dataset<Row> resolveColumnConflicts(Dataset<Row> processedLeft, Dataset<Row> processedRight,
                                               String[] dropLeftFields, String[] dropRightFields,
                                               Map<String, String> leftFinalNames, Map<String, String> rightFinalNames,
                                               Map<String, String> rightJoinKeyCasts,
                                               Set<String> joinKeyOriginalNames) {
        // A name present on both sides after preprocessing is a clash: the right column with that
        // name becomes "Right_" plus the name, and the left one keeps its name. Example: left [id,
        // name] and right [id, city] give right [Right_id, city]. Columns covered by a drop
        // request do not count, and key columns count even when listed for drop.
        log.info("Resolving column name conflicts between left and right datasets.");
        
        Set<String> leftFinalCols = new HashSet<>(Arrays.asList(processedLeft.columns()));
        Set<String> rightFinalCols = new HashSet<>(Arrays.asList(processedRight.columns()));
        
        Set<String> effectiveLeftCols = new HashSet<>(leftFinalCols);
        Set<String> effectiveRightCols = new HashSet<>(rightFinalCols);
        
        Set<String> leftDropSet = new HashSet<>();
        if (dropLeftFields != null) {
            for (String s : dropLeftFields) if (s != null) leftDropSet.add(s.trim());
        }
        Set<String> rightDropSet = new HashSet<>();
        if (dropRightFields != null) {
            for (String s : dropRightFields) if (s != null) rightDropSet.add(s.trim());
        }

        // Drop names are original names, mapped to final names first. Dropped non-key columns are
        // already gone from the processed frames, so a name can only be removed here when another
        // column was renamed to it.
        for (String dropCol : leftDropSet) {
            String finalDropCol = leftFinalNames.getOrDefault(dropCol, dropCol);
            if (effectiveLeftCols.contains(finalDropCol) && !joinKeyOriginalNames.contains(dropCol)) {
                effectiveLeftCols.remove(finalDropCol);
            }
        }
        for (String dropCol : rightDropSet) {
            String finalDropCol = rightFinalNames.getOrDefault(dropCol, dropCol);
            if (effectiveRightCols.contains(finalDropCol) && !joinKeyOriginalNames.contains(dropCol)) {
                effectiveRightCols.remove(finalDropCol);
            }
        }
        
        Set<String> conflictingColumns = new HashSet<>(effectiveLeftCols);
        conflictingColumns.retainAll(effectiveRightCols);
        log.info("Conflicting columns identified: " + conflictingColumns);

        List<Column> finalRightSelectExprs = new ArrayList<>();
        Map<String, String> tempRightNameUpdates = new HashMap<>();

        for (String col : processedRight.columns()) {
            final String finalCol = col;
            // Repeats the drop test for this one column; a clashing column that a drop request
            // covers keeps its name.
            boolean willBeDropped = rightDropSet.stream()
                .anyMatch(drop -> {
                    String finalDropCol = rightFinalNames.getOrDefault(drop, drop);
                    return finalDropCol.equals(finalCol) && !joinKeyOriginalNames.contains(drop);
                });
            
            if (conflictingColumns.contains(col) && !willBeDropped) {
                String newName = "Right_" + col;
                finalRightSelectExprs.add(functions.col(col).as(newName));
                tempRightNameUpdates.put(col, newName);
            } else {
                finalRightSelectExprs.add(functions.col(col));
            }
        }
        
        // Selects every right column in its existing order, renamed or not.
        Dataset<Row> finalRight = processedRight.select(finalRightSelectExprs.toArray(new Column[0]));

        // Updates rightFinalNames and rightJoinKeyCasts for the prefixes so the joins and
        // post-processing find the renamed columns. Calling put on a key that already exists only
        // replaces its value, so changing the map inside the entrySet loop is allowed.
        for (Map.Entry<String, String> entry : rightFinalNames.entrySet()) {
            String origName = entry.getKey();
            String finalName = entry.getValue();
            if (tempRightNameUpdates.containsKey(finalName)) {
                String newFinalName = tempRightNameUpdates.get(finalName);
                rightFinalNames.put(origName, newFinalName);
                // Also update join key cast map with the new name
                if (rightJoinKeyCasts.containsKey(finalName)) {
                    String castType = rightJoinKeyCasts.remove(finalName);
                    rightJoinKeyCasts.put(newFinalName, castType);
                }
            }
        }
        
        log.info("Right-side columns after conflict resolution: " + Arrays.toString(finalRight.columns()));
        return finalRight;
    }

    private Dataset<Row> computeOuterJoin(JobContext jobContext,
                                          Dataset<Row> finalLeft,
                                          Dataset<Row> finalRight,
                                          boolean isSpecific,
                                          Map<String, String> leftFinalNames,
                                          Map<String, String> rightFinalNames,
                                          String joinType) {
        // Key mode adds one normalized key column per key pair to each side and joins on their
        // equality, AND-ed over all pairs, with the given Spark join type ("right_outer" or
        // "full_outer"). These key columns stay in the result until post-processing removes them
        // by prefix. No row ordering is applied.
        if (isSpecific) {
            List<Column> leftSelectCols = new ArrayList<>();
            List<Column> rightSelectCols = new ArrayList<>();
            List<String> tempLeftJoinKeys = new ArrayList<>();
            List<String> tempRightJoinKeys = new ArrayList<>();

            for (String c : finalLeft.columns()) leftSelectCols.add(finalLeft.col(c));
            for (String c : finalRight.columns()) rightSelectCols.add(finalRight.col(c));

            for (int i = 0; i < leftTableJoinColumn.length; i++) {
                // Key columns are found by their final names, so renames and "Right_" prefixes are
                // followed.
                String leftFinal = leftFinalNames.getOrDefault(leftTableJoinColumn[i], leftTableJoinColumn[i]);
                String rightFinal = rightFinalNames.getOrDefault(rightTableJoinColumn[i], rightTableJoinColumn[i]);
                String lk = "_fire_join_key_left_outer_" + i;
                String rk = "_fire_join_key_right_outer_" + i;

                leftSelectCols.add(buildNormalizedJoinKey(finalLeft.col(leftFinal)).alias(lk));
                rightSelectCols.add(buildNormalizedJoinKey(finalRight.col(rightFinal)).alias(rk));

                tempLeftJoinKeys.add(lk);
                tempRightJoinKeys.add(rk);
            }

            Dataset<Row> leftWithKeys = finalLeft.select(leftSelectCols.toArray(new Column[0]));
            Dataset<Row> rightWithKeys = finalRight.select(rightSelectCols.toArray(new Column[0]));

            Column cond = null;
            for (int i = 0; i < tempLeftJoinKeys.size(); i++) {
                Column c = leftWithKeys.col(tempLeftJoinKeys.get(i))
                    .equalTo(rightWithKeys.col(tempRightJoinKeys.get(i)));
                cond = (cond == null) ? c : cond.and(c);
            }
            return leftWithKeys.join(rightWithKeys, cond, joinType);
        } else {
            // Position mode numbers each side's rows from 1 and joins on that number. Example: 5
            // left rows and 3 right rows give 3 rows for a right outer join and 5 for a full outer
            // join, the last two with null right columns. Both index columns share one name, so
            // each is dropped through its own column reference.
            final String IDX = "_fire_join_pos_outer";
            Dataset<Row> l = finalLeft.withColumn(IDX, rowPosition());
            Dataset<Row> r = finalRight.withColumn(IDX, rowPosition());
            Dataset<Row> result = l.join(r, l.col(IDX).equalTo(r.col(IDX)), joinType);
            return result.drop(l.col(IDX)).drop(r.col(IDX));
        }
    }

    /** Row numbers in input order, so position joins pair rows whatever the partitions hold. */
    private static Column rowPosition() {
        // row_number over an ordering by monotonically_increasing_id numbers rows 1, 2, 3 in input
        // order, because those ids grow with the partition index and with row order inside a
        // partition. The window has no partitioning, so Spark evaluates it with all rows in a
        // single partition.
        return functions.row_number().over(Window.orderBy(functions.monotonically_increasing_id()));
    }

    private Dataset<Row> computeLeftOuterJoin(JobContext jobContext,
                                              Dataset<Row> finalLeft,
                                              Dataset<Row> finalRight,
                                              boolean isSpecific,
                                              Map<String, String> leftFinalNames,
                                              Map<String, String> rightFinalNames) {
        // Both sides get a monotonically_increasing_id column before the join, and the result is
        // sorted by left id and then right id. Output therefore follows the left input's row
        // order, with a left row's matches in right input order. The key condition is built
        // inline, so no key columns are added, and the order columns are dropped after sorting.
        final String LEFT_ORDER_COL = "_fire_left_outer_left_order";
        final String RIGHT_ORDER_COL = "_fire_left_outer_right_order";

        if (isSpecific) {
            // Add ordering columns to preserve left dataframe order
            Dataset<Row> orderedLeft = finalLeft.withColumn(LEFT_ORDER_COL, functions.monotonically_increasing_id());
            Dataset<Row> orderedRight = finalRight.withColumn(RIGHT_ORDER_COL, functions.monotonically_increasing_id());

            // Build join condition
            Column cond = null;
            for (int i = 0; i < leftTableJoinColumn.length; i++) {
                String leftFinal = leftFinalNames.getOrDefault(leftTableJoinColumn[i], leftTableJoinColumn[i]);
                String rightFinal = rightFinalNames.getOrDefault(rightTableJoinColumn[i], rightTableJoinColumn[i]);
                Column current = buildNormalizedJoinKey(orderedLeft.col(leftFinal))
                        .equalTo(buildNormalizedJoinKey(orderedRight.col(rightFinal)));
                cond = (cond == null) ? current : cond.and(current);
            }

            // Perform left outer join and preserve left order
            Dataset<Row> joined = orderedLeft.join(orderedRight, cond, "left_outer")
                    .orderBy(functions.col(LEFT_ORDER_COL), functions.col(RIGHT_ORDER_COL))
                    .drop(LEFT_ORDER_COL)
                    .drop(RIGHT_ORDER_COL);

            // Create ordered column list: left join columns first, then right join columns, then other left, then other right
            List<String> orderedColumns = new ArrayList<>();
            // The final select lists left key columns, right key columns, the remaining left
            // columns and the remaining right columns, and addedColumns keeps any name from being
            // listed twice. Example: left [id, name], right [Right_id, city] with key pair id and
            // id gives [id, Right_id, name, city].
            Set<String> addedColumns = new HashSet<>();

            // Add left join columns first
            for (int i = 0; i < leftTableJoinColumn.length; i++) {
                String leftFinal = leftFinalNames.getOrDefault(leftTableJoinColumn[i], leftTableJoinColumn[i]);
                if (addedColumns.add(leftFinal)) {
                    orderedColumns.add(leftFinal);
                }
            }

            // Add right join columns second
            for (int i = 0; i < rightTableJoinColumn.length; i++) {
                String rightFinal = rightFinalNames.getOrDefault(rightTableJoinColumn[i], rightTableJoinColumn[i]);
                if (addedColumns.add(rightFinal)) {
                    orderedColumns.add(rightFinal);
                }
            }

            // Add non-join columns from finalLeft
            Set<String> leftJoinColumns = new HashSet<>();
            Set<String> rightJoinColumns = new HashSet<>();
            for (int i = 0; i < leftTableJoinColumn.length; i++) {
                leftJoinColumns.add(leftFinalNames.getOrDefault(leftTableJoinColumn[i], leftTableJoinColumn[i]));
                rightJoinColumns.add(rightFinalNames.getOrDefault(rightTableJoinColumn[i], rightTableJoinColumn[i]));
            }

            for (String colName : finalLeft.columns()) {
                if (!leftJoinColumns.contains(colName) && addedColumns.add(colName)) {
                    orderedColumns.add(colName);
                }
            }

            // Add non-join columns from finalRight
            for (String colName : finalRight.columns()) {
                if (!rightJoinColumns.contains(colName) && addedColumns.add(colName)) {
                    orderedColumns.add(colName);
                }
            }

            return joined.select(orderedColumns.stream().map(functions::col).toArray(Column[]::new));
        } else {
            // Position-based join, ordered by the left position
            final String IDX = "_fire_join_pos_outer";
            // Position mode pairs the nth rows and sorts by left position; left rows beyond the
            // right row count keep null right columns. Example: 5 left and 3 right rows give 5
            // rows, the last two with null right columns.
            Dataset<Row> l = finalLeft.withColumn(IDX, rowPosition());
            Dataset<Row> r = finalRight.withColumn(IDX, rowPosition());
            return l.join(r, l.col(IDX).equalTo(r.col(IDX)), "left_outer")
                    .orderBy(l.col(IDX))
                    .drop(l.col(IDX))
                    .drop(r.col(IDX));
        }
    }

    private Dataset<Row> computeInnerJoin(JobContext jobContext,
                                          Dataset<Row> finalLeft,
                                          Dataset<Row> finalRight,
                                          boolean isSpecific,
                                          Map<String, String> leftFinalNames,
                                          Map<String, String> rightFinalNames) {
        // Key mode adds normalized key columns, registers both sides as temporary views and runs
        // an INNER JOIN whose ON clause AND-s the key equalities. The SELECT lists only the
        // original columns, so the key columns never reach the result, and the result is cached.
        if (isSpecific) {
            String[] leftOriginalCols = finalLeft.columns();
            String[] rightOriginalCols = finalRight.columns();

            List<String> tempLeftJoinKeys = new ArrayList<>();
            List<String> tempRightJoinKeys = new ArrayList<>();

            List<Column> leftSelectCols = new ArrayList<>();
            List<Column> rightSelectCols = new ArrayList<>();

            for (String c : leftOriginalCols) leftSelectCols.add(finalLeft.col(c));
            for (String c : rightOriginalCols) rightSelectCols.add(finalRight.col(c));

            for (int i = 0; i < leftTableJoinColumn.length; i++) {
                String leftOrig = leftTableJoinColumn[i];
                String rightOrig = rightTableJoinColumn[i];

                // Use the final (possibly renamed) names of the join columns
                String leftFinal = leftFinalNames.getOrDefault(leftOrig, leftOrig);
                String rightFinal = rightFinalNames.getOrDefault(rightOrig, rightOrig);

                // Checked by final name; a key listed in a drop array is still present because
                // preprocessing keeps keys.
                if (!Arrays.asList(finalLeft.columns()).contains(leftFinal))
                    throw new RuntimeException("Left join column not found: " + leftFinal);
                if (!Arrays.asList(finalRight.columns()).contains(rightFinal))
                    throw new RuntimeException("Right join column not found: " + rightFinal);

                // Create temporary NORMALIZED keys for the join
                String tempLeftCol = "_fire_join_key_left_" + i;
                String tempRightCol = "_fire_join_key_right_" + i;

                leftSelectCols.add(buildNormalizedJoinKey(finalLeft.col(leftFinal)).alias(tempLeftCol));
                rightSelectCols.add(buildNormalizedJoinKey(finalRight.col(rightFinal)).alias(tempRightCol));

                tempLeftJoinKeys.add(tempLeftCol);
                tempRightJoinKeys.add(tempRightCol);
            }

            Dataset<Row> leftWithKeys = finalLeft.select(leftSelectCols.toArray(new Column[0]));
            Dataset<Row> rightWithKeys = finalRight.select(rightSelectCols.toArray(new Column[0]));

            // Adding the node id keeps views of different join nodes apart in the session catalog;
            // createOrReplaceTempView overwrites any view already under that name.
            String leftView = "left_join_view_" + id;
            String rightView = "right_join_view_" + id;

            try {
                leftWithKeys.createOrReplaceTempView(leftView);
                rightWithKeys.createOrReplaceTempView(rightView);

                StringBuilder onClause = new StringBuilder();
                String joinOperator = " = ";

                for (int i = 0; i < tempLeftJoinKeys.size(); i++) {
                    if (i > 0) onClause.append(" AND ");
                    // Names are quoted with backticks so that names containing spaces or dots are
                    // read as single identifiers.
                    onClause.append("l.`").append(tempLeftJoinKeys.get(i)).append("`")
                            .append(joinOperator)
                            .append("r.`").append(tempRightJoinKeys.get(i)).append("`");
                }

                String leftSelect = Arrays.stream(leftOriginalCols)
                        .map(c -> "l.`" + c + "`")
                        .collect(Collectors.joining(", "));
                String rightSelect = Arrays.stream(rightOriginalCols)
                        .map(c -> "r.`" + c + "`")
                        .collect(Collectors.joining(", "));

                String innerSql = String.format(
                        "SELECT %s, %s FROM %s l INNER JOIN %s r ON %s",
                        leftSelect, rightSelect, leftView, rightView, onClause);

                // sql() analyzes the query right away, so the returned Dataset keeps working after
                // the finally block drops the views.
                return jobContext.session().sqlContext().sql(innerSql).cache();

            } finally {
                // Runs whether the query succeeds or throws, so neither temporary view outlives
                // this call.
                jobContext.session().catalog().dropTempView(leftView);
                jobContext.session().catalog().dropTempView(rightView);
            }
        } else {
            // Position-based join
            final String IDX = "_idx_fire_join_pos";
            // Position mode pairs the nth left row with the nth right row and drops rows past the
            // shorter input: 5 left and 3 right rows give 3 rows.
            Dataset<Row> leftWithIdx = finalLeft.withColumn(IDX, rowPosition());
            Dataset<Row> rightWithIdx = finalRight.withColumn(IDX, rowPosition());

            Column idxCond = leftWithIdx.col(IDX).equalTo(rightWithIdx.col(IDX));
            return leftWithIdx.join(rightWithIdx, idxCond, "inner").drop(leftWithIdx.col(IDX))
                    .drop(rightWithIdx.col(IDX));
        }
    }

    private Dataset<Row> computeAntiJoin(JobContext jobContext,
                                         Dataset<Row> leftOrig,
                                         Dataset<Row> rightOrig,
                                         boolean isSpecific,
                                         String joinType) {
        // Called with the unprocessed inputs, so keys are looked up by their original names and
        // the output has exactly the input's columns. Key mode builds normalized key columns and
        // views named with the node id and join type, so the two anti joins never share a view,
        // then runs a LEFT ANTI JOIN. For right_anti the right view comes first, so the same SQL
        // returns right rows with no left match.
        if (isSpecific) {
            // Use original DataFrame column names
            String leftAntiView = "left_anti_view_" + id + "_" + joinType;
            String rightAntiView = "right_anti_view_" + id + "_" + joinType;

            // Create NORMALIZED keys in the original frames
            List<Column> leftAntiCols = new ArrayList<>();
            List<Column> rightAntiCols = new ArrayList<>();

            for (String c : leftOrig.columns()) leftAntiCols.add(leftOrig.col(c));
            for (String c : rightOrig.columns()) rightAntiCols.add(rightOrig.col(c));

            for (int i = 0; i < leftTableJoinColumn.length; i++) {
                // Use original column names for anti join
                leftAntiCols.add(buildNormalizedJoinKey(leftOrig.col(leftTableJoinColumn[i]))
                        .alias("_fire_join_key_left_anti_" + i));
                rightAntiCols.add(buildNormalizedJoinKey(rightOrig.col(rightTableJoinColumn[i]))
                        .alias("_fire_join_key_right_anti_" + i));
            }

            Dataset<Row> leftOrigWithKeys = leftOrig.select(leftAntiCols.toArray(new Column[0]));
            Dataset<Row> rightOrigWithKeys = rightOrig.select(rightAntiCols.toArray(new Column[0]));

            try {
                leftOrigWithKeys.createOrReplaceTempView(leftAntiView);
                rightOrigWithKeys.createOrReplaceTempView(rightAntiView);

                StringBuilder antiOnClause = new StringBuilder();
                String joinOperator = " = ";

                for (int i = 0; i < leftTableJoinColumn.length; i++) {
                    if (i > 0) antiOnClause.append(" AND ");
                    antiOnClause.append("l.`_fire_join_key_left_anti_").append(i).append("`")
                            .append(joinOperator)
                            .append("r.`_fire_join_key_right_anti_").append(i).append("`");
                }

                // The ON clause always pairs alias l with the left keys and r with the right keys,
                // so it serves both directions unchanged; the SELECT lists only input columns,
                // leaving out the key columns.
                if ("left_anti".equals(joinType)) {
                    String leftOrigSelect = Arrays.stream(leftOrig.columns())
                            .map(c -> "l.`" + c + "`")
                            .collect(Collectors.joining(", "));
                    return jobContext.session().sqlContext()
                            .sql(String.format("SELECT %s FROM %s l LEFT ANTI JOIN %s r ON %s",
                                    leftOrigSelect, leftAntiView, rightAntiView, antiOnClause));
                } else { // right_anti
                    String rightOrigSelect = Arrays.stream(rightOrig.columns())
                            .map(c -> "r.`" + c + "`")
                            .collect(Collectors.joining(", "));
                    return jobContext.session().sqlContext()
                            .sql(String.format("SELECT %s FROM %s r LEFT ANTI JOIN %s l ON %s",
                                    rightOrigSelect, rightAntiView, leftAntiView, antiOnClause));
                }
            } finally {
                // Dropped even on failure; as with the inner join, the analyzed result no longer
                // needs the views.
                jobContext.session().catalog().dropTempView(leftAntiView);
                jobContext.session().catalog().dropTempView(rightAntiView);
            }
        } else {
            // Position-based anti join using original DataFrames
            final String IDX = "_idx_fire_join_pos_anti";
            // Position mode keeps rows whose position has no partner on the other side. Example: 5
            // left and 3 right rows give left rows 4 and 5 for left_anti and no rows for
            // right_anti. An anti join returns one side's columns only, so dropping IDX by name
            // removes the one index column.
            Dataset<Row> leftOrigWithIdx = leftOrig.withColumn(IDX, rowPosition());
            Dataset<Row> rightOrigWithIdx = rightOrig.withColumn(IDX, rowPosition());

            Column origIdxCond = leftOrigWithIdx.col(IDX).equalTo(rightOrigWithIdx.col(IDX));

            if ("left_anti".equals(joinType)) {
                return leftOrigWithIdx.join(rightOrigWithIdx, origIdxCond, "left_anti").drop(IDX);
            } else { // right_anti
                return rightOrigWithIdx.join(leftOrigWithIdx, origIdxCond, "left_anti").drop(IDX);
            }
        }
    }

    /**
     * Post-processes a join result: drops requested columns, applies right-side renames,
     * join key casts and column ordering, and removes internal join key columns.
     */
    private Dataset<Row> postProcessInnerJoin(Dataset<Row> dfInner,
                                              boolean isSpecific,
                                              String[] dropLeftFields,
                                              String[] dropRightFields,
                                              String[] selectLeftFields,
                                              String[] selectRightFields,
                                              String[] renameRightFields,
                                              Map<String, String> leftFinalNames,
                                              Map<String, String> rightFinalNames,
                                              Map<String, String> leftJoinKeyCasts,
                                              Map<String, String> rightJoinKeyCasts,
                                              boolean isInnerJoin) {
        // A null frame yields null. The steps run in order: drop requested columns, redo
        // right-side renames and undo "Right_" prefixes no longer needed, cast key columns (key
        // mode only), order columns (inner join only), then remove temporary key columns and turn
        // marker strings back into null or empty values.
        if (dfInner == null) return null;
        // Work on copies so the renames below do not leak into later joins built from finalRight.
        rightFinalNames = new HashMap<>(rightFinalNames);
        rightJoinKeyCasts = new HashMap<>(rightJoinKeyCasts);

        // --- Step 1: Drop Columns ---
        Set<String> columnsToDrop = new HashSet<>();
        // Drop names are trimmed original names; leftDrops and rightDrops let each side check
        // whether another column using the same final name is also being dropped.
        Set<String> leftDrops = new HashSet<>();
        if (dropLeftFields != null) {
            for (String d : dropLeftFields) {
                if (d != null && !d.trim().isEmpty()) leftDrops.add(d.trim());
            }
        }
        Set<String> rightDrops = new HashSet<>();
        if (dropRightFields != null) {
            for (String d : dropRightFields) {
                if (d != null && !d.trim().isEmpty()) rightDrops.add(d.trim());
            }
        }

        // Preprocessing already removed dropped non-key columns, so what is found here is mostly a
        // join key kept for the join. A left drop is skipped while another non-dropped left
        // column, or any non-dropped right column, has the same final name, since Dataset.drop by
        // name removes every column of that name. Example: left key "id" in dropLeftFields and
        // right key renamed to "Right_id": "id" is dropped.
        if (dropLeftFields != null) {
            for (String dropCol : dropLeftFields) {
                if (dropCol != null && !dropCol.trim().isEmpty()) {
                    String trimmed = dropCol.trim();
                    String colToDropFinal = leftFinalNames.getOrDefault(trimmed, trimmed);
                    if (Arrays.asList(dfInner.columns()).contains(colToDropFinal)) {
                        boolean otherLeftColumnUsesThisName = false;
                        for (Map.Entry<String, String> e : leftFinalNames.entrySet()) {
                            if (e.getValue().equals(colToDropFinal) && !e.getKey().equals(trimmed) && !leftDrops.contains(e.getKey())) {
                                otherLeftColumnUsesThisName = true;
                                break;
                            }
                        }
                        if (otherLeftColumnUsesThisName) continue;

                        boolean rightColumnUsesThisName = false;
                        boolean allRightColumnsUsingThisNameAreDropped = true;
                        for (Map.Entry<String, String> e : rightFinalNames.entrySet()) {
                            if (e.getValue().equals(colToDropFinal)) {
                                rightColumnUsesThisName = true;
                                if (!rightDrops.contains(e.getKey())) {
                                    allRightColumnsUsingThisNameAreDropped = false;
                                    break;
                                }
                            }
                        }
                        if (rightColumnUsesThisName && !allRightColumnsUsingThisNameAreDropped) continue;

                        columnsToDrop.add(colToDropFinal);
                    }
                }
            }
        }

        // Same rules for the right side, checked against the left. Example: right key "id" renamed
        // to "Right_id" and listed in dropRightFields: rightFinalNames maps it to "Right_id",
        // which is removed.
        if (dropRightFields != null) {
            for (String dropCol : dropRightFields) {
                if (dropCol != null && !dropCol.trim().isEmpty()) {
                    String trimmed = dropCol.trim();
                    String colToDropFinal = rightFinalNames.getOrDefault(trimmed, trimmed);
                    if (Arrays.asList(dfInner.columns()).contains(colToDropFinal)) {
                        boolean otherRightColumnUsesThisName = false;
                        for (Map.Entry<String, String> e : rightFinalNames.entrySet()) {
                            if (e.getValue().equals(colToDropFinal) && !e.getKey().equals(trimmed) && !rightDrops.contains(e.getKey())) {
                                otherRightColumnUsesThisName = true;
                                break;
                            }
                        }
                        if (otherRightColumnUsesThisName) continue;

                        boolean leftColumnUsesThisName = false;
                        boolean allLeftColumnsUsingThisNameAreDropped = true;
                        for (Map.Entry<String, String> e : leftFinalNames.entrySet()) {
                            if (e.getValue().equals(colToDropFinal)) {
                                leftColumnUsesThisName = true;
                                if (!leftDrops.contains(e.getKey())) {
                                    allLeftColumnsUsingThisNameAreDropped = false;
                                    break;
                                }
                            }
                        }
                        if (leftColumnUsesThisName && !allLeftColumnsUsingThisNameAreDropped) continue;

                        columnsToDrop.add(colToDropFinal);
                    }
                }
            }
        }

        if (!columnsToDrop.isEmpty()) {
            log.info("Dropping columns from inner join result: " + columnsToDrop);
            dfInner = dfInner.drop(columnsToDrop.toArray(new String[0]));
        }

        // --- Step 2: Apply Right-side Renames ---
        Map<String, String> renamesToApply = new HashMap<>();
        // Taken after the drops, so names freed in step 1 are available to the renames here.
        Set<String> currentCols = new HashSet<>(Arrays.asList(dfInner.columns()));
        Set<String> desiredNames = new HashSet<>();
        
        Set<String> userConfiguredRightCols = new HashSet<>();
        // A configured right rename is applied now if the column's current name differs from the
        // requested one and that name is free. Example: right "code" renamed "label" became
        // "Right_label" because the left had "label"; if the left "label" was dropped in step 1,
        // the column becomes "label" here. Casts follow the rename, and desiredNames stops two
        // columns from taking one name.
        if (selectRightFields != null) {
            for (int i = 0; i < selectRightFields.length; i++) {
                String orig = selectRightFields[i] != null ? selectRightFields[i].trim() : null;
                if (orig == null) continue;
                String desired = (renameRightFields != null && i < renameRightFields.length && renameRightFields[i] != null && !renameRightFields[i].trim().isEmpty()) ? renameRightFields[i].trim() : null;
                if (desired != null) {
                    String currentName = rightFinalNames.getOrDefault(orig, orig);
                    userConfiguredRightCols.add(currentName);
                    if (currentCols.contains(currentName) && !currentName.equals(desired) && !currentCols.contains(desired) && !desiredNames.contains(desired)) {
                        renamesToApply.put(currentName, desired);
                        desiredNames.add(desired);
                        rightFinalNames.put(orig, desired);
                        if (rightJoinKeyCasts.containsKey(currentName)) {
                            rightJoinKeyCasts.put(desired, rightJoinKeyCasts.remove(currentName));
                        }
                    }
                }
            }
        }

        // Any other right column that still has the "Right_" prefix gets its plain name back when
        // no column in the result uses that name any more. Example: both sides keyed on "id" with
        // the left key dropped: "Right_id" becomes "id".
        Map<String, String> currentToOrig = new HashMap<>();
        for (Map.Entry<String, String> entry : rightFinalNames.entrySet()) {
            if (entry.getValue().startsWith("Right_")) {
                currentToOrig.put(entry.getValue(), entry.getValue().substring("Right_".length()));
            }
        }

        // Loops over a copy of the names. currentCols itself is not updated, so desiredNames is
        // what keeps two renames from choosing the same name.
        for (String currentCol : new HashSet<>(currentCols)) {
            if (!renamesToApply.containsKey(currentCol) && !userConfiguredRightCols.contains(currentCol) && currentToOrig.containsKey(currentCol)) {
                String desiredName = currentToOrig.get(currentCol);
                if (!currentCols.contains(desiredName) && !desiredNames.contains(desiredName)) {
                    renamesToApply.put(currentCol, desiredName);
                    desiredNames.add(desiredName);
                    String origOrigName = null;
                    for (Map.Entry<String, String> e : rightFinalNames.entrySet()) {
                        if(e.getValue().equals(currentCol)) { origOrigName = e.getKey(); break; }
                    }
                    if (origOrigName != null) rightFinalNames.put(origOrigName, desiredName);
                    if (rightJoinKeyCasts.containsKey(currentCol)) {
                        rightJoinKeyCasts.put(desiredName, rightJoinKeyCasts.remove(currentCol));
                    }
                }
            }
        }

        // All renames are applied in one select that keeps the column order.
        if (!renamesToApply.isEmpty()) {
            List<Column> selectExprs = new ArrayList<>();
            for (String col : dfInner.columns()) {
                selectExprs.add(renamesToApply.containsKey(col)
                        ? functions.col(col).as(renamesToApply.get(col))
                        : functions.col(col));
            }
            dfInner = dfInner.select(selectExprs.toArray(new Column[0]));
        }

        // --- Step 3: Apply Specific Field Casts (if requested) ---
        if (isSpecific) {
            // Applies the casts held back for key columns, now that the string comparison is done;
            // a left cast wins over a right one for the same name. Example: key "id" read as a
            // string with type "int" is compared as "42" and output as 42.
            List<Column> finalCastExprs = new ArrayList<>();
            for (String colName : dfInner.columns()) {
                Column currentCol = functions.col(colName);
                String castType = leftJoinKeyCasts.getOrDefault(colName, rightJoinKeyCasts.get(colName));
                if (castType != null) currentCol = applySafeCast(currentCol, castType);
                finalCastExprs.add(currentCol.as(colName));
            }
            dfInner = dfInner.select(finalCastExprs.toArray(new Column[0]));
        }

        // --- Step 4: Apply Column Ordering (ONLY for inner joins) ---
        if (isInnerJoin) {
            // Build desired column order based on selection order
            List<String> orderedCols = new ArrayList<>();
            // Order: selected left columns in selection order, then selected right columns, then
            // the rest in current order, or nothing else when inputPropagateSchema is false.
            // Example: select left [b, a], select right [z], columns [a, b, c, z, y] give [b, a,
            // z, c, y], or [b, a, z] when false. When nothing is selected and the flag is false,
            // the list is empty and the frame stays as it is.
            Set<String> addedCols = new HashSet<>();
            Set<String> allCols = new HashSet<>(Arrays.asList(dfInner.columns()));
            
            // Add left-side columns in selection order
            if (selectLeftFields != null) {
                for (String s : selectLeftFields) {
                    if (s != null) {
                        String finalName = leftFinalNames.getOrDefault(s.trim(), s.trim());
                        if (allCols.contains(finalName) && !addedCols.contains(finalName)) {
                            orderedCols.add(finalName);
                            addedCols.add(finalName);
                        }
                    }
                }
            }
            
            // Add right-side columns in selection order
            if (selectRightFields != null) {
                for (String s : selectRightFields) {
                    if (s != null) {
                        String finalName = rightFinalNames.getOrDefault(s.trim(), s.trim());
                        if (allCols.contains(finalName) && !addedCols.contains(finalName)) {
                            orderedCols.add(finalName);
                            addedCols.add(finalName);
                        }
                    }
                }
            }
            
            // Add any remaining columns
            for (String col : dfInner.columns()) {
                if (!addedCols.contains(col) && inputPropagateSchema) {
                    orderedCols.add(col);
                }
            }
            
            // The select is skipped when the columns are already in the wanted order.
            if (!orderedCols.isEmpty() && !orderedCols.equals(Arrays.asList(dfInner.columns()))) {
                dfInner = dfInner.select(orderedCols.stream().map(functions::col).toArray(Column[]::new));
            }
        }

        // --- Step 5: Clean up internal columns ---
        List<Column> cleanedColumns = new ArrayList<>();
        // Columns whose names start with a temporary key prefix are removed; the first two
        // prefixes already cover the outer and anti variants. In every kept string column NULL_KEY
        // becomes null and EMPTY_KEY an empty string, and columns of other types pass through
        // unchanged.
        StructType innerSchema = dfInner.schema();
        for (String colName : dfInner.columns()) {
            if (colName.startsWith("_fire_join_key_left_") || colName.startsWith("_fire_join_key_right_") ||
                colName.startsWith("_fire_join_key_left_outer_") || colName.startsWith("_fire_join_key_right_outer_") ||
                colName.startsWith("_fire_join_key_left_anti_") || colName.startsWith("_fire_join_key_right_anti_")) {
                continue;
            }

            Column cleanedCol;
            // StructType.apply looks the field up by name; every name here comes from the frame's
            // own columns.
            if (innerSchema.apply(colName).dataType() instanceof StringType) {
                cleanedCol = functions.when(functions.col(colName).equalTo(NULL_KEY), functions.lit(null))
                        .when(functions.col(colName).equalTo(EMPTY_KEY), functions.lit(""))
                        .otherwise(functions.col(colName))
                        .alias(colName);
            } else {
                cleanedCol = functions.col(colName).alias(colName);
            }
            cleanedColumns.add(cleanedCol);
        }
        dfInner = dfInner.select(cleanedColumns.toArray(new Column[0]));

        return dfInner;
    }

    @Override
    public FireSchema getOutputSchemaForEdgeIdx(Workflow workflow, FireSchema inputSchema, int edgeIdx) {
        // Predicts the columns sent along the edge at edgeIdx from the two input schemas, applying
        // execute's rules to FireSchema metadata. An edgeIdx past the end of the edge list throws
        // IndexOutOfBoundsException, and without exactly two input schemas the result is an empty
        // schema.
        ArrayList<Edge> outputEdges = workflow.getEdges(this);
        Edge edge = outputEdges.get(edgeIdx);
        String anchor = edge.sourceAnchor;
        FireSchema combined = new FireSchema();
        if (inputSchemas == null || inputSchemas.size() != 2) {
            return new FireSchema();
        }
        FireSchema schemaLeft = this.inputSchemas.get("Left").get(0).fireSchema;
        FireSchema schemaRight = this.inputSchemas.get("Right").get(0).fireSchema;

        // Normalize drop lists
        Set<String> dropsLeft = new HashSet<>();
        // Drop names are trimmed, and null entries are skipped.
        if (dropLeftFields != null) for (String d : dropLeftFields) if (d != null) dropsLeft.add(d.trim());
        Set<String> dropsRight = new HashSet<>();
        if (dropRightFields != null) for (String d : dropRightFields) if (d != null) dropsRight.add(d.trim());

        // Build set of join key column original names (both sides) to track them
        Set<String> joinKeyOriginalNames = new HashSet<>();
        // Keys are collected whenever both arrays are set; a name that is a key on either side
        // counts as a key on both, as in execute.
        if (leftTableJoinColumn != null && rightTableJoinColumn != null) {
            Arrays.stream(leftTableJoinColumn).filter(Objects::nonNull).forEach(joinKeyOriginalNames::add);
            Arrays.stream(rightTableJoinColumn).filter(Objects::nonNull).forEach(joinKeyOriginalNames::add);
        }

        // --- Handle simple anti-join cases first ---
        if ("LeftAnti".equalsIgnoreCase(anchor) || "Left".equalsIgnoreCase(anchor)) {
            return schemaLeft;
        }
        if ("RightAnti".equalsIgnoreCase(anchor) || "Right".equalsIgnoreCase(anchor)) {
            return schemaRight;
        }
        if (!"LeftOuter".equalsIgnoreCase(anchor) && !"RightOuter".equalsIgnoreCase(anchor) && !"FullOuter".equalsIgnoreCase(anchor) && !"Join".equalsIgnoreCase(anchor)) {
            log.warn("Unknown anchor: " + anchor);
            return new FireSchema();
        }

        // --- Unified logic for Inner, LeftOuter, RightOuter, and FullOuter joins ---

        // --- 1. Process Left Schema ---
        Map<String, String> leftRenameMap = new HashMap<>();
        Map<String, FireSchema.Type> leftCastMap = new HashMap<>();
        Map<String, String> leftOrigToCurrent = new HashMap<>();

        // Follows the selection loop of preprocessDataFrame, using the same rules for skipped
        // names, drops and rename conflicts.
        if (this.selectLeftFields != null) {
            Set<String> currentSchemaCols = new HashSet<>(Arrays.asList(schemaLeft.colNames));
            for (int i = 0; i < selectLeftFields.length; i++) {
                String origCol = (selectLeftFields[i] != null) ? selectLeftFields[i].trim() : null;
                if (origCol == null || schemaLeft.getColIdx(origCol) < 0) continue;

                boolean isJoinCol = joinKeyOriginalNames.contains(origCol);
                if (dropsLeft.contains(origCol) && !isJoinCol) continue;

                String newName = origCol;
                if (renameLeftFields != null && i < renameLeftFields.length && renameLeftFields[i] != null && !renameLeftFields[i].trim().isEmpty()) {
                    String desiredName = renameLeftFields[i].trim();
                    Set<String> availableNames = new HashSet<>(currentSchemaCols);
                    for (String col : currentSchemaCols) {
                        if (dropsLeft.contains(col) && !joinKeyOriginalNames.contains(col)) {
                            availableNames.remove(col);
                        }
                    }
                    availableNames.remove(origCol);
                    newName = resolveRenameConflict(desiredName, availableNames, origCol, isJoinCol);
                    if (!newName.equals(origCol)) {
                        currentSchemaCols.remove(origCol);
                        currentSchemaCols.add(newName);
                    }
                }
                leftRenameMap.put(origCol, newName);

                int idx = schemaLeft.getColIdx(origCol);
                // A type string that is blank after trimming records the column's current type, a
                // cast that changes nothing; a null type string records no cast.
                String ts = (this.dataTypeLeftFields != null && i < dataTypeLeftFields.length && dataTypeLeftFields[i] != null) ? dataTypeLeftFields[i].trim() : null;
                FireSchema.Type t = (ts != null && !ts.isEmpty()) ? FireSchema.getType(ts) : schemaLeft.colTypes[idx];
                if (ts != null) leftCastMap.put(origCol, t);
            }
        }
        
        FireSchema leftProc = new FireSchema();
        // Builds the left schema after preprocessing, in input column order. Non-key columns take
        // their cast type at once. Key columns keep their input type here, with the cast kept in
        // leftCastMap for step 6, matching execute, which casts keys only after the join.
        // leftOrigToCurrent records each kept column's final name.
        for (int i = 0; i < schemaLeft.colNames.length; i++) {
            String origCol = schemaLeft.colNames[i];
            boolean isJoinCol = joinKeyOriginalNames.contains(origCol);
            if (dropsLeft.contains(origCol) && !isJoinCol) continue;

            String finalName = leftRenameMap.getOrDefault(origCol, origCol);
            FireSchema.Type t = leftCastMap.get(origCol);
            if (t == null) t = schemaLeft.colTypes[i];

            // Join keys keep their original type here; the cast is applied to the final schema later.
            if (isJoinCol) {
                if (t != schemaLeft.colTypes[i]) {
                    leftCastMap.put(origCol, t); // Store cast for the final schema
                    t = schemaLeft.colTypes[i]; // But output schema will have original type
                }
            }

            // Formats and ML types are copied unchanged from the input column.
            leftProc.addColumn(finalName, t, schemaLeft.colFormats[i], schemaLeft.colMLTypes[i]);
            leftOrigToCurrent.put(origCol, finalName);
        }

        // --- 2. Process Right Schema ---
        Map<String, String> rightRenameMap = new HashMap<>();
        Map<String, FireSchema.Type> rightCastMap = new HashMap<>();
        Map<String, String> rightOrigToCurrent = new HashMap<>();

        // Same selection, rename and cast handling for the right side.
        if (this.selectRightFields != null) {
            Set<String> currentSchemaCols = new HashSet<>(Arrays.asList(schemaRight.colNames));
            for (int i = 0; i < selectRightFields.length; i++) {
                String origCol = (selectRightFields[i] != null) ? selectRightFields[i].trim() : null;
                if (origCol == null || schemaRight.getColIdx(origCol) < 0) continue;

                boolean isJoinCol = joinKeyOriginalNames.contains(origCol);
                if (dropsRight.contains(origCol) && !isJoinCol) continue;

                String newName = origCol;
                if (renameRightFields != null && i < renameRightFields.length && renameRightFields[i] != null && !renameRightFields[i].trim().isEmpty()) {
                    String desiredName = renameRightFields[i].trim();
                    Set<String> availableNames = new HashSet<>(currentSchemaCols);
                    for (String col : currentSchemaCols) {
                        if (dropsRight.contains(col) && !joinKeyOriginalNames.contains(col)) {
                            availableNames.remove(col);
                        }
                    }
                    availableNames.remove(origCol);
                    newName = resolveRenameConflict(desiredName, availableNames, origCol, isJoinCol);
                    if (!newName.equals(origCol)) {
                        currentSchemaCols.remove(origCol);
                        currentSchemaCols.add(newName);
                    }
                }
                rightRenameMap.put(origCol, newName);

                int idx = schemaRight.getColIdx(origCol);
                String ts = (this.dataTypeRightFields != null && i < dataTypeRightFields.length && dataTypeRightFields[i] != null) ? dataTypeRightFields[i].trim() : null;
                FireSchema.Type t = (ts != null && !ts.isEmpty()) ? FireSchema.getType(ts) : schemaRight.colTypes[idx];
                if (ts != null) rightCastMap.put(origCol, t);
            }
        }
        
        FireSchema rightProc = new FireSchema();
        // Right key columns also keep their input type here, with their cast kept in rightCastMap
        // for step 6.
        for (int i = 0; i < schemaRight.colNames.length; i++) {
            String origCol = schemaRight.colNames[i];
            boolean isJoinCol = joinKeyOriginalNames.contains(origCol);
            if (dropsRight.contains(origCol) && !isJoinCol) continue;
            
            String finalName = rightRenameMap.getOrDefault(origCol, origCol);
            FireSchema.Type t = rightCastMap.get(origCol);
            if (t == null) t = schemaRight.colTypes[i];

            // Same as the left join keys: original type here, cast applied later.
            if (isJoinCol) {
                if (t != schemaRight.colTypes[i]) {
                    rightCastMap.put(origCol, t); // Store cast for the final schema
                    t = schemaRight.colTypes[i]; // But output schema will have original type
                }
            }
            
            rightProc.addColumn(finalName, t, schemaRight.colFormats[i], schemaRight.colMLTypes[i]);
            rightOrigToCurrent.put(origCol, finalName);
        }

        // --- 3. Conflict Detection and Combination ---
        Set<String> leftFinalCols = new HashSet<>(Arrays.asList(leftProc.colNames));
        Set<String> rightFinalCols = new HashSet<>(Arrays.asList(rightProc.colNames));

        // Compute effective columns that will remain after drop rules:
        // If a column is requested to be dropped (i.e. present in dropsLeft/dropsRight),
        // it will NOT be present upon combination (drop takes precedence over rename).
        Set<String> effectiveLeftProcCols = new HashSet<>();
        // Clash detection leaves out every column named in a drop list. Example: left [id, name]
        // and right [id, city] with nothing dropped give the clash set {id}, so the right id
        // becomes "Right_id" below.
        for (String origCol : leftOrigToCurrent.keySet()) {
            if (!dropsLeft.contains(origCol)) {
                String finalName = leftOrigToCurrent.get(origCol);
                effectiveLeftProcCols.add(finalName);
            }
        }
        Set<String> effectiveRightProcCols = new HashSet<>();
        for (String origCol : rightOrigToCurrent.keySet()) {
            if (!dropsRight.contains(origCol)) {
                String finalName = rightOrigToCurrent.get(origCol);
                effectiveRightProcCols.add(finalName);
            }
        }

        Set<String> conflicts = new HashSet<>(effectiveLeftProcCols);
        conflicts.retainAll(effectiveRightProcCols);

        // Add left columns
        for (int i = 0; i < leftProc.colNames.length; i++) {
            // Left columns come first, unchanged.
            combined.addColumn(leftProc.colNames[i], leftProc.colTypes[i], leftProc.colFormats[i], leftProc.colMLTypes[i]);
        }

        // Add right columns with conflict resolution
        Map<String, String> prefixedRightOrigToCurrent = new HashMap<>();
        // Right columns follow, and a clashing name gets the "Right_" prefix. Each column's
        // original name is found from its final name, so the original-to-final map can be rebuilt
        // with the prefixed names.
        for (int i = 0; i < rightProc.colNames.length; i++) {
            String name = rightProc.colNames[i];
            String origCol = null;
            // Find the original column name from rightOrigToCurrent mapping
            for (Map.Entry<String, String> e : rightOrigToCurrent.entrySet()) {
                if (e.getValue().equals(name)) {
                    origCol = e.getKey();
                    break;
                }
            }
            
            if (conflicts.contains(name)) {
                name = "Right_" + name;
            }
            
            combined.addColumn(name, rightProc.colTypes[i], rightProc.colFormats[i], rightProc.colMLTypes[i]);
            
            // Map original name to the new name (with prefix if it was a conflict)
            if (origCol != null) {
                prefixedRightOrigToCurrent.put(origCol, name);
            }
        }
        // Update rightOrigToCurrent to reflect prefixed names
        rightOrigToCurrent = prefixedRightOrigToCurrent;

        // --- 4. Apply Drop Logic Directly to Combined Schema ---
        FireSchema droppedSchema = new FireSchema();
        
        // Handle duplicate join keys
        Set<String> finalDroppedCols = new HashSet<>();
        
        // Find join keys that are duplicated (same final name from both left and right)
        Map<String, String> duplicateJoinKeysToDrop = new HashMap<>();
        
        // Check if any join keys map to the same final name (duplicates)
        for (String joinKey : joinKeyOriginalNames) {
            // A key whose left and right final names are equal appears twice in combined; that
            // happens only when the name did not clash, which here means a drop list named it. The
            // drop request decides which copy goes. Example: both sides keyed on "id" with "id" in
            // dropLeftFields: no clash, so combined holds id twice and the left copy is marked for
            // removal.
            String leftFinal = leftOrigToCurrent.get(joinKey);
            String rightFinal = rightOrigToCurrent.get(joinKey);
            if (leftFinal != null && rightFinal != null && leftFinal.equals(rightFinal)) {
                // This join key will appear twice in the final schema
                // Decide which to drop based on drop configuration
                boolean leftDropRequested = dropsLeft.contains(joinKey);
                boolean rightDropRequested = dropsRight.contains(joinKey);
                
                if (!leftDropRequested && !rightDropRequested) {
                    // Neither side requested drop for this join key; keep both.
                    continue; 
                }
                
                if (leftDropRequested && rightDropRequested) {
                    duplicateJoinKeysToDrop.put(leftFinal, "both");
                } else if (leftDropRequested) {
                    duplicateJoinKeysToDrop.put(leftFinal, "left");
                } else if (rightDropRequested) {
                    duplicateJoinKeysToDrop.put(leftFinal, "right");
                }
            }
        }
        
        // Drop duplicate join keys based on position in combined schema
        for (Map.Entry<String, String> entry : duplicateJoinKeysToDrop.entrySet()) {
            String colName = entry.getKey();
            String dropSide = entry.getValue();
            
            // Find the first two occurrences of this column in combined schema by position
            int firstOccurrence = -1;
            int secondOccurrence = -1;
            
            // Copies are told apart by position. An entry name_occurrence_i removes only the
            // column at index i, while a plain name in finalDroppedCols removes every column of
            // that name. The first match is the left copy because left columns come first.
            for (int i = 0; i < combined.colNames.length; i++) {
                if (combined.colNames[i].equals(colName)) {
                    if (firstOccurrence == -1) {
                        firstOccurrence = i;
                    } else if (secondOccurrence == -1) {
                        secondOccurrence = i;
                        break;
                    }
                }
            }
            
            if ("both".equals(dropSide)) {
                if (firstOccurrence >= 0) finalDroppedCols.add(colName + "_occurrence_" + firstOccurrence);
                if (secondOccurrence >= 0) finalDroppedCols.add(colName + "_occurrence_" + secondOccurrence);
            } else if ("left".equals(dropSide)) {
                // Drop the first occurrence (left side)
                if (firstOccurrence >= 0) finalDroppedCols.add(colName + "_occurrence_" + firstOccurrence);
            } else if ("right".equals(dropSide)) {
                // Drop the second occurrence (right side)
                if (secondOccurrence >= 0) finalDroppedCols.add(colName + "_occurrence_" + secondOccurrence);
            }
        }
        
        // Process regular drops
        // Drop left-side columns (use finalName if available)
        for (String dropCol : dropsLeft) {
            // A left drop is skipped when a right column has the same final name and was not asked
            // to be dropped. In the duplicate-key example this skip keeps the right copy of "id",
            // while the occurrence marker removes the left one.
            if (!leftOrigToCurrent.containsKey(dropCol)) continue;
            String finalName = leftOrigToCurrent.get(dropCol);
            
            // If the right side also maps to the same finalName but did NOT request a drop,
            // then skipping avoids accidentally removing the preserved right column.
            boolean rightMapsSameFinal = false;
            boolean rightRequestedDropForSameFinal = false;
            for (Map.Entry<String, String> e : rightOrigToCurrent.entrySet()) {
                String rightOrig = e.getKey();
                String rightFinal = e.getValue();
                if (rightFinal.equals(finalName)) {
                    rightMapsSameFinal = true;
                    if (dropsRight.contains(rightOrig)) {
                        rightRequestedDropForSameFinal = true;
                    }
                }
            }
            if (rightMapsSameFinal && !rightRequestedDropForSameFinal) {
                log.info("Skipping schema drop of left column '" + finalName + "' because right side also maps to it and did not request drop.");
                continue;
            }

            finalDroppedCols.add(finalName);
        }
        
        // Drop right-side columns (use finalName if available)
        for (String dropCol : dropsRight) {
            // Same rule for right drops, checked against the left side.
            if (!rightOrigToCurrent.containsKey(dropCol)) continue;
            String finalName = rightOrigToCurrent.get(dropCol);
            
            boolean leftMapsSameFinal = false;
            boolean leftRequestedDropForSameFinal = false;
            for (Map.Entry<String, String> e : leftOrigToCurrent.entrySet()) {
                String leftOrig = e.getKey();
                String leftFinal = e.getValue();
                if (leftFinal.equals(finalName)) {
                    leftMapsSameFinal = true;
                    if (dropsLeft.contains(leftOrig)) {
                        leftRequestedDropForSameFinal = true;
                    }
                }
            }
            if (leftMapsSameFinal && !leftRequestedDropForSameFinal) {
                log.info("Skipping schema drop of right column '" + finalName + "' because left side also maps to it and did not request drop.");
                continue;
            }

            finalDroppedCols.add(finalName);
        }
        
        // Build the final schema after dropping (by position to handle duplicates)
        for (int i = 0; i < combined.colNames.length; i++) {
            String colName = combined.colNames[i];
            String colWithOccurrence = colName + "_occurrence_" + i;
            
            // Rebuilding by index keeps both copies of a duplicated name unless one of them is
            // marked.
            if (!finalDroppedCols.contains(colName) && !finalDroppedCols.contains(colWithOccurrence)) {
                droppedSchema.addColumn(combined.colNames[i], combined.colTypes[i], combined.colFormats[i], combined.colMLTypes[i]);
            }
        }
        combined = droppedSchema;

        // --- 5. Apply Right-specific Renames ---
        Map<String, String> renamesToApply = new HashMap<>();
        Set<String> desiredNames = new HashSet<>();
        Set<String> currentCols = new HashSet<>(Arrays.asList(combined.colNames));
        
        Set<String> userConfiguredRightCols = new HashSet<>();
        if (selectRightFields != null) {
            for (int i = 0; i < selectRightFields.length; i++) {
                String orig = selectRightFields[i] != null ? selectRightFields[i].trim() : null;
                if (orig == null) continue;
                String desired = (renameRightFields != null && i < renameRightFields.length && renameRightFields[i] != null && !renameRightFields[i].trim().isEmpty()) ? renameRightFields[i].trim() : null;
                if (desired != null) {
                    String curName = rightOrigToCurrent.getOrDefault(orig, orig);
                    userConfiguredRightCols.add(curName);
                    if (currentCols.contains(curName) && !curName.equals(desired) && !currentCols.contains(desired) && !desiredNames.contains(desired)) {
                        renamesToApply.put(curName, desired);
                        desiredNames.add(desired);
                        rightOrigToCurrent.put(orig, desired); // Update mapping
                    }
                }
            }
        }

        Map<String, String> currentToOrigName = new HashMap<>();
        for (Map.Entry<String, String> e : rightOrigToCurrent.entrySet()) {
            if (e.getValue().startsWith("Right_")) {
                currentToOrigName.put(e.getValue(), e.getValue().substring("Right_".length()));
            }
        }
        
        for (String currentCol : new HashSet<>(currentCols)) {
            if (renamesToApply.containsKey(currentCol) || userConfiguredRightCols.contains(currentCol) || !currentToOrigName.containsKey(currentCol)) continue;
            String desiredName = currentToOrigName.get(currentCol);
            if (!currentCols.contains(desiredName) && !desiredNames.contains(desiredName)) {
                renamesToApply.put(currentCol, desiredName);
                desiredNames.add(desiredName);
                String origOrigName = null;
                for (Map.Entry<String, String> e : rightOrigToCurrent.entrySet()) {
                    if (e.getValue().equals(currentCol)) { origOrigName = e.getKey(); break; }
                }
                if (origOrigName != null) rightOrigToCurrent.put(origOrigName, desiredName);
            }
        }

        if (!renamesToApply.isEmpty()) {
            FireSchema newCombined = new FireSchema();
            for (int i = 0; i < combined.colNames.length; i++) {
                String name = combined.colNames[i];
                String newName = renamesToApply.getOrDefault(name, name);
                newCombined.addColumn(newName, combined.colTypes[i], combined.colFormats[i], combined.colMLTypes[i]);
            }
            combined = newCombined;
        }

        // --- 6. Apply Final Type Casts ---
        FireSchema castedSchema = new FireSchema();
        // Each column's type comes from a cast on its left original, or failing that its right
        // original, both found by reverse lookup of the final name; this is where the held-back
        // key casts take effect. Columns with no cast keep their type.
        for (int i = 0; i < combined.colNames.length; i++) {
            String colName = combined.colNames[i];
            FireSchema.Type finalType = combined.colTypes[i];
            
            String leftOrig = null;
            for(Map.Entry<String, String> e : leftOrigToCurrent.entrySet()) {
                if(e.getValue().equals(colName)) { leftOrig = e.getKey(); break; }
            }
            String rightOrig = null;
             for(Map.Entry<String, String> e : rightOrigToCurrent.entrySet()) {
                if(e.getValue().equals(colName)) { rightOrig = e.getKey(); break; }
            }

            if (leftOrig != null && leftCastMap.containsKey(leftOrig)) {
                finalType = leftCastMap.get(leftOrig);
            } else if (rightOrig != null && rightCastMap.containsKey(rightOrig)) {
                finalType = rightCastMap.get(rightOrig);
            }
            castedSchema.addColumn(colName, finalType, combined.colFormats[i], combined.colMLTypes[i]);
        }
        combined = castedSchema;

        // --- 7. Apply Column Ordering (only for inner joins) ---
        if ("Join".equalsIgnoreCase(anchor)) {
            // Only the inner join output is reordered, as in execute, with the same order and
            // inputPropagateSchema rule as step 4 of postProcessInnerJoin.
            List<String> orderedCols = new ArrayList<>();
            Set<String> addedCols = new HashSet<>();
            Set<String> allColsAfterRename = new HashSet<>(Arrays.asList(combined.colNames));
            
            // Add left-side columns in selection order
            if (selectLeftFields != null) {
                for (int i = 0; i < selectLeftFields.length; i++) {
                    String origCol = selectLeftFields[i] != null ? selectLeftFields[i].trim() : null;
                    if (origCol != null) {
                        String finalName = leftOrigToCurrent.get(origCol);
                        if (finalName != null && allColsAfterRename.contains(finalName) && !addedCols.contains(finalName)) {
                            orderedCols.add(finalName);
                            addedCols.add(finalName);
                        }
                    }
                }
            }
            
            // Add right-side columns in selection order
            if (selectRightFields != null) {
                for (int i = 0; i < selectRightFields.length; i++) {
                    String origCol = selectRightFields[i] != null ? selectRightFields[i].trim() : null;
                    if (origCol != null) {
                        String finalName = rightOrigToCurrent.get(origCol);
                        if (finalName != null && allColsAfterRename.contains(finalName) && !addedCols.contains(finalName)) {
                            orderedCols.add(finalName);
                            addedCols.add(finalName);
                        }
                    }
                }
            }
            
            // Add any remaining columns
            for (String col : combined.colNames) {
                if (!addedCols.contains(col) && inputPropagateSchema) {
                    orderedCols.add(col);
                }
            }
            
            // A reordered schema is returned only when the order differs; an empty list leaves
            // combined as it is.
            if (!orderedCols.isEmpty() && !orderedCols.equals(Arrays.asList(combined.colNames))) {
                FireSchema reordered = new FireSchema();
                Map<String, Integer> nameToIdx = new HashMap<>();
                // If a name occurs twice, the map keeps its last index.
                for (int k = 0; k < combined.colNames.length; k++) {
                    nameToIdx.put(combined.colNames[k], k);
                }
                
                for (String colName : orderedCols) {
                    Integer idx = nameToIdx.get(colName);
                    if (idx != null && idx >= 0) {
                        reordered.addColumn(colName, combined.colTypes[idx], combined.colFormats[idx], combined.colMLTypes[idx]);
                    }
                }
                return reordered;
            }
        }
        
        return combined;
    }
}
