/*
 * Reports row and column counts for a workflow node or edge, converted to and from JSON with Gson.
 * Both constructors tag it "wg-count", and OutputDataPreview embeds one.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputCount extends Output implements Serializable {
  private static final Logger logger  = LoggerFactory.getLogger(OutputCount.class);
  private static final long   serialVersionUID = 1L;

  public String title = "";
  /**
   * -1 marks a value not yet set; these are primitives, so Gson writes -1 and never omits the
   * field.
   */
  public int    nodeId = -1;
  public int    edgeId = -1;
  /**
   * A long, so row counts beyond the int range still fit.
   */
  public long   rowCount = -1;
  public int    columnCount = -1;

  public OutputCount() {
    type = "wg-count";
  }
  public OutputCount(int id, String name) {
    super(id, name, "wg-count");
  }

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static OutputCount fromJSON(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, OutputCount.class);
  }

  public static void main(String[] args) {
    OutputCount outputCount = new OutputCount();
    String outputCountString = outputCount.toJSON();
    logger.info(outputCountString);
  }
}
