/*
 * Drops rows that have a null in any of the columns listed in columns_to_check, leaving nulls in
 * other columns alone. execute first rejects a repeated column name, then filters with na().drop
 * on that subset and hands the result to the next nodes. generatePysparkCode emits the matching
 * dropna(subset=[...]) line.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.collection.mutable.HashSet;

public class NodeDropRowsWithNullMultipleColumns extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;

	public String[] columns_to_check;

	public NodeDropRowsWithNullMultipleColumns() {
	}

	public NodeDropRowsWithNullMultipleColumns(int id, String name) {
		super(id, name);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {

		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

		// The output variable is first bound to the input so that the following dropna line can
		// reassign it from itself.
		String temp = outputDF + " = " + inputDF + "\n";

		String cols = CodeGenerationUtil.generateCodeForArray(columns_to_check);

		// drop rows with nulls in the selected columns
		temp = temp + outputDF + " = " + outputDF + ".dropna(subset=[" + cols + "])\n";

		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		System.out.println("Executing NodeDropRowsWithNullMultipleColumns : " + this.id);
		// In this Scala mutable HashSet, add returns false for a name already present. A list such
		// as {a, b, a} therefore throws on the second a before any filtering happens.
		HashSet<String> hashSet = new HashSet<>();

		Dataset<Row> outdf;

		// Check if selected columns are unique
		for (String colName : columns_to_check) {
			if (!hashSet.add(colName)) {
				throw new IllegalArgumentException("Selected " + colName + " column, has more than one entry.");
			}
		}

		// cut rows with empty cells from selected columns
		// .na().drop(String[] selectedColumn)
		// selectedColumn (cols array of strings) – list of columns to consider
		outdf = dataFrame.na().drop(columns_to_check);

		System.out.println("FINISHED EXECUTING NodeDropRowsWithNullMultipleColumns");

		passDataFrameToNextNodesAndExecute(jobContext, outdf);
	}
}
