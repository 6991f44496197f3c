package fire.workflowui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A workflow as saved by the web UI. WorkflowSerializer turns it into an engine Workflow.
 */
public class WorkflowUI {
	@SerializedName("name")
	@Expose
	private String name;

	@SerializedName("uuid")
	@Expose
	private String uuid;

	@SerializedName("category")
	@Expose
	private String category;

	/**
	 * Workflow parameters in the form "--var k=v --var k2=v2"; may be null.
	 */
	@SerializedName("parameters")
	@Expose
	private String parameters;

	@SerializedName("nodes")
	@Expose
	private List<NodeUI> nodes = new ArrayList<>();

	@SerializedName("edges")
	@Expose
	private List<EdgeUI> edges = new ArrayList<>();

	@SerializedName("dataSetDetails")
	@Expose
	private List<DataSetDetailUI> dataSetDetails = new ArrayList<>();

	/**
	 * Keyed by node id.
	 */
	@SerializedName("nodeDebugConfigs")
	@Expose
	private Map<Integer, DebugConfigUI> nodeDebugConfigs = new HashMap<>();

	public String getName() {
		return name;
	}

	public String getUuid() {
		return uuid;
	}

	public String getCategory() {
		return category;
	}

	public String getParameters() {
		return parameters;
	}

	/**
	 * @return the nodes; never null
	 */
	public List<NodeUI> getNodes() {
		if (nodes == null)
			nodes = new ArrayList<>();
		return nodes;
	}

	/**
	 * @return the edges; never null, and mutable (WorkflowSerializer sorts it in place)
	 */
	public List<EdgeUI> getEdges() {
		if (edges == null)
			edges = new ArrayList<>();
		return edges;
	}

	/**
	 * @return the dataset details; never null
	 */
	public List<DataSetDetailUI> getDataSetDetails() {
		if (dataSetDetails == null)
			dataSetDetails = new ArrayList<>();
		return dataSetDetails;
	}

	/**
	 * @return the debug configs keyed by node id; never null
	 */
	public Map<Integer, DebugConfigUI> getNodeDebugConfigs() {
		if (nodeDebugConfigs == null)
			nodeDebugConfigs = new HashMap<>();
		return nodeDebugConfigs;
	}

	/**
	 * @return the first node with the given id, or null
	 */
	public NodeUI getNode(int id) {
		for (NodeUI node : getNodes()) {
			if (node != null && node.getId() == id)
				return node;
		}
		return null;
	}

	/**
	 * HTML escaping is off, so the text keeps characters such as = and ' as they are.
	 */
	public String toJSON() {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(this);
	}

	public static WorkflowUI fromJSON(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, WorkflowUI.class);
	}
}
