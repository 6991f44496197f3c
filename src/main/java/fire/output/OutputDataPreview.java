/*
 * Bundles a count and a table preview under one title, tagged "data-preview" by both constructors,
 * and converts the whole tree to and from JSON with Gson. The nested count and table become nested
 * JSON objects, or are left out while null.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputDataPreview extends Output implements Serializable {
  private static final Logger logger  = LoggerFactory.getLogger(OutputCount.class);
  private static final long   serialVersionUID = 1L;

  public String title = "";
  public OutputCount outputCount;
  public OutputTable outputTable;

  public OutputDataPreview() {
    type = "data-preview";
  }
  public OutputDataPreview(int id, String name) {
    super(id, name, "data-preview");
  }

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  /**
   * Nested objects are rebuilt as their declared types, each keeping the type from the JSON or
   * from its own constructor.
   */
  public static OutputDataPreview fromJSON(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, OutputDataPreview.class);
  }

  public static void main(String[] args) {
    OutputDataPreview outputDataPreview = new OutputDataPreview();
    String outputDataPreviewString = outputDataPreview.toJSON();
    logger.info(outputDataPreviewString);
  }
}
