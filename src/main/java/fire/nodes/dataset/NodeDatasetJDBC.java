/*
 * Reads a database table or query through Spark's JDBC source and passes the result to the next
 * nodes. execute builds the option map, adding each optional setting only when it is non-empty. In
 * a local synchronous run, dbtable is rewritten by GetTopQueryUtil.getTopQuery and the result is
 * limited to numRowsForLocallySynchronous rows. In other runs, a dbtable beginning with "select "
 * is wrapped as an aliased subquery. getOutputSchema builds its schema from the declared output
 * arrays and never queries the database.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.util.parse.CleanField;
import fire.workflowengine.FireSchema;
import fire.workflowengine.FireSchema.Type;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * @category Source
 * @help Generic JDBC node - Spark   
 * @icon database-alt
 */

public class NodeDatasetJDBC extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;

	public String url = "";
	public String user = "";
	public String password = "";
	/**
	 * @input
	 */
	public String dbtable = "";
	/**
	 * @input
	 */
	public String driver = "";
	
	/**
	 * These partitioning and fetch settings are passed through as strings only when non-empty;
	 * cleanFields does not touch them.
	 */
	public String partitionColumn = "";

	public String lowerBound = "";

	public String upperBound = "";

	public String numPartitions = "";
	
	public String fetchsize = "";
	
	public String[] outputColNames = new String[0];
	/**
	 * @hidden true
	 */
	public Type[] outputColTypes = new Type[0];
	
	public String[] outputColFormats = new String[0];
	
	private static final Log log = LogFactory.getLog(NodeDatasetJDBC.class);

	public NodeDatasetJDBC() {
		super();
	}
	/**
	 * execute calls this after the url option has already been put into the map, so url goes in as
	 * stored, and only the later option checks see the cleaned values.
	 */
	private void cleanFields() {
		url = CleanField.setEmptyStringIfNullAndTrim(url);
		user = CleanField.setEmptyStringIfNullAndTrim(user);
		password = CleanField.setEmptyStringIfNullAndTrim(password);
		dbtable = CleanField.setEmptyStringIfNullAndTrim(dbtable);
		driver = CleanField.setEmptyStringIfNullAndTrim(driver);
	}

	@Override
	public ArrayList<String> getValue1d(String key) {
		if (key.toLowerCase().equals("dbtable")) {
			ArrayList<String> result = new ArrayList<String>();
			result.add("sample_07");
			result.add("sample_08");
		    return result;
		}
		return new ArrayList<String>();
	}
	
	public NodeDatasetJDBC(int nodeId, String nodeName, String path) {
		super(nodeId, nodeName, path);
	}

	public NodeDatasetJDBC(int nodeId, String nodeName, String url,
			String driver,
			String dbtable, String cols, String ctypes,
			String cformats) {
		super(nodeId, nodeName);
		this.url = url;
		this.driver = driver;
		this.dbtable = dbtable;

		// cformats is passed to FireSchema twice, both as the formats and as the fourth argument.
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats,cformats);
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.outputColFormats = fireSchema.colFormats;
	}

	public NodeDatasetJDBC(int nodeId, String nodeName, String url,
		String dbtable, String[] cols,
			Type[] colTypes) {
		// This constructor leaves driver empty, so execute adds no driver option, and leaves
		// outputColFormats empty.
		super(nodeId, nodeName);
		this.url = url;
		this.dbtable = dbtable;

		this.outputColNames = cols;
		this.outputColTypes = colTypes;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		Map<String, String> options = new HashMap<String, String>();
		options.put("url", url);

		cleanFields();
		
		
		if (user != null && user.length() > 0)
			options.put("user", user);
		if (password != null && password.length() > 0)
			options.put("password", password);
		
		String tablename = dbtable;
		
		// For example, "SELECT a FROM t" in a cluster run becomes "(SELECT a FROM t) query123",
		// because the check lowercases and trims a copy; a plain name such as "sample_07" is
		// passed unchanged. The text must contain a space after select to match.
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			 tablename = GetTopQueryUtil.getTopQuery(dbtable, driver);
			 log.info("Running query ::" + tablename);
		} else if (dbtable.trim().toLowerCase().startsWith("select ")) {
			tablename = "(" + dbtable + ") query123";
		}
		
		
		options.put("dbtable", tablename);
		if (driver != null && driver.length() > 0)
			options.put("driver",  driver);
		
		// Spark requires partitionColumn, lowerBound and upperBound to be given together with
		// numPartitions.
		if (partitionColumn != null && partitionColumn.length() > 0) 
			options.put("partitionColumn", partitionColumn);
		if (lowerBound != null && lowerBound.length() > 0)
			options.put("lowerBound", lowerBound);
		if (upperBound != null && upperBound.length() > 0)
			options.put("upperBound", upperBound);
		if (numPartitions != null && numPartitions.length() > 0)
			options.put("numPartitions", numPartitions);
		if (fetchsize != null && fetchsize.length() > 0)
			options.put("fetchsize", fetchsize);
		
		Dataset<Row> jdbcDF = jobContext.sqlctx().read().format("jdbc").options(options).load();
		

		
		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			jdbcDF = jdbcDF.limit(jobContext.numRowsForLocallySynchronous);
		}
		 
	
		// Outside local synchronous runs, the table text, including any subquery wrapper, is
		// written to the workflow output.
		if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			jobContext.workflowctx().out(this, "Input Table: \n" + tablename);
		}
		
		passDataFrameToNextNodesAndExecute(jobContext, jdbcDF);
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow,FireSchema inputSchema) {
		// The schema comes from the declared output arrays, not from the JDBC result.
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}
}
