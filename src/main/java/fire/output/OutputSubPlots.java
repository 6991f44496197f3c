package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Several chart outputs laid out on a grid of rows by cols. Gson writes each plot with the fields
 * of its own class.
 */
public class OutputSubPlots extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title = "";
	public int rows = 1;
	public int cols = 1;
	public List<Output> plots = new ArrayList<Output>();

	public OutputSubPlots() {
		type = "subplots";
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
