/*
 * Passes the incoming frame unchanged to the next nodes and runs them, computing no statistics of
 * its own.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

public class NodeSummaryStatistics extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	public NodeSummaryStatistics() {
		super();
	}

	public NodeSummaryStatistics(int i, String nm) {
		super(i, nm);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
