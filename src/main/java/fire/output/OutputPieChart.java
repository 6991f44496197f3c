/*
 * Holds chart data and converts it to and from JSON with Gson: labels in x, Double values in y,
 * categories, chart options, a library name and display flags. toJSON writes every non-static
 * field, inherited ones included, skips those left null, and nests chartOptions as a JSON object.
 * fromJSON builds through the no-argument constructor, so type is "graph" unless the JSON sets it.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputPieChart extends Output implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(OutputPieChart.class);
	private static final long serialVersionUID = 1L;

	public String title = "";
	public GraphType[] graphTypes;
	public ChartOptions chartOptions;
	public String library;
	public String xlabel = "";
	public String ylabel = "";
	
	public String[] x;
	public String[] ylabels;
	public Double[][] y;
	
	public String[] colors;
	
	public boolean isStreaming = false;
	public boolean stacked = false; //AreaChart, BarChart
	public boolean colorRange = false; //ScatterChart
	public String[] category; //PieChart
	public boolean dualAxis = false; //ComboChart
	public boolean material = false; //BarChart
	
	public String chartColors = "";
	public String description = "";
	public String descriptionColor = "";
	public String titleColor = "";
	public Integer markerSize=12; //PointChart
	/**
	 * As a primitive flag, this is written as false when unset rather than omitted.
	 */
	public boolean is3D = false;
	
	public OutputPieChart() {
		this.type = "graph";
	}
	
	public OutputPieChart(int id, String name) {
		super(id, name, "graph");
	}


	public String toJSON() {
		
		Gson gson = new Gson();
		
		String json = gson.toJson(this);
		
		return json;
		
	}
	
	public static OutputPieChart fromJSON(String json) {
		
		Gson gson = new Gson();
				
		OutputPieChart outputGraph = gson.fromJson(json, OutputPieChart.class);
		
		return outputGraph;
		
	}
	
	public static void main(String[] args) {

		OutputPieChart graph = new OutputPieChart();		

		String string = graph.toJSON();		
		logger.info(string);
		
	}
	
}
