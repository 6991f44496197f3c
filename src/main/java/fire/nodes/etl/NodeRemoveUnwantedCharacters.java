/*
 * Strips chosen classes of characters from selected string columns, either by transforming the
 * Spark dataframe in execute or by emitting equivalent PySpark text in generatePysparkCode. Both
 * paths walk inputCols in order and skip blank names. They chain regexp_replace calls in a fixed
 * order (whitespace, letters, digits, signs, commas) and write each result back under the same
 * column name, so the output keeps the input's set of columns.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeRemoveUnwantedCharacters extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Columns to clean; entries that are empty or contain only spaces are ignored by both code
	 * paths.
	 */
	public String[] inputCols; 
	public boolean removeWhitespaces;
	public boolean removeLetters;
	public boolean removeDigits;
	/**
	 * Signs means any character that is not an ASCII letter, digit or whitespace, so this flag
	 * also removes commas and non-ASCII letters such as é.
	 */
	public boolean removeSigns;
	public boolean removeCommas;
	
	public  NodeRemoveUnwantedCharacters(){}
	
	public NodeRemoveUnwantedCharacters(int i, String name, String[] inputCols, boolean removeWhitespaces, boolean removeLetters, boolean removeDigits, boolean removeSigns, boolean removeCommas) {
		super(i, name);
		this.inputCols = inputCols;
		this.removeWhitespaces = removeWhitespaces;
		this.removeDigits = removeDigits;
		this.removeLetters = removeLetters;
		this.removeSigns = removeSigns;
		this.removeCommas = removeCommas;
	}
	
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
	
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		CodeGenerationUtil.addCode(sb, "from pyspark.sql.functions import regexp_replace", numTabs);
		// The generated code works on out, a select of all input columns, so each cleaned column
		// replaces the one of the same name on top of earlier replacements.
		CodeGenerationUtil.addCode(sb, "out = " + inputDF + ".select(\"*\")\n", numTabs);
		for(String inputCol : inputCols) {
			if(inputCol.trim().length() == 0) {
				continue;
			}
			CodeGenerationUtil.addCode(sb, "column = out[\"" + inputCol + "\"]\n", numTabs);
			if(removeWhitespaces) {
				CodeGenerationUtil.addCode(sb, "column = regexp_replace(column, '[\\s]+', '')\n", numTabs);
			}
			if(removeLetters) {
				CodeGenerationUtil.addCode(sb, "column = regexp_replace(column, '[a-zA-Z]+', '')\n", numTabs);
			}
			if(removeDigits) {
				CodeGenerationUtil.addCode(sb, "column = regexp_replace(column, '[0-9]+', '')\n", numTabs);
			}
			if(removeSigns) {
				// Example: with only this flag set, "a 1,b!" becomes "a 1b"; the space survives
				// because \s is excluded from the class.
				CodeGenerationUtil.addCode(sb, "column = regexp_replace(column, '[^a-zA-Z0-9\\s]+', '')\n", numTabs);
			}
			if(removeCommas) {
				CodeGenerationUtil.addCode(sb, "column = regexp_replace(column, '[,]+', '')\n", numTabs);
			}
			CodeGenerationUtil.addCode(sb, "out = out.withColumn(\"" + inputCol + "\", column)\n", numTabs);
		}
		CodeGenerationUtil.addCode(sb, outputDF + " = out\n", numTabs);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		int i = 0;
		Dataset<Row> out = dataFrame;
		for(String inputCol : inputCols) {
			if(inputCol.trim().length() == 0) continue;
			// The column is resolved against the input dataframe while changes accumulate in out;
			// withColumn with an existing name replaces that column rather than adding a second
			// one.
			Column column = dataFrame.col(inputCol);
			if(removeWhitespaces) {
				column = functions.regexp_replace(column, "[\\s]+", "");
			}
			if(removeLetters) {
				column = functions.regexp_replace(column, "[a-zA-Z]+", "");
			}
			if(removeDigits) {
				column = functions.regexp_replace(column, "[0-9]+", "");
			}
			if(removeSigns) {
				column = functions.regexp_replace(column, "[^a-zA-Z0-9\\s]+", "");
			}
			if(removeCommas) {
				column = functions.regexp_replace(column, "[,]+", "");
			}
			out = out.withColumn(inputCol, column);
		}
		
		passDataFrameToNextNodesAndExecute(jobContext, out);
	}
}
