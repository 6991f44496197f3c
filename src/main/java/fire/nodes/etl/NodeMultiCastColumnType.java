/*
 * Casts several columns of the incoming dataset to new Spark types in one select, pairing each
 * entry of inputColNames by index with outputColTypes and replaceExistingCols. A replaced column
 * is cast in place under its own name, while a kept column stays and gains a cast copy named with
 * a "-new" suffix. execute logs requested names that the data lacks (case-insensitively), then
 * hands the dataset to dfHelper and passes the result on. generatePysparkCode emits the same
 * transformation as chained withColumn calls, and getOutputSchema applies it to the schema.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.spark.sql.functions.col;

public class NodeMultiCastColumnType extends Node implements Serializable {

	
	/*
	 * This node cast multi columns 
	 */
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeCastColumnType.class);
	
	/**
	 * Parallel arrays: every loop walks or looks up positions in inputColNames and reads the other
	 * two arrays at that index, so shorter companion arrays throw ArrayIndexOutOfBoundsException.
	 */
	public String inputColNames []= new String[0];
	public String outputColTypes []= new String[0];
	public Boolean replaceExistingCols []= new Boolean[0];
	
	
	
	/**
	 * Constructor
	 */
	public NodeMultiCastColumnType(){
		super();
	}
	public NodeMultiCastColumnType(int i,String name){
		super(i,name);
	}

	
	/**
	 * @param i
	 * @param name
	 * @param colNames
	 */
	
	public NodeMultiCastColumnType(int i,String name,String colNames){
		this(i,name);
		// Splits on single spaces, so "age income" gives ["age", "income"] and a double space
		// yields an empty name; the type and replace arrays stay empty here.
		inputColNames = colNames.split(" ");
	}
	
	
	
	@Override
	public void generatePysparkCode(StringBuffer sb,Workflow wf,int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		String temp="";
		
		CodeGenerationUtil.addCode(sb,"from pyspark.sql.types import *", numTabs);
		
		
		// Builds one chained expression: only index 0 starts it with the df_cast assignment, and
		// every later index appends another withColumn that reads from inputDF.
		for (int i=0; i<inputColNames.length; i++) {
			Type fireSchemaType = FireSchema.getType(outputColTypes[i]);
			// The string form of this Spark DataType is spliced into the generated text, followed
			// by "()".
			DataType dataType=FireSchema.getSparkSQLType(fireSchemaType);
			String inputCol=inputColNames[i];
			if (i==0) {
				   if (replaceExistingCols[i]) {
					   temp+="df_cast = "+inputDF+".withColumn(\""+inputCol+"\", "+inputDF+"[\""+inputCol+"\"].cast("+dataType+"()))";	   
				   }
				   else {
					   // Keeps the source column and writes the cast into a sibling, e.g. "age"
					   // becomes "age-new".
					   temp+="df_cast = "+inputDF+".withColumn(\""+inputCol+"-new\", "+inputDF+"[\""+inputCol+"\"].cast("+dataType+"()))";
				   }
			}
			else {
				   if (replaceExistingCols[i]) {
					   temp+=".withColumn(\""+inputCol+"\", "+inputDF+"[\""+inputCol+"\"].cast("+dataType+"()))";	   
				   }
				   else {
					   temp+=".withColumn(\""+inputCol+"-new\", "+inputDF+"[\""+inputCol+"\"].cast("+dataType+"()))";
				   }	
			}
			
		}
		
		CodeGenerationUtil.addCode(sb, temp, numTabs);
		CodeGenerationUtil.addCode(sb, outputDF+"= df_cast ", numTabs);
	}
	
	@Override
	public void execute(fire.context.JobContext jobContext) throws Exception{

	    String [] dfColName = dataFrame.columns();
	    // Lowercased copies make the existence check case-insensitive; a missing name is only
	    // logged and never stops the run.
	    ArrayList<String> dfColName_lower= new ArrayList<String>();
	    for (String s: dfColName) {
	        dfColName_lower.add(s.toLowerCase());
	    }

	    for (String s: inputColNames) {
	        if (!dfColName_lower.contains(s.toLowerCase())) {
	            logger.info("column name "+s+" does't exist");
	        }
	    }	    
	    
		Dataset<Row> outDf = dfHelper(dataFrame);
	    passDataFrameToNextNodesAndExecute(jobContext, outDf);
	}
	
	
	public Dataset<Row> dfHelper(Dataset<Row> inDf) throws Exception {
		
        String [] columnNames = inDf.schema().names();
        
        // indexOf is an exact, case-sensitive match that returns the first position, so a name
        // listed twice uses only its first type and replace setting.
        List<String> inputColList = Arrays.asList(inputColNames); 
        
	    List<Column> selectExprs = new ArrayList<Column>();
	    // Walks the dataset's own columns, so output order follows the input and a name absent
	    // from the data adds nothing. With columns [id, age], inputColNames [age] and replace
	    // false, the select is [id, age, age-new].
	    for (String cn: columnNames) {
	    	Type fireSchemaType=null;
	    	DataType dataType=null;
	        int idx = inputColList.indexOf(cn);
	        if (idx >= 0){
	        	fireSchemaType = FireSchema.getType(outputColTypes[idx]);
				dataType=FireSchema.getSparkSQLType(fireSchemaType);
				if (replaceExistingCols[idx] ) 
					selectExprs.add(col(cn).cast(dataType).alias(cn));
				else {
					selectExprs.add(col(cn));
		        	selectExprs.add(col(cn).cast(dataType).alias(cn+"-new"));
		        }
	        } else {
	        	selectExprs.add(col(cn));
	        }
	    }
	    
		return inDf.select(selectExprs.toArray(new Column[0]));
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		
		// Replacing writes the new type into this array at the column's position; names not found
		// (-1) are skipped in both branches.
		Type [] columnTypes = inputSchema.getColTypes();
		
		for(int k=0; k<inputColNames.length; k++){
			Type fireSchemaType = FireSchema.getType(outputColTypes[k]);
    		if(replaceExistingCols[k]){
    			int colIdx = inputSchema.getColIdx(inputColNames[k]);
    			if(colIdx!=-1){	
    				columnTypes[colIdx] = fireSchemaType;
    			}
    		}
    		else{
    			int colIdx = inputSchema.getColIdx(inputColNames[k]);
    			if(colIdx!=-1){
    				// Added columns get the NUMERIC ML type whatever the target type is. The input
    				// schema object itself is modified and returned.
    				inputSchema.addColumn(inputColNames[k]+"-new", fireSchemaType, FireSchema.MLType.NUMERIC);	
    			}
    		}
		}
		
		return inputSchema;
	}

}
