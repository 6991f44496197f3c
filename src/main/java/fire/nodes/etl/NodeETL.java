package fire.nodes.etl;

import fire.workflowengine.Node;

/**
 * Parent class of the data preparation nodes. It adds no fields or behaviour to Node.
 */
public abstract class NodeETL extends Node {

	private static final long serialVersionUID = 1L;

	public NodeETL() {
	}

	public NodeETL(int id, String name) {
		super(id, name);
	}
}
