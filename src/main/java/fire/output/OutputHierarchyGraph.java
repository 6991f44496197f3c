/*
 * Holds a chart result whose x values are numbers and whose y cells are strings, with the same
 * display flags as the other graph outputs. It converts to and from JSON with Gson. toJSON writes
 * every non-static field, inherited Output fields included, and skips any still null. fromJSON
 * builds a new instance through the no-argument constructor and then fills it from the JSON keys.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputHierarchyGraph extends Output implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(OutputHierarchyGraph.class);
	
	private static final long serialVersionUID = 1L;

	public String title = "";
	public GraphType[] graphTypes;
	public String xlabel = "";
	public String ylabel = "";
  public Double[] x;
	public String[] ylabels;
	/**
	 * Unlike the Double cells of OutputGraphValues, these are strings, so they reach the JSON as
	 * quoted text exactly as given.
	 */
	public String[][] y;
	
	public String[] colors;
	
	public boolean isStreaming = false;
	public boolean stacked = false; //AreaChart, BarChart
	public boolean colorRange = false; //ScatterChart
	public boolean dualAxis = false; //ComboChart
	public boolean material = false; //BarChart
	
	public String chartColors = "";
	public String description = "";
	public String descriptionColor = "";
	public String titleColor = "";
	
	public OutputHierarchyGraph() {
		this.type = "graph";
	}
	
	public OutputHierarchyGraph(int id, String name) {
		super(id, name, "graph");
	}

	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputHierarchyGraph fromJSON(String json) {
		
		Gson gson = new Gson();
				
		OutputHierarchyGraph outputGraph = gson.fromJson(json, OutputHierarchyGraph.class);
		
		return outputGraph;
		
	}
	
	public static void main(String[] args) {

		OutputHierarchyGraph graph = new OutputHierarchyGraph();		

		String string = graph.toJSON();		
		logger.info(string);
		
	}
	
}
