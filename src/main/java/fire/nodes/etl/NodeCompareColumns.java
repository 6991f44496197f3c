package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compare all columns (non-ID columns) across two DataFrames using specified idColumns to align rows.
 * Outputs a summary with one row per compared column holding the match count, the mismatch count
 * and one example of a mismatch (left value, right value and ID values).
 */
public class NodeCompareColumns extends NodeETL implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(NodeCompareColumns.class);

    // Properties
    public String[] idColumns = new String[]{};
    public String outputColumnName = "column_name";
    public String matchCountColumnName = "match_count";
    public String mismatchCountColumnName = "mismatch_count";
    public String mismatchExampleLeftColumnName = "mismatch_example_left";
    public String mismatchExampleRightColumnName = "mismatch_example_right";
    public String mismatchExampleIdColumnPrefix = "mismatch_example_";
    
    public String[] outputColNames = new String[]{};
    public Type[] outputColTypes = new Type[]{};
    public String[] outputColFormats = new String[]{};

    // Constructors
    public NodeCompareColumns() {
    }

    public NodeCompareColumns(int id, String name) {
        super(id, name);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        // Get the two input data frames if provided, else pass on null
        if (dataFrame == null || dataFrame1 == null) {
        	// A missing input is passed on as null instead of failing the node.
        	passDataFrameToNextNodesAndExecute(jobContext,  (Dataset<Row>)null);
        	return;
        }

        // Get the inputs via the hashmap by port name
        Dataset<Row> left = dataFrames.get("First").get(0).dataFrame;
        Dataset<Row> right = dataFrames.get("Second").get(0).dataFrame;

        // If ID columns are not defined or are empty, we cannot proceed, throw exception
        if (idColumns == null || idColumns.length == 0) {
            throw new IllegalArgumentException("NodeCompareColumns configuration error: ID columns must be specified.");
        }

        // Check whether the required ID cols exist together in both data frames, else throw exception
        Set<String> leftCols = new HashSet<>(Arrays.asList(left.columns()));
        Set<String> rightCols = new HashSet<>(Arrays.asList(right.columns()));
        // Every ID column has to exist in both frames, because the join and the example columns
        // use each one by name.
        for (String id : idColumns) {
            if (!leftCols.contains(id) || !rightCols.contains(id)) {
                throw new IllegalArgumentException(String.format(
                    "NodeCompareColumns configuration error: ID column '%s' not found in both input DataFrames.", id));
            }
        }
        
        // Estimate the number of partitions to use based on input df partitions
        int numPartitions = Math.max(left.rdd().getNumPartitions(), right.rdd().getNumPartitions());
        
        logger.info("CompareColumns: Starting comparison using ID columns {}", Arrays.toString(idColumns));
        String colNameAlias = "column_name";
        String leftVal = "##left_value##";
        String rightVal = "##right_value##";
        
        // For left df
        // Get the columns to melt: all columns except ID columns
        List<Column> leftMapArgs = new ArrayList<>();
        Set<String> idColumnSet = new HashSet<>(Arrays.asList(idColumns));
        // Map arguments alternate key literal and value. With columns id, a, b and ID id, the call
        // is map("a", a, "b", b). A map has one value type, so Spark must resolve all compared
        // columns to a common type.
        for (String c : left.columns()) {
            if (!idColumnSet.contains(c)) {
                leftMapArgs.add(functions.lit(c));
                leftMapArgs.add(functions.col(c));
            }
        }
        
        // Throw an exception if there are no candidate columns to compare
        if (leftMapArgs.isEmpty()) {
            throw new IllegalArgumentException("NodeCompareColumns configuration error: No non-ID columns available for comparison.");
        }
        
        // We can melt a df by using explode_outer(map(....)) which will return one row for each key-value combo
        // and an exploded value can be null
        Column leftExplode = functions.explode_outer(functions.map(leftMapArgs.toArray(new Column[0])))
            .as(new String[]{colNameAlias, leftVal});

        // Build the select for the melted df
        List<Column> leftSelect = new ArrayList<>();
        for (String id : idColumns) leftSelect.add(functions.col(id));
        leftSelect.add(leftExplode);

        // Now select
        Dataset<Row> explodedLeft = left.repartition(numPartitions, 
        	    Arrays.stream(idColumns).map(functions::col).toArray(Column[]::new)) // using .repartition with the ID columns to help with the join later
        	    .select(leftSelect.toArray(new Column[0])).alias("exploded1");
            
        // Repeat for right df
        List<Column> rightMapArgs = new ArrayList<>();
        for (String c : right.columns()) {
            if (!idColumnSet.contains(c)) {
                rightMapArgs.add(functions.lit(c));
                rightMapArgs.add(functions.col(c));
            }
        }

        // Throw an exception if there are no candidate columns to compare
        if (rightMapArgs.isEmpty()) {
            throw new IllegalArgumentException("NodeCompareColumns configuration error: No non-ID columns available for comparison.");
        }
        
        // Melt the right df
        Column rightExplode = functions.explode_outer(functions.map(rightMapArgs.toArray(new Column[0])))
            .as(new String[]{colNameAlias, rightVal});
        
        // Build the select for the melted df
        List<Column> rightSelect = new ArrayList<>();
        for (String id : idColumns) rightSelect.add(functions.col(id));
        rightSelect.add(rightExplode);

        // Now select
        Dataset<Row> explodedRight = right.repartition(numPartitions, 
        	Arrays.stream(idColumns).map(functions::col).toArray(Column[]::new)) // again using repartition with ID columns
        	.select(rightSelect.toArray(new Column[0])).alias("exploded2");
                
        // Join for full outer to preserve records present in either of the two dfs
        List<Column> joinConds = new ArrayList<>();
        // Rows pair up on the compared column's name plus every ID. The full outer join keeps a
        // column or row that exists on one side only, with nulls on the other side. Rows with a
        // null ID never pair up, because null equals nothing.
        joinConds.add(functions.col("exploded1." + colNameAlias).equalTo(functions.col("exploded2." + colNameAlias)));
        for (String id : idColumns) {
            joinConds.add(functions.col("exploded1." + id).equalTo(functions.col("exploded2." + id)));
        }

        Column joinExpr = joinConds.get(0);
        for (int i = 1; i < joinConds.size(); i++) joinExpr = joinExpr.and(joinConds.get(i));

        // Get a joined df
        Dataset<Row> joined = explodedLeft.join(explodedRight, joinExpr, "full_outer");

        // Clean up columns using coalesce for key columns, and keep result columns
        List<Column> selectAfterJoin = new ArrayList<>();
        // After the full outer join one side's keys can be null, so the key is taken from
        // whichever side has it.
        selectAfterJoin.add(functions.coalesce(functions.col("exploded1." + colNameAlias), functions.col("exploded2." + colNameAlias)).alias(colNameAlias));
        for (String id : idColumns) {
            selectAfterJoin.add(functions.coalesce(functions.col("exploded1." + id), functions.col("exploded2." + id)).alias(id));
        }
        selectAfterJoin.add(functions.col("exploded1." + leftVal).alias(leftVal));
        selectAfterJoin.add(functions.col("exploded2." + rightVal).alias(rightVal));
        joined = joined.select(selectAfterJoin.toArray(new Column[0]));

        // Match and mismatch flags
        Column matchCond = functions.col(leftVal).equalTo(functions.col(rightVal)).or(
                functions.col(leftVal).isNull().and(functions.col(rightVal).isNull()));
        // equalTo yields null when just one side is null, and the when() then falls to 0. A value
        // present on one side only is therefore never a match.
        Column matchCol = functions.when(matchCond, functions.lit(1L)).otherwise(functions.lit(0L));
        
        // notEqual is null if either side is null, so the coalesce falls back to "not both null".
        // For example, 5 vs null gives 1, null vs null gives 0, and 5 vs 6 gives 1.
        Column mismatchCol = functions.when(
                functions.coalesce(
                    functions.col(leftVal).notEqual(functions.col(rightVal)), 
                    functions.not(functions.col(leftVal).isNull().and(functions.col(rightVal).isNull()))
                ), functions.lit(1L))
            .otherwise(functions.lit(0L));

        // Find the mismatch type (VALUE_MISMATCH, LEFT_ONLY, RIGHT_ONLY)
        Column mismatchType = functions.when(functions.col(leftVal).isNull().and(functions.col(rightVal).isNotNull()), functions.lit("RIGHT_ONLY"))
            .when(functions.col(leftVal).isNotNull().and(functions.col(rightVal).isNull()), functions.lit("LEFT_ONLY"))
            .when(functions.col(leftVal).notEqual(functions.col(rightVal)), functions.lit("VALUE_MISMATCH"))
            .otherwise(functions.lit("MATCH"));
        joined = joined.withColumn("match_count_temp", matchCol)
            .withColumn("mismatch_count_temp", mismatchCol)
            .withColumn("mismatch_type_temp", mismatchType);
        
        // Aggregations: match and mismatch counts, plus the first mismatch example for the values and the ID columns
        List<Column> aggExprs = new ArrayList<>();
        aggExprs.add(functions.sum("match_count_temp").alias(matchCountColumnName));
        aggExprs.add(functions.sum("mismatch_count_temp").alias(mismatchCountColumnName));
        
        // Any type other than MATCH counts as a mismatch for picking examples.
        Column mismatchCond = functions.col("mismatch_type_temp").equalTo("VALUE_MISMATCH")
        		.or(functions.col("mismatch_type_temp").equalTo("LEFT_ONLY"))
        		.or(functions.col("mismatch_type_temp").equalTo("RIGHT_ONLY"));
        
        // ignoreNulls=true lets first() skip the nulls that non-mismatch rows produce here.
        aggExprs.add(functions.first(functions.when(mismatchCond, functions.col(leftVal)).otherwise(
        		functions.lit(null).cast("string")), true).alias(mismatchExampleLeftColumnName));
        aggExprs.add(functions.first(functions.when(mismatchCond, functions.col(rightVal)).otherwise(
        		functions.lit(null).cast("string")), true).alias(mismatchExampleRightColumnName));
        
        for (String id : idColumns) {
        	// Get the data type of the ID col to use in else statement of when -> otherwise clause
            DataType idType = left.schema().apply(id).dataType();
            aggExprs.add(functions.first(functions.when(mismatchCond, functions.col(id))
            		.otherwise(functions.lit(null).cast(idType)), true).alias(mismatchExampleIdColumnPrefix + id));
        }
        // agg takes its first expression separately and the rest as varargs, hence the split
        // below.
        Column[] aggArray = aggExprs.toArray(new Column[aggExprs.size()]);
        
        joined = joined.orderBy(
        	    functions.col("mismatch_type_temp").equalTo("VALUE_MISMATCH").desc(), 
        	    functions.col("mismatch_count_temp").desc()
        	);
        
        // Aggregate to summary, renaming the column names key col
        Dataset<Row> result = joined.groupBy(functions.col(colNameAlias))
            .agg(aggArray[0], Arrays.copyOfRange(aggArray, 1, aggArray.length))
            .withColumnRenamed(colNameAlias, outputColumnName)
            .orderBy(functions.col(mismatchCountColumnName).desc(), functions.col(outputColumnName)); 
                
        // Only take the first 20 rows when running locally synchronously
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS && result!= null) {
                // In local synchronous runs the summary is capped at 20 rows.
                result = result.limit(20);
            }
        
        // Safe to subtract here, since every ID column was checked to be in left.
        logger.info("CompareColumns: Completed comparison. Compared columns count = {}", (left.columns().length - idColumns.length));

        passDataFrameToNextNodesAndExecute(jobContext,  result);
    }
    
    /**
     * A configured schema is used only when it has names and exactly one type per name.
     */
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        // If an output schema is configured, use that
    	if (outputColNames != null && outputColNames.length > 0 && outputColTypes != null && outputColTypes.length == outputColNames.length) {
            FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
            schema.setColMLTypes();
            return (schema);
        }
        
    	// Build programmatically
        // Initialize output schema column names, types, and formats
        List<String> colNames = new ArrayList<>();
        // This order must match execute: column name, match count, mismatch count, left and right
        // examples, then one example per ID in idColumns order.
        List<Type> colTypes = new ArrayList<>();
        List<String> colFormats = new ArrayList<>();

        // The first three columns, each one are strings for column name and long for match and mismatch count
        colNames.add(outputColumnName); colTypes.add(Type.STRING); 
        colFormats.add(null);
        
        colNames.add(matchCountColumnName); colTypes.add(Type.LONG); 
        colFormats.add(null);
        
        colNames.add(mismatchCountColumnName); colTypes.add(Type.LONG); 
        colFormats.add(null);
        
        // Example mismatch values from the left and right inputs
        colNames.add(mismatchExampleLeftColumnName); colTypes.add(Type.STRING); 
    	colFormats.add(null);
    	
        colNames.add(mismatchExampleRightColumnName); colTypes.add(Type.STRING); 
        colFormats.add(null);
    	
        // For each id col append a mismatch example col
        for (String id : idColumns) {
        	String outIdCol = mismatchExampleIdColumnPrefix + id;
            colNames.add(outIdCol);
            
            // Get the original type directly by name for the idx of the ID cols
            int idx = inputSchema.getColIdx(id);
            // An ID missing from the input schema falls back to STRING. The format is taken only
            // if the formats array reaches that index.
            if (idx >= 0) {
                colTypes.add(inputSchema.colTypes[idx]); 
                colFormats.add((inputSchema.colFormats != null && idx < inputSchema.colFormats.length) ? inputSchema.colFormats[idx] : null);
            } else {
                // Fallback to STRING if not found
                colTypes.add(Type.STRING);
                colFormats.add(null);
            }
        }

        FireSchema schema = new FireSchema(colNames.toArray(new String[0]), colTypes.toArray(new Type[0]), colFormats.toArray(new String[0]));
        schema.setColMLTypes();
        return (schema);
    }
}
