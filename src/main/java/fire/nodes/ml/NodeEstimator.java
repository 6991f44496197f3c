/*
 * Lets estimator nodes hand a Spark estimator to the next evaluator node, which forwards it to a
 * tuning node.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

import org.apache.spark.ml.Estimator;

public abstract class NodeEstimator extends NodeModeling implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public NodeEstimator() {
		
	}
	
	public NodeEstimator(int id, String name) {
		super(id, name);
	}
	
	/**
	 * Only the first NodeEvaluator in nextNodes receives the estimator; returns true then, or
	 * false if none follows.
	 */
	public boolean passEstimatorToNextNodes(JobContext jobContext, Estimator estimator) {
		for( final Node node : nextNodes ) {
			if( node instanceof NodeEvaluator )
			{
				NodeEvaluator nodeEvaluator = (NodeEvaluator) node;
				nodeEvaluator.passEstimatorToNextNodes(jobContext, estimator);
				return (true);
			}		
		}
		return false;
	}
	
}
