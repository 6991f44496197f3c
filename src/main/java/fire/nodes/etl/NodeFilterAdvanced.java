/*
 * Splits a Spark DataFrame into the rows that pass one filter and the rest, and also emits
 * matching PySpark code. There are three kinds of filter: a column with an operator and a value; a
 * date column with a range, or with a start or end date plus a number of periods; or a free Spark
 * SQL condition in conditionExpr. execute applies at most one of these, in that order of
 * precedence, while generatePysparkCode chains every filter that is configured. The filtered and
 * remaining rows are handed downstream as two named outputs before the following nodes run.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Workflow;

import java.sql.Date;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters the input DataFrame based on the filter condition specified and 
 * dispatches the filtered and remaining rows into two different flows each containing the filtered and remaining rows, respectively.
 */
public class NodeFilterAdvanced extends NodeETL {

    private static final long serialVersionUID = 1L;
    
    private static final Logger logger = LoggerFactory.getLogger(NodeFilterAdvanced.class);

    /** Spark SQL condition expression used when no column, operator, value or date filter is given */
    public String conditionExpr = "";

    /** Input Column to be checked */
    public String inputCol;

    /** Filter Operation */
    public String operator;

    /** Value check to operate on */
    public String conditionValue;
    
    /**
     * Column whose values are cast to a date and compared with the date window; it is read only
     * when a date mode is selected.
     */
    public String inputDateCol;
    
    /**
     * Start of the window in ISO yyyy-MM-dd form. It must be blank for the "End Date and Period
     * Before" mode, which works out the start itself.
     */
    public String startDate = "0001-01-01" ;
    
    /**
     * End of the window in the same form. Because its default is not blank, the "Start Date and
     * Period After" mode only runs once a caller clears it.
     */
    public String endDate = "9999-12-31";   
    
    /**
     * Selects the date mode: "Range", "Start Date and Period After" or "End Date and Period
     * Before". In execute, any other non-empty text applies no date filter and lets every row
     * through.
     */
    public String filterBy = "";
    
    /**
     * Unit for numPeriods. execute accepts days, weeks, months or years, in any case, while the
     * generated code accepts any ChronoUnit name.
     */
    public String periodType = "";
    
    /**
     * Number of periodType units between the given date and the derived one. It is unboxed before
     * use, so it must be set for the two period modes.
     */
    public Integer numPeriods;
   
    public NodeFilterAdvanced() {
        super();
    }

    public NodeFilterAdvanced(int id, String name) {
        super(id, name);
    }

    /**
     * Sets up either a column/operator/value filter or a conditionExpr filter; the date fields
     * keep their defaults, so filterBy stays empty.
     */
    public NodeFilterAdvanced(int id, String name, String conditionExpr, String inputCol, String operator, String conditionValue) {
        super(id, name);
        this.conditionExpr = conditionExpr;
        this.inputCol = inputCol;
        this.operator = operator;
        this.conditionValue = conditionValue;
    }

