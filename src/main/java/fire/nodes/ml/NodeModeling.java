package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.feature.CountVectorizerModel;
import org.apache.spark.ml.param.ParamMap;

/**
 * Parent class of the Spark ML nodes. It hands stages and param grids to a downstream pipeline or
 * evaluator, in which case the node itself does not fit.
 */
public abstract class NodeModeling extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by an upstream NodeCountVectorizer so that topic models can map term indices back to
	 * words.
	 */
	public transient CountVectorizerModel countVectorizerModel;

	public NodeModeling() {
	}

	public NodeModeling(int id, String name) {
		super(id, name);
	}

	/**
	 * Adds the stage to every NodePipeline among the next nodes. True if at least one took it.
	 */
	public boolean passPipelineStageToNextNodes(JobContext jobContext, PipelineStage stage) {
		boolean passed = false;
		for (final Node node : nextNodes) {
			if (node instanceof NodePipeline) {
				((NodePipeline) node).addPipelineStage(stage);
				passed = true;
			}
		}
		return passed;
	}

	/**
	 * The first NodePipeline or NodeEvaluator among the next nodes is considered: a NodePipeline
	 * collects the maps, a NodeEvaluator forwards them to its tuning node. True when they were taken.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, ParamMap[] paramMaps) {
		Iterator<Node> iterator = nextNodes.iterator();
		while (iterator.hasNext()) {
		final Node node = iterator.next();
		if (node instanceof NodePipeline) {
			((NodePipeline) node).addParamMaps(paramMaps);
			return true;
		} else if (node instanceof NodeEvaluator) {
			return ((NodeEvaluator) node).passParamMapToNextNodes(jobContext, paramMaps);
		}
		}
		return false;
	}

	/**
	 * Nodes with no param grid of their own have nothing to pass; nodes with a grid declare an
	 * overload for their own stage type.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, PipelineStage stage) {
		return false;
	}
}
