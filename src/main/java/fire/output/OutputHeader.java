package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A section header shown above a node's outputs.
 */
public class OutputHeader extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String text = "";

	public OutputHeader() {
		type = "header";
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
