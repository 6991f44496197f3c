package fire.nodes.graph;

import fire.output.GraphType;
import fire.workflowengine.Node;

/**
 * Parent class of the chart nodes; holds the title, axis labels and chart type they share.
 */
public abstract class NodeGraph extends Node {

	private static final long serialVersionUID = 1L;

	/** Never null: subclasses read it without a check, e.g. title.startsWith("$loop_"). */
	public String title = "";
	/** A blank label lets the chart node use the column name. */
	public String xlabel = "";
	public String ylabel = "";
	public GraphType graphType;

	public NodeGraph() {
	}

	public NodeGraph(int id, String name) {
		super(id, name);
	}
}
