package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A failure message; WorkflowContext appends the time to the text.
 */
public class OutputFailure extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String text = "";

	public OutputFailure() {
		type = "failure";
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
