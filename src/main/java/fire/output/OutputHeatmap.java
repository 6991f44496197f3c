package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A square heat map: labels name both axes, and values holds one item per cell.
 */
public class OutputHeatmap extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title = "";
	public String[] labels;
	/** Number of labels on each axis. */
	public int categories;
	public String tabId;
	public List<HeatMapItem> values = new ArrayList<HeatMapItem>();

	public OutputHeatmap() {
		type = "heatmap";
	}

	public OutputHeatmap(int id, String name) {
		super(id, name, "heatmap");
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
