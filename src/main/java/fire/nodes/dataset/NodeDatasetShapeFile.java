/*
 * Reads shape files through the "magellan" Spark data source, drops the point and polyline
 * columns, and adds a zipcode column taken from the metadata map. An optional spatial index is
 * enabled by a flag. In local synchronous mode the rows are limited by the job context's row count
 * before going to the next nodes. The reported schema is a fixed list of four columns, whatever
 * the file holds.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeDatasetShapeFile extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;
	public Boolean index = false;

	public NodeDatasetShapeFile() {
		super();
	}

	public NodeDatasetShapeFile(int i, String nm, String path, String cols, String ctypes, String cformats) {
		super(i, nm, path);
		// The FireSchema built from the column strings is not stored, so the column arguments do
		// not change the output schema. The same holds for the array constructor below.
		new FireSchema(cols, ctypes, cformats, null);
	}

	public NodeDatasetShapeFile(int i, String nm, String path, String[] cols, FireSchema.Type[] colTypes) {
		super(i, nm, path);
	}

	public NodeDatasetShapeFile(int i, String nm, String path) {
		super(i, nm, path);
	}

	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = null;

		df = executeShapeFile(jobContext);

		if (jobContext.runningOn == jobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			df = df.limit(jobContext.numRowsForLocallySynchronous);

		passDataFrameToNextNodesAndExecute(jobContext, df);

	}

	private Dataset<Row> executeShapeFile(JobContext jobContext) throws Exception {
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			jobContext.workflowctx().out(this, "Reading Shape File");
		}

		// When index is true, the read also sets magellan.index with a precision of 25; the rest
		// of the pipeline is the same in both branches.
		if (index == false) {
			Dataset<Row> dataFrame = jobContext.session().read().format("magellan").load(path).drop("point")
					.drop("polyline");
			// The fixed view name "tempTable" is replaced on every read. The query copies every
			// column and adds the metadata entry under key ZCTA5CE10 as zipcode.
			dataFrame.registerTempTable("tempTable");
			return dataFrame.sqlContext()
					.sql("select *, metadata['ZCTA5CE10'] as zipcode from tempTable");
		}

		else {

			Dataset<Row> dataFrame = jobContext.session().read().format("magellan").option("magellan.index", "true")
					.option("magellan.index.precision", "25").load(path).drop("point").drop("polyline");
			dataFrame.registerTempTable("tempTable");
			return dataFrame.sqlContext()
					.sql("select *, metadata['ZCTA5CE10'] as zipcode from tempTable");
		}
	}

	/**
	 * The schema lists polygon, metadata, valid and zipcode with fixed types. It does not depend
	 * on the input schema or the file.
	 */
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		FireSchema schema = new FireSchema();
		schema.addColumn("polygon", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		schema.addColumn("metadata", FireSchema.Type.MAP,
				"StructField(metadata,MapType(StringType,StringType,true),true)", FireSchema.MLType.CATEGORICAL);
		schema.addColumn("valid", FireSchema.Type.BOOLEAN, FireSchema.MLType.NUMERIC);
		schema.addColumn("zipcode", FireSchema.Type.STRING, FireSchema.MLType.CATEGORICAL);
		return schema;
	}
}
