/*
 * Holds the points of a curve as primitive double arrays, x values and a two-dimensional y array,
 * with the display flags shared by the graph outputs. It converts them to and from JSON with Gson
 * under type "graph".
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputRocCurve extends Output implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(OutputRocCurve.class);
	
	private static final long serialVersionUID = 1L;

	public String title = "";
	public GraphType[] graphTypes;
	public String xlabel = "";
	public String ylabel = "";
	
	/**
	 * Primitive doubles cannot be null. Gson rejects NaN and infinite values by default, so toJSON
	 * throws if either array holds one.
	 */
	public double[] x;
	public String[] ylabels;
	public double[][] y;
	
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
	public Integer markerSize=12; //PointChart
	
	/**
	 * Gson runs this constructor in fromJSON, so type starts as "graph" before the JSON values are
	 * applied.
	 */
	public OutputRocCurve() {
		this.type = "graph";
	}
	
	public OutputRocCurve(int id, String name) {
		super(id, name, "graph");
	}


	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputRocCurve fromJSON(String json) {
		
		Gson gson = new Gson();
				
		OutputRocCurve outputGraph = gson.fromJson(json, OutputRocCurve.class);
		
		return outputGraph;
		
	}
	
	public static void main(String[] args) {

		OutputRocCurve graph = new OutputRocCurve();		

		String string = graph.toJSON();		
		logger.info(string);
		
	}
	
	
}
