package fire.schema;

import java.io.Serializable;

/**
 * First rows of a data source, sent to the UI as JSON: headers holds the column names and each row
 * of cells holds one record, in the same column order.
 */
public class SampleData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String[] headers;
	public String[][] cells;
}
