/*
 * Applies one chosen string transform (trim, upper, lower, left trim, right trim or whitespace
 * removal) to a list of columns, either running it on the Spark frame in execute or emitting the
 * equivalent PySpark lines in generatePysparkCode. Both paths follow the same order: add one
 * suffixed result column per input column, then, if replaceExistingCols is set, drop all the
 * originals and rename each suffixed column back to its original name. getOutputSchema mirrors
 * that choice, adding suffixed STRING columns only when the originals are kept.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeStringFunctions extends NodeETL implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Columns to transform; each also names its result column as the column name, an underscore
	 * and the function's string form.
	 */
	public String[] inputCols;
	/**
	 * Selects the branch in both execute and generatePysparkCode; a null value makes either switch
	 * throw NullPointerException.
	 */
	public StringFunction stringFunction;
	/**
	 * When true the results take the original names and the originals disappear; when false both
	 * sit side by side. It starts true, and only the five-argument constructor changes it.
	 */
	public boolean replaceExistingCols=true;
	
	public NodeStringFunctions(){}
	
	public NodeStringFunctions(int number, String name){
		super(number, name);
	}
	
	public NodeStringFunctions(int number, String name, String[] input, StringFunction function){
		super(number, name);
		inputCols = input;
		stringFunction = function;
	}

	public NodeStringFunctions(int number, String name, String[] input, StringFunction function, boolean replace){
		super(number, name);
		inputCols = input;
		stringFunction = function;
		replaceExistingCols=replace;
	}
	 
	@Override
	public void generatePysparkCode(StringBuffer p,Workflow wf,int numTabs) throws Exception {
		String inputDF=CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF=CodeGenerationUtil.getoutputdf(wf, this);
		String temp= "";
		switch(stringFunction) {
		case trim:
				for(int i=0;i<inputCols.length;i++){
					// Only the first column reads from the input frame variable; each later line
					// reassigns the working variable from itself, so the chain gains one column
					// per input.
					if (i==0)
						temp+="df_trim = "+inputDF+".withColumn(\""+inputCols[i]+"_"+stringFunction+"\", trim(col(\""+inputCols[i]+"\")))\n";
					else {
						temp+="df_trim = df_trim.withColumn(\""+inputCols[i]+"_"+stringFunction+"\", trim(col(\""+inputCols[i]+"\")))\n";
					}
				}
				if(replaceExistingCols) {
					// Builds a quoted, comma-separated argument list, e.g. columns a and b give
					// "a","b" for a single drop call.
					String dropCols="";
					for(int i=0;i<inputCols.length;i++){
						if(i>0)
							dropCols+=",";
						dropCols+="\""+inputCols[i]+"\"";
					}
					temp+="drop_trim= df_trim.drop("+dropCols+")\n";
					// Renames run one per column on the output variable, e.g. for a and b with
					// trim whose string form is trim:
					// out=drop_trim.withColumnRenamed("a_trim","a") then
					// out=out.withColumnRenamed("b_trim","b").
					for(int i=0;i<inputCols.length;i++){
						if(i==0)
							temp+=outputDF+"=drop_trim.withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
						else
							temp+=outputDF+"="+outputDF+".withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
					}
				}else {
					// Without replacement the output frame is the working chain itself, originals
					// and suffixed columns together.
					temp+=outputDF+"=df_trim\n";
				}
				CodeGenerationUtil.addCode(p,temp,numTabs);
			
			break;
		// Same build, drop and rename sequence as trim, differing only in the Python function and
		// the working variable names.
		case upper:
			for(int i=0;i<inputCols.length;i++){
				if (i==0)
					temp+="df_upper = "+inputDF+".withColumn(\""+inputCols[i]+"_"+stringFunction+"\", upper(col(\""+inputCols[i]+"\")))\n";
				else {
					temp+="df_upper = df_upper.withColumn(\""+inputCols[i]+"_"+stringFunction+"\", upper(col(\""+inputCols[i]+"\")))\n";
				}
			}
			if(replaceExistingCols) {
				String dropCols="";
				for(int i=0;i<inputCols.length;i++){
					if(i>0)
						dropCols+=",";
					dropCols+="\""+inputCols[i]+"\"";
				}
				temp+="drop_upper= df_upper.drop("+dropCols+")\n";
				for(int i=0;i<inputCols.length;i++){
					if(i==0)
						temp+=outputDF+"=drop_upper.withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
					else
						temp+=outputDF+"="+outputDF+".withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
				}
			}else {
				temp+=outputDF+"=df_upper\n";
			}
			CodeGenerationUtil.addCode(p,temp,numTabs);
			
			break;
		case lower:
			for(int i=0;i<inputCols.length;i++){
				if (i==0)
					temp+="df_lower = "+inputDF+".withColumn(\""+inputCols[i]+"_"+stringFunction+"\", lower(col(\""+inputCols[i]+"\")))\n";
				else {
					temp+="df_lower = df_lower.withColumn(\""+inputCols[i]+"_"+stringFunction+"\", lower(col(\""+inputCols[i]+"\")))\n";
				}
			}
			if(replaceExistingCols) {
				String dropCols="";
				for(int i=0;i<inputCols.length;i++){
					if(i>0)
						dropCols+=",";
					dropCols+="\""+inputCols[i]+"\"";
				}
				temp+="drop_lower= df_lower.drop("+dropCols+")\n";
				for(int i=0;i<inputCols.length;i++){
					if(i==0)
						temp+=outputDF+"=drop_lower.withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
					else
						temp+=outputDF+"="+outputDF+".withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
				}
			}else {
				temp+=outputDF+"=df_lower\n";
			}
			CodeGenerationUtil.addCode(p,temp,numTabs);
			
			break;
		case lefttrim:
			for(int i=0;i<inputCols.length;i++){
				if (i==0)
					temp+="df_lefttrim = "+inputDF+".withColumn(\""+inputCols[i]+"_"+stringFunction+"\", ltrim(col(\""+inputCols[i]+"\")))\n";
				else {
					temp+="df_lefttrim = df_lefttrim.withColumn(\""+inputCols[i]+"_"+stringFunction+"\", ltrim(col(\""+inputCols[i]+"\")))\n";
				}
			}
			if(replaceExistingCols) {
				String dropCols="";
				for(int i=0;i<inputCols.length;i++){
					if(i>0)
						dropCols+=",";
					dropCols+="\""+inputCols[i]+"\"";
				}
				temp+="drop_lefttrim= df_lefttrim.drop("+dropCols+")\n";
				for(int i=0;i<inputCols.length;i++){
					if(i==0)
						temp+=outputDF+"=drop_lefttrim.withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
					else
						temp+=outputDF+"="+outputDF+".withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
				}
			}else {
				temp+=outputDF+"=df_lefttrim\n";
			}
			CodeGenerationUtil.addCode(p,temp,numTabs);
			
			break;
		case righttrim:
			for(int i=0;i<inputCols.length;i++){
				if (i==0)
					temp+="df_righttrim = "+inputDF+".withColumn(\""+inputCols[i]+"_"+stringFunction+"\", rtrim(col(\""+inputCols[i]+"\")))\n";
				else {
					temp+="df_righttrim = df_righttrim.withColumn(\""+inputCols[i]+"_"+stringFunction+"\", rtrim(col(\""+inputCols[i]+"\")))\n";
				}
			}
			if(replaceExistingCols) {
				String dropCols="";
				for(int i=0;i<inputCols.length;i++){
					if(i>0)
						dropCols+=",";
					dropCols+="\""+inputCols[i]+"\"";
				}
				temp+="drop_righttrim= df_righttrim.drop("+dropCols+")\n";
				for(int i=0;i<inputCols.length;i++){
					if(i==0)
						temp+=outputDF+"=drop_righttrim.withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
					else
						temp+=outputDF+"="+outputDF+".withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
				}
			}else {
				temp+=outputDF+"=df_righttrim\n";
			}
			CodeGenerationUtil.addCode(p,temp,numTabs);
			
			break;
		case removewhitespace:
			for(int i=0;i<inputCols.length;i++){
				if (i==0) {
					// Only this branch emits an import line, and only once, ahead of the first
					// column.
					temp+="from pyspark.sql.functions import regexp_replace\n";
					// The Java escapes put \s into a Python triple-quoted string, so the generated
					// call receives the same whitespace pattern that execute passes to Spark.
					temp+="df_regexp_replace ="+inputDF+".withColumn(\""+inputCols[i]+"_"+stringFunction+"\", regexp_replace(col(\""+inputCols[i]+"\"),\"\"\"[\\s\\s]+\"\"\",\"\"))\n";
				}
				else
					temp+="df_regexp_replace = df_regexp_replace.withColumn(\""+inputCols[i]+"_"+stringFunction+"\", regexp_replace(col(\""+inputCols[i]+"\"),\"\"\"[\\s\\s]+\"\"\",\"\"))\n";
			}
			if(replaceExistingCols) {
				String dropCols="";
				for(int i=0;i<inputCols.length;i++){
					if(i>0)
						dropCols+=",";
					dropCols+="\""+inputCols[i]+"\"";
				}
				temp+="drop_regexp_replace= df_regexp_replace.drop("+dropCols+")\n";
				for(int i=0;i<inputCols.length;i++){
					if(i==0)
						temp+=outputDF+"=drop_regexp_replace.withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
					else
						temp+=outputDF+"="+outputDF+".withColumnRenamed(\""+inputCols[i]+"_"+stringFunction+"\", \""+inputCols[i]+"\")\n";
				}
			}else {
				temp+=outputDF+"=df_regexp_replace\n";
			}
			CodeGenerationUtil.addCode(p,temp,numTabs);
			
			break;
		default:
			// Reached only by a function value that none of the cases above handles.
			throw(new Exception("Specify the math function"));
		}
	 	
	 
	}
	
	@Override
	public  void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = dataFrame;
		Dataset<Row> temp = null;
		switch(stringFunction) {
		case trim:
			for(int i=0;i<inputCols.length;i++){					
				// Values come from the original dataFrame's column; since no original is replaced
				// until after this loop, that gives the same result as reading the working frame.
				// A column listed twice rewrites the same suffixed column.
				temp = df.withColumn(inputCols[i]+"_"+stringFunction, functions.trim(dataFrame.col(inputCols[i])));
				df = temp;
			}
			if(replaceExistingCols) {
				// All originals are dropped in one call before any rename; renaming a_trim to a
				// while a still existed would leave two columns named a.
				temp=df.drop(inputCols);
				df=temp;
				for(int i=0;i<inputCols.length;i++){					
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction, inputCols[i]);
					df=temp;
				}	
			}
			break;
		case upper:
			for(int i=0;i<inputCols.length;i++){					
				temp = df.withColumn(inputCols[i]+"_"+stringFunction, functions.upper(dataFrame.col(inputCols[i])));
				df = temp;
			}
			if(replaceExistingCols) {
				temp=df.drop(inputCols);
				df=temp;
				for(int i=0;i<inputCols.length;i++){					
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction, inputCols[i]);
					df=temp;
				}	
			}
			break;
		case lower:
			for(int i=0;i<inputCols.length;i++){					
				temp = df.withColumn(inputCols[i]+"_"+stringFunction, functions.lower(dataFrame.col(inputCols[i])));
				df = temp;
			}
			if(replaceExistingCols) {
				temp=df.drop(inputCols);
				df=temp;
				for(int i=0;i<inputCols.length;i++){					
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction, inputCols[i]);
					df=temp;
				}	
			}
			break;
		case lefttrim:
			for(int i=0;i<inputCols.length;i++){					
				temp = df.withColumn(inputCols[i]+"_"+stringFunction, functions.ltrim(dataFrame.col(inputCols[i])));
				df = temp;
			}
			if(replaceExistingCols) {
				temp=df.drop(inputCols);
				df=temp;
				for(int i=0;i<inputCols.length;i++){					
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction, inputCols[i]);
					df=temp;
				}	
			}
			break;
		case righttrim:
			for(int i=0;i<inputCols.length;i++){					
				temp = df.withColumn(inputCols[i]+"_"+stringFunction, functions.rtrim(dataFrame.col(inputCols[i])));
				df = temp;
			}
			if(replaceExistingCols) {
				temp=df.drop(inputCols);
				df=temp;
				for(int i=0;i<inputCols.length;i++){					
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction, inputCols[i]);
					df=temp;
				}	
			}
			break;
		case removewhitespace:
			for(int i=0;i<inputCols.length;i++){					
				temp = df.withColumn(inputCols[i]+"_"+stringFunction, functions.regexp_replace(dataFrame.col(inputCols[i]),"[\\s\\s]+",""));
				df = temp;
			}
			if(replaceExistingCols) {
				temp=df.drop(inputCols);
				df=temp;
				for(int i=0;i<inputCols.length;i++){					
					temp=df.withColumnRenamed(inputCols[i]+"_"+stringFunction, inputCols[i]);
					df=temp;
				}	
			}
			break;
		default:
			throw(new Exception("Specify the math function"));
		}
		

		// Every branch that does not throw reaches this hand-off to the downstream nodes.
		passDataFrameToNextNodesAndExecute(jobContext, df);
		
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		for(int i=0;i<inputCols.length;i++){
			if(replaceExistingCols==false)
				inputSchema.addColumn(inputCols[i]+"_"+stringFunction,FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		}
		return inputSchema;
	}

}
