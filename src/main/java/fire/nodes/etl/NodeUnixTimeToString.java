/*
 * Appends one string column that formats a numeric Unix-time column (seconds since the epoch) with
 * a date pattern, using Spark's from_unixtime. execute calls validate first, then selects all
 * input columns plus the new one and hands the result to the next nodes. getOutputSchema reports
 * the added column as STRING/TEXT, and generatePysparkCode emits the same conversion as a
 * selectExpr.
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

public class NodeUnixTimeToString extends NodeETL implements Serializable {

	public NodeUnixTimeToString() {

	}

	private static final long serialVersionUID = 1L;

	public String inputColName;
	public String outputColName;
	public String outputColFormat;
	

	public NodeUnixTimeToString(int id, String name) {
		super(id, name);
	}

    public void validate() throws Exception {
        
        // In effect, it passes only when a frame is present and non-empty; the emptiness check
        // runs a Spark job over the input.
        if (null != dataFrame && (null == dataFrame || !dataFrame.rdd().isEmpty())) {
            if (StringUtils.isBlank(inputColName)) {
                throw new Exception("inputColName cannot be empty or null");
            } else if (StringUtils.isBlank(outputColName)) {
                throw new Exception("outputColName cannot be empty or null");
            } else if (StringUtils.isBlank(outputColFormat) ) {
                throw new Exception("outputColFormat cannot be empty or null");
            }
        } else {
            throw new Exception("input dataframe cannot be null or empty");
        }
    }

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		CodeGenerationUtil.addCode(sb, "from pyspark.sql.functions import col, from_unixtime", numTabs);
		// Column names and the pattern are placed directly into the expression text, with the
		// pattern inside single quotes, e.g. from_unixtime(ts, 'yyyy-MM-dd') as day.
		String convertCode = outputDF + " = " + inputDF + ".selectExpr(\"*\", \"from_unixtime(" + this.inputColName + ", '"+ this.outputColFormat + "') as "
		        + this.outputColName + "\")";
		        
		CodeGenerationUtil.addCode(sb, convertCode, numTabs);
	}

	@Override

	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> temp = null;
		validate();
		// col("*") keeps every input column in order, and the formatted column is appended last
		// under outputColName.
		temp = dataFrame.select(new Column[] { functions.col("*"),
		        functions.from_unixtime(dataFrame.col(this.inputColName), this.outputColFormat).alias(this.outputColName) });
		passDataFrameToNextNodesAndExecute(jobContext, temp);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Adds the column to the passed schema object itself and returns that same object.
		inputSchema.addColumn(this.outputColName, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		return inputSchema;
	}

}
