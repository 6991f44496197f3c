/*
 * Writes the node's incoming dataframe as JSON through Spark's writer, then hands the same
 * dataframe to the downstream nodes. In execute, the path placeholders are substituted first. The
 * schema is then reported under that substituted path, and the write runs with or without
 * partitioning depending on partitionColNames. The output path is logged before downstream
 * execution starts.
 */
package fire.nodes.save;

import fire.context.JobContext;
import fire.workflowengine.DatasetType;

import java.io.Serializable;
import java.util.Properties;

import org.apache.spark.sql.SaveMode;

import scala.collection.mutable.ListBuffer;

public class NodeSaveJSON extends NodeSave implements Serializable {

	private static final long serialVersionUID = 1L;
	public String path;
	public SaveMode saveMode = SaveMode.Append;
	public String[] partitionColNames = new String[0];

	public NodeSaveJSON() {

	}

	public NodeSaveJSON(int nodeId, String nodeName) {
		super(nodeId, nodeName);
	}

	public NodeSaveJSON(int nodeId, String nodeName, String path) {
		super(nodeId, nodeName);
		this.path = path;
	}


	/**
	 * execute node: writes the incoming dataframe as a JSON file(s)
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		String newPath = path;
		// Each ${key} token in path is replaced by the matching generated parameter; for example
		// path "/out/${run}" with run=7 becomes "/out/7". Tokens with no matching key stay as
		// written.
		for (String key: jobContext.nodeGeneratedParameters.keySet())
		{
			String value = jobContext.nodeGeneratedParameters.get(key);
			newPath = newPath.replace("${"+ key + "}", value);
		}

		Properties properties = new Properties();
		sendSchemaIfRequired(jobContext, dataFrame.schema(), DatasetType.JSON.getName(), newPath, properties);


		if (partitionColNames == null || partitionColNames.length == 0) {
			dataFrame.write().mode(saveMode).json(newPath);
		}

		if (partitionColNames != null && partitionColNames.length >= 1) {
			ListBuffer<String> seqPartitionColNames = new ListBuffer<String>();
			for (String colName : partitionColNames) {

				// Blank column names are dropped, so an entry such as "" in the configured array
				// never reaches partitionBy.
				if (colName.length() != 0 )
					seqPartitionColNames.$plus$eq(colName);
			}

			dataFrame.write().partitionBy(seqPartitionColNames).mode(saveMode).json(newPath);
		}

		
		jobContext.workflowctx().out(this, "Output Path: " + newPath);
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

}
