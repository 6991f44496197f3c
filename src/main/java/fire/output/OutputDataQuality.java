/*
 * Reports the outcome of one data-quality rule, as rule id and name plus per-column status and
 * message arrays, converted to and from JSON with Gson. The no-arg constructor tags it
 * "data-quality-rule".
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputDataQuality extends Output implements Serializable {
    private static final Logger logger  = LoggerFactory.getLogger(OutputCorrelation.class);
    private static final long   serialVersionUID = 1L;
    public String ruleId;
    public String ruleName;
    /**
     * Nothing here checks that colNames, resultStatus and resultStatusMessage have equal lengths;
     * Gson writes each as given.
     */
    public String[] colNames;
    public String[] resultStatus;
    public String[] resultStatusMessage;

    public OutputDataQuality() {
        type = "data-quality-rule";
    }

    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static OutputDataQuality fromGSON(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, OutputDataQuality.class);
    }

    public static void main(String[] args) {
        OutputDataQuality obj = new OutputDataQuality();
        String outputDataQualityString = obj.toJSON();
        logger.info(outputDataQualityString);
    }
}
