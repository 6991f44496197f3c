/*
 * Applies log, sqrt, pow, exp, round or abs to numeric columns of one input dataset. inputCols,
 * functions_2, replaceExistingCols and scales are parallel arrays read with the same index i.
 * Entry i adds a column named inputCols[i] + "_" + the function's getName(). When replace is set,
 * it then drops the original column and renames the result back to the original name. execute
 * validates first, then applies the entries in order on a chained dataset. generatePysparkCode
 * writes the same steps as Python text. getOutputSchema adds only the columns that are not
 * replaced.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructField;

public class NodeMathFunctionsMultiple extends NodeETL implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The column each entry reads. A later entry on the same column reads whatever an earlier
     * entry left under that name.
     */
    public String[] inputCols;
    /**
     * Function names, matched case-insensitively against the MathFunction constants; an unknown
     * name throws IllegalArgumentException.
     */
    public String[] functions_2;
    /**
     * Per-entry flag text. Anything other than "true", ignoring case and surrounding spaces, keeps
     * the original column.
     */
    public String[] replaceExistingCols;
    /**
     * Read only for pow, as an integer exponent, and for round, as the number of decimal places.
     */
    public int[] scales;
    

    
    public NodeMathFunctionsMultiple() {
    }
    
    public NodeMathFunctionsMultiple(int _id, String _nm) {
        super(_id, _nm);
    }
    
    public void validate() throws Exception {
        // The condition holds only when dataFrame is non-null and its RDD has at least one row. An
        // empty dataset falls through to the else branch and is rejected; checking emptiness runs
        // a Spark job.
        if (null != dataFrame && (null == dataFrame || dataFrame.rdd().isEmpty() == false)) {

            // Any element in these arrays that is null, empty or whitespace-only is rejected.
            if (StringUtils.isAnyBlank(inputCols)) {
                throw new Exception("COLUMNS cannot be empty or null");
            }

            if (StringUtils.isAnyBlank(functions_2)) {
                throw new Exception("Function cannot be empty or null");
            }
            if(StringUtils.isAnyBlank(replaceExistingCols)) {
            	throw new Exception("'Replace Existing Cols' should be either TRUE or FALSE, it can not be left blank");
            }
            
            // Names are compared with Spark's DataType.typeName(); decimal types match by prefix,
            // and any other type whose name is missing from this list fails the numeric check.
            List<String> numericDatatypes = Arrays.asList("int","integer","bigint","smallint","tinyint","byteint","float","double","long","short","byte");
            List<String> listOfNumericFields = new ArrayList<String>();
            List<String> inputColList = Arrays.asList(inputCols);
            
            // Collects the names of every field whose Spark type name is in the list, or starts
            // with "decimal", as in "decimal(10,2)".
            for(StructField sf : dataFrame.schema().fields()) {
            	if(numericDatatypes.contains(sf.dataType().typeName()) || sf.dataType().typeName().startsWith("decimal")) {
            		listOfNumericFields.add(sf.name());
            	}
            }

            // Each input column must be among the numeric fields. A column name missing from the
            // schema fails here too, with the same message.
            if (!listOfNumericFields.containsAll(inputColList)) {
                throw new Exception(" Input column should be of numeric type ");
            }
            
        }else{
            throw new Exception("input dataframe cannot be null or empty");
        }
        
    }
    @Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int tab) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		// The output variable starts as the input and is reassigned at every step, so each emitted
		// line builds on the one before it. The import is emitted once, before the loop.
		CodeGenerationUtil.addCode(sb, outputDF + " = " + inputDF, tab);
		CodeGenerationUtil.addCode(sb, "import pyspark.sql.functions as F", tab);

		for (int i = 0; i < inputCols.length; i++) {
			// Lower-casing lets "SQRT" or "Sqrt" match the sqrt constant. An unknown name throws
			// before any line is written for this entry.
			MathFunction mathFunction = MathFunction.valueOf(functions_2[i].toLowerCase());
			switch (mathFunction) {
			case log:
				CodeGenerationUtil.addCode(sb, outputDF + " = " + outputDF + ".withColumn(\""+inputCols[i] +"_"+ mathFunction.getName() + "\", F.log(" + outputDF + "[\""
						+ inputCols[i] + "\"]))", tab);
				break;
			case sqrt:
				CodeGenerationUtil.addCode(sb, outputDF + " = " + outputDF + ".withColumn(\""+inputCols[i] +"_"+ mathFunction.getName() + "\", F.sqrt(" + outputDF + "[\""
						+ inputCols[i] + "\"]))", tab);
				break;
			case pow:
				// The exponent is always a whole number. For example, scales[i] = 3 emits
				// F.pow(out["x"], 3.0).
				double pwr = scales[i] * 1.0;
				CodeGenerationUtil.addCode(sb, outputDF + " = " + outputDF + ".withColumn(\""+inputCols[i] +"_"+ mathFunction.getName() + "\", F.pow(" + outputDF + "[\""
						+ inputCols[i] + "\"],"+" "+pwr + "))", tab);
				break;
			case exp:
				CodeGenerationUtil.addCode(sb, outputDF + " = " + outputDF + ".withColumn(\""+inputCols[i] +"_"+ mathFunction.getName() + "\", F.exp(" + outputDF + "[\""
						+ inputCols[i] + "\"]))", tab);
				break;
			case round: 
					// The integer scale is written as the place count. For example, column "price"
					// with scale 2 emits F.round(out["price"], 2) into a column named "price_"
					// followed by getName().
					CodeGenerationUtil.addCode(sb, outputDF + " = " + outputDF + ".withColumn(\""+inputCols[i] +"_"+ mathFunction.getName() + "\", F.round(" + outputDF + "[\""
							+ inputCols[i] + "\"]"+", "+scales[i]+"))", tab);
				break;
			case abs:
				CodeGenerationUtil.addCode(sb, outputDF + " = " + outputDF + ".withColumn(\""+inputCols[i] +"_"+ mathFunction.getName() + "\", F.abs(" + outputDF + "[\""
						+ inputCols[i] + "\"]))", tab);
				break;
			// Reached by any enum constant that has no case above.
			default:
				throw new Exception("Specify the math function");
			}
			// Only the text "true" after trimming, in any letter case, replaces the column. The drop
			// has to come before the rename so the renamed column does not end up next to a column
			// with the same name.
			if(replaceExistingCols[i]!=null && replaceExistingCols[i].trim().equalsIgnoreCase("true")) {
	    		CodeGenerationUtil.addCode(sb, outputDF + " = " + outputDF + ".drop(\""+inputCols[i]+"\")", tab);
	    		CodeGenerationUtil.addCode(sb, outputDF + " = " + outputDF + ".withColumnRenamed(\""+inputCols[i] +"_"+ mathFunction.getName()+"\", \""+inputCols[i]+"\")", tab);
	    	}
		}
	}



    @Override
    public void execute(JobContext jobContext) throws Exception {
    	// Validation runs first, so a blank setting or a non-numeric or missing column fails
    	// before any column is added.
    	validate();
    	
        // Each withColumn, drop and rename returns a new Dataset, so df is rebound after every
        // step, and the loop passes on only the last one.
        Dataset<Row> df = this.dataFrame;
        Dataset<Row> temp=null;
        
        for(int i=0;i<inputCols.length; i++) {
        	// The same rules apply as in the generated code: an unknown name throws, and only
        	// "true" in any letter case replaces.
        	MathFunction mathFunction = MathFunction.valueOf(functions_2[i].toLowerCase());
        	boolean replace = false;
        	if(replaceExistingCols[i]!=null && replaceExistingCols[i].trim().equalsIgnoreCase("true")) {
        		replace=true;
        	}
        	switch(mathFunction) {
	        	case log: 
	        			// Values are read from the column of that name in df, as replaced by any earlier entry.
	        			temp =  df.withColumn(inputCols[i]+"_"+mathFunction.getName(),functions.log(df.col(inputCols[i])));
	        			df=temp;
	        			if(replace) {
	        				temp = df.drop(inputCols[i]);
	        				df=temp;
	        				temp = df.withColumnRenamed(inputCols[i]+"_"+mathFunction.getName(), inputCols[i]);
	        				df=temp;
	        			}
	        			break;
	        	case sqrt: 
        				temp =  df.withColumn(inputCols[i]+"_"+mathFunction.getName(),functions.sqrt(df.col(inputCols[i])));
	        			df=temp;
	        			if(replace) {
	        				temp = df.drop(inputCols[i]);
	        				df=temp;
	        				temp = df.withColumnRenamed(inputCols[i]+"_"+mathFunction.getName(), inputCols[i]);
	        				df=temp;
	        			}
	        			break;
	        	// The int scale is widened to a double exponent, so fractional powers cannot be
	        	// expressed.
	        	case pow: double pwr = scales[i] * 1.0;
	        			 temp =  df.withColumn(inputCols[i]+"_"+mathFunction.getName(),functions.pow(df.col(inputCols[i]), pwr));
	        			 df=temp;
	        			 if(replace) {
	        				temp = df.drop(inputCols[i]);
	        				df=temp;
	        				temp = df.withColumnRenamed(inputCols[i]+"_"+mathFunction.getName(), inputCols[i]);
	        				df=temp;
	        			  }
	        			 break;
	        	case exp: 
	        			temp =  df.withColumn(inputCols[i]+"_"+mathFunction.getName(),functions.exp(df.col(inputCols[i])));
	        			df=temp;
	        			if(replace) {
	        				temp = df.drop(inputCols[i]);
	        				df=temp;
	        				temp = df.withColumnRenamed(inputCols[i]+"_"+mathFunction.getName(), inputCols[i]);
	        				df=temp;
	        			}
	        			break;
        		case round: 
        				// Rounds to scales[i] decimal places. In Spark, a negative scale rounds to
        				// the left of the decimal point, for example -1 turns 123 into 120.
        				temp =  df.withColumn(inputCols[i]+"_"+mathFunction.getName(),functions.round(df.col(inputCols[i]),scales[i]));
        				df=temp;
        				if(replace) {
	        				temp = df.drop(inputCols[i]);
	        				df=temp;
	        				temp = df.withColumnRenamed(inputCols[i]+"_"+mathFunction.getName(), inputCols[i]);
	        				df=temp;
	        			}
        				break;
        		case abs: 
    				temp =  df.withColumn(inputCols[i]+"_"+mathFunction.getName(),functions.abs(df.col(inputCols[i])));
    				df=temp;
    				if(replace) {
        				temp = df.drop(inputCols[i]);
        				df=temp;
        				temp = df.withColumnRenamed(inputCols[i]+"_"+mathFunction.getName(), inputCols[i]);
        				df=temp;
        			}
    				break;
        		default:
        				throw new Exception("Specify the math function");
        	}
        }
  
        // Only the fully transformed dataset, after every entry has been applied, goes downstream.
        passDataFrameToNextNodesAndExecute(jobContext, df);
    }
    
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
    	// Additions are made through addColumn on the caller's schema object, and that same object
    	// is returned.
    	for(int i=0 ; i<inputCols.length ; i++) {
    		boolean replace = false;
        	if(replaceExistingCols[i]!=null && replaceExistingCols[i].trim().equalsIgnoreCase("true")) {
        		replace=true;
        	}
        	// A replaced column keeps its original name, so only results that are not replaced add
        	// a schema column, named with functions_2[i] in lower case.
        	if(!replace)
    			inputSchema.addColumn(inputCols[i]+"_"+functions_2[i].toLowerCase(), FireSchema.getType(inputCols[i]), FireSchema.MLType.TEXT);
    	}
    	return inputSchema;
    }
    
}
