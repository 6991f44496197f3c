/*
 * Writes the incoming DataFrame as Avro files under path using saveMode, which defaults to append,
 * then reports the path and passes the DataFrame on unchanged; it registers no dataset because it
 * never calls sendSchemaIfRequired.
 */
package fire.nodes.save;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.SaveMode;

@SuppressWarnings("serial")
public class NodeSaveAvro extends NodeSave implements Serializable {
	private static final long serialVersionUID = 1L;
	public String path;
	public SaveMode saveMode = SaveMode.Append;

	public NodeSaveAvro() {
	}

	public NodeSaveAvro(int i, String nm) {
		super(i, nm);
	}

	public NodeSaveAvro(int i, String nm, String p) {
		super(i, nm);
		path = p;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		dataFrame.write().format("avro").mode(saveMode).save(path);

		jobContext.workflowctx().out(this, "Output Path: " + path);

		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);

	}

}
