package fire.nodes.util;

import fire.context.JobContext;
import fire.output.OutputTable;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the first n rows of its input and passes the input on unchanged. The static helpers build
 * the preview and schema tables that other nodes publish.
 */
public class NodePrintFirstNRows extends Node implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodePrintFirstNRows.class);

	/** Number of rows to show. */
	public int n = 10;

	public NodePrintFirstNRows() {
	}

	public NodePrintFirstNRows(int id, String name, int n) {
		super(id, name);
		this.n = n;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		logger.info("Executing Node :: " + id + "::" + name + " :: showing first " + n + " rows");
		outputDataFrameToJobContext(jobContext, dataFrame, this, n, "First " + n + " Rows", displayDataType);
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	/**
	 * Sends the first nRows rows of df to the workflow context as a table. A null df sends nothing.
	 */
	public static void outputDataFrameToJobContext(JobContext jobContext, Dataset<Row> df, Node node,
			int nRows, String title, boolean displayDataType) {
		if (df == null) {
			return;
		}
		OutputTable table = outputDataFrameToTable(jobContext, df, node, nRows, title, displayDataType);
		jobContext.workflowctx().outTable(node, table);
	}

	/**
	 * Builds a table of the first nRows rows of df without sending it. Row 0 holds the column names;
	 * when displayDataType is true, row 1 holds the data types. Null values become "".
	 */
	public static OutputTable outputDataFrameToTable(JobContext jobContext, Dataset<Row> df, Node node,
			int nRows, String title, boolean displayDataType) {
		StructField[] fields = df.schema().fields();
		List<Row> rows = df.takeAsList(nRows);
		int headerRows = displayDataType ? 2 : 1;

		String[][] cellValues = new String[rows.size() + headerRows][fields.length];
		for (int j = 0; j < fields.length; j++) {
			cellValues[0][j] = fields[j].name();
			if (displayDataType) {
				cellValues[1][j] = fields[j].dataType().toString();
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			for (int j = 0; j < fields.length; j++) {
				Object value = row.get(j);
				cellValues[i + headerRows][j] = value == null ? "" : value.toString();
			}
		}

		OutputTable table = new OutputTable();
		table.id = node.id;
		table.name = node.name;
		table.title = title;
		table.cellValues = cellValues;
		table.displayDataType = displayDataType;
		table.resultType = 3;
		return table;
	}

	/**
	 * Builds a three-row table of df's schema: column names, data types, and the metadata of vector
	 * columns ("" for other columns).
	 */
	public static OutputTable outputSchemaToTable(JobContext jobContext, Dataset<Row> df, String title, Node node) {
		StructField[] fields = df.schema().fields();
		String[][] cellValues = new String[3][fields.length];
		for (int j = 0; j < fields.length; j++) {
			cellValues[0][j] = fields[j].name();
			cellValues[1][j] = fields[j].dataType().toString();
			cellValues[2][j] = fields[j].toString().contains("VectorUDT") ? fields[j].metadata().toString() : "";
		}

		OutputTable table = new OutputTable();
		table.id = node.id;
		table.name = node.name;
		table.title = title;
		table.cellValues = cellValues;
		table.displayDataType = false;
		table.resultType = 3;
		return table;
	}
}
