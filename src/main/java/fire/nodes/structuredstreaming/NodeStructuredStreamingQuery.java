package fire.nodes.structuredstreaming;

/**
 * Parent class of the structured streaming sinks, the nodes that start a streaming query.
 */
public abstract class NodeStructuredStreamingQuery extends NodeStructuredStreaming {

	private static final long serialVersionUID = 1L;

	public NodeStructuredStreamingQuery() {
	}

	public NodeStructuredStreamingQuery(int id, String name) {
		super(id, name);
	}
}
