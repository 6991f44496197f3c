/*
 * Wraps recommended data-quality settings in one string, tagged
 * "data-quality-node-recommendations", and converts the wrapper to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputDataQualityRecommendations extends Output implements Serializable {

  private static final Logger logger  = LoggerFactory.getLogger(OutputDataQualityRecommendations.class);
  private static final long   serialVersionUID = 1L;
  /**
   * Whatever text this holds, Gson writes it as one escaped string value rather than nested JSON,
   * so it comes back as text that needs its own parse.
   */
  public String recommendedJson;

  public OutputDataQualityRecommendations() {
    type = "data-quality-node-recommendations";
  }

  public String toJSON() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static OutputDataQualityRecommendations fromGSON(String jsonString) {
    Gson gson = new Gson();
    return gson.fromJson(jsonString, OutputDataQualityRecommendations.class);
  }

  public static void main(String[] args) {
    OutputDataQualityRecommendations obj = new OutputDataQualityRecommendations();
    String outputDataQualityString = obj.toJSON();
    logger.info(outputDataQualityString);
  }
}
