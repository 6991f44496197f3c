/*
 * Holds a region map chart and converts it to and from JSON with Gson. It carries a region,
 * display mode and resolution, column definitions, and rows of string cells. Callers set columns,
 * either directly or through setColumns, and fill data. toJSON then writes the whole object,
 * including inherited Output fields. fromJSON rebuilds an instance through the no-argument
 * constructor before applying the JSON values.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputRegionGeoGraph extends Output implements Serializable  {

	private static final Logger logger = LoggerFactory.getLogger(OutputRegionGeoGraph.class);
	private static final long serialVersionUID = 1L;
	
	public String title = "";
	public GraphType[] graphTypes = {GraphType.REGIONGEOCHARTS};
	
	public String region = "world";
	public DisplayMode displayMode = DisplayMode.markers;
	public Resolution resolution = Resolution.countries;
	public String description = "";
	public String descriptionColor = "";
	public String titleColor = "";
    public OutputRegionGeoGraphColumn[] columns = null;
	public String[][] data;
	/**
	 * As a primitive, panelId is always written, as 0 if never set.
	 */
	public int panelId = 0;
	
	/**
	 * Sets a default name and resultType 3 as well as type. These defaults apply both to fresh
	 * objects and to those fromJSON builds, until the JSON values overwrite them.
	 */
	public OutputRegionGeoGraph() {
		this.name = "Geo Chart";
		this.type = "geograph";
		this.resultType = 3;
	}
	
	/**
	 * Passes id, name and "geograph" to Output. Field defaults such as region "world" still apply,
	 * but resultType is not set to 3 here.
	 */
	public OutputRegionGeoGraph(int id, String name) {
		super(id, name, "geograph");
	}
	
	/**
	 * Generates JSON from current object. Uses Google JSON library
	 *
	 * @return String current object in JSON format
	 */
	public String toJSON() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	/**
	 * Replaces any existing columns with exactly two, the first typed "string" and the second
	 * "number". Each is built with the same name passed as both its first and third argument.
	 */
	public void setColumns(String col1, String col2) {
		this.columns = new OutputRegionGeoGraphColumn[2];
		this.columns[0] = new OutputRegionGeoGraphColumn(col1, "string", col1 );
		this.columns[1] = new OutputRegionGeoGraphColumn(col2, "number", col2 );
	}
	
	/**
	 * Creates an OutputRegionGeoGraph object from JSON. Uses Google JSON library
	 *
	 * @param json String with JSON representation
	 * @return OutputRegionGeoGraph object
	 */
	public static OutputRegionGeoGraph fromJSON(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, OutputRegionGeoGraph.class);
	}
	
	
	/**
	 * Logs a sample with two columns and two rows, each row holding a name cell and a number
	 * written as a string.
	 */
	public static void main(String[] args) {
		OutputRegionGeoGraph graph = new OutputRegionGeoGraph();
		graph.columns = new OutputRegionGeoGraphColumn[2];
		graph.columns[0] = new OutputRegionGeoGraphColumn("country", "number", "Country");
		graph.columns[1] = new OutputRegionGeoGraphColumn("popularity", "number", "Popularity");
		graph.data = new String[][]{{"Germany", "200"}, {"India", "500"}};
		String json = graph.toJSON();
		logger.info(json);
	}
}
