/*
 * Registers every input dataset as a temp table under the matching entry of tempTables, then runs
 * the semicolon-separated statements in sql one after another. Only the result of the last
 * non-blank statement is passed to the next nodes. The output schema comes from the declared
 * column names, types and formats rather than from the query.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeNewJoinUsingSQL extends NodeJoinAndUnion implements Serializable {

	private static final Logger logger = LoggerFactory.getLogger(NodeNewJoinUsingSQL.class);
	private static final long serialVersionUID = 1L;
	public String [] outputColNames = new String[0]; 
	public Type [] outputColTypes = new Type[0];    
	public String [] outputColFormats = new String[0];
	public String [] tempTables = new String[0];
	
	public String sql="";

	public NodeNewJoinUsingSQL() {
		super();
	}

	public NodeNewJoinUsingSQL(int i, String name) {
		super(i, name);
	}

	public NodeNewJoinUsingSQL(int i, String nm, 
									String cols, 
									String ctypes, 
									String cformats) {
		super(i, nm);
		// Parses the three declared strings through FireSchema and keeps its three arrays as the
		// declared output.
		FireSchema fireSchema = new FireSchema(cols, ctypes,cformats, null);
		this.outputColNames= fireSchema.colNames;
		this.outputColTypes= fireSchema.colTypes;
		this.outputColFormats=fireSchema.colFormats;
	
	}

	private void registerTempTable(Dataset<Row> df, String tempTable) {
		// A null or blank name skips registration, so that input cannot be referenced in the SQL.
		if(tempTable!=null) {
			tempTable = tempTable.trim();
			if(tempTable.length()>0) {
				df.registerTempTable(tempTable);
			}
		}		
	}

	@Override
	public void execute(fire.context.JobContext jobContext) throws Exception{
		
		int numDataframes = dataFrames.get("multiInput").size();
		// The inputs and tempTables are paired by position, so their counts must match exactly.
		if(numDataframes != tempTables.length) {
			throw new Exception("Number of input nodes i.e "+numDataframes+" is not equal to declared temp tables i.e "+tempTables.length);
		}
		for(int i=0;i<numDataframes;i++) {
			Dataset<Row> df=dataFrames.get("multiInput").get(i).dataFrame;
			this.registerTempTable(df, tempTables[i]);
		}
		
		Dataset<Row> result = null;
		
	    // Blank pieces between semicolons are skipped. If sql holds no statements at all, result
	    // stays null when it is passed on.
	    String[] sqlarr=sql.split(";");
	    for(String temp:sqlarr){
	    	if (temp.trim().length()==0) continue;
	    	// The statement is echoed to the workflow output only in debug runs that are not local
	    	// synchronous.
	    	if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS && jobContext.debug){
	   			jobContext.workflowctx().out(this, "Running SQL : " + temp);
	    	}
	    	logger.info("----------Executing SQL : "+temp);
	    	result=jobContext.session().sql(temp);
	    	
	    }
	    passDataFrameToNextNodesAndExecute(jobContext, result);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

		// Built only from the declared fields, so it must be kept in step with the SQL by hand.
		FireSchema schema = new FireSchema(outputColNames,outputColTypes,outputColFormats);
		schema.setColMLTypes();
		return schema;

	}

}
