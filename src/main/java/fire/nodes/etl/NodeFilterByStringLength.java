package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * NodeFilterByStringLength provides a convenient filter for retaining rows where a column
 * value string length falls within a range.
 */
public class NodeFilterByStringLength extends NodeETL implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Input Column to filter by */
    public String inputCol;

    /** Lowest value for the range */
    public String minLength;

    /** Highest value for the range */
    public String maxLength;

    public NodeFilterByStringLength() {
        super();
    }

    public NodeFilterByStringLength(int id, String name, String inputCol, String minLength, String maxLength) {
        super(id, name);
        this.inputCol = inputCol;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }
    
    /**
     * This rejects null or empty input, bounds with non-digits (so no negatives) and a max below
     * the min. A digit string beyond int range throws NumberFormatException.
     */
    public void validate() throws Exception {
    	if (null == this.dataFrame || (null != this.dataFrame && this.dataFrame.rdd().isEmpty())) {
    		throw new Exception("input dataframe cannot be null or empty");
    	}
    	if (!(StringUtils.isNumeric(this.minLength) && StringUtils.isNumeric(this.maxLength))) {
            throw new Exception("exception: minLength Value and/or maxLength Value is not a valid number.");
    	}    	
    	if (Integer.parseInt(this.maxLength) < Integer.parseInt(this.minLength)) {
    		throw new Exception("maxLength value should be greater than minLength value ");
    	}
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	this.validate();
        Dataset<Row> out = this.dataFrame;

        // length counts characters and both bounds are inclusive, so 2 to 4 keeps "ab" and "abcd".
        // Null values have a null length and are dropped.
        out = this.dataFrame.select(functions.col("*")).where(functions.length(this.dataFrame.col(this.inputCol)).between(this.minLength, this.maxLength));

        // execute next set of nodes
        passDataFrameToNextNodesAndExecute(jobContext, out);
    }
}