    @Override
    public void generatePysparkCode(StringBuffer sparkCode, Workflow workflow, int tabCount) throws Exception {

        String inputDF = CodeGenerationUtil.getfirstinputdf(workflow, this);
        String outputDF = CodeGenerationUtil.getoutputdf(workflow, this);
        // The node works on its own frame variable, so the parent's frame stays as it was for the
        // parent's other children.
        CodeGenerationUtil.addCode(sparkCode, outputDF + " = " + inputDF, tabCount);
        inputDF = outputDF;

        // col and lit are needed by the generated null checks and date bounds.
        CodeGenerationUtil.addCode(sparkCode, "from pyspark.sql.functions import col, lit", tabCount); 
        
        // The column filter is emitted when any of these three fields is non-empty; all three must
        // be non-null for this test.
        if (!this.inputCol.isEmpty() || !this.operator.isEmpty() || !this.conditionValue.isEmpty()) {
        	  	        	
        	 String filterExpr = "";
        	 
        	 if (this.operator.equals("isNull")) {
        		 filterExpr = inputDF + " = " + inputDF + ".filter(col(\"" + this.inputCol + "\").isNull())";
        	 } else if (this.operator.equals("isNotNull")) {
        		 filterExpr = inputDF + " = " + inputDF + ".filter(col(\"" + this.inputCol + "\").isNotNull())";
        	 } else {
                 // Any other operator becomes a SQL string with the value in single quotes. For
                 // example, inputCol "age", operator ">=" and value "30" give filter("age >=
                 // '30'").
                 filterExpr = inputDF + " = " + inputDF + ".filter(\"" + this.inputCol +
                         " " + this.operator + " '" + this.conditionValue + "'" + "\")";
        	 }
        	        	
        	 CodeGenerationUtil.addCode(sparkCode, filterExpr, tabCount); 
        }
        
        
        // Each filter emitted below runs on the result of the one before it, so in generated code
        // the column, date and custom filters combine with AND.
        if ((this.inputDateCol != null && !this.inputDateCol.isEmpty()) || !this.filterBy.isEmpty()) {        	
        	
        	String dateFilter = "";
        	
        	if (filterBy.equals("Range")) {        		
        		// between is inclusive at both ends, so rows dated exactly startDate or endDate
        		// are kept.
        		dateFilter = inputDF + " = " + inputDF + ".filter(col(\"" + this.inputDateCol + "\").cast('date').between(lit(\"" + this.startDate + "\"), lit(\"" + this.endDate + "\")))";        		        		
        	} else if (filterBy.equals("Start Date and Period After") && this.endDate.trim().equals("")) {        		        		
        		// The end bound is computed here in Java. periodType is uppercased into a
        		// ChronoUnit, so "weeks" becomes WEEKS, and numPeriods of that unit are added to
        		// startDate. A name that is not a ChronoUnit throws IllegalArgumentException.
        		dateFilter = inputDF + " = " + inputDF + ".filter(col(\"" + this.inputDateCol + 
        				"\").cast('date').between(lit(\"" + this.startDate + "\"), lit(\"" +
        				LocalDate.parse(this.startDate).plus(this.numPeriods, ChronoUnit.valueOf(this.periodType.toUpperCase())) + "\")))";        		
        	} else if (filterBy.equals("End Date and Period Before") && this.startDate.trim().equals("")) {
        		// Mirrors the previous case: the start bound is endDate minus numPeriods units of
        		// periodType.
        		dateFilter = inputDF + " = " + inputDF + ".filter(col(\"" + this.inputDateCol + 
        				"\").cast('date').between(lit(\"" + LocalDate.parse(this.endDate).minus(this.numPeriods, ChronoUnit.valueOf(this.periodType.toUpperCase())) +
        				"\"), lit(\"" + this.endDate + "\")))";        		        		
        	}        	
        	
        	CodeGenerationUtil.addCode(sparkCode, dateFilter, tabCount); 
        }
        
        
        if (!this.conditionExpr.isEmpty()) {        	
        	String customFilter = "";
        	// conditionExpr is placed inside a double-quoted Python string as written, with no
        	// escaping.
        	customFilter = inputDF + " = " + inputDF + ".filter(\"" + this.conditionExpr + "\")";
        	CodeGenerationUtil.addCode(sparkCode, customFilter, tabCount);
        }
        
        // Copies the working variable back to the node's output name; both names refer to the same
        // variable at this point.
        CodeGenerationUtil.addCode(sparkCode, outputDF + " = " + inputDF, tabCount);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        // applying filter
        Dataset<Row> filteredDF = this.dataFrame;

        // Order of precedence: if any of inputCol, operator or conditionValue is set, the column
        // filter further down is used. Otherwise a date setting selects the date filter.
        // conditionExpr is used only when neither is present.
        if (this.inputCol.isEmpty() && this.operator.isEmpty() && this.conditionValue.isEmpty()) {
            if ((this.inputDateCol == null || this.inputDateCol.isEmpty()) && this.filterBy.isEmpty()) {
                if (this.conditionExpr.isEmpty() || this.conditionExpr.trim().equals("")) {
                    // A node with no filter configured at all is rejected instead of passing every
                    // row through.
                    throw new Exception("Invalid conditions.");
                }
                jobContext.workflowctx().out(this, "condition Expression:" + "\n" + this.conditionExpr);
                filteredDF = this.dataFrame.filter(this.conditionExpr);

            } else {
                if (this.filterBy.equals("Range")) {
                    // Date.valueOf needs the yyyy-[m]m-[d]d form and throws
                    // IllegalArgumentException otherwise. Equal dates pass this check and give a
                    // one-day window.
                    if (Date.valueOf(this.startDate).after(Date.valueOf(this.endDate))) {
                        jobContext.workflowctx().outFailure(this, "From Date value should be less than To Date value");
                        logger.error("From Date value should be less than To Date value");
                        throw new Exception("From Date value should be less than To Date value");
                    }
                    // The date cast and between keep the rows dated on startDate and endDate too;
                    // values that do not cast to a date become null and end up in the remainder.
                    filteredDF = this.dataFrame.select(this.dataFrame.col("*")).where(this.dataFrame.col(this.inputDateCol).cast("Date").between(this.startDate, this.endDate));
                } else if (this.filterBy.equals("Start Date and Period After") && this.endDate.trim().equals("")) {
                    Column dateCol = this.dataFrame.col(inputDateCol);

                    LocalDate newStartDate = LocalDate.parse(this.startDate);
                    LocalDate newEndDate;

                    // plusMonths and plusYears clamp a day beyond the target month's length to
                    // that month's last day.
                    switch (this.periodType.toLowerCase()) {
                    case "days":
                        newEndDate = newStartDate.plusDays(this.numPeriods);
                        break;
                    case "weeks":
                        newEndDate = newStartDate.plusWeeks(this.numPeriods);
                        break;
                    case "months":
                        newEndDate = newStartDate.plusMonths(this.numPeriods);
                        break;
                    case "years":
                        newEndDate = newStartDate.plusYears(this.numPeriods);
                        break;
                    default:
                        // Only these four units are accepted here, unlike the generated code.
                        throw new IllegalArgumentException("Invalid periodType: " + this.periodType);
                    }

                    filteredDF = this.dataFrame.select(this.dataFrame.col("*"))
                            .where(dateCol.cast("Date").between(newStartDate.toString(), newEndDate.toString()));

                } else if (this.filterBy.equals("End Date and Period Before") && this.startDate.trim().equals("")) {
                    Column dateCol = this.dataFrame.col(inputDateCol);

                    LocalDate newEndDate = LocalDate.parse(this.endDate);
                    LocalDate newStartDate;

                    // Same units as above, counted back from endDate. A negative numPeriods puts
                    // the start after the end, so between then matches no row.
                    switch (this.periodType.toLowerCase()) {
                    case "days":
                        newStartDate = newEndDate.minusDays(this.numPeriods);
                        break;
                    case "weeks":
                        newStartDate = newEndDate.minusWeeks(this.numPeriods);
                        break;
                    case "months":
                        newStartDate = newEndDate.minusMonths(this.numPeriods);
                        break;
                    case "years":
                        newStartDate = newEndDate.minusYears(this.numPeriods);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid periodType: " + this.periodType);
                    }

                    filteredDF = dataFrame.select(dataFrame.col("*"))
                            .where(dateCol.cast("Date").between(newStartDate.toString(), newEndDate.toString()));
                }
            }

        } else {                                      
            // isNull and isNotNull ignore conditionValue; the Column's string form is passed to
            // filter as a SQL expression.
            if (this.operator.equals("isNull")) {
                Column column = functions.col(this.inputCol);
                String expression = column.isNull().toString();
                jobContext.workflowctx().out(this, "condition Expression:" + "\n" + expression);
                filteredDF = this.dataFrame.filter(expression);
            } else if (this.operator.equals("isNotNull")) {
                Column column = functions.col(this.inputCol);
                String expression = column.isNotNull().toString();
                jobContext.workflowctx().out(this, "condition Expression:" + "\n" + expression);
                filteredDF = this.dataFrame.filter(expression);
            } else {
                // The value is wrapped in double quotes and the whole text is trimmed. For
                // example, "age", ">=" and "30" give age >= "30".
                String expression = (this.inputCol + " " + this.operator + " " + "\"" + this.conditionValue + "\"").trim();
                jobContext.workflowctx().out(this, "condition Expression:" + "\n" + expression);
                filteredDF = this.dataFrame.filter(expression);
            }        
        }    

        // Get remaining dataframe excluding filtered dataframe
        Dataset<Row> remainingDF = this.dataFrame.exceptAll(filteredDF);

        // putting out dataframe
        passDataFrameToNextNodes(jobContext, filteredDF, remainingDF, "filtered", "remaining");

        // execute next set of nodes
        executeNextNodes(jobContext, filteredDF);
        
    }
}
