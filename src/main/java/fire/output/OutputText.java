package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Free text. The name stays "" unless a node or the caller gives one.
 */
public class OutputText extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String text = "";

	public OutputText() {
		type = "text";
		name = "";
	}

	public OutputText(String text) {
		this();
		this.text = text;
	}

	public OutputText(int id, String name, String text) {
		super(id, name, "text");
		this.text = text;
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
