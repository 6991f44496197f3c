package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * The node implementation for doing data imputation. Column names are used as inputs. For each column, 
 * the strategy can be mean, median, mode or constant.
 */
public class NodeImputeAdvanced extends NodeETL  implements Serializable  {


    public NodeImputeAdvanced() {
    }
    public NodeImputeAdvanced(int id, String name) {
		super(id,name);
	}
    
    
    
	private static final long serialVersionUID = 1L;
	
	/**
	 * Column names to be imputed. For example,
	 * inputCol=["dept", "year"].
	 */
	public String[] inputCols;
	
	/**
	 * Columns name-specific imputation strategies. For example,
     * strategy=["constant", "constant"].
	 */
	public String[] strategy;
	/**
	 * If the strategy is constant, then we need to use user-input constant
	 * value (type should be matched with inputCol). Otherwise it won't be used,
	 * and can be set as null.
	 */
	public String[] constants;
	
	/**
	 * A user-input value that will be replaced by the imputed value.  For example by inputting
	 * '-999' the user can make the algorithm replace this with the estimated value. if not applicable '' can be used 
	 */
	public String[] replaceValue;
	
	/**
	 * The four arrays are parallel: index i of strategy, constants and replaceValue applies to
	 * inputCols[i], so each must be at least as long as inputCols.
	 */
	public NodeImputeAdvanced(String [] inputCols, String[] strategy, String[] constants, String[] replaceValue)
	{
		this.inputCols=inputCols;
		this.strategy=strategy;
		this.constants=constants;
		this.replaceValue=replaceValue;
	}
	

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {

		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		String inputColStr = "[" + CodeGenerationUtil.generateCodeForArray(this.inputCols) + "]";
		String strategyStr = "[" + CodeGenerationUtil.generateCodeForArray(this.strategy) + "]";
		String constantsStr = "[" + CodeGenerationUtil.generateCodeForArray(this.constants) + "]";
		String replaceValStr = "[" + CodeGenerationUtil.generateCodeForArray(this.replaceValue) + "]";
		
		CodeGenerationUtil.addCode(sb, outputDF + "= " + inputDF, numTabs);
		
		CodeGenerationUtil.addCode(sb, "from pyspark.sql.functions import col, avg, desc, when",  numTabs);
		
		
		// The zip order must match the loop variables col_name, constant, strategy, replaceVal,
		// which puts constants before strategy.
		CodeGenerationUtil.addCode(sb, "for col_name, constant, strategy, replaceVal in zip(" + inputColStr + ", " + constantsStr + ", " + strategyStr + ", " + replaceValStr + "):", numTabs);
		CodeGenerationUtil.addCode(sb, "if strategy == \"constant\":", numTabs+1);
	    
		CodeGenerationUtil.addCode(sb, "imputed_value = constant", numTabs+2);
		CodeGenerationUtil.addCode(sb, "elif strategy == \"mean\":", numTabs+1);
		
		// Mean is rounded to two decimals as in execute, so 3.14159 becomes 3.14.
		CodeGenerationUtil.addCode(sb, "imputed_value = round(" + outputDF + ".select(avg(col(col_name))).first()[0], 2)", numTabs+2);
		
	    CodeGenerationUtil.addCode(sb, "elif strategy == \"median\":", numTabs+1);
		 
	    // toPandas pulls the whole frame to the driver to take the median.
	    CodeGenerationUtil.addCode(sb, "imputed_value = "+outputDF+ ".toPandas()[col_name].median()", numTabs+2);
		CodeGenerationUtil.addCode(sb, "elif strategy == \"mode\":", numTabs+1);
		CodeGenerationUtil.addCode(sb, "imputed_value = " + outputDF+ ".filter(col(col_name).isNotNull()).groupBy(col_name).count().orderBy(desc(\"count\")).first()[0]", numTabs+2);
		
		CodeGenerationUtil.addCode(sb, "if " + "replaceVal is not None and replaceVal != " + "\"\":", numTabs+1);
		
		CodeGenerationUtil.addCode(sb, "if " + outputDF + ".filter(col(col_name) == replaceVal).count() > 0:", numTabs+2);
	    
		 
		CodeGenerationUtil.addCode(sb,  outputDF + " = " + outputDF + ".withColumn(col_name, when(col(col_name) == replaceVal, imputed_value).otherwise(" + outputDF  + "[col_name]))", numTabs+3);
		CodeGenerationUtil.addCode(sb, "else:", numTabs+2);
		
		CodeGenerationUtil.addCode(sb, "raise Exception(" + "\"Value \" + " + "replaceVal + " + "\" does not exist in column \" + col_name + " + "\".\")", numTabs+3);
		
		CodeGenerationUtil.addCode(sb, "else:", numTabs+1);
		
		CodeGenerationUtil.addCode(sb, outputDF + " = " + outputDF + ".fillna({col_name: imputed_value})", numTabs+2);
		
	}

