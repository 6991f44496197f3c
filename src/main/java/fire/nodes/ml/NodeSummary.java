/*
 * Computes per-column statistics over the selected columns of the incoming frame: count, mean,
 * min, quartiles, max, standard deviation, variance, distinct and null counts. execute collects
 * one map per column from getSummary and reports the maps as a table and as text. It can also
 * write them as CSV, and it sends a one-row-per-column summary frame on the "summary" anchor and
 * the input frame on the "input" anchor. getOutputSchemaForEdgeIdx describes those two outputs per
 * edge, and generatePysparkCode emits a script that prints a similar summary and passes the input
 * through.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.OutputDataSummary;
import fire.workflowengine.Edge;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

import scala.Tuple2;
import scala.collection.mutable.ListBuffer;

public class NodeSummary extends Node implements Serializable {

    public String[] colNames;
    public String title="Summary";
    /**
     * Statistic names in reporting order; getSummary writes the quartiles into st[3] to st[5] by
     * position, so those slots must stay the three percentiles.
     */
    String st[] = new String[] { "count", "mean", "min", "25_percentile", "50_percentile", "75_percentile", "max","stdev","variance","distinct_count","null_count"};

    /**
     * When non-empty, execute writes the summary frame as CSV with a header to this path,
     * overwriting existing output.
     */
    public String path = "";

    public NodeSummary() {
    }

    public NodeSummary(int i, String name) {
        super(i, name);
    }

    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {

        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
        String cols = "summarycols_" + id ;
        // The emitted script computes statistics only for a non-empty input, but the output
        // variable is assigned the input frame in either case.
        CodeGenerationUtil.addCode(sb,"if not (" +  inputDF + ".rdd.isEmpty()):", numTabs);
        numTabs++;
        CodeGenerationUtil.addCode(sb,"from pyspark.sql.functions import *",numTabs);
        CodeGenerationUtil.addCode(sb, cols + " = [" + CodeGenerationUtil.generateCodeForArray(colNames) + "]", numTabs);
        CodeGenerationUtil.addCode(sb, "summary = []", numTabs);
        CodeGenerationUtil.addCode(sb, "for i in range(len(" + cols + ")):", numTabs);
        numTabs++;
        CodeGenerationUtil.addCode(sb,"colName = " + cols + "[i]" ,numTabs);
        CodeGenerationUtil.addCode(sb,"countvalue = " + inputDF + ".select(count(colName)).head()[0]",numTabs);
        CodeGenerationUtil.addCode(sb,"avgvalue = " + inputDF + ".select(round(avg(colName), 3)).head()[0]",numTabs);
        CodeGenerationUtil.addCode(sb,"minvalue = " + inputDF + ".select(min(col(colName))).head()[0]",numTabs);
        CodeGenerationUtil.addCode(sb,"maxvalue = " + inputDF + ".select(max(col(colName))).head()[0]",numTabs);
        CodeGenerationUtil.addCode(sb,"stddevvalue = " + inputDF + ".select(round(stddev(col(colName)), 3)).head()[0]",numTabs);
        CodeGenerationUtil.addCode(sb,"variancevalue = " + inputDF + ".select(round(variance(col(colName)), 3)).head()[0]",numTabs);
        // A relative error of 0.0 asks Spark for exact quantiles, whereas the Java path picks
        // sorted rows by rank.
        CodeGenerationUtil.addCode(sb,"quantiles = " + inputDF + ".approxQuantile(colName, [0.25, 0.50, 0.75], 0.0)",numTabs);
        CodeGenerationUtil.addCode(sb,"q1_percentile = quantiles[0]", numTabs);
        CodeGenerationUtil.addCode(sb,"q2_percentile = quantiles[1]", numTabs);
        CodeGenerationUtil.addCode(sb,"q3_percentile = quantiles[2]", numTabs);
        CodeGenerationUtil.addCode(sb, "summary.append((colName,countvalue, avgvalue, minvalue, maxvalue, stddevvalue, variancevalue,q1_percentile, q2_percentile, q3_percentile))", numTabs);
        numTabs--;
        // The generated frame holds only some of the statistics execute produces, and types mean,
        // min and max as strings.
        String schema = "StructType([StructField(\"colName\", StringType(), True),StructField(\"count\", LongType(), True) ,StructField(\"mean\", StringType(), True), StructField(\"min\", StringType(), True), StructField(\"max\", StringType(), True), StructField(\"stddev\", DoubleType(), True), StructField(\"variance\", DoubleType(), True), StructField(\"25_percentile\", DoubleType(), True), StructField(\"50_percentile\", DoubleType(), True), StructField(\"75_percentile\", DoubleType(), True)])";
        CodeGenerationUtil.addCode(sb,"from pyspark.sql.types import *",numTabs);
        CodeGenerationUtil.addCode(sb,"out_df = spark.createDataFrame(summary," + schema + ")", numTabs);
        CodeGenerationUtil.addCode(sb,"out_df.show()",numTabs);
        numTabs--;
        CodeGenerationUtil.addCode(sb, outputDF + " = " + inputDF, numTabs);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
		// A missing or empty input still runs the downstream nodes with the same frame before the
		// message is reported.
		if( dataFrame == null || dataFrame.isEmpty() ) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			jobContext.workflowctx().out(this,"Input data is empty!.");
			return;
		}
		if (colNames == null || colNames.length == 0) {
			passDataFrameToNextNodesAndExecute(jobContext,dataFrame);
			return;
		}
		
        // Synchronous local runs summarize at most 20 rows, so their statistics describe only that
        // sample.
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
            // truncate dataFrame
            dataFrame = dataFrame.limit(20);
        }
        
        ListBuffer<String> list = new ListBuffer<>();
        for (String s : colNames) {
        	list.$plus$eq(s);
		}

        Map<String,Map<String,Object>> columns_summary = new HashMap<>();
        
        // Quartile fractions that getSummary pairs with st[3] to st[5].
        double quantiles[]= {0.25,0.50,0.75};
        
        for (String colname:colNames ) {
            Map<String,Object> column_summary = getSummary(dataFrame,st,quantiles,colname,jobContext.session());
			columns_summary.put(colname, column_summary);
		}
	            
        jobContext.workflowctx().summary(this,title, columns_summary,colNames,st);
        Dataset<Row> outdataframe = createDataframe(columns_summary,colNames,st,jobContext.session());
        OutputDataSummary outputDataSummary = new OutputDataSummary();
		outputDataSummary.dataQualityUuid = jobContext.getOrCreateDataQualityUuid();
		outputDataSummary.summary = getSummaryStr(columns_summary,colNames);
	    jobContext.workflowctx().outDataSummary(this, outputDataSummary);
	 	if(path != null && !path.isEmpty()) {
	 		outdataframe.write().format("com.databricks.spark.csv").option("header", true).mode("overwrite").save(path);
			jobContext.workflowctx().out(this,"Saved Summary Statistics to Path :" + path);
	 	}
	 	
		// The summary frame goes out on "summary" and the possibly truncated input goes out on
		// "input"; executeNextNodes then runs the downstream nodes.
		passDataFrameToNextNodes(jobContext, outdataframe, dataFrame, "summary", "input");
		executeNextNodes(jobContext, outdataframe);
    }

    public Map<String, Object> getSummary(Dataset<Row> inputDf, String [] st,double quantiles[],final String name,SparkSession session) {
        // Casts the column to double and drops nulls, so n and the statistics that follow cover
        // only values that are non-null after the cast.
        Dataset<Row> inputDf1 = inputDf.select(functions.col(name).cast(DataTypes.DoubleType)).na().drop();
        Long n = inputDf1.count();
        Long [] breakIndices = new Long[quantiles.length]; 
        List<Long> list = new ArrayList<>();
        for (int i = 0; i < quantiles.length; i++) {
            // Rank of each quantile in the sorted values, truncated toward zero: with n = 10 the
            // ranks are 2, 4 and 6 (from 2.25, 4.5 and 6.75); with n = 0 all three ranks are 0.
            breakIndices[i] = new Double(quantiles[i] * (n - 1)).longValue() ;
            list.add(new Double(quantiles[i] * (n - 1)).longValue());
        }
        // Sorts ascending and numbers the rows from 0 with zipWithIndex, giving (row_number,
        // value) rows so that a quantile can be fetched by its rank.
        JavaRDD<Row> rowRDD = inputDf1.orderBy(functions.col(name)).toJavaRDD().zipWithIndex().map(
        		new Function<Tuple2<Row, Long>, Row>() {
	        		@Override
	        		public Row call(Tuple2<Row, Long> t) {
	        			return RowFactory.create(t._2(), t._1().get(0));
	        		}
		        }
        );
        List<StructField> fields = new ArrayList<>();
        fields.add(DataTypes.createStructField("row_number", DataTypes.LongType, false));
        fields.add(DataTypes.createStructField(name, DataTypes.DoubleType, false));
        StructType schema = DataTypes.createStructType(fields);
        Dataset<Row> dfWithRowNumber = session.createDataFrame(rowRDD, schema);
        Map<String,Object> summary = new HashMap<>();
        summary.put("count", n) ;
        // Each aggregate below falls back to 0.0 when Spark returns null, as it does for avg, min
        // and max over no rows.
        Row a = dfWithRowNumber.select(functions.avg(functions.col(name))).first();
        double avg = 0.0d;
        if(!a.anyNull()) {
        	avg = a.getDouble(0);
        }

        
        Row b = dfWithRowNumber.select(functions.min(functions.col(name))).first();
        double min = 0.0d;
        if(!b.anyNull()) {
        	min = b.getDouble(0);
        }
        // Rounded to three decimals, so 2.34567 becomes 2.346.
        summary.put("mean",Math.round(avg*1000.0)/1000.0);
        summary.put("min", min);
        int j = 3;
        for (Long l : list) {
            double quantileValue = 0.0d;
            // A null min means there are no values, so the quartiles stay 0.0 rather than looking
            // up a rank with no row.
            if(!b.anyNull()) {
            	// Picks the row whose row_number equals the rank; column 1 holds the value.
            	Row d = dfWithRowNumber.filter(functions.col("row_number").equalTo(l)).first();
            	quantileValue = d.getDouble(1);
            }
            // j starts at 3 so the three quartiles land in st[3], st[4] and st[5].
            summary.put(st[j],quantileValue);
            j++;
        }
        
        Row z = dfWithRowNumber.select(functions.max(functions.col(name))).first();
        double max = 0.0d;
        if(!z.anyNull()) {
        	max = z.getDouble(0);
        }
        summary.put("max",max);
		
        Row s = dfWithRowNumber.select(functions.stddev(functions.col(name))).first();
        double stdev = 0.0d;
        if(!s.anyNull()) {
        	stdev = s.getDouble(0);
        }
        summary.put("stdev",Math.round(stdev*1000.0)/1000.0);
       
        Row v = dfWithRowNumber.select(functions.variance(functions.col(name))).first();
        double variance = 0.0d;
        if(!v.anyNull()) {
        	variance = v.getDouble(0);
        }
        summary.put("variance",Math.round(variance*1000.0)/1000.0);
        
        
        // Distinct and null counts use the original column, before the cast and null drop, so a
        // null counts as one distinct value when present.
        long distinctcount = inputDf.select(functions.col(name)).distinct().count();
        summary.put("distinct_count",distinctcount);
        
        long nullcount = inputDf.select(functions.col(name)).where(functions.col(name).isNull()).count();
        summary.put("null_count",nullcount);
        
        return summary;    
    }

	/**
	 * Builds one row per name in colNames from the maps getSummary filled, in the schema's field
	 * order; every map must hold all twelve keys.
	 */
	public Dataset<Row> createDataframe(Map<String, Map<String, Object>> cols_summary, String[] colNames, String[] st,
			SparkSession spark) {
		StructType schema = new StructType(new StructField[] { new StructField("columnName", DataTypes.StringType, false, Metadata.empty()),
				new StructField("count", DataTypes.LongType, false, Metadata.empty()),
				new StructField("mean", DataTypes.DoubleType, false, Metadata.empty()),
				new StructField("min", DataTypes.DoubleType, false, Metadata.empty()),
				new StructField("25_percentile", DataTypes.DoubleType, false, Metadata.empty()),
				new StructField("50_percentile", DataTypes.DoubleType, false, Metadata.empty()),
				new StructField("75_percentile", DataTypes.DoubleType, false, Metadata.empty()),
				new StructField("max", DataTypes.DoubleType, false, Metadata.empty()),
				new StructField("stdev", DataTypes.DoubleType, false, Metadata.empty()),
				new StructField("variance", DataTypes.DoubleType, false, Metadata.empty()),
				new StructField("distinct_count", DataTypes.LongType, false, Metadata.empty()),
				new StructField("null_count", DataTypes.LongType, false, Metadata.empty())
		});

		// Generate Row Data
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < colNames.length; i++) {
			Map<String, Object> summary = cols_summary.get(colNames[i]);
			Row row = RowFactory.create(
				colNames[i], 
				summary.get("count"), 
				summary.get("mean"), 
				summary.get("min"), 
				summary.get("25_percentile"), 
				summary.get("50_percentile"), 
				summary.get("75_percentile"), 
				summary.get("max"),
				summary.get("stdev"),
				summary.get("variance"),
				summary.get("distinct_count"),
				summary.get("null_count") 
			);
			rows.add(row);
		}

		return spark.createDataFrame(rows, schema);
	}
	
	private String getSummaryStr(Map<String, Map<String, Object>> cols_summary, String[] colNames) {
		// Comma-separated header and rows; mean, stdev and variance print with two decimals, so
		// 3.142 shows as 3.14.
		String summary = "columnName, count, mean, min, 25_percentile, 50_percentile, 75_percentile, max, stdev, variance, distinct_count, null_count";
		for (int i = 0; i < colNames.length; i++) {
			Map<String, Object> summaryMap = cols_summary.get(colNames[i]);
			summary = summary + " \n" + colNames[i] + ", " + summaryMap.get("count") + ", " + 
					String.format("%.2f", summaryMap.get("mean")) + ", " + summaryMap.get("min") + ", " + summaryMap.get("25_percentile") + ", " + summaryMap.get("50_percentile") + ", " +
					summaryMap.get("75_percentile") + 	", " + summaryMap.get("max") + ", " + String.format("%.2f", summaryMap.get("stdev"))+ ", " + String.format("%.2f", summaryMap.get("variance")) 
					+ ", " + summaryMap.get("distinct_count") + ", " + summaryMap.get("null_count");
		}
		return summary;
	}

    @Override
    public FireSchema getOutputSchemaForEdgeIdx(Workflow workflow, FireSchema inputSchema, int edgeIdx) {
        // Edges are looked up by position; an index past the last edge, or an edge with no source
        // anchor, gives null.
        ArrayList<Edge> outputEdges = workflow.getEdges(this);
        if ( outputEdges == null || outputEdges.size() <= edgeIdx ) {
            return null;
        }
        Edge edge = outputEdges.get(edgeIdx);
        String anchor = edge.sourceAnchor;
        if ( anchor == null ) return null;

        // The "input" anchor passes the incoming schema through unchanged, matching the frame
        // execute sends there.
        if ( anchor.equalsIgnoreCase("input") ) {
            return inputSchema;
        } else if ( anchor.equalsIgnoreCase("summary") ) {
            // Mirrors createDataframe: columnName first, then st in order, with the three counts
            // as LONG and the other statistics as DOUBLE.
            FireSchema newSchema = new FireSchema();
            newSchema.addColumn("columnName", FireSchema.Type.STRING, FireSchema.MLType.TEXT);
            for (int i=0; i<st.length; i++) {
                if ( st[i].trim().equals("count") || st[i].trim().equals("distinct_count") || st[i].trim().equals("null_count")) {
                    newSchema.addColumn(st[i], FireSchema.Type.LONG, FireSchema.MLType.NUMERIC);
                } else {
                    newSchema.addColumn(st[i], FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC);
                }
            }
            return newSchema;
        }

        return null;
    }

}
