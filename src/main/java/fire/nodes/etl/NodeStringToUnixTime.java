/*
 * Adds a numeric column holding the Unix time in seconds, parsed from a string column with a given
 * date-time pattern, and keeps every input column. execute calls validate first, then selects all
 * columns plus the parsed value and passes the result to the following nodes. generatePysparkCode
 * emits the same step as PySpark text, and getOutputSchema reports the added column as LONG.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;


public class NodeStringToUnixTime extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;

	public String inputColName;
	public String inputColFormat;
	public String outputColName;

	public NodeStringToUnixTime() {	}

	public NodeStringToUnixTime(int idx, String nm) {
		super(idx, nm);
	}
	
	public void validate() throws Exception {
		// Calling isEmpty on the underlying RDD runs a Spark job, so checking a non-null input has
		// a cost. An input with no rows is rejected in the same way as a null one.
		if (dataFrame == null || (dataFrame != null && dataFrame.rdd().isEmpty())) 
			throw new Exception("input dataframe cannot be null or empty");
		if (StringUtils.isBlank(inputColName))
			throw new Exception("inputColName cannot be empty or null");
		if (StringUtils.isBlank(outputColName))
			throw new Exception("outputColName cannot be empty or null");
		if (StringUtils.isBlank(inputColFormat))
			throw new Exception("inputColFormat cannot be empty or null");
	}
	
    @Override
	public void generatePysparkCode(StringBuffer code, Workflow wf, int tab) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		
		// ---------- import ------------------------------------------------
		CodeGenerationUtil.addCode(code, "from pyspark.sql.functions import col, unix_timestamp", tab);
		
		// -------- StringToUnixTime ----------------------

		String convertCode = outputDF + " = " +
				inputDF + ".selectExpr(\"*\", \"" + 
				"unix_timestamp(" + inputColName + ", '" + inputColFormat + "') as " + 
				outputColName + "\")";
		// The column name and format are pasted into the SQL expression text without quoting. For
		// example, column ts, format yyyy-MM-dd and output out produce selectExpr("*",
		// "unix_timestamp(ts, 'yyyy-MM-dd') as out").
		CodeGenerationUtil.addCode(code, convertCode, tab);
    }


	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> temp = null;
		validate();

		temp = dataFrame.select(new Column[]{functions.col("*"),
				functions.unix_timestamp(dataFrame.col(inputColName), inputColFormat).alias(outputColName)});

		passDataFrameToNextNodesAndExecute(jobContext, temp);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// After addColumn, this returns the same schema object it was given.
		inputSchema.addColumn(outputColName, FireSchema.Type.LONG, FireSchema.MLType.NUMERIC);
		return inputSchema;
	}
	
}
