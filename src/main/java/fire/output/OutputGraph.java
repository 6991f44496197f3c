/*
 * Describes a general chart (x categories, y series labels, a double matrix of y values, chart
 * types, axis labels and display flags) and converts it to and from JSON with Gson. Both
 * constructors tag it "graph", the same tag the bar-group, bubble and confusion-matrix charts use.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputGraph extends Output implements Serializable {
  private static final Logger logger  = LoggerFactory.getLogger(OutputGraph.class);
  private static final long   serialVersionUID = 1L;

  public String title = "";
  public GraphType[] graphTypes;
  public String xlabel = "";
  public String ylabel = "";
  public String[] x;
  public String[] ylabels;
  /**
   * Primitive doubles cannot be null, and a default Gson refuses NaN or infinite values, so toJSON
   * throws if any cell holds one.
   */
  public double[][] y;
  public String[] colors;
  public boolean isStreaming = false;
  public boolean stacked = false;
  public boolean colorRange = false;
  public boolean dualAxis = false;
  public boolean material = false;
  public String chartColors = "";
  public String description = "";
  public String descriptionColor = "";
  public String titleColor = "";
  public Integer markerSize = 12;

  public OutputGraph() {
    type = "graph";
  }
  public OutputGraph(int id, String name) {
    super(id, name, "graph");
  }

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static OutputGraph fromJSON(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, OutputGraph.class);
  }

  public static void main(String[] args) {
    OutputGraph graph = new OutputGraph();
    String outputGraphString = graph.toJSON();
    logger.info(outputGraphString);
  }
}
