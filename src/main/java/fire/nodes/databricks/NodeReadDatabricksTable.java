/*
 * Defines a workflow node that reads a Databricks table or a user query into a Spark DataFrame.
 * Normal runs execute the SQL in the current Spark session, while locally synchronous runs fetch a
 * ten-row preview over JDBC. execute obtains the data through executeDatabricks and hands it to
 * downstream nodes, and generatePysparkCode emits the equivalent spark.sql line instead. Output
 * column names and types come from the schema strings given to the constructor, and
 * getOutputSchema reports them without touching any data.
 */
package fire.nodes.databricks;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.jdbc.JdbcDialect;
import org.apache.spark.sql.jdbc.JdbcDialects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeReadDatabricksTable  extends Node implements Serializable {
	private static final Logger logger = LoggerFactory.getLogger(NodeReadDatabricksTable.class);
	private static final long serialVersionUID = 1L;
	// One shared instance, so registering it again replaces the earlier entry.
	private static final JdbcDialect SIMBA_DIALECT = new JdbcDialect() {
	    // Matches any URL starting with jdbc:spark: in any case. quoteIdentifier returns names
	    // unchanged, so Spark does not wrap column names in its default double quotes when it
	    // builds JDBC SQL.
	    @Override public boolean canHandle(String url) { return url.toLowerCase().startsWith("jdbc:spark:"); }
	    @Override public String quoteIdentifier(String column) {return column;}
	};

	public String db = "";
	public String table = "";
	public String query = "";
	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	
	public NodeReadDatabricksTable() {
	}
	
	public NodeReadDatabricksTable(int i, String nm) {
		super(i, nm);
	}

	public NodeReadDatabricksTable(int i, String nm
			, String db, String table
			, String cols, String ctypes) {
		super(i, nm);
		FireSchema fireSchema = new FireSchema(cols, ctypes, null, null);
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.db = db;	
		this.table = table;		
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String outDf = CodeGenerationUtil.getoutputdf(wf, this);
		// If the user does not pass a query, read the whole table
		String finalQuery = "SELECT * FROM "+db+"."+table;
		if(query.length()>0)
			finalQuery = query;
		{
			// Emits a line of the form outDf= spark.sql(<query literal>), with pythonString
			// turning the query into a Python string literal.
			String temp = outDf +"= spark.sql(" + CodeGenerationUtil.pythonString(finalQuery) + ")\n";
			CodeGenerationUtil.addCode(sb, temp, numTabs);
		}
	}

	/**
	 * Execute Databricks table reading
	 * @param jobContext
	 * @throws Exception
	 */
	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = executeDatabricks(jobContext);
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	/**
	 * Fetching data from databricks
	 * @param jobContext
	 * @param numRowsForLocallySynchronous
	 * @return
	 * @throws Exception
	 */
	public Dataset<Row> fetchDataFromDatabricksForLocallySynchronousUsingJDBC(JobContext jobContext, int numRowsForLocallySynchronous) throws Exception {
		logger.info("------------- fetchDataFromDatabricks");
		System.out.print("------------- fetchDataFromDatabricks");
		// The preview cap is fixed at 10 rows inside this method.
		int numRows = 10;
		String url = jobContext.databricksContext.getJdbcUrl();
		// Only a user query gets parameter substitution. A null or blank query falls back to the
		// whole db.table.
		String queryTemp = (query != null && query.trim().length() > 0) ? jobContext.replaceParameters(query.trim()) : "SELECT * FROM "+db+"."+table;
		// The check looks for the substring ' limit ' with spaces on both sides. For example,
		// 'SELECT * FROM t' becomes 'SELECT * FROM t LIMIT 10', but a query already containing '
		// LIMIT 5' is left as it is.
		if(!queryTemp.toLowerCase().contains(" limit ")) {
			queryTemp = queryTemp + " LIMIT "+numRows; 
		}
		
		logger.info("query : "+queryTemp);
	    // Registration must happen before the load so that Spark picks this dialect for
	    // jdbc:spark: URLs.
	    JdbcDialects.registerDialect(SIMBA_DIALECT);
	    	    
		String driverName = "com.simba.spark.jdbc41.Driver";
		if(url.toLowerCase().startsWith("jdbc:databricks://")) {
			driverName = "com.databricks.client.jdbc.Driver";
		}

		// With the query option, Spark wraps the text as a subquery. UseNativeQuery is not a Spark
		// option, so Spark passes it through to the driver as a connection property.
		return jobContext.session().read()
				.format("jdbc")
				.option("url", url)
				.option("query", queryTemp)
				.option("UseNativeQuery", 0L)
				.option("driver", driverName)
				.load();
	}
	
	/**
	 * Executing databricks table reading. 
	 * @param jobContext
	 * @return
	 * @throws Exception
	 */
	public Dataset<Row> executeDatabricks(JobContext jobContext) throws Exception {
		if(jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			jobContext.workflowctx().out(this, "Reading Databricks table");
		// This writes to the node's own db field, so the default also holds for later calls on the
		// same node.
		if(db==null || db.length()==0) {
			db = "default";
		}
		
		// Locally synchronous runs take the JDBC path and never reach the Spark SQL below.
		if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			logger.info("------------- Running in RUNNING_LOCALLY_SYNCHRONOUS");
			System.out.print("------------- Running in RUNNING_LOCALLY_SYNCHRONOUS");
			return fetchDataFromDatabricksForLocallySynchronousUsingJDBC(jobContext, 10);
		}
		
		String queryTemp = "select * from "+db+"."+table;
		if(query!=null) {
			// Trims the stored query in place, so the node keeps the trimmed text.
			query = query.trim();
			if(query.length() > 0)
				queryTemp = query;
		}
		
		logger.info("Executing Databricks query : "+queryTemp);
		
		// Substitution happens after the log call, so the log shows the raw text and the workflow
		// output shows the substituted text.
		queryTemp = jobContext.replaceParameters(queryTemp);
		
		if(jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
			jobContext.workflowctx().out(this, "Executing Databricks query : "+queryTemp);
		return jobContext.session().sql(queryTemp);
	}

	/**
	 * Populate FireSchema which will be used in next processing
	 * @return fireSchema
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The node is a source, so the schema is built from the configured columns alone and
		// inputSchema plays no part.
		FireSchema schema = new FireSchema(outputColNames, outputColTypes);
		schema.setColMLTypes();
		return schema;
	}
}
