/*
 * Reports outlier findings in three string arrays (column names, status messages, outliers),
 * tagged "data-outlier", and converts them to and from JSON with Gson.
 */
package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputFlagOutlier extends Output implements Serializable {
    private static final Logger logger  = LoggerFactory.getLogger(OutputFlagOutlier.class);
    private static final long   serialVersionUID = 1L;
    public String[] colNames;
    public String[] resultStatusMessage;
    public String[] outliers;

    public OutputFlagOutlier() {
        type = "data-outlier";
    }

    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Arrays absent from the JSON stay null rather than empty, so code reading them needs a null
     * check.
     */
    public static OutputFlagOutlier fromGSON(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, OutputFlagOutlier.class);
    }

    public static void main(String[] args) {
        OutputFlagOutlier obj = new OutputFlagOutlier();
        String OutputFlagOutlierString = obj.toJSON();
        logger.info(OutputFlagOutlierString);
    }
}
