/*
 * Describes a confusion-matrix chart through three arrays of actual labels, predicted labels and
 * counts, with title, axis labels and colours, and converts it to and from JSON with Gson. Both
 * constructors tag it "graph".
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputConfusionMatrixChart extends Output implements Serializable {
  private static final Logger logger  = LoggerFactory.getLogger(OutputConfusionMatrixChart.class);
  private static final long   serialVersionUID = 1L;

  public String title = "";
  public GraphType[] graphTypes;
  public String xlabel = "";
  public String ylabel = "";
  public String[] actual;
  public String[] predicted;
  public int[] count;
  public boolean isStreaming = false;
  public String chartColors = "";
  public String description = "";
  /**
   * Boxed, so an explicit JSON null becomes null; when the key is absent, fromJSON keeps the
   * default of 12 set during construction.
   */
  public Integer markerSize = 12;

  public OutputConfusionMatrixChart() {
    type = "graph";
  }
  public OutputConfusionMatrixChart(int id, String name) {
    super(id, name, "graph");
  }

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static OutputConfusionMatrixChart fromJSON(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, OutputConfusionMatrixChart.class);
  }

  public static void main(String[] args) {
    OutputConfusionMatrixChart graph = new OutputConfusionMatrixChart();
    String outputGraphString = graph.toJSON();
    logger.info(outputGraphString);
  }
}
