/*
 * Reads Parquet data from the node's path after substituting parameters that earlier nodes
 * generated. A comma-separated path is read part by part and the parts are unioned. An
 * input_file_name column can be added. In local synchronous mode a sample is taken as in the other
 * dataset nodes, and the result goes to the next nodes. The reported schema comes from the
 * configured column arrays.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeDatasetParquet extends NodeDataset implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(NodeDatasetParquet.class);

	private static final long serialVersionUID = 1L;
	public Boolean addInputFileName = false;

	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];

	public NodeDatasetParquet() {
		super();
	}

	/**
	 * The three strings are parsed by FireSchema, and its resulting arrays become the output
	 * schema.
	 */
	public NodeDatasetParquet(int i, String nm, String path, String cols, String ctypes, String cformats) {
		super(i, nm, path);
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
		outputColNames = fireSchema.colNames;
		outputColTypes = fireSchema.colTypes;
		outputColFormats = fireSchema.colFormats;
	}

	public NodeDatasetParquet(int i, String nm, String path, String[] cols, FireSchema.Type[] colTypes) {
		super(i, nm, path);
		outputColNames = cols;
		outputColTypes = colTypes;
	}

	public NodeDatasetParquet(int i, String nm, String path) {
		super(i, nm, path);
	}

	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}

	public void execute(JobContext jobContext) throws Exception {

		logger.info("Executing NodeDatasetParquet.");
		Dataset<Row> df = null;
		df = executeParquet(jobContext);
		if (jobContext.runningOn == jobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			// In the "random" mode (any letter case) the first limitInputRecords rows are taken
			// without filtering. Other modes apply selectiveSamplingExpression first.
			if (dataSampling.toLowerCase().equals("random"))
				df = df.limit(limitInputRecords);
			else
				df = df.filter(selectiveSamplingExpression).limit(limitInputRecords);
		}
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			jobContext.workflowctx().out(this, "Input Path: " + path);
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}
	private Dataset<Row> executeParquet(JobContext jobContext) throws Exception {
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			jobContext.workflowctx().out(this, "Reading Parquet File");
		Dataset<Row> parquetFile = null;
		String newPath = path;
		// Each placeholder "${key}" is replaced by its generated value. For example,
		// "/data/${day}" with day mapped to "d1" becomes "/data/d1".
		for (String key : jobContext.nodeGeneratedParameters.keySet()) {
			String value = jobContext.nodeGeneratedParameters.get(key);
			newPath = newPath.replace("${" + key + "}", value);
		}
		// The comma test and the split both use the substituted path. Each part is
		// read on its own and unioned.
		if (newPath.contains(",")) {
			// Parts are not trimmed, so a space after a comma stays in the next path.
			String paths[] = newPath.split(",");

			for (String pa : paths) {
				if (parquetFile == null) {
					parquetFile = jobContext.session().read().parquet(pa);
					if (addInputFileName) {
						// The file-name column is added to each part before the union, so every
						// side has the same columns.
						parquetFile = parquetFile.withColumn("input_file_name", functions.input_file_name());
					}
				} else {
					Dataset<Row> temp = jobContext.session().read().parquet(pa);
					if (addInputFileName)
						temp = temp.withColumn("input_file_name", functions.input_file_name());
					// Spark's union matches columns by position, not by name, so every part must
					// have its columns in the same order.
					parquetFile = parquetFile.union(temp);
				}
			}
			return parquetFile;
		} else {
			parquetFile = jobContext.session().read().parquet(newPath);
			if (addInputFileName) {
				return parquetFile.withColumn("input_file_name",
						functions.input_file_name());
			} else {
				return parquetFile;
			}
		}
	}


}
