/*
 * Splits rows into a "valid" and an "invalid" output by checking each row against per-column
 * rules. inputCols, functions and values are read by the same index, and each triple becomes one
 * SQL condition through getSQL. The conditions are joined with AND into a query over a temporary
 * view of the input. Rows the query returns are valid, and the remaining rows, found with
 * exceptAll, are invalid.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeValidation extends Node {
    private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeValidation.class);

	/**
	 * Read in parallel by index: functions and values need at least as many entries as inputCols.
	 */
	public String [] inputCols =new String [] {"id", "fn", "age", "city"};
	public String [] functions= new String []{};
	public String [] values = new String [] {""};

	public NodeValidation() {
	    super();
    }
	public NodeValidation(int id, String name) {
	    super(id, name);
	}

	public NodeValidation(int id, String name,String sp) {
	    this(id, name);
	}

	public NodeValidation(int id, String name,String sp, Long seed) {
	    this(id, name, sp);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// The view name includes the node id, so separate validation nodes use separate views, and
		// registering the same name again replaces the view.
		String tempTable = "fire_temp_table_validation_"+id;
		this.dataFrame.registerTempTable(tempTable);

		String sql = "SELECT * FROM " + tempTable + " WHERE ";
		boolean putAnd = false;
		for (int i=0; i<inputCols.length; i++) {
			String inputCol = inputCols[i];
			String temp = getSQL(jobContext, inputCol, functions[i], values[i]);
			// Rules with a blank column or missing function are dropped instead of adding an empty
			// AND term.
			if (temp==null || temp.trim().length()==0)
				continue;

			if (putAnd) 
				sql += " AND ";
			sql += temp;
			putAnd = true;
		}

		// With no usable rule, the query becomes "WHERE true": every row is valid and the invalid
		// output is empty.
		if (!putAnd)
			sql += "true";

		Dataset<Row> result = jobContext.session().sql(sql);
		Dataset<Row> resultError;

		// exceptAll keeps duplicates, so each invalid row appears once per occurrence.
		resultError = this.dataFrame.exceptAll(result);

		passDataFrameToNextNodes(jobContext, result, resultError, "valid", "invalid");
		// Children run with the valid frame as the reference argument.
		executeNextNodes(jobContext, result);
	}


	/**
	 * Builds the SQL condition for one column and validation function.
	 */
	private String getSQL(JobContext jobContext, String inputCol, String function, String value) {
	    
	    if (inputCol==null || inputCol.trim().length()==0)
	        return "";
	    
		if (function==null)
			return "";

		if (value==null)
			value = "";

		String sql = "";
		String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		
		String rawCol = inputCol;
		// Backticks double inside the identifier, so my`col becomes `my``col`, and names with
		// spaces or dots stay one column.
		inputCol = quoteIdentifier(inputCol);
		// Every value becomes a string literal, even for numeric comparisons; e.g.
		// VALUE_GREATER_THAN with 18 on age builds `age` > '18'.
		value = quoteLiteral(value);
		
		// valueOf throws IllegalArgumentException for a name that is not a constant of the enum,
		// which stops execute.
		ValidationFunction func = ValidationFunction.valueOf(function);
		switch (func) {
			case VALUE_EQUALS:
				sql = inputCol + " = " + value;
				break;
			case VALUE_GREATER_THAN:
				sql = inputCol + " > " + value;
				break;
			case VALUE_LESS_THAN:
				sql = inputCol + " < " + value;
				break;
			case LENGTH_GREATER_THAN:
				sql = "length(" + inputCol + ") > " + value;
				break;
			case LENGTH_LESS_THAN:
				sql = "length(" + inputCol + ") < " + value;
				break;
			case LENGTH_EQUALS:
				sql = "length(" + inputCol + ") = " + value;
				break;
			case IS_NULL:
				// Empty strings count as null here, and IS_NOT_NULL below rejects them the same
				// way.
				sql = "(" + inputCol + " is null or " + inputCol + " = '' )";
				break;
			case IS_NOT_NULL:
				sql = "(" + inputCol + " is not null and " + inputCol + " <> '' )";
				break;
			case IS_VALID_EMAIL_ADDRESS:
				sql = inputCol + " rlike " + quoteLiteral(EMAIL_PATTERN);
				break;
			case IS_VALID_DATE_FORMAT:
			    // The format is unquoted back to its raw text, because the UDF and its name need
			    // the pattern, not the SQL literal.
			    DateValidationUDF dateValidationUDF = new DateValidationUDF(unquoteLiteral(value));
				// The UDF name is built from the raw column and the format, so each distinct check
				// registers its own name, and registering the same check again replaces it.
				String udfName = "dateValidation" + rawCol + "_" + unquoteLiteral(value);
				jobContext.sqlctx().udf().register(udfName, dateValidationUDF, DataTypes.BooleanType);          
				// The UDF name is quoted as an identifier, since it contains the raw column name
				// and pattern, which may hold characters that are not valid in a bare name.
				sql = quoteIdentifier(udfName) + "(" + inputCol + ") = true ";
				break;
			default:
			    break;
		}

		return sql;
	}

	private static String quoteIdentifier(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	private static String quoteLiteral(String value) {
		// Backslashes are escaped before quotes so the backslash added for a quote is not doubled;
		// O'Brien becomes 'O\'Brien'.
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	private static String unquoteLiteral(String quoted) {
		// Reverses quoteLiteral: strips the outer quotes, then undoes the quote and backslash
		// escapes.
		return quoted.substring(1, quoted.length() - 1).replace("\\'", "'").replace("\\\\", "\\");
	}

}
