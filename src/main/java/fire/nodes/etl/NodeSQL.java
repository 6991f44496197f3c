/*
 * Runs user SQL against the incoming dataframe by registering it as a temporary view, executing
 * each semicolon-separated statement and passing the last statement's result downstream. execute
 * gives the view a unique name, rewrites references to tempTable in the SQL to that name and then
 * substitutes ${key} parameters. generatePysparkCode emits the same flow but keeps the fixed
 * tempTable name. The output schema comes from the declared outputColNames, outputColTypes and
 * outputColFormats, not from the SQL.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSQL extends NodeETL {

	private static final Logger logger = LoggerFactory.getLogger(NodeSQL.class);

	private static final long serialVersionUID = 1L;

	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];
	/**
	 * Name by which the SQL refers to the input; execute maps it to a unique per-run view name.
	 */
	public String tempTable = "fire_temp_table";
	public String sql = "";

	public NodeSQL() {
	}

	public NodeSQL(int i, String nm) {
		super(i, nm);
	}

	public NodeSQL(int i, String nm, String[] cols) {
		super(i, nm);
		outputColNames = cols;
	}

	public NodeSQL(int i, String nm, String cols, String ctypes , String cformats) {
		super(i, nm);
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
		outputColNames = fireSchema.colNames;
		outputColTypes = fireSchema.colTypes;
		outputColFormats = fireSchema.colFormats;
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf,
			int numTabs) throws Exception {
		
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		
		String temp = inputDF + ".createOrReplaceTempView(\"" + tempTable + "\")";
		CodeGenerationUtil.addCode(sb, temp, numTabs);
		String temp1 = outputDF + "= spark.sql(\"\"\"" + sql + "\"\"\") \n";
		CodeGenerationUtil.addCode(sb, temp1, numTabs);
		CodeGenerationUtil.addCode(sb, "spark.catalog.dropTempView(\"" + tempTable + "\")\n", numTabs);
		
		
	}
	@Override
	public void execute(JobContext jobContext) throws Exception {

		logger.info("----------Registering temp table : " + tempTable);
		

		// Create a Unique Temp Table Name from a user provided Temp Table Name.
		// Unique table name is necessary b'coz multiple SQLs can get called in parallel by multiple spark actions
		// and they could interfere with each other

		String uuid = UUID.randomUUID().toString().replace("-", "_");
		// Dashes were replaced because they are not allowed in an unquoted SQL identifier, so the
		// name looks like fire_temp_table_ followed by the UUID with underscores.
		String tableName = tempTable + "_" + uuid;

		dataFrame.createOrReplaceTempView(tableName);
		
		// Substitute and replace the values of generatedParameters in the SQL so that the SQL is updated
		String newsql = sql.replaceAll("(?<![A-Za-z0-9_])" + Pattern.quote(tempTable) + "(?![A-Za-z0-9_])", Matcher.quoteReplacement(tableName));
		for(String key : jobContext.nodeGeneratedParameters.keySet()) {
			String value = jobContext.nodeGeneratedParameters.get(key);
			newsql = newsql.replace("${"+key+"}", value);
		}
		

		Dataset<Row> result = null;
		if(newsql == null || newsql.isEmpty()){
			throw new IllegalArgumentException("There is no sql command for executions.");
		}else{
			// Statements run in order and result keeps only the last non-blank one's dataframe, so
			// earlier statements matter only for their side effects.
			String[] sqlarr = newsql.split(";");
			for(String temp : sqlarr){
				if(temp.trim().length() != 0){
          // The statement is echoed to the workflow context only in debug mode and only when not
          // running locally synchronously.
          if(jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS){
            if(jobContext.debug){
			jobContext.workflowctx().out(this,"Running SQL : " + temp);
            }
          }
				logger.info("----------Executing SQL : " + temp);
				result = jobContext.session().sql(temp);
				}
				
			} 
			passDataFrameToNextNodesAndExecute(jobContext,result);
			// The view is dropped only after the downstream nodes have run.
			jobContext.session().catalog().dropTempView(tableName);
		}

		


	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow,
			FireSchema inputSchema) {
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}

}
