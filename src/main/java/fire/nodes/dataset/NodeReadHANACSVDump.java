/*
 * Loads a headerless, comma-separated dump with Spark's CSV format and the declared column schema,
 * and also reads a SQL text file named by hdfsSqlFile. In execute the steps run in order: the SQL
 * text is read, the database and table names are parsed from it and published as node-generated
 * values, then the CSV is loaded, limited in locally synchronous runs and passed to the next
 * nodes. getColumnsWithDataTypes and convertIntoFireSchemaDataTypes parse column definitions from
 * the same kind of SQL text and map their types to FireSchema types.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeReadHANACSVDump extends NodeDataset implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeReadHANACSVDump.class);
	/**
	 * Path of the SQL text read by getSqlContent; execute parses the database and table names from
	 * it before the data file is read.
	 */
	public String hdfsSqlFile = null;
	private String tableName = null;
	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];

	public NodeReadHANACSVDump() {
		super();
	}

	public NodeReadHANACSVDump(int id, String name, String path, String cols, String ctypes, String cformats) {
		super(id, name, path);
		FireSchema fireSchema = new FireSchema(cols, ctypes, cformats, null);
		this.outputColNames = fireSchema.colNames;
		this.outputColTypes = fireSchema.colTypes;
		this.outputColFormats = fireSchema.colFormats;
	}

	public NodeReadHANACSVDump(int id, String name, String path, String separator, String[] cols,
			FireSchema.Type[] colTypes) {
		super(id, name, path);
		this.outputColNames = cols;
		this.outputColTypes = colTypes;
	}

	public NodeReadHANACSVDump(int id, String name, String path) {
		super(id, name, path);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		logger.info("getOutputSchema of NodeReadHanacsv called..");
		FireSchema schema = new FireSchema(this.outputColNames, this.outputColTypes, this.outputColFormats);
		schema.setColMLTypes();
		return schema;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		logger.info("Reading from Hana csv File : " + this.path);
		Dataset<Row> df = null;

		String sql = getSqlContent(jobContext);

		logger.info("Parsed sql content from " + this.hdfsSqlFile + " : ");

		logger.info(sql);

		Map<String, String> dbTableMap = getDatabaseAndTableName(sql);

		logger.info("database : " + dbTableMap.get("database") + " table : " + dbTableMap.get("table"));

		// database is "" when the parsed name has no dot.
		setNodeGeneratedValue(jobContext, "database", dbTableMap.get("database"));
		setNodeGeneratedValue(jobContext, "table", dbTableMap.get("table"));

		df = executeCSV(jobContext);

		if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			df = df.limit(jobContext.numRowsForLocallySynchronous);
		}

		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	private Dataset<Row> executeCSV(JobContext jobContext) throws Exception {
		// The header is always "false" and the separator always a comma, and inferSchema is off,
		// so the declared columns must match the file's columns in order.
		String headerstr = "false";
		String separator = ",";

		FireSchema schema = new FireSchema(this.outputColNames, this.outputColTypes, this.outputColFormats);
		schema.setColMLTypes();

		String dateFormat = schema.dateFormat();
		String timestampFormat = schema.timestampFormat();

		StructType customSchema = schema.toSparkSQLStructType();

		Dataset<Row> tdf = null;
		
		DataFrameReader reader = null;
		// Formats declared in the schema are applied when non-empty. When no timestamp format is
		// declared, "yyyy-MM-dd'T'HH:mm:ss.SSSZZ" is used; when no date format is declared, the
		// dateFormat option is not set.
		if (dateFormat.length() > 0 && timestampFormat.length() > 0) {

			reader = jobContext.session().read().format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat")
					.option("header", headerstr).option("inferSchema", "false").option("delimiter", separator)
					.option("dateFormat", dateFormat).option("timestampFormat", timestampFormat).schema(customSchema);

		} else if (dateFormat.length() > 0) {

			reader = jobContext.session().read().format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat")
					.option("header", headerstr).option("inferSchema", "false").option("delimiter", separator)
					.option("dateFormat", dateFormat).option("timestampFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZZ")
					.schema(customSchema);
		} else if (timestampFormat.length() > 0) {

			reader = jobContext.session().read().format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat")
					.option("header", headerstr).option("inferSchema", "false").option("delimiter", separator)
					.option("timestampFormat", timestampFormat).schema(customSchema);

		} else {

			reader = jobContext.session().read().format("org.apache.spark.sql.execution.datasources.csv.CSVFileFormat")
					.option("header", headerstr).option("inferSchema", "false").option("delimiter", separator)
					.option("timestampFormat", "yyyy-MM-dd'T'HH:mm:ss.SSSZZ").schema(customSchema);
		}
		
		jobContext.workflowctx().out(this, "Input Path: \n" + this.path);
		jobContext.workflowctx().out(this, "Input Sql file Path: \n" + this.hdfsSqlFile);
		
		tdf = reader.load(this.path);

		return tdf;

	}

	/**
	 * Returns two arrays, column names first and types second, with matching indexes; the list is
	 * empty when sql is null.
	 */
	public List<String[]> getColumnsWithDataTypes(String sql) {

		List<String[]> schemasInfoList = new ArrayList<String[]>();

		if (sql != null) {

			// Takes the text after the first "(" up to, but excluding, the last ")".
			String columns = sql.substring(sql.indexOf("(") + 1, sql.lastIndexOf(")"));

			// A comma is split on only when no ")" follows it before the next "(", so "ID INTEGER,
			// AMT DECIMAL(10,2)" gives "ID INTEGER" and " AMT DECIMAL(10,2)".
			String[] colArray = columns.split(",(?![^(]*\\))");

			List<String> outputColsArr = new LinkedList<String>();
			List<String> outputColTypesArr = new LinkedList<String>();

			for (int index = 0; index < colArray.length; index++) {

				String colWithType = colArray[index];
				colWithType = colWithType.trim();
				// Entries starting with "PRIMARY " are skipped. Every other entry is split on
				// single spaces, so the type must follow the name after exactly one space, and an
				// entry with only one token throws ArrayIndexOutOfBoundsException.
				if (!colWithType.startsWith("PRIMARY ")) {

					String[] colTypes = colWithType.split(" ");

					System.out.println(colTypes[0] + " : " + colTypes[1]);

					outputColsArr.add(colTypes[0]);
					outputColTypesArr.add(colTypes[1]);

				}
			}

			schemasInfoList.add(outputColsArr.toArray(new String[0]));
			schemasInfoList.add(outputColTypesArr.toArray(new String[0]));

		}

		return schemasInfoList;

	}

	public static Map<String, String> getDatabaseAndTableName(String sql) {
		logger.info("Inside getDatabaseAndTableName ");

		Map<String, String> dbTableInfo = new HashMap<>();

		// The name spans from after the first "TABLE" up to the first "(", trimmed. A
		// dotted name is split into database and table, using only its first two parts; otherwise
		// database stays "".
		String tableName = sql.substring(sql.indexOf("TABLE") + 5, sql.indexOf("(")).trim();

		String database = "";
		String table = "";

		// For example, "CREATE TABLE SALES.ORDERS (ID INT)" gives database "SALES" and table
		// "ORDERS".
		if (tableName.contains(".")) {
			String[] tableInfoArr = tableName.split("\\.");
			database = tableInfoArr[0];
			table = tableInfoArr[1];

		} else {
			table = tableName;
		}

		logger.info("Extracted database name {}", database);
		logger.info("Extracted table name {}", tableName);

		dbTableInfo.put("database", database);
		dbTableInfo.put("table", table);

		return dbTableInfo;
	}

	public String getSqlContent(JobContext jobContext) {

		logger.info("Inside the getSql Content");

		// The file is read with one minimum partition and collected to the driver; each line is
		// appended followed by "\n", so the result ends with a newline.
		JavaRDD<String> rdd = jobContext.session().sparkContext().textFile(this.hdfsSqlFile, 1).toJavaRDD();

		StringBuilder sqlBldr = new StringBuilder();

		for (String line : rdd.collect()) {
			sqlBldr.append(line);
			sqlBldr.append("\n");

		}

		return sqlBldr.toString();

	}

	/**
	 * Fills only colTypes and colMLTypes, index for index with colTypeArr; colNames is not
	 * assigned here.
	 */
	public FireSchema convertIntoFireSchemaDataTypes(String[] colTypeArr) {
		FireSchema fireSchema = new FireSchema();

		FireSchema.Type[] outputColTypes = new FireSchema.Type[colTypeArr.length];
		FireSchema.MLType[] outputMlTypes = new FireSchema.MLType[colTypeArr.length];
		for (int index = 0; index < colTypeArr.length; index++) {

			String sqlDataType = colTypeArr[index];

			// strip length/precision, e.g. VARCHAR(10) -> VARCHAR
			if (sqlDataType.contains("(")) {
				sqlDataType = sqlDataType.substring(0, sqlDataType.indexOf("("));
			}
			FireSchema.Type type = FireSchema.getType(sqlDataType);
			// Every type other than STRING is given the NUMERIC ML type.
			FireSchema.MLType mlType = FireSchema.MLType.NUMERIC;

			if (type == FireSchema.Type.STRING) {
				mlType = FireSchema.MLType.TEXT;
			}

			outputColTypes[index] = type;
			outputMlTypes[index] = mlType;

		}

		fireSchema.colTypes = outputColTypes;
		fireSchema.colMLTypes = outputMlTypes;

		return fireSchema;
	}

}
