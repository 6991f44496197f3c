/*
 * Describes a dataset to create (job, name, data type, path, schema, properties, node) and
 * converts it to and from JSON with Gson. The no-arg constructor tags it "create-dataset", and
 * main logs the JSON of an empty instance.
 */
package fire.output;

import com.google.gson.Gson;

import fire.workflowengine.FireSchema;

import java.io.Serializable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDataset extends Output implements Serializable {

  private static final Logger logger  = LoggerFactory.getLogger(CreateDataset.class);
  private static final long   serialVersionUID = 1L;

  public String jobId;
  public String datasetName;
  public String dataType;
  public String path;
  public FireSchema schema;
  public Properties properties;
  public Integer nodeId;

  public CreateDataset() {
    type = "create-dataset";
  }

  /**
   * Gson skips static fields, so the logger and serialVersionUID never appear; fields that are
   * still null are left out.
   */
  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static CreateDataset fromGSON(String jsonString) {
    Gson gson = new Gson();
    return gson.fromJson(jsonString, CreateDataset.class);
  }

  public static void main(String[] args) {
    CreateDataset obj = new CreateDataset();
    String createDatasetString = obj.toJSON();
    logger.info(createDatasetString);
  }
}
