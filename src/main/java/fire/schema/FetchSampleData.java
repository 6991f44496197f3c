/*
 * Reads a small sample from a data source through Spark and turns it into SampleData: an array of
 * column headers and a grid of cell strings. Most readers load a Dataset, take the first numTake
 * rows, name columns from a FireSchema built on the Dataset's schema, and stringify each value.
 * The JDBC path first wraps the table in a row-limited subquery through getTopQuery. The warehouse
 * reader chooses between three login styles. getSampleDataForDataFrame samples a Dataset the
 * caller already has. Overloads without numTake default to five rows.
 */
package fire.schema;

import fire.context.JobContext;
import fire.util.parse.CleanField;
import fire.workflowengine.FireSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchSampleData 
{
	private static final Logger logger = LoggerFactory.getLogger(FetchSampleData.class);

	public FetchSampleData() 
	{
	}
	
	/**
	 * Five-row default; see the numTake overload.
	 */
	public static SampleData getCSVSampleData(JobContext jobContext, String path, String delimiter, boolean header, boolean dropSpecialCharacterInColumnNameBoolean )
	{
		return getCSVSampleData(jobContext, path, delimiter, header, dropSpecialCharacterInColumnNameBoolean, 5);
	}
	
	public static SampleData getCSVSampleData(JobContext jobContext, String path, String delimiter, boolean header, boolean dropSpecialCharacterInColumnNameBoolean, int numTake )
	{
		logger.info("FetchSampleData :: GetCSVSampleData" + path);
		
		// inferSchema is off, so every CSV column is read as text, and header decides whether the
		// first line supplies column names.
		Dataset<Row> tdf = jobContext.session().read()
				  .format("com.databricks.spark.csv")
				  .option("header", String.valueOf(header)) // Use first line of all files as header
				  .option("inferSchema", "false")
				  .option("delimiter",delimiter)
				  .load(path);

		// take brings the first numTake rows to the driver; an empty file or a numTake of 0 leads
		// to the early return below.
		Row [] rows = (Row []) tdf.take(numTake);
		
		int numrows = rows.length;
		
		SampleData sampleData = new SampleData();
		
		// With no rows the headers are empty even when the file has a header line, because the
		// column count is taken from the first row.
		if( numrows == 0 )
		{
			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];

			return sampleData;
		}
		
		Row firstrow = rows[0];
		
		int numcols = firstrow.size();
		
		sampleData.headers = new String[numcols];
		sampleData.cells = new String[numrows][numcols];
		
		StructType structType = tdf.schema();
		
		FireSchema schema = new FireSchema(structType);
		
		for( int i = 0; i < numcols; i++ )
		{
			if (dropSpecialCharacterInColumnNameBoolean) {
				// Removes everything except letters, digits and underscore, e.g. "Unit Price ($)"
				// becomes "UnitPrice".
				sampleData.headers[i] = schema.colNames[i].replaceAll("[^a-zA-Z0-9_]","").replace(" ", "");
			}
			else {
				sampleData.headers[i] = schema.colNames[i];
			}
			
		}
		
		for( int i = 0; i < numrows; i++ )
		{
			Row r = rows[i];
			
			for( int j = 0; j < numcols; j++ )
			{
				// String concatenation turns a null cell into the text "null", unlike the JSON,
				// Parquet, Delta and Avro readers, which store an empty string.
				sampleData.cells[i][j] =  "" + r.getAs(j);	
			}
		}
		logger.info("return getCSVSampleData method.");
		return sampleData;
	}
	
	
	public static SampleData getJsonSampleData(JobContext jobContext, String path )
	{
		return getJsonSampleData(jobContext,path, 5);
	}	
	
	
	public static SampleData getJsonSampleData(JobContext jobContext, String path , int numTake)
	{
		
		SampleData sampleData = new SampleData();
		
		// The JSON reader infers the schema itself, so headers are set even when no rows come
		// back; cells is then a zero-row array.
		Dataset<Row> jsonFile = jobContext.session().read().json(path);
		
		StructType structType = jsonFile.schema();
		
		FireSchema schema = new FireSchema(structType);
		
		// headers shares the FireSchema's colNames array rather than copying it.
		sampleData.headers = schema.colNames;
			
			
		Row []rows = (Row []) jsonFile.take(numTake);
		int numRows = rows.length;
		sampleData.cells = new String[numRows][sampleData.headers.length];

		for( int i = 0; i < rows.length; i++ )
		{
			String[]arr = new String[sampleData.headers.length];
			Row row = rows[i];
			
			for( int j = 0; j < arr.length; j++ )
			{
				arr[j] = "";

				// A null value keeps the empty string set just above; anything else uses its
				// toString.
				if( row.getAs(j) != null )
					arr[j] =   row.getAs(j).toString();
				
			}
			
			sampleData.cells[i] =  arr;
		}

		return sampleData;
	}

	
	public static SampleData getParquetSampleData(JobContext jobContext, String path )
	{
		return getParquetSampleData(jobContext,path, 5);
	}	

	public static SampleData getParquetSampleData(JobContext jobContext, String path , int numTake)
	{

		SampleData sampleData = new SampleData();

		// Parquet carries its own schema, so headers are known before any row is taken.
		Dataset<Row> parquetFile = jobContext.session().read().parquet(path);
		StructType structType = parquetFile.schema();
		
		FireSchema schema = new FireSchema(structType);
		
		sampleData.headers = schema.colNames;
			
			
		List<Row> rows = parquetFile.takeAsList(numTake);
		int numRows = rows.size();
		sampleData.cells = new String[numRows][sampleData.headers.length];

		for( int i = 0; i < rows.size(); i++ )
		{
			String[]arr = new String[sampleData.headers.length];
			Row row = rows.get(i);
			
			for( int j = 0; j < arr.length; j++ )
			{
				arr[j] = "";

				if( row.getAs(j) != null )
					arr[j] =   row.getAs(j).toString();
				
			}
			
			sampleData.cells[i] =  arr;
		}
		
		return sampleData;
		
	}
	
	public static SampleData getDeltaSampleData(JobContext jobContext, String path, int numTake)
	{

		SampleData sampleData = new SampleData();

		// Same flow as the Parquet reader but through the "delta" source, and it has no five-row
		// overload.
		Dataset<Row> deltaFile = jobContext.session().read().format("delta").load(path);
		StructType structType = deltaFile.schema();
		
		FireSchema schema = new FireSchema(structType);
		
		sampleData.headers = schema.colNames;
			
			
		List<Row> rows = deltaFile.takeAsList(numTake);
		int numRows = rows.size();
		sampleData.cells = new String[numRows][sampleData.headers.length];

		for( int i = 0; i < rows.size(); i++ )
		{
			String[]arr = new String[sampleData.headers.length];
			Row row = rows.get(i);
			
			for( int j = 0; j < arr.length; j++ )
			{
				arr[j] = "";

				if( row.getAs(j) != null )
					arr[j] =   row.getAs(j).toString();
				
			}
			
			sampleData.cells[i] =  arr;
		}
		
		return sampleData;

	}

	public static SampleData getAvroSampleData(JobContext jobContext, String path )
	{
		return getAvroSampleData(jobContext,path, 5);
	}	
	
	public static SampleData getAvroSampleData(JobContext jobContext, String path, int numTake) {

		// Unlike most readers here, this one loads through jobContext.sqlctx() instead of
		// session().
		SampleData sampleData = new SampleData();

		// Create a DataFrame from the file(s) pointed to by path
		Dataset<Row> avroFile = jobContext.sqlctx().read().format("com.databricks.spark.avro").load(path);
		
		StructType structType = avroFile.schema();
		
		FireSchema schema = new FireSchema(structType);
		
		sampleData.headers = schema.colNames;
			
			
		List<Row> rows = avroFile.takeAsList(numTake);
		int numRows = rows.size();
		sampleData.cells = new String[numRows][sampleData.headers.length];

		for( int i = 0; i < rows.size(); i++ )
		{
			String[]arr = new String[sampleData.headers.length];
			Row row = rows.get(i);
			
			for( int j = 0; j < arr.length; j++ )
			{
				if( row.getAs(j) != null )
					arr[j] =   row.getAs(j).toString();
				else
					arr[j] = "";
			}
			
			sampleData.cells[i] =  arr;
		}
		
		return sampleData;

	}
	
	public static SampleData getExcelSampleData(JobContext jobContext, String path, String delimiter, boolean header, int numTake )
	{
		
		// The file is passed as the location option, so load() takes no path; with
		// treatEmptyValuesAsNulls off, empty cells are not turned into nulls.
		Dataset<Row> tdf = jobContext.session().read()
				  .format("com.crealytics.spark.excel")
				  .option("header", String.valueOf(header)) // Use first line of all files as header
				  .option("treatEmptyValuesAsNulls", "false")
				  .option("inferSchema", "false")
				  .option("location",path)
				  .option("addColorColumns", "False")
				  .option("startColumn", 0L)
				  .option("endColumn", 99L)
				  .load();

		Row [] rows = (Row []) tdf.take(numTake);
		
		int numrows = rows.length;
		
		SampleData sampleData = new SampleData();
		
		// No rows gives empty headers and cells, as in the CSV reader.
		if( numrows == 0 )
		{
			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];

			return sampleData;
		}
		
		Row firstrow = rows[0];
		
		int numcols = firstrow.size();
		
		sampleData.headers = new String[numcols];
		sampleData.cells = new String[numrows][numcols];
		
		StructType structType = tdf.schema();
		
		FireSchema schema = new FireSchema(structType);
		
		for( int i = 0; i < numcols; i++ )
		{
			sampleData.headers[i] = schema.colNames[i];
				
		}
		
		for( int i = 0; i < numrows; i++ )
		{
			Row r = rows[i];
			
			for( int j = 0; j < numcols; j++ )
			{
				// Nulls become the text "null" here as well.
				sampleData.cells[i][j] =  "" + r.getAs(j);	
			}
		}
		
		return sampleData;
	}


     /**
      * Five-row default for the JDBC reader.
      */
     public static SampleData getJDBCSampleData(JobContext jobContext, String url, String user, String password, String dbtable, String driver )
 	{
 		return getJDBCSampleData(jobContext,url, user, password, dbtable, driver, 5 );
 	}

	private void cleanFields()
	{
		
	}

	/**
	 * Wraps dbtable in a subquery that returns at most 20 rows, picking the limit syntax from
	 * substrings of the driver name, with the TOP form for any unmatched driver. A bare select
	 * statement is first wrapped and aliased so it can act as a table, e.g. "select a from t" with
	 * a postgresql driver gives "(select * from (select a from t) query123 LIMIT 20) as table123".
	 */
	private static String getTopQuery(String dbtable, String driver)
	{
		String tablename = "";

		if (dbtable == null || dbtable.trim().isEmpty()) {
			throw new IllegalArgumentException("dbtable cannot be null or empty");
		}

		// Only text whose trimmed, lower-cased form starts with "select " is wrapped; a plain
		// table name, or text where select appears later, passes through unchanged.
		if ( dbtable.toLowerCase().contains("select ")) {
			if ( dbtable.trim().toLowerCase().startsWith("select ") ) {
				dbtable = "(" + dbtable + ") query123";
			}
		}
		
		
		// The driver tests are case-insensitive substring matches taken in order, so a name
		// matching several keys takes the first branch.
		if ( driver.toLowerCase().contains("mysql") ) {
			tablename = "(select * from " + dbtable + " LIMIT 20) table123";
			return tablename;
		}
		else if ( driver.toLowerCase().contains("oracle") ) {
			tablename = "(select * from " + dbtable + " FETCH FIRST 20 ROWS ONLY) table123";
			return tablename;
		}
		else if ( driver.toLowerCase().contains("postgresql") ) {
			tablename = "(select * from " + dbtable + " LIMIT 20) as table123";
			return tablename;
		}
		else if ( driver.toLowerCase().contains("databricks") || driver.toLowerCase().contains("spark") ) {
			tablename = "(select * from " + dbtable + " LIMIT 20) as table123";
			return tablename;
		}
		else {
			// Assume Sql Server
			tablename = "(select top 20 * from " + dbtable + ") as table123";
			return tablename;
		}

	}
    
  
    
	/**
	 * Builds JDBC options and returns a Dataset over the limited subquery from getTopQuery, so the
	 * database is asked for at most 20 rows.
	 */
	public static Dataset<Row> getJDBCDataset(JobContext jobContext, String url, String user, String password, String dbtable, String driver  )
	{
		
		url = CleanField.setEmptyStringIfNullAndTrim(url);
		user = CleanField.setEmptyStringIfNullAndTrim(user);
		password = CleanField.setEmptyStringIfNullAndTrim(password);
		dbtable = CleanField.setEmptyStringIfNullAndTrim(dbtable);
		driver = CleanField.setEmptyStringIfNullAndTrim(driver);
		
		Map<String, String> options = new HashMap();
		options.put("url", url);
		// User and password are added only when non-empty, so blank values are left out of the
		// options.
		if (user != null && user.length() > 0) {
		options.put("user", user);
		}
		if (password != null && password.length() > 0) {
			options.put("password",password);
		}
		
		String tablename = dbtable;
		

		// A null or blank dbtable makes getTopQuery throw IllegalArgumentException before any read
		// is attempted.
		tablename = getTopQuery(tablename,driver);
		System.out.println(tablename);
		options.put("dbtable", tablename);

		if (driver != null && driver.length() > 0) {
			options.put("driver", driver);
		}

		return jobContext.sqlctx().read().format("jdbc").options(options).load();
	}

	/**
	 * Because the query is already capped at 20 rows, a numTake above 20 still yields at most 20
	 * rows.
	 */
	public static SampleData getJDBCSampleData(JobContext jobContext, String url, String user, String password, String dbtable, String driver, int numTake )
 	{
		

		Dataset<Row> jdbcDF = getJDBCDataset(jobContext, url,  user,  password,  dbtable,  driver);

		Row [] rows = (Row []) jdbcDF.take(numTake);
		System.out.println("Number of rows : " + rows.length);
		
		int numrows = rows.length;
		
		SampleData sampleData = new SampleData();
		
		// With no rows, empty headers and cells are returned without reading the schema.
		if( numrows == 0 )
		{
			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];

			return sampleData;
		}
		
		Row firstrow = rows[0];
		
		int numcols = firstrow.size();
		
		sampleData.headers = new String[numcols];
		sampleData.cells = new String[numrows][numcols];
		
		StructType structType = jdbcDF.schema();
		
		FireSchema schema = new FireSchema(structType);
		
		for( int i = 0; i < numcols; i++ )
		{
			sampleData.headers[i] = schema.colNames[i];
				
		}
		
		for( int i = 0; i < numrows; i++ )
		{
			Row r = rows[i];
			
			for( int j = 0; j < numcols; j++ )
			{
				// Nulls become the text "null", as in the CSV reader.
				sampleData.cells[i][j] =  "" + r.getAs(j);	
			}
		}
		
		return sampleData;

 	}
     
	/**
	 * Chooses the connection by oauthType, compared trimmed and case-insensitively: "keypair" uses
	 * the connector source with a JWT authenticator and the password argument as the PEM private
	 * key, "oauth" uses JDBC with the password as a token, and anything else uses JDBC with user
	 * and password.
	 */
	public static SampleData getSnowflakeSampleData(JobContext jobContext, String url, String user, String password, String sfDb, String sfTable,String driver,String sfSchema,String sfWarehouse,String oauthType)  {
		// The JDBC url has the form jdbc:snowflake://<account host>
		String newurl = url.replace("https://", "");
		String account = newurl.split("\\.")[0];
		String jdbcUrl = "jdbc:snowflake://" + newurl;
		// The LIMIT 10 caps the sample at ten rows, so take(30) below returns at most ten.
		String query = "select * from " + sfTable + " LIMIT 10" ;
		Dataset<Row> tdf = null;
		if (oauthType.trim().toLowerCase().equals("keypair")) {
			Map<String, String> options = new HashMap();
			// The key-pair path passes the original url, scheme included, while both JDBC paths
			// use jdbcUrl.
			options.put("sfUrl", url);
			options.put("sfAuthenticator", "snowflake_jwt");
			options.put("sfUser", user);
			options.put("pem_private_key", password);
			options.put("sfDatabase", sfDb);
			options.put("sfSchema", sfSchema);
			options.put("sfWarehouse", sfWarehouse);
			options.put("application", "sparkflows");
			options.put("query", query);

			tdf = jobContext.session().read()
					.format("net.snowflake.spark.snowflake")
					.options(options).load();
		}
		else if (oauthType.trim().toLowerCase().equals("oauth")) {
			
			tdf = jobContext.session().read()
					.format("jdbc")
					.option("url", jdbcUrl)
					.option("authenticator", "oauth")
					.option("token",password)
					.option("db",sfDb)
					.option("schema",sfSchema)
					.option("account",account)
					.option("application", "sparkflows")
					.option("query",query)
					.option("driver",driver)
					.option("warehouse",sfWarehouse)
					.load();
		}
		else{
			tdf = jobContext.session().read()
				.format("jdbc")
				.option("url", jdbcUrl)
				.option("user", user)
				.option("password",password)
				.option("db",sfDb)
				.option("schema",sfSchema)
				.option("account",account)
				.option("application", "sparkflows")
				.option("query",query)
				.option("driver",driver)
				.option("warehouse",sfWarehouse)
				.load();
		}

		Row [] rows = (Row []) tdf.take(30);
		System.out.println("Number of rows : " + rows.length);

		int numrows = rows.length;

		SampleData sampleData = new SampleData();

		if( numrows == 0 )
		{
			sampleData.headers = new String[0];
			sampleData.cells = new String[0][0];

			return sampleData;
		}

		Row firstrow = rows[0];

		int numcols = firstrow.size();

		sampleData.headers = new String[numcols];
		sampleData.cells = new String[numrows][numcols];

		StructType structType = tdf.schema();

		FireSchema schema = new FireSchema(structType);

		for( int i = 0; i < numcols; i++ )
		{
			sampleData.headers[i] = schema.colNames[i];
		}

		for( int i = 0; i < numrows; i++ )
		{
			Row r = rows[i];

			for( int j = 0; j < numcols; j++ )
			{
				// Nulls become the text "null" here too.
				sampleData.cells[i][j] =  "" + r.getAs(j);
			}
		}

		return sampleData;
	}

	/**
	 * Headers come from the Dataset's schema, so they are set even when it has no rows.
	 */
	public static SampleData getSampleDataForDataFrame(Dataset<Row> df,int numTake)
	{
		logger.info("In getSampleDataForDataFrame");
		
		Row[] rows;

		SampleData sampleData = new SampleData();
		
		// A null Dataset returns a SampleData whose headers and cells are not set here.
		if (null == df) {
			return sampleData;
		}
		

		StructType structType = df.schema();

		FireSchema schema = new FireSchema(structType);

		sampleData.headers = schema.colNames;

		rows = (Row[]) df.take(numTake);

		int numRows = rows.length;

		// Zero rows keeps the headers but gives an empty cell grid.
		if (0 == numRows)
		{
			sampleData.cells = new String[0][0];
			return sampleData;
		}

		sampleData.cells = new String[numRows][sampleData.headers.length];

		for (int i = 0; i < numRows; i++) {
			Row row = rows[i];

			for (int j = 0; j < sampleData.headers.length; j++) {

				// Nulls become the empty string; other values use their toString.
				if (null != row.getAs(j))
					sampleData.cells[i][j] = row.getAs(j).toString();
				else
					sampleData.cells[i][j] = "";
			}
		}

		logger.info("Sample Data");

		return sampleData;
	}
	
}
