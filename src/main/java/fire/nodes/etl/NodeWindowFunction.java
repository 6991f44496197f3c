package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.Window;
import org.apache.spark.sql.expressions.WindowSpec;
import org.apache.spark.sql.functions;

/**
 * Spark node that adds one column per target/expression pair. Each expression is evaluated over a
 * single shared WindowSpec built from the partition, order and frame settings.
 */
public class NodeWindowFunction extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    public String[] partitionCols = new String[0];
    public String[] orderCols = new String[0];
    public String[] orderDirections = new String[0]; // parallel array with orderCols (optional)
    public boolean useFrame = false;
    public String frameType = "ROW";                 // "ROW" or "RANGE"
    public String frameStart = "UNBOUNDED_PRECEDING";
    public String frameEnd = "CURRENT_ROW";

    public String[] windowTargetColumns = new String[0];
    public String[] windowExpressionsArr = new String[0];

    public NodeWindowFunction(){};

    public NodeWindowFunction(int id, String name)
    {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        Dataset<Row> df = dataFrame;
        // With no input, null is still passed on so downstream nodes run.
        if (df == null) {
            passDataFrameToNextNodesAndExecute(jobContext, null);
            return;
        }

        // basic validation of parallel arrays for expressions
        if (windowTargetColumns == null || windowExpressionsArr == null ||
            windowTargetColumns.length != windowExpressionsArr.length || windowTargetColumns.length == 0) {
            // Targets and expressions pair up by index, so both arrays must have the same length.
            throw new RuntimeException("windowTargetColumns and windowExpressionsArr must be non-empty and same length");
        }

        // Normalize partition/order columns
        List<String> partitions = partitionCols == null ? new ArrayList<>() : Arrays.stream(partitionCols).filter(s -> s != null && !s.trim().isEmpty()).map(String::trim).collect(Collectors.toList());
        List<String> orders = orderCols == null ? new ArrayList<>() : Arrays.stream(orderCols).filter(s -> s != null && !s.trim().isEmpty()).map(String::trim).collect(Collectors.toList());
        // Directions are kept for the order columns that are kept, blank ones as empty (ASC), so
        // directions pair with orders by position.
        List<String> orderDirs = new ArrayList<>();
        for (int i = 0; orderCols != null && orderDirections != null && i < orderCols.length && i < orderDirections.length; i++) {
            if (orderCols[i] != null && !orderCols[i].trim().isEmpty()) orderDirs.add(orderDirections[i] == null ? "" : orderDirections[i].trim());
        }

        // create order specs
        List<String> orderSpecs = buildOrderSpecsFromArrays(orders, orderDirs);

        // ----------------------------------------------------------------- //
        // Decide if any window function in this node requires a special frame
    // ----------------------------------------------------------------- //
        // Classify functions by semantics
        boolean anyRequireRowDefault = false;      // rank-like / row-based
        boolean anyRequireRangeDefault = false;    // distribution-like / range-based (cume_dist, percent_rank)
        boolean anyRequireOrder = false;           // any function that needs ORDER BY
        boolean anyDisallowFrame = false;          // functions that do not allow custom frames (lag, lead)

        // Classification is by substring match on the lowercased text, so a function name anywhere
        // in the expression counts.
        for (String exprStr : windowExpressionsArr) {
            if (exprStr == null) continue;
            String low = exprStr.toLowerCase();

            // percent_rank( also contains rank(, so strip it before the rank-like check
            String lowRanking = low.replace("percent_rank(", "");

            // rank-like functions typically require ROW default frame and ORDER BY
            if (lowRanking.contains("row_number(") || lowRanking.contains("rank(") || lowRanking.contains("dense_rank(") || lowRanking.contains("ntile(")) {
                anyRequireOrder = true;
                anyRequireRowDefault = true;
            }

            // distribution functions require RANGE default when no explicit frame given
            if (low.contains("percent_rank(") || low.contains("cume_dist(")) {
                anyRequireOrder = true;
                anyRequireRangeDefault = true;
            }

            // lag/lead do not allow specifying custom window frames
            if (low.contains("lag(") || low.contains("lead(")) {
                anyDisallowFrame = true;
            }
        }

        // Validate ORDER BY presence when required
        if (anyRequireOrder && orders.isEmpty()) {
            throw new RuntimeException("One or more window functions require ORDER BY (e.g. ranking/distribution). Add orderCols.");
        }

        // If mixing rank-like and distribution-like functions in same node -> incompatible defaults
        if (anyRequireRowDefault && anyRequireRangeDefault) {
            throw new RuntimeException(
                "Incompatible window functions in same node: ranking functions require default ROW frame while distribution functions require default RANGE frame. " +
                "Split into separate nodes."
            );
        }

        // decide how to construct WindowSpec and whether to apply user frame
        String chosenFrameType = frameType == null ? "ROW" : frameType.trim().toUpperCase();
        if (useFrame) {
            // user explicitly wants a frame: ensure the frame options are valid and compatible
            if (!("ROW".equals(chosenFrameType) || "RANGE".equals(chosenFrameType))) {
                throw new RuntimeException("Invalid frameType: " + frameType);
            }
            if ("RANGE".equals(chosenFrameType) && orders.isEmpty()) {
                throw new RuntimeException("RANGE frame requires order columns");
            }

            // If function(s) don't allow frames, reject
            if (anyDisallowFrame) {
                throw new RuntimeException("One or more window functions (e.g. lag/lead) do not allow specifying a window frame. " +
                        "Set useFrame=false or remove frame settings for this node.");
            }

            // Prevent explicit frame that conflicts with default-sensitive functions
            if (anyRequireRowDefault && (!"ROW".equals(chosenFrameType) || !"UNBOUNDED_PRECEDING".equals(frameStart.trim().toUpperCase()) || !"CURRENT_ROW".equals(frameEnd.trim().toUpperCase()))) {
                throw new RuntimeException("Ranking functions (row_number, rank, dense_rank, ntile) only support the default ROW frame UNBOUNDED_PRECEDING..CURRENT_ROW. " +
                        "Remove custom frame or split node.");
            }
            if (anyRequireRangeDefault && (!"RANGE".equals(chosenFrameType) || !"UNBOUNDED_PRECEDING".equals(frameStart.trim().toUpperCase()) || !"CURRENT_ROW".equals(frameEnd.trim().toUpperCase()))) {
                throw new RuntimeException("Distribution functions (cume_dist, percent_rank) only support the default RANGE frame UNBOUNDED_PRECEDING..CURRENT_ROW. " +
                        "Remove custom frame or split node.");
            }

            // else user's frame is OK for the functions in this node
        }

        // Final decision variables
        boolean applyFrame;
        // A user frame that passed the checks above is applied unchanged.
        if (useFrame) {
            applyFrame = true;
        } else {
            // Derived decision:
            if (anyDisallowFrame) {
                // lag and lead get no frame, even when order columns are present.
                applyFrame = false;
            } else if (anyRequireRowDefault) {
                applyFrame = true;
                // ensure explicit ROW default
                chosenFrameType = "ROW";
                // These assign the node's fields, not locals, so the default bounds stay on the
                // node after this run.
                frameStart = "UNBOUNDED_PRECEDING";
                frameEnd = "CURRENT_ROW";
            } else if (anyRequireRangeDefault) {
                applyFrame = true;
                chosenFrameType = "RANGE";
                frameStart = "UNBOUNDED_PRECEDING";
                frameEnd = "CURRENT_ROW";
            } else {
                // no strict requirement: if orderCols present apply RANGE default to allow analytic semantics
                if (!orders.isEmpty()) {
                    applyFrame = true;
                    // Only the frame type is forced here, and the bounds come from the configured
                    // frameStart and frameEnd.
                    chosenFrameType = "RANGE";
                } else {
                    applyFrame = false;
                }
            }
        }

        // Additional numeric-order check for RANGE frames (best-effort using inputSchemas if available)
        if (applyFrame && "RANGE".equalsIgnoreCase(chosenFrameType) && !orders.isEmpty() &&
                (isValueOffset(frameStart) || isValueOffset(frameEnd)) &&
                inputSchemas != null && !inputSchemas.isEmpty()) {
            try {
                // read the first input schema
                FireSchema fs = inputSchemas.get("input").get(0).fireSchema;
                if (fs != null) {
                    FireSchema.Type[] types = fs.getColTypes();
                    String[] names = fs.getColNames();
                    for (String oc : orders) {
                        int idx = -1;
                        for (int i = 0; i < names.length; i++) {
                            if (oc.equals(names[i])) { idx = i; break; }
                        }
                        if (idx >= 0 && types != null && idx < types.length) {
                            String tname = types[idx].toString().toUpperCase();
                            // Matching is by substring of the type name, so DOUBLE passes and
                            // STRING fails.
                            if (!(tname.contains("INT") || tname.contains("LONG") || tname.contains("DOUBLE") || tname.contains("FLOAT") || tname.contains("DEC") || tname.contains("NUM"))) {
                                throw new RuntimeException("RANGE frame requires numeric order columns. Column '" + oc + "' is type " + types[idx]);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // best-effort check only: checked exceptions are ignored, runtime exceptions are rethrown
                if (e instanceof RuntimeException) throw (RuntimeException) e;
            }
        }

        // Build WindowSpec with partitions, orders and optional frame
        WindowSpec win = buildWindowSpecFromArrays(partitions.toArray(new String[0]), orders.toArray(new String[0]), orderSpecs, applyFrame, chosenFrameType, frameStart, frameEnd);

        // apply all window functions
        Dataset<Row> out = df;
        // withColumn replaces an existing column of the same name. A target that repeats an input
        // column or an earlier target overwrites it, and the last one wins.
        for (int i = 0; i < windowTargetColumns.length; i++) {
            String target = windowTargetColumns[i];
            String expression = windowExpressionsArr[i];
            if (target == null || target.trim().isEmpty() || expression == null || expression.trim().isEmpty()) {
                throw new RuntimeException("Empty target or expression at index " + i);
            }
            // If expression looks like a window function (heuristic) apply .over(win), otherwise apply as scalar expression
            String exprTrim = expression.trim();
            // Expressions not matched by the heuristic are added as plain per-row columns without
            // .over(win).
            if (isWindowFunctionExpression(exprTrim)) {
                out = out.withColumn(target.trim(), functions.expr(exprTrim).over(win));
            } else {
                out = out.withColumn(target.trim(), functions.expr(exprTrim));
            }
        }

        // The row limit applies after the window columns are computed, so windows still see every
        // input row.
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
            out = out.limit(20);

        passDataFrameToNextNodesAndExecute(jobContext, out);
    }

    // ----------------- helpers ---------------- //
    /**
     * Build ordered spec strings from parallel arrays.
     */
    private List<String> buildOrderSpecsFromArrays(List<String> orderColsList, List<String> orderDirsList) {
        List<String> specs = new ArrayList<>();
        if (orderColsList == null || orderColsList.isEmpty()) return specs;
        for (int i = 0; i < orderColsList.size(); i++) {
            String colName = orderColsList.get(i);
            if (colName == null || colName.trim().isEmpty()) continue;
            String dir = "ASC";
            if (orderDirsList != null && i < orderDirsList.size()) {
                String d = orderDirsList.get(i) == null ? "" : orderDirsList.get(i).trim().toUpperCase();
                if (d.isEmpty()) dir = "ASC";
                else if ("ASC".equals(d) || "DESC".equals(d)) dir = d;
                else throw new RuntimeException("Invalid order direction at index " + i + ": " + orderDirsList.get(i));
            }
            // Produces text such as "amount DESC", which buildWindowSpecFromArrays turns into a sort column.
            specs.add(colName + " " + dir);
        }
        return specs;
    }

    /**
     * Quick heuristic: does the expression look like a window function call
     * (contains known window function names)? This is conservative — any function
     * not in the list will be applied as a scalar expression (so e.g. cast/math functions won't throw).
     */
    private boolean isWindowFunctionExpression(String expression) {
        if (expression == null) return false;
        String low = expression.toLowerCase();
        // list of common window functions / aggregations to treat as window funcs
        String[] funcs = new String[] {
            "lag(", "lead(", "row_number(", "rank(", "dense_rank(", "ntile(",
            "percent_rank(", "cume_dist(", "sum(", "avg(", "min(", "max(",
            "first(", "last(", "first_value(", "last_value(", "count("
        };
        for (String f : funcs) {
            if (low.contains(f)) return true;
        }
        return false;
    }

    /**
     * Build a WindowSpec from the provided parameters.
     * - partitionCols -> Column[]
     * - orderSpecs -> Column[] of col("col").asc() / col("col").desc()
     * - optionally apply frame (rowsBetween / rangeBetween)
     */
    private WindowSpec buildWindowSpecFromArrays(String[] partitionColsArr, String[] orderColsArr,
                                                 List<String> orderSpecs,
                                                 boolean applyFrameFlag, String frameType, String frameStart, String frameEnd) {
        // base WindowSpec
        WindowSpec w;
        Column[] pcols = partitionColsArr == null ? new Column[0] :
                Arrays.stream(partitionColsArr).filter(s -> s != null && !s.trim().isEmpty()).map(s -> functions.col(s.trim())).toArray(Column[]::new);

        Column[] ocols;
        if (orderSpecs == null || orderSpecs.isEmpty()) {
            ocols = new Column[0];
        } else {
            ocols = new Column[orderSpecs.size()];
            for (int i = 0; i < orderSpecs.size(); i++) {
                String spec = orderSpecs.get(i);
                Column orderCol = functions.col(spec.substring(0, spec.lastIndexOf(' ')));
                ocols[i] = spec.endsWith(" DESC") ? orderCol.desc() : orderCol.asc();
            }
        }

        if ((pcols == null || pcols.length == 0) && (ocols == null || ocols.length == 0)) {
            // With neither partitions nor orders, the spec covers the whole dataset as one window.
            w = Window.orderBy(new Column[0]);
        } else {
            if (pcols == null || pcols.length == 0) {
                w = Window.orderBy(ocols);
            } else {
                if (ocols == null || ocols.length == 0) {
                    w = Window.partitionBy(pcols);
                } else {
                    w = Window.partitionBy(pcols).orderBy(ocols);
                }
            }
        }

        if (!applyFrameFlag) {
            return w;
        }

        // For example, frameStart "-2" and frameEnd "CURRENT_ROW" give rowsBetween(-2, 0), which
        // covers the current row and the two rows before it.
        long start = boundaryToLong(frameStart);
        long end = boundaryToLong(frameEnd);

        // Anything other than RANGE, case-insensitive, is built as a ROWS frame.
        if ("RANGE".equalsIgnoreCase(frameType)) {
            w = w.rangeBetween(start, end);
        } else {
            // default to ROWS frame
            w = w.rowsBetween(start, end);
        }
        return w;
    }

    /**
     * True when the boundary is a numeric offset other than the current row.
     */
    private boolean isValueOffset(String b) {
        long v = boundaryToLong(b);
        return v != Window.unboundedPreceding() && v != Window.currentRow() && v != Window.unboundedFollowing();
    }

    /**
     * Map simple frame boundary tokens to Spark's Window long sentinel values.
     */
    private long boundaryToLong(String b) {
        if (b == null) throw new RuntimeException("Frame boundary cannot be null");
        String up = b.trim().toUpperCase();
        switch (up) {
            case "UNBOUNDED_PRECEDING":
                return Window.unboundedPreceding();
            case "CURRENT_ROW":
                return Window.currentRow();
            case "UNBOUNDED_FOLLOWING":
                return Window.unboundedFollowing();
            default:
                // try parse numeric offset (allow negative/0/positive)
                try {
                    // Parses the trimmed original text. Letter case does not matter for digits and
                    // a sign.
                    return Long.parseLong(b.trim());
                } catch (NumberFormatException e) {
                    throw new RuntimeException("Invalid frame boundary: " + b);
                }
        }
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // Append the requested target columns to the input schema as STRING
        if (inputSchemas == null || inputSchemas.isEmpty()) return new FireSchema(new String[0], new Type[0], new String[0]);

        FireSchema base = inputSchemas.get("input").get(0).fireSchema;
        String[] baseNames = base.getColNames();
        Type[] baseTypes = base.getColTypes();

        // For example, 5 input columns and 2 targets give up to 7 output columns, with the base
        // columns first.
        int newCount = baseNames.length + (windowTargetColumns == null ? 0 : windowTargetColumns.length);
        String[] outNames = new String[newCount];
        Type[] outTypes = new Type[newCount];
        String[] outFmts = new String[newCount];

        for (int i = 0; i < baseNames.length; i++) {
            outNames[i] = baseNames[i];
            // A base column without a matching type entry is reported as STRING.
            outTypes[i] = baseTypes != null && baseTypes.length > i ? baseTypes[i] : Type.STRING;
            outFmts[i] = "";
        }

        int idx = baseNames.length;
        if (windowTargetColumns != null) {
            for (String name : windowTargetColumns) {
                if (name == null || name.trim().isEmpty()) throw new RuntimeException("Empty name in windowTargetColumns");
                int pos = Arrays.asList(outNames).subList(0, idx).indexOf(name.trim());
                if (pos < 0) { pos = idx; idx++; }
                outNames[pos] = name.trim();
                // Window columns are always declared STRING here, whatever Spark actually computes
                // for them.
                outTypes[pos] = Type.STRING;
                outFmts[pos] = "";
            }
        }

        FireSchema result = new FireSchema(Arrays.copyOf(outNames, idx), Arrays.copyOf(outTypes, idx), Arrays.copyOf(outFmts, idx));
        result.setColMLTypes();
        return result;
    }
}
