/*
 * Reads data from a Databricks cluster over JDBC and turns it into Fire and Spark types. connect
 * opens a connection through the Spark JDBC driver. getTableRowsUsingJDBC pulls rows as Object
 * arrays, and getTableSchemaUsingJDBC maps result-set metadata into a FireSchema; createDataFrame
 * joins the two into a Spark Dataset. NOT_USED_dataFrameUsingJDBC chains these calls on one
 * connection and closes it at the end. getClusterHost derives the cluster host from a JDBC URL and
 * switches to a plain http address when the URL has ssl=0.
 */
package fire.databricks;

import fire.context.DatabricksContextNew;
import fire.context.JobContext;
import fire.hive.HIVEDataHolder;
import fire.hive.HiveUtil;
import fire.httpserver.ConfigurationService;
import fire.schema.DataFrameSerialized;
import fire.workflowengine.FireSchema;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksUtil 
{
	private static final Logger logger = LoggerFactory.getLogger(DatabricksUtil.class);
	
	/**
	 * Opens one connection with the URL built into connect() and leaves it open; any driver or
	 * connection error propagates out of main.
	 */
	public static void main(String[] args) throws Exception {
		connect();
	}
	
	/**
	 * Uses a fixed https (ssl=1) URL on port 443 with token authentication (AuthMech=3,
	 * UID=token); callers that supply their own URL use connect(String) instead.
	 */
	public static Connection connect() throws Exception {
    	Connection connection = null;
    	String DRIVER_CLASS = "com.simba.spark.jdbc41.Driver";
    	String CONNECTION_URL = "jdbc:spark://community.cloud.databricks.com:443/default;"
    			+ "transportMode=http;ssl=1;httpPath=sql/protocolv1/o/ORG_ID/"
    			+ "CLUSTER_ID;AuthMech=3;";
    	
    	CONNECTION_URL = "jdbc:spark://XXXXXXXXXX.cloud.databricks.com:443/default;transportMode=http;ssl=1;"
    			+ "httpPath=sql/protocolv1/o/ORG_ID/"
    			+ "CLUSTER_ID;AuthMech=3;UID=token;PWD=XXXXXXXXXXXX"; 	
    	
		// Loading the driver class registers it with DriverManager, and this must happen before
		// getConnection can resolve a jdbc:spark URL.
		Class.forName(DRIVER_CLASS);
		connection = DriverManager.getConnection(CONNECTION_URL);
		return connection;
	}        	
    
    /**
     * Loads the driver the same way as connect(), but uses the caller's full URL; the caller owns
     * the returned connection and has to close it.
     */
    public static Connection connect(String CONNECTION_URL) throws Exception {
    	Connection connection = null;
    	String DRIVER_CLASS = "com.simba.spark.jdbc41.Driver";
		Class.forName(DRIVER_CLASS);
		
		connection = DriverManager.getConnection(CONNECTION_URL);
		
		return connection;
	}    
    
    /** Send JDBC query to Databricks to get data*/
    public static HIVEDataHolder NOT_USED_dataFrameUsingJDBC(String CONNECTION_URL, 
    		String query, int numRows, String db) throws Exception
    {   	
    	Connection connection = null;
    	
    	// Appends LIMIT only when the lowercased query contains ' limit ' with a space on both
    	// sides, so 'select * from t' with numRows 100 becomes 'select * from t LIMIT 100'.
    	if (!query.toLowerCase().contains(" limit "))
    		query = query + " LIMIT " + numRows;
    	
    	try {

    		//connect to Databricks 
    		logger.info("CONNECTION_URL : " + CONNECTION_URL);
    		connection = DatabricksUtil.connect(CONNECTION_URL);

    		if (connection != null) {
    			logger.info("Connection Created");
            }
        	else {
	            logger.info("Couldn't connect with databricks with uri: "+CONNECTION_URL);
	            new Exception("Unable to connect to Databricks with JDBC");
	        }
        	
        	logger.info("Getting Table Rows");   
        	// Rows and schema come from two separate executions of the same limited query on this
        	// connection.
        	Object[][] rows = getTableRowsUsingJDBC(connection, query, numRows);
           	logger.info("Getting Table Schema");
           	FireSchema schema = getTableSchemaUsingJDBC(connection, query);
           	
           	HIVEDataHolder hiveDataHolder = new HIVEDataHolder(rows, schema);
           	
           	return hiveDataHolder;
		} catch (Exception exception) {
			logger.error(exception.getMessage(), exception);
			throw exception;
		} finally {
			// The connection is closed whether or not reading succeeded; a failure while closing
			// is only logged, so it does not replace the result or the original exception.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException exception) {
					logger.error(exception.getMessage(), exception);
				}
			}
		}                 
    }
              
    /**
     * Wraps each Object[] as one Row, keeping the original order, and pairs the list with the
     * StructType derived from fireSchema; each array's values are read by position against the
     * schema's columns.
     */
    public static Dataset<Row> createDataFrame(JobContext jobContext, 
    		Object[][] rows, FireSchema fireSchema)
    {   		
    	logger.info("Creating DataFrame from Object[][]");
    	
    	FireSchema.Type [ ] fireSchemaType = fireSchema.colTypes;
		StructType schema = fireSchema.toSparkSQLStructType();
		List<Row> input = new ArrayList<Row>();
		
		for (int i = 0; i < rows.length; i++)	        	
		{
			Object [ ] rowObject = rows[i];
			input.add(RowFactory.create(rowObject));	        	
		}
		
		Dataset<Row> dataFrame = jobContext.session().createDataFrame(input, schema);	
		logger.info("Successfully created DataFrame");
		return dataFrame;
    }
    
    /**
     * Executes the query only to read its ResultSetMetaData, and no rows are consumed; every
     * column gets ML type TEXT before setColMLTypes() is applied to the filled arrays.
     */
    public static FireSchema getTableSchemaUsingJDBC(Connection conn, String query) throws Exception
    {
		try (Statement stmt = conn.createStatement()) {
	    logger.info("--------DatabricksUtil :: getTableSchema :: Executing query :: " + query);
	    ResultSet rs = stmt.executeQuery(query);
	    ResultSetMetaData rsmd = rs.getMetaData();
	    int columnsNumber = rsmd.getColumnCount();
	    
	    FireSchema fireSchema = new FireSchema();
	    ArrayList<String> colNames = new ArrayList<String>();
	    ArrayList<FireSchema.Type> colTypes = new ArrayList<FireSchema.Type>();
	    ArrayList<FireSchema.MLType> mlTypes = new ArrayList<FireSchema.MLType>();
	    
	    // JDBC metadata columns are 1-based, so i runs from 1 to columnsNumber inclusive.
	    for (int i=1; i<=columnsNumber; i++)
	    {
	    	String colName = rsmd.getColumnName(i);
	    	
	    	//the column name may come prefixed with the table name
	    	colName = stripTableNameFromField(colName);
	    	colNames.add(colName);	    	
	    	String colType = rsmd.getColumnTypeName(i);
	    	colTypes.add(FireSchema.getType(colType));	  
	    	mlTypes.add(FireSchema.MLType.TEXT);
	    }
	    
	    fireSchema.colNames = colNames.toArray(new String[colNames.size()]);
	    fireSchema.colTypes = colTypes.toArray(new FireSchema.Type[colTypes.size()]);
	    fireSchema.colMLTypes = mlTypes.toArray(new FireSchema.MLType[mlTypes.size()]);
	    fireSchema.setColMLTypes();	    
	
	    return fireSchema;	    
		}
    }
    
    /** strips out table name from the field */
	private static String stripTableNameFromField(String field) 
	{	
		return field.substring(field.indexOf('.') + 1);
	}    
    
    /**
     * Reads up to numRows rows of db.table with SELECT *, after resolving db through
     * HiveUtil.getDB.
     */
    public static Object[][] getTableRowsUsingJDBC(Connection connection, 
    		String db, String table, int numRows) throws Exception
    {    	
    	db = HiveUtil.getDB(db);
    	ArrayList<Object[]> result= new ArrayList<Object[]>();		
    	try (Statement stmt = connection.createStatement()) {
	    String query = "SELECT * FROM " + db + "." + table + " LIMIT "+numRows;
	    logger.info("-------- :: getTableRows :: Executing query :: " + query);
	    ResultSet rs = stmt.executeQuery( query );
	    ResultSetMetaData rsmd = rs.getMetaData();
	    int columnsNumber = rsmd.getColumnCount();	    
	   
	    Object tempObj = null;	    
	    // Each row becomes an array of columnsNumber values from getObject, and SQL NULL is kept
	    // as null.
	    while (rs.next()) {	
	    	Object [] arr = new Object[columnsNumber];
	    	for (int i=0; i< columnsNumber;i++)	{
	    		tempObj = rs.getObject(i+1);
	    		if ( tempObj != null)
	    			arr[i] = rs.getObject(i+1);
	    		else
	    			arr[i] = null;
	    	}	
	    	result.add(arr);
	    }
	    // With no rows the result is an empty String[0][0], so callers see rows.length == 0 and no
	    // column width.
	    if (result.size() == 0)
	    	return new String[0][0];	    
	    	
	    // Places the row arrays by reference into an exact-size array; all rows share the width
	    // taken from row 0, since each has columnsNumber cells.
	    Object[][] finalresult = new Object[result.size()][result.get(0).length];	    
	    for (int i=0; i < result.size(); i++)
	    {
	    	finalresult[i] = result.get(i);	    
	    }	    
	    	    
	    return finalresult;    	
    	}
    }
    
	/**
	 * Runs an arbitrary query bounded by the same ' limit ' check and returns its rows in
	 * result-set order; empty results and null cells are handled as in the db/table overload.
	 */
	public static Object[][] getTableRowsUsingJDBC(Connection connection, 
    		String query, int numRows) throws Exception
    {
		ArrayList<Object[]> result= new ArrayList<Object[]>();		
    	try (Statement stmt = connection.createStatement()) {

    	if (!query.toLowerCase().contains(" limit "))
    		query = query + " LIMIT " + numRows;
    	    
    	logger.info("--------DataFrameFromHIVETableUsingJDBC :: getTableRows :: Executing query :: " + query);
    	ResultSet rs = stmt.executeQuery(query);
    	ResultSetMetaData rsmd = rs.getMetaData();
    	int columnsNumber = rsmd.getColumnCount();
    	
    	logger.info("Number of columns fetched : " + columnsNumber);
    	
    	Object tempObj = null;
    	int k = 0;
    	
    	while (rs.next()) {	    	    	
	    	k++;
	    	// Logs one info line per fetched row, so reading numRows rows writes numRows lines.
	    	logger.info("Fetching details of row : " + k);
	    	Object [] arr = new Object[columnsNumber];
	    	for (int i=0; i< columnsNumber; i++)	{ 
	    		tempObj = rs.getObject(i+1);
	    		if ( tempObj != null)
	    			arr[i] = rs.getObject(i+1);
	    		else
	    			arr[i] = null;
	    	}	
	    	result.add(arr);
    	}
    	if (result.size() == 0)
    		return new String[0][0];
    	    		    	
    	Object[][] finalresult = new Object[result.size()][result.get(0).length];	    
		for (int i=0; i < result.size(); i++) {
			finalresult[i] = result.get(i);	    
		}    		    
    	return finalresult;    	
    	}
    }
    
    public static FireSchema getTableSchema(ConfigurationService configurationService, 
    		DatabricksContextNew databricksContextNew, String db,  String table) 
    				throws Exception
    {
		return null;
    }		
    
    /** Builds a DataFrame from serialized JSON data */
    public Dataset<Row> DONOTUSE_fetchDataFromDatabricksForLocallySynchronousWithoutJDBC(JobContext jobContext,
    		int numRowsForLocallySynchronous) throws Exception
    {   	    	
    	logger.info("------------- fetchDataFromDatabricksForLocallySynchronousWithoutJDBC");

        String json = "";
        DataFrameSerialized dataFrameSerialized1 = DataFrameSerialized.fromJSON(json);        
        return dataFrameSerialized1.toDataframe(jobContext);
    }
    
    public static String fetchFileFromDatabricksAndWriteToFile()
    {
		return "";
    }       
    
    /** Reads a delimited file into a DataFrame */
    public static Dataset<Row> DONOTUSE_fetchFileFromDatabricksAndReturnDataframe(
      JobContext jobContext, String path, String delimiter, boolean header, int numTake)
    {
		String fileStr = "";
		return jobContext.session().read()
				.format("com.databricks.spark.csv")
				.option("header", String.valueOf(header))
				.option("inferSchema", "false")
				.option("delimiter", delimiter)
				.load(path);
	}
	
	public static String getClusterHost (String jdbc) {


		String[] urlInfoArr = jdbc.split(";");

		String clusterHost = null;

		for (String strValue : urlInfoArr) {
			String regex = "jdbc:(?:spark|databricks)://(.*?)(?::\\d+)?/";
			Matcher matcher = Pattern.compile(regex).matcher(strValue);
			if (matcher.find()) {
				clusterHost = matcher.group(1);
			}
		}
		// ssl=0 names a plain HTTP endpoint (such as a local stand-in): its REST API is http on the URL's own port.
		Matcher plain = Pattern.compile("jdbc:(?:spark|databricks)://([^/;]+)").matcher(jdbc);
		if (clusterHost != null && jdbc.toLowerCase().contains(";ssl=0") && plain.find()) {
			clusterHost = "http://" + plain.group(1);
		}

		return clusterHost;
	}


}
