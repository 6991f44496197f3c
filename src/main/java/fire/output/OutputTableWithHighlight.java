package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A table whose cells are coloured by the highlight rules and whose header row is styled by
 * rowHeader.
 */
public class OutputTableWithHighlight extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title = "";
	public String[][] cellValues;
	public OutputHighlight highlight = new OutputHighlight();
	public OutputRowHeader rowHeader = new OutputRowHeader();

	public OutputTableWithHighlight() {
		type = "table-with-highlight";
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
