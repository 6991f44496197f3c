package fire.output;

import java.io.Serializable;

/**
 * One column description of a geo chart's data: its id, its data type ("string" or "number") and
 * the label shown for it.
 */
public class OutputRegionGeoGraphColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String type;
	public String label;

	public OutputRegionGeoGraphColumn(String id, String type, String label) {
		this.id = id;
		this.type = type;
		this.label = label;
	}
}
