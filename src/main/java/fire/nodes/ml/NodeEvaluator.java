/*
 * Evaluator nodes forward an evaluator, an estimator or tuning param maps to the first downstream
 * NodeCrossValidator or NodeTrainValidationSplit and return whether such a node was found. The
 * evaluator and estimator are assigned directly to that node's fields, replacing any earlier
 * value, while param maps go through addParamMaps.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;
import org.apache.spark.ml.param.ParamMap;

public abstract class NodeEvaluator extends Node implements Serializable {

	public NodeEvaluator() {

	}

	public NodeEvaluator(int id, String name) {
		super(id, name);
	}

	/**
	 * Stops at the first tuning node of either type in nextNodes; later tuning nodes get nothing,
	 * and false means none follows.
	 */
	public boolean passEvaluatorToNextNodes(JobContext jobContext , Evaluator evaluator) {

		for( final Node node : nextNodes )
		{
			if( node instanceof NodeCrossValidator )
			{
				NodeCrossValidator nodeCrossValidator = (NodeCrossValidator) node;
				nodeCrossValidator.evaluator = evaluator;
				return (true);
			}
			else if ( node instanceof NodeTrainValidationSplit)
			{
				NodeTrainValidationSplit nodeTrainValidationSplit = (NodeTrainValidationSplit) node;
				nodeTrainValidationSplit.evaluator = evaluator;
				return (true);
			}
		}
		return false;
	}

	/**
	 * The first tuning node found in nextNodes receives the param maps, as the estimator and
	 * evaluator methods also search all next nodes.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext , ParamMap[] paramMaps) {
		
		// the first tuning node among the next nodes is considered
		Iterator<Node> iterator = nextNodes.iterator();
		while (iterator.hasNext()) {
		final Node node = iterator.next();
			
		// Both tuning types are checked on each node before moving on, so list order alone decides
		// which node wins.
		if ( node instanceof NodeTrainValidationSplit) {
			NodeTrainValidationSplit nodeTrainValidationSplit = (NodeTrainValidationSplit) node;
			nodeTrainValidationSplit.addParamMaps(paramMaps);
			return (true);
		} else if( node instanceof NodeCrossValidator ) {
			NodeCrossValidator nodeCrossValidator = (NodeCrossValidator) node;
			nodeCrossValidator.addParamMaps(paramMaps);
			return (true);
		}
		}
		return false;
	}

	/**
	 * Same search as for the evaluator: the estimator is stored on the first tuning node only, and
	 * the result reports whether one received it.
	 */
	public boolean passEstimatorToNextNodes(JobContext jobContext, Estimator estimator) {
		for( final Node node : nextNodes ) {
		
			if ( node instanceof NodeCrossValidator ) {
				NodeCrossValidator cv = (NodeCrossValidator) node;
				cv.estimator = estimator;
				return(true);
			} else if ( node instanceof NodeTrainValidationSplit ) {
				NodeTrainValidationSplit tvs = (NodeTrainValidationSplit) node;
				tvs.estimator = estimator;
				return ( true );
			}
		
		}
		return false;
	}

}
