/*
 * Keeps the rows whose numeric column lies in an inclusive range given by two strings. execute
 * always runs validate first. validate throws an exception, usually after reporting a workflow
 * failure, when the frame is empty, the column is missing or not numeric, or the bounds are blank,
 * not numbers or out of order. The matching rows are handed to the next nodes only when at least
 * one row matches.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeFilterByNumberRange filters based on a numeric range
 */
public class NodeFilterByNumberRange  extends NodeETL implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = LoggerFactory.getLogger(NodeFilterByNumberRange.class);

    /** Input Column to be checked */
    public String inputCol;

    /** Lowest value for the range */
    public String lowestValue;

    /** Highest value for the range */
    public String highestValue;

    public NodeFilterByNumberRange() {
        super();
    }

    public NodeFilterByNumberRange(int id, String name) {
        super(id, name);
    }

    /**
     * The values are stored as given; nothing is checked until validate runs inside execute.
     */
    public NodeFilterByNumberRange(int id, String name, String inputCol, String lowestValue, String highestValue) {
        super(id, name);
        this.inputCol = inputCol;
        this.lowestValue = lowestValue;
        this.highestValue = highestValue;
    }
    
    /**
     * The checks run in a fixed order and stop at the first failure, so each message means all
     * earlier checks passed.
     */
    public void validate(JobContext jobContext) throws Exception {
    	// The emptiness check below starts a Spark job over the input RDD before any setting is
    	// read.
    	logger.info("entered validate method...");
    	// check non-empty input dataframe
    	if (null == this.dataFrame || (null != this.dataFrame && this.dataFrame.rdd().isEmpty())) {
    		logger.error("Input dataframe is empty.");
    		throw new Exception("Input dataframe is empty.");
    	}
    	logger.info("Input dataFrame is not empty...");
    	// existing column names in the dataframe
    	String[] dfColumnNames = this.dataFrame.columns();
    	// The column lookup is an exact, case-sensitive match against the frame's column names.
    	List<String> existingColumnNames = Arrays.asList(dfColumnNames);    	
    	// numeric datatypes
    	List<String> numericDatatypes = Arrays.asList("int", "integer", "bigint", "smallint", "tinyint", "byteint", "float", "double", "long", "short", "byte", "decimal");
    	
    	// check non-empty input column
    	if (StringUtils.isBlank(this.inputCol)) {
    		jobContext.workflowctx().outFailure(this, "outFailure: inputCol value cannot be null or empty");
    		logger.error("logger: inputCol value cannot be null or empty");
    		throw new Exception("exception: inputCol value cannot be null or empty");
    	}
    	logger.info("inputCol is not empty...");
    	// check if input column exists in the dataframe
    	if (!existingColumnNames.contains(this.inputCol)) {
    		jobContext.workflowctx().outFailure(this, this.inputCol + " doesn't exist in the dataframe.-outFailure");
    		logger.error(this.inputCol + " doesn't exist in the dataframe.-logger");
    		throw new Exception("Filter Column doesn't exist in the Dataframe.-exception");
    	}
    	logger.info("inputCol exists...");
    	// check if the input column datatype is numeric or not    	
    	for (StructField sf : this.dataFrame.schema().fields()) {
    		if (sf.name().equals(this.inputCol)) {
    			// typeName is Spark's type name, lowercased, stripped of any precision suffix and
    			// matched against the list. Any type not in the list is rejected.
    			String inputColDataType = sf.dataType().typeName().toLowerCase().replaceFirst("\\(.*\\)$", "");
    			// For example, decimal(10,2) is reduced to decimal and accepted, while a string or
    			// boolean column is rejected.
    			if (!numericDatatypes.contains(inputColDataType)) {
    				jobContext.workflowctx().outFailure(this, this.inputCol + " is a non-numeric column. FilterByNumberRange can't be performed on it.-outFailure");
    				logger.error(this.inputCol + " is a non-numeric column. FilterByNumberRange can't be performed on it.-logger");
    				throw new Exception("Filter Column is a non-numeric column. FilterByNumberRange can't be performed on it.-exception");
    			}
    			// Only the first field with the matching name is checked.
    			break;
    		}
    	}
    	logger.info("inputCol is numeric...");
    	
    	// check non-empty lowest and highest values        
        if (StringUtils.isBlank(lowestValue) || StringUtils.isBlank(highestValue)) {
        	jobContext.workflowctx().outFailure(this, "outFailure: Lowest Value and/or Highest Value can't be empty.");
        	logger.error("logger: Lowest Value and/or Highest Value can't be empty.");
            throw new Exception("exception: Lowest Value and/or Highest Value can't be empty.");
        }    
    	logger.info("lowest value and highest value are not empty...");    	
    	// check if lowest and highest values are numeric or not
    	if (!(isNumber(lowestValue) && isNumber(highestValue))) {
    			jobContext.workflowctx().outFailure(this, "outFailure: Lowest Value and/or Highest Value is not a valid number.");
        		logger.error("logger: Lowest Value and/or Highest Value is not a valid number.");
                throw new Exception("exception: Lowest Value and/or Highest Value is not a valid number.");
    	}         
        logger.info("lowest value and highest value are numeric...");
        try {
        	// Both bounds parse as doubles here. Equal bounds are allowed, and they select exactly
        	// that value.
        	Double low = Double.parseDouble(this.lowestValue);
        	Double high = Double.parseDouble(this.highestValue);
        	
    		if (low > high) {
    			jobContext.workflowctx().outFailure(this, "outFailure: Lowest Value should be smaller than or equal to Highest Value.");
    	        logger.error("logger: Lowest Value should be smaller than or equal to Highest Value.");
    	        throw new Exception("exception: Lowest Value should be smaller than or equal to Highest Value.");
    		}
        } catch (NumberFormatException ne) {
        	logger.error("exception occured: " + ne.getMessage());
        	throw new Exception("NumberFormatException");
        }               
        logger.info("exiting validate...");
    }
    
    /**
     * Accepts an optional sign, then digits with an optional fraction or a fraction with a leading
     * dot, then an optional exponent. For example, "-3", "4.", ".5" and "1e3" pass, while "1,000",
     * "NaN" and "Infinity" fail.
     */
    private static boolean isNumber(String value) {
        return value.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	logger.info("entered execute method...");
    	this.validate(jobContext);
    	logger.info("back to execute method after validate...");
        Dataset<Row> out = this.dataFrame;

        // The column is cast to double and compared with the two bound strings using Spark's
        // inclusive between. For example, bounds "1" and "5" keep 1, 3.5 and 5. Rows with a null
        // value are dropped.
        out = this.dataFrame.select(functions.col("*")).where(this.dataFrame.col(this.inputCol).cast("double").between(this.lowestValue, this.highestValue));
        
        // put out dataframe
        if (!(null == out || (null != out && out.rdd().isEmpty()))) {
        	// When no row matches, nothing is passed on and this call does not execute the next
        	// nodes.
        	passDataFrameToNextNodesAndExecute(jobContext, out);
        }
    }
}
