/*
 * Replaces missing values in each configured column. A value counts as missing when it is null,
 * or, when incomingValueType is USER_VALUE, when it equals the numeric sentinel. execute checks
 * the settings, then calls applyImputation once per field in order, and each call sees the
 * DataFrame left by the previous one. computeReplacementValue supplies a window statistic or a
 * constant, and computeModeLiteral runs a Spark job on the driver. getOutputSchema mirrors the
 * columns that execute adds or retypes.
 */
package fire.nodes.etl;

import static org.apache.spark.sql.functions.asc;
import static org.apache.spark.sql.functions.avg;
import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.when;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.expressions.Window;
import org.apache.spark.sql.expressions.WindowSpec;
import org.apache.spark.sql.functions;

/**
 * NodeImputation handles missing value imputation for a specified list of fields using mean, median, mode, or a constant.
 * It supports optional separate output of the imputed values and a boolean indicator of original missingness.
 * <p>
 * The node processes fields sequentially and dynamically modifies the output schema accordingly.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeImputation extends Node implements Serializable {

    private static final Logger logger = Logger.getLogger(NodeImputation.class.getName());

    /**
     * partitionBy() with no columns makes a single window over the whole dataset, so avg or
     * percentile_approx gives the same value on every row. Spark moves all rows into one partition
     * to compute it.
     */
    private static final WindowSpec GLOBAL_WINDOW = Window.partitionBy();
    private static final long serialVersionUID = 1L;

    public String[] fieldsToImpute = new String[0];
    /**
     * Compared exactly against "USER_VALUE". Any other value means nulls are the missing values.
     */
    public String incomingValueType = "NULL";
    public String incomingUserValue = "";
    /**
     * Recognised values are MEDIAN, AVERAGE, USER_VALUE and MODE. Anything else falls back to the
     * average.
     */
    public String replacementStrategy = "AVERAGE";
    public String replacementUserValue = "";
    public boolean includeIndicatorField = false;
    public boolean outputAsSeparateField = false;

    /**
     * Default constructor.
     */
    public NodeImputation() {
        super();
    }

    public NodeImputation(int id, String name) {
        super(id, name);
    }

    /**
     * Executes the imputation logic for each configured field and forwards the resulting DataFrame downstream.
     */
    public void execute(JobContext jobContext) throws Exception {
        Dataset<Row> df = this.dataFrame;

        // A null DataFrame is passed on as null without validation.
        if (df == null || fieldsToImpute == null || fieldsToImpute.length == 0) {
            logger.info("No fields to impute or no input DataFrame; passing unchanged.");
            passDataFrameToNextNodesAndExecute(jobContext, df);
            return;
        }

        validateConfigurations();

        for (String colName : fieldsToImpute) {
            logger.info("Starting imputation for column: " + colName + " with strategy: " + replacementStrategy);
            df = applyImputation(df, colName.trim());
        }

        // In local synchronous runs only 20 rows are kept. The limit comes after imputation, so
        // the statistics still use every row.
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            df = df.limit(20);
        }

        passDataFrameToNextNodesAndExecute(jobContext, df);
    }

    private void validateConfigurations() {
        if ("USER_VALUE".equals(incomingValueType) && incomingUserValue.isEmpty()) {
            throw new IllegalArgumentException("Incoming user-specified value is required when USER_VALUE is selected.");
        }
        if ("USER_VALUE".equals(replacementStrategy) && replacementUserValue.isEmpty()) {
            throw new IllegalArgumentException("Replacement user-specified value is required when USER_VALUE is selected.");
        }
    }

    private Dataset<Row> applyImputation(Dataset<Row> df, String colName) {
        if (!Arrays.asList(df.columns()).contains(colName)) {
            throw new IllegalArgumentException("Column not found: " + colName);
        }

        Column targetCol = col(colName);
        Column originalIsMissing;

        if ("USER_VALUE".equals(incomingValueType) && !incomingUserValue.isEmpty()) {
            // The sentinel is compared as a double, so "-999" matches -999.0. In that mode a null
            // compares to null, when treats null as false, and the null is kept.
            double sentinel = parseDoubleSafe(incomingUserValue);
            originalIsMissing = targetCol.equalTo(lit(sentinel));
        } else {
            originalIsMissing = targetCol.isNull();
        }

        Column replacementValueCol = computeReplacementValue(df, colName);
        // Rows that are not missing keep their own value.
        Column imputedValue = when(originalIsMissing, replacementValueCol).otherwise(targetCol);

        if (includeIndicatorField) {
            // The indicator is computed from the column before it is replaced. A null under
            // sentinel mode yields false.
            df = df.withColumn(colName + "_Indicator", when(originalIsMissing, lit(true)).otherwise(lit(false)));
        }

        if (outputAsSeparateField) {
            df = df.withColumn(colName + "_ImputedValue", imputedValue);
        } else {
            // withColumn with an existing name replaces that column where it stands.
            df = df.withColumn(colName, imputedValue);
        }

        logger.info("Completed imputation for column: " + colName);
        return df;
    }

    private Column computeReplacementValue(Dataset<Row> df, String colName) {
        Column baseCol = col(colName);
        boolean hasSentinel = "USER_VALUE".equals(incomingValueType) && !incomingUserValue.isEmpty();
        double sentinelValue = hasSentinel ? parseDoubleSafe(incomingUserValue) : 0.0;

        // Sentinel values are turned into null so avg and percentile ignore them. For 10, 20 and
        // -999 with sentinel -999, the average is 15 rather than -323.
        Column statsBase = hasSentinel
                ? when(baseCol.equalTo(lit(sentinelValue)), lit(null)).otherwise(baseCol)
                : baseCol;

        switch (replacementStrategy) {
            case "MEDIAN":
                // The median is approximate, with accuracy parameter 10000.
                return functions.percentile_approx(statsBase, lit(0.5), lit(10000)).over(GLOBAL_WINDOW);
            case "AVERAGE":
                return avg(statsBase).over(GLOBAL_WINDOW);
            case "USER_VALUE":
                // The constant is parsed as a double, and non-numeric text throws
                // IllegalArgumentException.
                return lit(parseDoubleSafe(replacementUserValue));
            case "MODE":
                return computeModeLiteral(df, colName);
            default:
                return avg(statsBase).over(GLOBAL_WINDOW);
        }
    }

    private Column computeModeLiteral(Dataset<Row> df, String colName) {
        Column baseCol = col(colName);
        Column validFilter = "USER_VALUE".equals(incomingValueType) && !incomingUserValue.isEmpty()
                ? baseCol.notEqual(lit(parseDoubleSafe(incomingUserValue)))
                : baseCol.isNotNull();

        // Ties in count go to the smallest value, so counts of 3 for both 5 and 7 give 5. Under
        // sentinel mode notEqual also drops nulls, because the comparison is null.
        Dataset<Row> modeDF = df.filter(validFilter)
                .groupBy(baseCol)
                .count()
                .orderBy(org.apache.spark.sql.functions.desc("count"), asc(colName))
                .limit(1);

        List<Row> rows = modeDF.collectAsList();
        if (rows.isEmpty()) {
            // If no valid value exists, the replacement is null and missing values stay null.
            return lit(null);
        } else {
            return lit(rows.get(0).get(0));
        }
    }

    /**
     * Wraps NumberFormatException in IllegalArgumentException so that bad settings fail with the
     * offending text.
     */
    private double parseDoubleSafe(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            logger.warn("Invalid numeric value: " + value);
            throw new IllegalArgumentException("Invalid numeric value provided: " + value, e);
        }
    }

    /**
     * Updates the output schema to reflect any new column(s) introduced by imputation.
     * If 'outputAsSeparateField' is true, a '_ImputedValue' column is added.
     * If 'includeIndicatorField' is true, a '_Indicator' column is added.
     * Otherwise the imputed column itself is typed as DOUBLE.
     *
     * @param workflow the parent workflow (unused in this implementation)
     * @param inputSchema the schema from the preceding node
     * @return the modified FireSchema
     */
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // A null input schema gives an empty schema.
        if (inputSchema == null) {
            return new FireSchema(new String[0], new Type[0], new String[0]);
        }

        Set<String> imputeSet = new HashSet<>();
        for (String field : fieldsToImpute) {
            imputeSet.add(field.trim());
        }
        List<String> originalNames = Arrays.asList(inputSchema.getColNames());
        List<Type> originalTypes = Arrays.asList(inputSchema.getColTypes());
        List<String> originalFormats = inputSchema.getColFormats() != null
                ? Arrays.asList(inputSchema.getColFormats())
                : Collections.nCopies(originalNames.size(), "");

        List<String> newNames = new ArrayList<>();
        List<Type> newTypes = new ArrayList<>();
        List<String> newFormats = new ArrayList<>();

        for (int i = 0; i < originalNames.size(); i++) {
            String col = originalNames.get(i);
            newNames.add(col);
            newTypes.add(originalTypes.get(i));
            newFormats.add(originalFormats.get(i));

            // Each added column is listed directly after its source column, with _ImputedValue
            // before _Indicator.
            if (imputeSet.contains(col)) {
                if (outputAsSeparateField) {
                    newNames.add(col + "_ImputedValue");
                    newTypes.add(Type.DOUBLE);
                    newFormats.add("");
                }

                if (includeIndicatorField) {
                    newNames.add(col + "_Indicator");
                    newTypes.add(Type.BOOLEAN);
                    newFormats.add("");
                }

                if (!outputAsSeparateField) {
                    // indexOf returns the first match, which is the source column just added, so
                    // that column is retyped DOUBLE when it is replaced in place.
                    int idx = newNames.indexOf(col);
                    if (idx >= 0) {
                        newTypes.set(idx, Type.DOUBLE);
                    }
                }
            }
        }

        FireSchema schema = new FireSchema(
                newNames.toArray(new String[0]),
                newTypes.toArray(new Type[0]),
                newFormats.toArray(new String[0])
        );
        schema.setColMLTypes(); // Ensure ML column types are aligned
        return schema;
    }
}
