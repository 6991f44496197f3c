/*
 * Defines a workflow source node that loads Avro files from path into a Spark DataFrame and passes
 * the result to downstream nodes. It can optionally add each row's source file name as a column.
 * In locally synchronous runs the result is limited to jobContext.numRowsForLocallySynchronous
 * rows before it is forwarded. The output schema is built from the configured column names, types
 * and formats, not read from the files.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeDatasetAvro extends NodeDataset implements Serializable  {
	private static final long serialVersionUID = 1L;

	public Boolean addInputFileName = false;
	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];
	
	public NodeDatasetAvro() {
	}
	
	public NodeDatasetAvro(int i, String nm, String path, String cols, String ctypes, String cformats) {
		super(i, nm, path);
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.outputColFormats = fireSchema.colFormats;
	}

	public NodeDatasetAvro(int i, String nm, String path, String[] cols, FireSchema.Type[] colTypes) {
		super(i, nm, path);
		this.outputColNames = cols;
		this.outputColTypes = colTypes;
	}
	
	public NodeDatasetAvro(int i, String nm, String path) {
		super(i, nm, path);
	}

	/**
	 * Populate FireSchema which will be used in next processing
	 * @return fireSchema
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Formats travel with names and types. With the two-array constructor they stay the empty
		// default array.
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}

	/**
	 * Execute Avro file reading
	 * @throws Exception when any failures happens
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = null;
		df = executeAvro(jobContext);
		// limit is lazy, so the cap takes effect when downstream nodes evaluate the DataFrame.
		if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}
	
	/**
	 * Execute Avro file reading
	 * @return Spark DataFrame
	 * @throws Exception when any failures happens
	 */
	private Dataset<Row> executeAvro(JobContext jobContext) throws Exception {
		jobContext.workflowctx().out(this, "Reading Avro File");
		// The avro format needs Spark's Avro module on the classpath at run time.
		Dataset<Row> dataFrame = jobContext.session().read().format("avro").load(path);
		// input_file_name fills each row with the path of the file it was read from.
		if(addInputFileName) {
			return dataFrame.withColumn("input_file_name"
					, functions.input_file_name());
		} else {
			jobContext.workflowctx().out(this, "Input Path: "+path);
		}
		return dataFrame;
	}
}
