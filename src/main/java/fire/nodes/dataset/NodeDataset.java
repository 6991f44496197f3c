package fire.nodes.dataset;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fire.workflowengine.Node;

/**
 * Parent class of the nodes that read data. It holds the input path and the sampling settings
 * that readers apply when the workflow runs in the editor.
 */
public abstract class NodeDataset extends Node {

	private static final long serialVersionUID = 1L;

	/**
	 * Input path; the server may rewrite it before execution. Not null, since the server reads it
	 * on every dataset node, including those that read no file.
	 */
	public String path = "";

	/**
	 * "random" (any case) keeps the first limitInputRecords rows. Any other value, e.g.
	 * "Selective", first filters by selectiveSamplingExpression.
	 */
	public String dataSampling = "random";
	public int limitInputRecords = 1000;
	/** A Spark SQL condition, e.g. "amount > 100". */
	public String selectiveSamplingExpression = "";

	public NodeDataset() {
	}

	public NodeDataset(int id, String name) {
		super(id, name);
	}

	public NodeDataset(int id, String name, String path) {
		super(id, name);
		this.path = path;
	}

	/**
	 * True for Databricks DBFS paths, e.g. dbfs:/data/a.csv or /dbfs/data/a.csv.
	 */
	@JsonIgnore()
	public boolean isDatabricksPath() {
		if (path == null) {
			return false;
		}
		String p = path.trim();
		return p.toLowerCase().startsWith("dbfs:") || p.startsWith("/dbfs");
	}
}
