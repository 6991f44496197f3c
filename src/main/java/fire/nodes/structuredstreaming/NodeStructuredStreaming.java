package fire.nodes.structuredstreaming;

import fire.workflowengine.Node;

/**
 * Parent class of the structured streaming nodes, which read or write streaming DataFrames.
 * Workflow.isStructuredStreamingWorkflow recognises a workflow by these nodes.
 */
public abstract class NodeStructuredStreaming extends Node {

	private static final long serialVersionUID = 1L;

	public NodeStructuredStreaming() {
	}

	public NodeStructuredStreaming(int id, String name) {
		super(id, name);
	}
}
