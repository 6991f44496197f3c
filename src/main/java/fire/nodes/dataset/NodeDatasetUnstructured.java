package fire.nodes.dataset;

/**
 * Parent class of the readers of data without a declared schema, such as plain text files.
 */
public abstract class NodeDatasetUnstructured extends NodeDataset {

	private static final long serialVersionUID = 1L;

	public NodeDatasetUnstructured() {
	}

	public NodeDatasetUnstructured(int id, String name) {
		super(id, name);
	}

	public NodeDatasetUnstructured(int id, String name, String path) {
		super(id, name, path);
	}
}
