package fire.nodes.ml;

import java.io.Serializable;

/**
 * Parent class of the nodes that train a predictive model. Predictors are not run in the workflow
 * editor.
 */
public abstract class NodePredictor extends NodeEstimator implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Defaults are the Spark ML column names. */
	public String labelCol = "label";
	public String featuresCol = "features";
	public String predictionCol = "prediction";

	public NodePredictor() {
	}

	public NodePredictor(int id, String name) {
		super(id, name);
	}
}
