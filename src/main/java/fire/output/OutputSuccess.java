package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A success message; WorkflowContext appends the time to the text.
 */
public class OutputSuccess extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String text = "";

	public OutputSuccess() {
		type = "success";
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
