package fire.nodes.ml;

import java.io.Serializable;

/**
 * The util node under the name the workflow runners import; they use it as a placeholder node
 * when reporting failures that belong to no node.
 */
public class NodePrintFirstNRows extends fire.nodes.util.NodePrintFirstNRows implements Serializable {

	private static final long serialVersionUID = 1L;

	public NodePrintFirstNRows() {
	}
}
