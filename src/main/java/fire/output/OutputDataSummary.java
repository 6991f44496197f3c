/*
 * Carries a summary of a data-quality run as its id, one summary string and a status number,
 * converted to and from JSON with Gson. It shares the "data-quality" tag with OutputCorrelation,
 * so the type alone does not tell the two apart.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputDataSummary extends Output implements Serializable {
    private static final Logger logger  = LoggerFactory.getLogger(OutputDataSummary.class);
    private static final long   serialVersionUID = 1L;
    public String dataQualityUuid;
    public String summary;
    public int summary_status;

    public OutputDataSummary() {
        type = "data-quality";
    }

    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static OutputDataSummary fromGSON(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, OutputDataSummary.class);
    }

    public static void main(String[] args) {
        OutputDataSummary obj = new OutputDataSummary();
        String outputDataSummaryString = obj.toJSON();
        logger.info(outputDataSummaryString);
    }
}