    @Override
	public void execute(JobContext jobContext) throws Exception {
    	  Dataset<Row> outDf=this.dataFrame;
    	  for (int i=0;i<this.inputCols.length;i++)
    	  {
    		  
    		  String imputedValue=null;
    		  Map<String, Object> map = new HashMap<>();
    		  
	    	  // Strategy names are case-sensitive. Only "constant", "mean", "median" and "mode"
	    	  // are recognised, and any other leaves imputedValue null.
	    	  if (this.strategy[i].equals("constant")) 
	    	  {
	    		  imputedValue=String.valueOf(this.constants[i]);
	    		      				  
	    	  }
	    	  else if (this.strategy[i].equals("mean")) 
	    	  {
	    		  double meanValue = outDf.select(functions.avg(functions.col(this.inputCols[i]))).first().getDouble(0)  ;
	    		  // Formatted to two decimals, so 3.14159 becomes "3.14". String.format uses the
	    		  // root locale so the decimal separator is always a point.
	    		  String roundedValue = String.format(Locale.ROOT, "%.2f", meanValue);
	    		  
	    		  imputedValue=String.valueOf(roundedValue);
	    		  
	  	      
	    	  }
	    	  else if(this.strategy[i].equals("median")) 
	    	  {
	    		
	    		  // percentile_approx is built as SQL text from the column name. If the result is
	    		  // null, na().drop() removes the only row and first() throws.
	    		  Object medianValue=outDf.selectExpr("percentile_approx(`" + this.inputCols[i].replace("`", "``") + "`, 0.5)").na().drop().first().get(0);
	    		  imputedValue=String.valueOf(medianValue);
	    	 
	    	  }
	    	  else if(this.strategy[i].equals("mode")) 
	    	  {
	    		  // The grouped value is read in the column's own type. The order among values
	    		  // with equal counts is not fixed.
	    		  Object mode=outDf.filter(functions.col(this.inputCols[i]).isNotNull()).groupBy(this.inputCols[i]).count()
	    				    .orderBy(functions.desc("count")).first().get(0);
	    		  imputedValue=String.valueOf(mode);
	    		  
	    	  }
	    	   
	    		
	    	    // With a replace value, only that value is replaced and nulls are left as they
	    	    // are. Without one, only nulls are filled.
	    	    if (this.replaceValue[i] != null && !this.replaceValue[i].equals("")) 
	    	    {
	    		  
	    		  // A replace value that is absent from the column stops the job with an
	    		  // exception.
	    		  if(outDf.filter(functions.col(this.inputCols[i]).equalTo(this.replaceValue[i])).count()>0)
	    		  {
	    		    
	    		    outDf = outDf.withColumn(this.inputCols[i], functions.when(functions.col(this.inputCols[i])
	    				                                                  .equalTo(this.replaceValue[i]), imputedValue)
	    				                                                  .otherwise(outDf.col(this.inputCols[i])));
	    	      }
	    		  else 
	    		  {
	    			  throw new Exception("Value" +  this.replaceValue[i] + "does not exist in column" + this.inputCols[i] + ".");
	    		  }
	    	   
	              }
	    	    else 
	    	    {
	    	    	// A new map per column means each fill touches only inputCols[i].
	    	    	map.put(this.inputCols[i], imputedValue); 
	    	    	
	    	    	outDf = outDf.na().fill(map);
	    	    	
	    	    }
    	  }
    	  
    	  // Pass the dataframe to the children
    	  passDataFrameToNextNodesAndExecute(jobContext, outDf);
	}

}
