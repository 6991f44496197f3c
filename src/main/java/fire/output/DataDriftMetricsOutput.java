/*
 * Carries data-drift results for one model, with features, data statistics and drift metrics each
 * held as a single string, and converts them to and from JSON with Gson. The no-arg constructor
 * sets the type to "data-drift".
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataDriftMetricsOutput extends Output implements Serializable {

  private static final Logger logger  = LoggerFactory.getLogger(DataDriftMetricsOutput.class);
  private static final long   serialVersionUID = 1L;

  public String model_uuid;
  public String features;
  public String data_stats;
  public String drift_metrics;

  public DataDriftMetricsOutput() {
    type = "data-drift";
  }

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  /**
   * Empty input returns null; Gson runs the no-arg constructor first, so a type key in the JSON
   * overrides "data-drift".
   */
  public static DataDriftMetricsOutput fromGSON(String jsonString) {
    Gson gson = new Gson();
    return gson.fromJson(jsonString, DataDriftMetricsOutput.class);
  }

  public static void main(String[] args) {
    DataDriftMetricsOutput obj = new DataDriftMetricsOutput();
    String DataDriftMetricsOutputString = obj.toJSON();
    logger.info(DataDriftMetricsOutputString);
  }
}
