package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The trees of a tree ensemble, one text description per tree.
 */
public class OutputForest extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title = "";
	public List<String> trees = new ArrayList<String>();

	public OutputForest() {
		type = "forest";
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
