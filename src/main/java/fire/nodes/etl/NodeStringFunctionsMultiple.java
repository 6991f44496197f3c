/*
 * Applies a possibly different string function to each listed column, with a per-column flag
 * deciding whether the result replaces the original or is added under a suffixed name. The three
 * arrays are read in parallel by index, and each column is fully processed, transform then
 * optional drop and rename, before the next one starts. execute runs this on the Spark frame,
 * generatePysparkCode emits matching PySpark lines against a single df variable, and
 * getOutputSchema adds a suffixed STRING column for each non-replaced entry.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeStringFunctionsMultiple extends NodeETL implements Serializable{

	private static final long serialVersionUID = 1L;
	public String[] inputCols;
	/**
	 * Function name per column, matched case-insensitively; it must have at least as many entries
	 * as inputCols, or indexing throws ArrayIndexOutOfBoundsException.
	 */
	public String[] functions_2;
	/**
	 * Per-column text flags; only "true", ignoring case and surrounding spaces, means replace. The
	 * array may be null or shorter than inputCols, and missing entries count as false.
	 */
	public String[] replaceExistingCols;
	
	public NodeStringFunctionsMultiple(){}
		
	public NodeStringFunctionsMultiple(int number, String name){
		super(number, name);
	}
	
	public NodeStringFunctionsMultiple(int number, String name, String[] input, String[] function){
		super(number, name);
		inputCols = input;
		functions_2 = function;
	}
	
	public NodeStringFunctionsMultiple(int number, String name, String[] input, String[] function, String[] replace){
		super(number, name);
		inputCols = input;
		functions_2 = function;
		replaceExistingCols = replace;
	}
	 
	
	@Override
	public void generatePysparkCode(StringBuffer p, Workflow wf, int numTabs) throws Exception {
		String inputDF=CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF=CodeGenerationUtil.getoutputdf(wf, this);
		
		CodeGenerationUtil.addCode(p, "from pyspark.sql.functions import col, trim, upper, lower, ltrim, rtrim, regexp_replace\n",numTabs);

		CodeGenerationUtil.addCode(p,"df = "+inputDF+"\n",numTabs);
		
		// Python call templates keyed by lowercased function name, where %s receives the column
		// name.
		Map<String, String> functionMap = new HashMap<>();
	    functionMap.put("trim", "trim(col('%s'))");
	    functionMap.put("upper", "upper(col('%s'))");
	    functionMap.put("lower", "lower(col('%s'))");
	    functionMap.put("lefttrim", "ltrim(col('%s'))");
	    functionMap.put("righttrim", "rtrim(col('%s'))");
	    functionMap.put("removewhitespace", "regexp_replace(col('%s'), '\\\\s+', '')");
		
		for (int i = 0; i < inputCols.length; i++) {
	        String colName = inputCols[i];
	        String functionKey = functions_2[i].toLowerCase();
	        String replace="false";
	     // Default value for replace
	        if (replaceExistingCols != null && replaceExistingCols.length > i && replaceExistingCols[i] != null) {
	            // Normalises the flag to the literal "true" or "false" so the later check is a
	            // plain string compare.
	            replace=replaceExistingCols[i].trim().toLowerCase().equals("true")?"true":"false";
	        }
	        
	        String pysparkFunction = functionMap.get(functionKey);
	        // The first two arguments fill the result name and the third fills the template, e.g.
	        // column name with function Upper gives temp = df.withColumn('name_upper',
	        // upper(col('name'))).
	        CodeGenerationUtil.addCode(p,String.format("temp = df.withColumn('%s_%s', " + pysparkFunction + ")\n", colName, functionKey, colName),numTabs);
	        
	        CodeGenerationUtil.addCode(p,"df = temp\n",numTabs);
	        // Drop and rename happen per column right away, so a later entry for the same column
	        // reads the already transformed values.
	        if (replace.equals("true")) {
	        	CodeGenerationUtil.addCode(p,String.format("temp = df.drop('%s')\n", colName),numTabs);
	        	CodeGenerationUtil.addCode(p,"df = temp\n",numTabs);
	        	// Rename the new column back to the original column name
	        	CodeGenerationUtil.addCode(p,String.format("temp = df.withColumnRenamed('%s_%s', '%s')\n", colName, functionKey, colName),numTabs);
	            CodeGenerationUtil.addCode(p,"df = temp\n",numTabs);
	        }
	    }
		
		CodeGenerationUtil.addCode(p,outputDF+" = df\n",numTabs);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = dataFrame;
		Dataset<Row> temp = null;
		for(int i=0;i<inputCols.length;i++){
			// Enum.valueOf throws IllegalArgumentException for any name that does not match a
			// constant after lowercasing.
			StringFunction stringFunction=StringFunction.valueOf(functions_2[i].toLowerCase());
			boolean replace = false;
			if(replaceExistingCols != null && replaceExistingCols.length > i && replaceExistingCols[i]!=null && replaceExistingCols[i].trim().equalsIgnoreCase("true")) {
				replace = true;
			}
			switch(stringFunction) {
			case trim:
				// Reads from the working frame, so listing a column twice after a replace applies
				// the next function to the previous result.
				temp = df.withColumn(inputCols[i]+"_"+stringFunction.getName(), functions.trim(df.col(inputCols[i])));
				df = temp;
				if(replace) {
					// The original is dropped before the rename so the renamed result does not
					// collide with it.
					temp=df.drop(inputCols[i]);
					df=temp;
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction.getName(), inputCols[i]);
					df=temp;
				}
				break;
			case upper:
				temp = df.withColumn(inputCols[i]+"_"+stringFunction.getName(), functions.upper(df.col(inputCols[i])));
				df = temp;
				if(replace) {
					temp=df.drop(inputCols[i]);
					df=temp;
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction.getName(), inputCols[i]);
					df=temp;
				}
				break;
			case lower:
				temp = df.withColumn(inputCols[i]+"_"+stringFunction.getName(), functions.lower(df.col(inputCols[i])));
				df = temp;
				if(replace) {
					temp=df.drop(inputCols[i]);
					df=temp;
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction.getName(), inputCols[i]);
					df=temp;
				}
				break;
			case lefttrim:
				temp = df.withColumn(inputCols[i]+"_"+stringFunction.getName(), functions.ltrim(df.col(inputCols[i])));
				df = temp;
				if(replace) {
					temp=df.drop(inputCols[i]);
					df=temp;
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction.getName(), inputCols[i]);
					df=temp;
				}
				break;
			case righttrim:
					temp = df.withColumn(inputCols[i]+"_"+stringFunction.getName(), functions.rtrim(df.col(inputCols[i])));
					df = temp;
				if(replace) {
					temp=df.drop(inputCols[i]);
					df=temp;
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction.getName(), inputCols[i]);
					df=temp;
				}
				break;
			case removewhitespace:
				temp = df.withColumn(inputCols[i]+"_"+stringFunction.getName(), functions.regexp_replace(df.col(inputCols[i]),"[\\s\\s]+",""));
				df = temp;
				if(replace) {
					temp=df.drop(inputCols[i]);
					df=temp;
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction.getName(), inputCols[i]);
					df=temp;
				}
				break;
			default:
				throw(new Exception("Specify the math function"));
			}
		}
		
		
		// Passes the frame after all columns are processed; with an empty inputCols it is the
		// input frame unchanged.
		passDataFrameToNextNodesAndExecute(jobContext, df);
		
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		for(int i=0;i<inputCols.length;i++){
			boolean replace = false;
			if(replaceExistingCols != null && replaceExistingCols.length > i && replaceExistingCols[i]!=null && replaceExistingCols[i].trim().equalsIgnoreCase("true")) {
				replace = true;
			}
			if(replace==false)
				inputSchema.addColumn(inputCols[i]+"_"+functions_2[i].toLowerCase(),FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		}
		return inputSchema;
	}

}
