/*
 * Runs user SQL over the incoming datasets after registering them as temporary views, and can also
 * emit equivalent PySpark. At run time, tempTables[i] names the view for input i. Each name gets a
 * random suffix, and the SQL is rewritten to use the suffixed names. Then ${key} parameters are
 * substituted and the statements, split on ";", run in order. The result of the last statement
 * goes downstream, and after that the views are dropped. The output schema is taken from the
 * configured column arrays, not from the inputs or the SQL.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeJoinUsingSQL extends NodeJoinAndUnion implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(NodeJoinUsingSQL.class);

    private static final long serialVersionUID = 1L;
    
    public String[] outputColNames = new String[0];
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
    public String[] outputColFormats = new String[0];
    
    /**
     * Entry i is the view name bound to input i. The SQL must refer to it as a whole identifier
     * for the run-time renaming to find it.
     */
    public String[] tempTables = new String[0];    
    public String sql = "";
    
    public NodeJoinUsingSQL() {
    }
    
    public NodeJoinUsingSQL(int _id, String _nm) {
        super(_id, _nm);
    }

    public NodeJoinUsingSQL(int _id, String _nm, String cols, String ctypes, String cformats) {
        super(_id, _nm);
        // The three specification strings are parsed by FireSchema, and its column arrays become
        // the schema that getOutputSchema returns.
        FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
        outputColNames = fireSchema.colNames;
        outputColTypes = fireSchema.colTypes;
        outputColFormats = fireSchema.colFormats;
    }    
    
    private void registerTempTable(Dataset<Row> df, String tempTable) {
        // A null or whitespace-only name registers nothing. Otherwise the trimmed name replaces
        // any view already registered under it.
        if (tempTable != null) {
            tempTable = tempTable.trim();
            if (tempTable.length() > 0)
                df.createOrReplaceTempView(tempTable);
        }
    }

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int tab) throws Exception {
		String inputDfFirst = CodeGenerationUtil.getfirstinputdf(wf, this);
		String inputDfTwo = CodeGenerationUtil.getSecondinputdf(wf, this);
		String outDF = CodeGenerationUtil.getoutputdf(wf, this);
		// The generated code uses the configured names without suffixes and reads tempTables[0]
		// and tempTables[1] unconditionally, so at least two names are needed. The SQL is embedded
		// as is, with no ${} substitution and no splitting.
		String temp = inputDfFirst + ".createOrReplaceTempView(\"" + tempTables[0] + "\")";
		String temp1 = inputDfTwo + ".createOrReplaceTempView(\"" + tempTables[1] + "\")";
		CodeGenerationUtil.addCode(sb, temp, tab);
		CodeGenerationUtil.addCode(sb, temp1, tab);
		if (tempTables.length > 2) {
			String inputDfThird = CodeGenerationUtil.getThirdinputdf(wf, this);
			CodeGenerationUtil.addCode(sb, inputDfThird + ".createOrReplaceTempView(\"" + tempTables[2] + "\")", tab);
		}
		if (tempTables.length > 3) {
			String inputDfFourth = CodeGenerationUtil.getFourthinputdf(wf, this);
			CodeGenerationUtil.addCode(sb, inputDfFourth + ".createOrReplaceTempView(\"" + tempTables[3] + "\")", tab);
		}
		if (tempTables.length > 4) {
			String inputDfFifth = CodeGenerationUtil.getFifthinputdf(wf, this);
			CodeGenerationUtil.addCode(sb, inputDfFifth + ".createOrReplaceTempView(\"" + tempTables[4] + "\")", tab);
		}
		if (tempTables.length > 5) {
			// The sixth input is fetched through the index-based helper with index 5, not a named
			// one.
			String inputDfSixth = CodeGenerationUtil.getInputDf(wf, this, 5);
			CodeGenerationUtil.addCode(sb, inputDfSixth + ".createOrReplaceTempView(\"" + tempTables[5] + "\")", tab);
		}

		CodeGenerationUtil.addCode(sb, outDF + "= spark.sql(\"\"\"" + sql + "\"\"\")", tab);
	}

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	//Get number of dataframe passed
        int numDataframes = this.dataFrames.get("multiInput").size();
        
        if(tempTables.length==0)
        	throw new IllegalArgumentException("Please register the temp tables.");
        
        // More names than inputs is rejected. Fewer is allowed, and the extra inputs are then
        // never registered.
        if(tempTables.length > numDataframes)
        	throw new IllegalArgumentException("Number of incoming dataframes is less then the number of temp tables.");
        
        String[] newTempTables =  new String[this.tempTables.length];
        String newsql = sql;
        
        //Create unique temp tables for each flow
        for(int i=0 ; i<this.tempTables.length; i++) {
        	// Hyphens become underscores so the suffixed name still works as an unquoted SQL
        	// identifier. For example, name "a" becomes "a_" followed by 32 hex digits split by
        	// four underscores.
        	String uuid =  UUID.randomUUID().toString().replace("-", "_");
        	String newtempTable = this.tempTables[i] + "_" + uuid;
        	newTempTables[i] = newtempTable;
        	
        	Dataset<Row> df = this.dataFrames.get("multiInput").get(i).dataFrame;
        	registerTempTable(df, newtempTable);
        	//Replace original table name with new table name
        	newsql = newsql.replaceAll("(?<![A-Za-z0-9_])" + Pattern.quote(this.tempTables[i]) + "(?![A-Za-z0-9_])",
        			Matcher.quoteReplacement(newtempTable));
        }
        
        //Replace all values in sql from nodeGeneratedParameters
        for (String key: jobContext.nodeGeneratedParameters.keySet())
        {
        	String value = jobContext.nodeGeneratedParameters.get(key);  
        	// Parameters are substituted after the renaming, so table names inside parameter
        	// values are not given the suffix.
        	newsql = newsql.replace("${"+key+"}", value);
        }
        
        Dataset<Row> result = null;
        
        //Split the sql to run each statement separately 
        String[] sqlarr = newsql.split(";");
        for(String temp : sqlarr) {
        	
        	// Skips empty pieces, such as the one after a trailing ";".
        	if(temp.trim().length()==0)
        		continue;
        	
        	// Each statement is echoed to the workflow output only in debug mode, and not when
        	// running locally and synchronously.
        	if(jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS && jobContext.debug) {
            	jobContext.workflowctx().out(this, "Running SQL : " + temp);            	
        	}
        	logger.info("----------Executing SQL : " + temp);
        	result = jobContext.session().sql(temp);
        }
        
        // Downstream nodes run before the views are dropped, so the views still exist while those
        // nodes use the result.
        passDataFrameToNextNodesAndExecute(jobContext, result);

        for (String newtempTable : newTempTables) {
        	// Only the suffixed names created in this run are dropped. The configured names are
        	// not touched.
        	jobContext.session().catalog().dropTempView(newtempTable.trim());
        }
    }  
	
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
    	// Built only from the configured arrays; inputSchema is ignored. ML column types are then
    	// set on it.
    	FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
    	schema.setColMLTypes();
    	return schema;
    }    	
}
