/*
 * Appends one string column that joins the values of the chosen input columns with a separator.
 * The node does this in Spark at run time, and also as generated PySpark code. The output schema
 * gains that column as text.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

import scala.collection.mutable.ListBuffer;

public class NodeConcatColumns extends NodeETL implements Serializable  {
	private static final long serialVersionUID = 1L;

	public String[] inputCols;
	/**
	 * Separator placed between joined values; defaults to a pipe.
	 */
	public String sep="|";
	public String outputCol;

	public NodeConcatColumns() {
	}

	public NodeConcatColumns(int id, String name,String inputcolumns) {
		super(id, name);
		// Column names arrive as one space-separated string, e.g. " a b " gives [a, b].
		inputCols = inputcolumns.trim().split(" ");
	}

	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		String inputcol = CodeGenerationUtil.generateCodeForArray(inputCols);
		CodeGenerationUtil.addCode(sb, "from pyspark.sql.functions import concat_ws\n", numTabs);
		// Emits a single withColumn line, e.g. out = df.withColumn("full",concat_ws("|",[...])),
		// with the separator inserted as-is inside double quotes.
		CodeGenerationUtil.addCode(sb, outputDF + " = " + inputDF +".withColumn" +"(" + "\"" + outputCol + "\"" + "," +"concat_ws" + "(" + "\"" + sep + "\"" + "," + inputcol + "))" ,numTabs);
	}

	public void execute(JobContext jobContext) throws Exception {
		//checking the regex pattern for the output column name
		String regex = "[A-Za-z0-9_]+";
		// Pattern.matches requires the whole name to match, so "a b" or "a-b" is rejected before
		// any Spark work starts.
		boolean matches = Pattern.matches(regex, outputCol);
		if(!matches)
			throw new Exception("outputCol name is invalid. Only alphanumeric & underscore names allowed."); 
		ListBuffer<Column> list = new ListBuffer<>();
		for(String s:inputCols) {
			Column col = new Column(s);
			list.$plus$eq(col);
		}
		// Keeps all existing columns and appends the joined one; concat_ws skips nulls, so values
		// "x", null, "y" with "|" give "x|y".
		Dataset<Row> out = dataFrame.select(functions.col("*"),functions.concat_ws(sep, list).as(outputCol));
		passDataFrameToNextNodesAndExecute(jobContext,out);
	}

	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Adds the column to the passed schema and returns that same object.
		inputSchema.addColumn(outputCol, FireSchema.Type.STRING,FireSchema.MLType.TEXT);
		return inputSchema;
	}

}
