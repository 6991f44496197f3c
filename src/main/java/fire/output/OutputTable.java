package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A table of strings. When displayDataType is true, row 0 holds the column names and row 1 their
 * data types, and the data starts at row 2.
 */
public class OutputTable extends Output implements Serializable {
	private static final long serialVersionUID = 1L;

	public String title = "";
	public String[][] cellValues;
	public boolean displayDataType = true;
	/** Tab of the UI the table is shown in; null for the default tab. */
	public String tabId;

	public OutputTable() {
		type = "table";
	}

	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
