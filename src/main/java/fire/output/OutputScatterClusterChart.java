package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A scatter chart with one point series per cluster.
 */
public class OutputScatterClusterChart extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public GraphType[] graphTypes = {GraphType.SCATTERCLUSTERCHART};
	public String xlabel = "";
	public String ylabel = "";
	public String title = "";
	public String titleColor = "";
	public String description = "";
	public String descriptionColor = "";
	public String chartColors = "";
	public Cluster[] clusters;
	/** Whether the UI marks the centroid of each cluster. */
	public boolean centroid = false;

	public OutputScatterClusterChart(int id, String name) {
		super(id, name, "graph");
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
