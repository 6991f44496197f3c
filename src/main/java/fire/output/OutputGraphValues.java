/*
 * Carries one chart result and turns it into JSON and back with Gson: labels in x, a
 * two-dimensional array of Double values in y, and display flags and colours. Callers set the
 * public fields directly. toJSON writes every non-static field, including those inherited from
 * Output, and leaves out any field still null, such as an unset array.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputGraphValues extends Output implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(OutputGraphValues.class);
		
	private static final long serialVersionUID = 1L;

	public String title = "";
	public GraphType[] graphTypes;
	public String xlabel = "";
	public String ylabel = "";
	
	public String[] x;
	public String[] ylabels;
	/**
	 * Gson rejects NaN and infinite values by default, so toJSON throws if any cell holds one. A
	 * null cell is written as null inside its array.
	 */
	public Double[][] y;
	
	public String[] colors;
	
	public boolean isStreaming = false;
	public boolean isAnnotation = false;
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
	 * Gson runs this constructor when fromJSON builds the object, so type stays "graph" unless the
	 * JSON supplies another value.
	 */
	public OutputGraphValues() {
		this.type = "graph";
	}
	
	public OutputGraphValues(int id, String name) {
		super(id, name, "graph");
	}


	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputGraphValues fromJSON(String json) {
		
		Gson gson = new Gson();
				
		OutputGraphValues outputGraph = gson.fromJson(json, OutputGraphValues.class);
		
		return outputGraph;
		
	}
	
	public static void main(String[] args) {

		OutputGraphValues graph = new OutputGraphValues();		

		String string = graph.toJSON();		
		logger.info(string);
		
	}
	
}
