package fire.nodes.ml;

import java.io.Serializable;

/**
 * Parent class of the nodes that apply a Spark ML transformer, or hand it to a pipeline.
 */
public abstract class NodeTransformer extends NodeModeling implements Serializable {

	private static final long serialVersionUID = 1L;

	public NodeTransformer() {
	}

	public NodeTransformer(int id, String name) {
		super(id, name);
	}
}
