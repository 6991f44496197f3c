/*
 * Describes a bubble chart as x labels, y series labels and an Object matrix of y rows, with
 * title, colours and description, converted to and from JSON with Gson. Both constructors tag it
 * "graph", the two-argument one through the superclass constructor.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputBubbleChart extends Output implements Serializable {
  private static final Logger logger  = LoggerFactory.getLogger(OutputGraph.class);
  private static final long   serialVersionUID = 1L;

  public String title = "";
  public GraphType[] graphTypes;
  public String xlabel = "";
  public String ylabel = "";
  public String[] x;
  public String[] ylabels;
  /**
   * Gson writes each cell by its runtime type, but reading back gives its defaults, such as Double
   * for every number.
   */
  public Object[][] y;
  public boolean isStreaming = false;
  public String chartColors = "";
  public String description = "";
  public String descriptionColor = "";
  public String titleColor = "";

  public OutputBubbleChart() {
    type = "graph";
  }
  public OutputBubbleChart(int id, String name) {
    super(id, name, "graph");
  }

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static OutputBubbleChart fromJSON(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, OutputBubbleChart.class);
  }

  public static void main(String[] args) {
    OutputBubbleChart graph = new OutputBubbleChart();
    String outputGraphString = graph.toJSON();
    logger.info(outputGraphString);
  }
}
