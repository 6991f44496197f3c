package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A warning message; WorkflowContext appends the time to the text.
 */
public class OutputWarning extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String text = "";

	public OutputWarning() {
		type = "warning";
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
