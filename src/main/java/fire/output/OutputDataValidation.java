package fire.output;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The counts and percentages are set by the caller. Nothing here derives the percentages from the
 * counts, and they are kept as strings.
 */
public class OutputDataValidation extends Output implements Serializable {
    private static final long serialVersionUID = 1L;

    //Data quality uuid used for validation.
    public String dataQualityUuid;

    //Total Number of records for a given uuid.
    public long totalRecords = 0;

    //Total Number of Good records for a given uuid.
    public long numGoodRecords = 0;

    //Total Number of Bad records for a given uuid.
    public long numBadRecords = 0;

    //Percentage of Good Records when compared to the total Number of Records
    public String percentGoodRecords = "0";

    //Percentage of Bad Records when compared to the total Number of Records
    public String percentBadRecords = "0";

    /**
     * Primitive with a default of 0. Parsed objects keep 0 when the key is missing.
     */
    public int dataQualityStatus = 0;

    public OutputDataValidation() {
        type = "data-quality";
    }

    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns null for empty input. Fields missing from the JSON keep the defaults above.
     */
    public static OutputDataValidation fromJSON(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, OutputDataValidation.class);
    }

    public static void main(String[] args) {
        OutputDataValidation obj = new OutputDataValidation();
        String str = obj.toJSON();
        // Writes to standard output, not to a logger.
        System.out.println(str);
    }
}
