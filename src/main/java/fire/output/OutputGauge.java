/*
 * Describes a gauge as a string table of data, red, yellow and green bands, scale limits and minor
 * ticks, converted to and from JSON with Gson. Both constructors tag it "gauge".
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputGauge extends Output implements Serializable {
  private static final Logger logger  = LoggerFactory.getLogger(OutputGraph.class);
  private static final long   serialVersionUID = 1L;

  public String title = "";
  public String[][] data;
  /**
   * Defaults give a 0 to 100 scale with green 0 to 75, yellow 75 to 90 and red 90 to 100; nothing
   * here keeps the bands inside min and max.
   */
  public int redfrom = 90;
  public int redTo = 100;
  public int yellowfrom = 75;
  public int yellowTo = 90;
  public int greenFrom = 0;
  public int greenTo = 75;
  public int min = 0;
  public int max = 100;
  public int minorTicks = 5;
  public String description = "";
  public String descriptionColor = "";
  public String titleColor = "";

  public OutputGauge() {
    type = "gauge";
  }
  public OutputGauge(int id, String name) {
    super(id, name, "gauge");
  }

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static OutputGauge fromJSON(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, OutputGauge.class);
  }
}
