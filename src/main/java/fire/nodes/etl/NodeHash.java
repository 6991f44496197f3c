/*
 * Adds one column holding a hash of the chosen input columns joined as text. execute joins
 * inputCols with sep using concat_ws, hashes the result with MD5 or SHA-2, keeps every original
 * column, and passes the result on. getOutputSchema declares the new column as STRING text.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.collection.mutable.ListBuffer;

public class NodeHash extends Node implements Serializable {

	private static final long serialVersionUID = 1L;
	//input column names
	 public String[] inputCols;
	 public String hashingAlgorithm;
	 public String outputCol;
	 /**
	  * Used only by the SHA2 branch. Spark's sha2 accepts 224, 256, 384 or 512 bits, and 0 means
	  * 256.
	  */
	 public Integer bitLength;
	 /**
	  * With the empty default, "a","bc" and "ab","c" both join to "abc" and hash the same.
	  * concat_ws skips nulls.
	  */
	 public String sep ="";
 

	 public NodeHash()
	 {
		 
	 }
	 
	 public NodeHash(int id, String name)
	 {
		 super(id, name);
	 }

	public NodeHash(int id, String name, String columnNames, String hashingAlgorithm, String outputCol, Integer bitLength) {
		super(id, name);
		// Names must be separated by single spaces. Two spaces in a row produce an empty name.
		this.inputCols= columnNames.trim().split(" ");
		this.hashingAlgorithm=hashingAlgorithm;
		this.outputCol=outputCol;
		this.bitLength=bitLength;
	}


	public void execute(JobContext jobContext) throws Exception {

		ListBuffer<Column> list = new ListBuffer<Column>();
		for (String s : inputCols) 
		{
			Column col = new Column(s);
			list.$plus$eq(col);
		}

		Dataset<Row> out;
		// The algorithm name is matched ignoring case, and any name other than SHA2 falls back to
		// MD5.
		if (hashingAlgorithm.equalsIgnoreCase("MD5")) {
			out = dataFrame.select(
					org.apache.spark.sql.functions.col("*"),
					org.apache.spark.sql.functions.md5(org.apache.spark.sql.functions.concat_ws(sep, list)).as(outputCol));
		} else if (hashingAlgorithm.equalsIgnoreCase("SHA2")) {
			out = dataFrame.select(
					org.apache.spark.sql.functions.col("*"),
					org.apache.spark.sql.functions.sha2(org.apache.spark.sql.functions.concat_ws(sep, list), bitLength).as(outputCol));
		} else 
		{
			out = dataFrame.select(
					org.apache.spark.sql.functions.col("*"),
					org.apache.spark.sql.functions.md5(org.apache.spark.sql.functions.concat_ws(sep, list)).as(outputCol));
		}

		passDataFrameToNextNodesAndExecute(jobContext, out);
	}
	 

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

		inputSchema.addColumn(outputCol, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		return inputSchema;
	}


}
