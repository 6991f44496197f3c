/*
 * Reads JSON files at the node's path into a Dataset, optionally as multi-line records and with
 * the source file name added as a column. In local synchronous mode it keeps only a limited sample
 * before passing the Dataset downstream. It also emits an equivalent PySpark read line and reports
 * a schema built from the configured column arrays.
 */
package fire.nodes.dataset;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeDatasetJSON extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;
	public String multiLine = "false";
	public Boolean addInputFileName = false;

	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];

	public NodeDatasetJSON() {
		super();
	}

	public NodeDatasetJSON(int i, String nm, String path, String cols, String ctypes, String cformats) {
		super(i, nm, path);
		// The three strings are parsed by FireSchema, and its resulting name, type and format
		// arrays become the node's output schema.
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
		outputColNames = fireSchema.colNames;
		outputColTypes = fireSchema.colTypes;
		outputColFormats = fireSchema.colFormats;
	}

	public NodeDatasetJSON(int i, String nm, String path, String[] cols, FireSchema.Type[] colTypes) {
		super(i, nm, path);
		// Formats are not given here, so outputColFormats stays an empty array.
		outputColNames = cols;
		outputColTypes = colTypes;
	}

	public NodeDatasetJSON(int i, String nm, String path) {
		super(i, nm, path);
	}

	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}

	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		// The multiLine text and the path are embedded verbatim. For example, path p with "false"
		// yields outputDF= spark.read.option("multiline","false").json(["p"]).
		String temp = outputDF + "= spark.read.option(\"multiline\",\"" + multiLine + "\").json([\"" + path + "\"])\n";
		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}

	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = null;
		df = executeJSON(jobContext);
		if (jobContext.runningOn == jobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			// In the "random" mode (any letter case) the first limitInputRecords rows are taken
			// with no filter. Any other mode filters with selectiveSamplingExpression before the
			// limit.
			if (dataSampling.toLowerCase().equals("random"))
				df = df.limit(limitInputRecords);
			else
				df = df.filter(selectiveSamplingExpression).limit(limitInputRecords);
		}
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			jobContext.workflowctx().out(this, "Input Path: " + path);

		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	private Dataset<Row> executeJSON(JobContext jobContext) throws Exception {
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			jobContext.workflowctx().out(this, "Reading JSON File");
			jobContext.workflowctx().out(this, "Input Path: " + path);
		}
		Dataset<Row> jsonFile = null;
		// Only "false", in any letter case, keeps Spark's default one-record-per-line reading. Any
		// other text enables multiLine with PERMISSIVE mode, which keeps malformed records instead
		// of failing.
		if (multiLine.toLowerCase().equals("false"))
			jsonFile = jobContext.session().read().json(path);
		else
			jsonFile = jobContext.session().read().option("multiLine", true).option("mode", "PERMISSIVE").json(path);
		if (addInputFileName) {
			return jsonFile.withColumn("input_file_name",
					functions.input_file_name());
		} else
			return jsonFile;
	}
}
