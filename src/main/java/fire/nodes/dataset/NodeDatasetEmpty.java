package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * @category Source
 * @help Use an empty dataset as an input into another node. Typically used to execute a set of node functions which are not executing a dataset in Spark context
 * 
 * @returns NULL
 */
public class NodeDatasetEmpty extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	
	
	public NodeDatasetEmpty() {
		super();
	}

	public NodeDatasetEmpty(int nodeId, String nodeName) {
		super(nodeId, nodeName);
	}

	/**
	 * The empty frame has no columns and no rows. It is kept in dataFrame before the downstream
	 * nodes run.
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> dataset = jobContext.session().emptyDataFrame();
		this.dataFrame = dataset;
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);

	}


	/**
	 * Empty names, types and formats match the column-less frame.
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		return new FireSchema("", "", "");
		
	}

}
