package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Words (or sentences) in x with their counts in y.
 */
public class OutputWordCloud extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title = "";
	public GraphType[] graphTypes = {GraphType.WORDCLOUDCHART};
	public String[] x;
	public Integer[] y;
	public String description = "";
	public String chartColors = "";
	public String descriptionColor = "";
	/** false when x holds sentences rather than words. */
	public boolean isWordCloud = true;

	public OutputWordCloud(int id, String name) {
		super(id, name, "graph");
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
