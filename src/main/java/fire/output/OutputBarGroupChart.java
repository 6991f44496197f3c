/*
 * Describes a grouped bar chart: x categories, group names with their grouping column, and a
 * matrix of y values, plus labels and display flags, converted to and from JSON with Gson. Both
 * constructors tag it "graph"; the two-argument one passes id, name and "graph" to the superclass
 * constructor. Unlike OutputGraph, bars are stacked by default.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputBarGroupChart extends Output implements Serializable {
  private static final Logger logger  = LoggerFactory.getLogger(OutputBarGroupChart.class);
  private static final long   serialVersionUID = 1L;

  public String title = "";
  public GraphType[] graphTypes;
  public String xlabel = "";
  public String ylabel = "";
  public String[] x;

  public String[] group;
  public String groupCol;
  public String description = "";
  public String[] ylabels;
  public String[] xlables;
  /**
   * Boxed Double cells may be null; Gson writes a null array entry as JSON null and does not drop
   * it.
   */
  public Double[][] y;
  public String[] colors;
  public boolean isStreaming = false;
  public boolean stacked = true;
  public boolean colorRange = false;
  public boolean dualAxis = false;
  public boolean material = false;
  public boolean percent = false;
  public String chartColors = "";
  public String descriptionColor = "";
  public String titleColor = "";

  public OutputBarGroupChart() {
    type = "graph";
  }
  public OutputBarGroupChart(int id, String name) {
    super(id, name, "graph");
  }

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static OutputBarGroupChart fromJSON(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, OutputBarGroupChart.class);
  }

  public static void main(String[] args) {
    OutputBarGroupChart graph = new OutputBarGroupChart();
    String outputGraphString = graph.toJSON();
    logger.info(outputGraphString);
  }
}
