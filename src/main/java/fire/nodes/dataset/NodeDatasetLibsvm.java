/*
 * Reads a LibSVM file at the node's path with a fixed feature count and passes the Dataset to the
 * next nodes. In local synchronous mode the rows are limited by the job context's row count
 * instead of this node's sampling settings. The output schema comes from the configured column
 * arrays.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeDatasetLibsvm extends NodeDataset implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Number of entries in each feature vector Spark builds from the file; 50 unless set.
	 */
	public int numFeatures = 50;

	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];

	public NodeDatasetLibsvm() {
		super();
	}


	/**
	 * The three strings are parsed by FireSchema, and its resulting arrays become the output
	 * schema along with the given feature count.
	 */
	public NodeDatasetLibsvm(int i, String nm, String path, int numFeatures, String cols, String ctypes, String cformats) {
		super(i, nm, path);
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
		outputColNames = fireSchema.colNames;
		outputColTypes = fireSchema.colTypes;
		outputColFormats = fireSchema.colFormats;
		this.numFeatures = numFeatures;
	}
	public NodeDatasetLibsvm(int i, String nm, String path) {
		super(i, nm, path);
	}

	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = null;
		df = executeLibsvm(jobContext);
		if (jobContext.runningOn == jobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			df = df.limit(jobContext.numRowsForLocallySynchronous);

		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	private Dataset<Row> executeLibsvm(JobContext jobContext) throws Exception {
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			jobContext.workflowctx().out(this, "Reading LibSVM File");
		}
		Dataset<Row> libsvm = jobContext.session().read().format("libsvm").option("numFeatures", numFeatures).load(this.path);
		// Unlike the "Reading" message, the path is written to the workflow output in every run
		// mode.
		jobContext.workflowctx().out(this, "Input Path: " + path);
		return libsvm;
	}

	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
}
