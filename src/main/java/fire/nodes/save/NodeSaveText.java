/*
 * Writes the incoming dataframe with Spark's text writer to the configured path, without any
 * parameter substitution, and then passes the same dataframe to the next nodes.
 */
package fire.nodes.save;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.spark.sql.SaveMode;

public class NodeSaveText extends NodeSave implements Serializable {

	private static final long serialVersionUID = 1L;
	public String path;
	public SaveMode saveMode = SaveMode.Append;
	public String[] partitionColNames = new String[0];

	public NodeSaveText() {

	}

	public NodeSaveText(int nodeId, String nodeName) {
		super(nodeId, nodeName);
	}

	public NodeSaveText(int nodeId, String nodeName, String path) {
		super(nodeId, nodeName);
		this.path = path;
	}


	/**
	 * execute node: writes the incoming dataframe to disk
	 */

	@Override
	public void execute(JobContext jobContext) throws Exception {

		// An empty partition array gives an unpartitioned write; otherwise every configured name,
		// blanks included, is handed to partitionBy.
		if(partitionColNames.length==0)
			dataFrame.write().mode(saveMode).text(path);
		else
			dataFrame.write().partitionBy(partitionColNames).mode(saveMode).text(path);
		
		
		jobContext.workflowctx().out(this, "Output Path: " + path);
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

}
