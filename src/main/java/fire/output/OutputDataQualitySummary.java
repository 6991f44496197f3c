/*
 * Reports bad, good and total record counts for a data-quality run, tagged "data-quality-summary",
 * and converts them to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputDataQualitySummary extends Output implements Serializable {
    private static final Logger logger  = LoggerFactory.getLogger(OutputCorrelation.class);
    private static final long   serialVersionUID = 1L;
    /**
     * Long primitives default to 0 and Gson always writes them; nothing here relates the three
     * counts to each other.
     */
    public long badRecordCount;
    public long totalCount;
    public long goodRecordCount;

    public OutputDataQualitySummary() {
        type = "data-quality-summary";
    }

    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static OutputDataQualitySummary fromGSON(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, OutputDataQualitySummary.class);
    }

    public static void main(String[] args) {
        OutputDataQualitySummary obj = new OutputDataQualitySummary();
        String outputDataQualitySummaryString = obj.toJSON();
        logger.info(outputDataQualitySummaryString);
    }
}
