/*
 * Carries a correlation result tied to a data-quality run, as its id, the correlation content in
 * one string and a status number, converted to and from JSON with Gson. The no-arg constructor
 * tags it "data-quality".
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputCorrelation extends Output implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(OutputCorrelation.class);
    private static final long   serialVersionUID = 1L;
    public String dataQualityUuid;
    public String correlation;
    /**
     * A primitive int, so a missing key leaves 0 and Gson always writes it.
     */
    public int correlation_status;

    public OutputCorrelation() {
        type = "data-quality";
    }

    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static OutputCorrelation fromGSON(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, OutputCorrelation.class);
    }

    public static void main(String[] args) {
        OutputCorrelation obj = new OutputCorrelation();
        String outputCorrelationString = obj.toJSON();
        logger.info(outputCorrelationString);
    }
}
