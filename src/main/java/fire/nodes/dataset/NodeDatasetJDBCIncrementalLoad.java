/*
 * Loads a JDBC table into the workflow one key range at a time, remembering progress in a JSON
 * status file under the home directory. In local synchronous mode it reads a limited sample and
 * returns. Otherwise it reads the status file and stops if it says "inprogress", then finds the
 * current maximum of the key column. It marks the range "inprogress" and passes only rows above
 * the stored start and up to that maximum to the next nodes. It then records the maximum as the
 * next start with status "completed". If the downstream nodes throw, it restores the previous
 * status and start so the same range is read again.
 */
package fire.nodes.dataset;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.storage.StorageLevel;

public class NodeDatasetJDBCIncrementalLoad extends Node {

	public String url = "";
	public String user = "";
	public String password = "";
	public String driver = "";
	public String sqltable;
	public String sqlkeycolumn;
	public String sqlkeycolumntype;
	public String homeDirectory;
	public String partitionColumn = "";
	public String lowerBound = ""; 
	public String upperBound = ""; 
	public String numPartitions = ""; 
	public String fetchsize = "";

	public String[] outputColNames = new String[0];
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
	public String[] outputColFormats = new String[0];

	private static final Log log = LogFactory.getLog(NodeDatasetJDBCIncrementalLoad.class);

	public NodeDatasetJDBCIncrementalLoad() {
		super();
	}

	public NodeDatasetJDBCIncrementalLoad(int i, String name) {
		super(i, name);
	}

	private String getDBTable() {
		return sqltable;
	}

	private String getDriver() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}

	public void execute(JobContext jobContext) throws Exception {
		// A null or empty home directory falls back to the JVM's user.home property.
		if(Objects.isNull(homeDirectory)||homeDirectory.length()==0)homeDirectory=System.getProperty("user.home");
		SparkSession spark = jobContext.session();
		// The table name loses spaces and every character outside letters, digits and underscore.
		// For example, "dbo.My Table" becomes "dboMyTable", giving
		// home/fire/incremental/dboMyTable/status.json, so two tables that reduce to the same name
		// share one status file.
		String filePath = homeDirectory+File.separator+"fire"+File.separator+"incremental"+File.separator+sqltable.replace(" ", "").replaceAll("[^a-zA-Z0-9_]", "")+File.separator+"status.json";
		log.info("filePath = "+filePath);
		
		String tablename = getDBTable();
		// limited sample of the table while running locally.
		if (jobContext.runningOn == jobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
			Map<String, String> options = new HashMap<String, String>();
			options.put("url", url);
			if (user != null && user.length() > 0)
				options.put("user", user);
			if (password != null && password.length() > 0)
				options.put("password", password);
			// The dbtable option becomes the query that GetTopQueryUtil builds from the table name
			// and the driver class, instead of the bare table name.
			tablename = GetTopQueryUtil.getTopQuery(getDBTable(), getDriver());
			log.info("Running query ::" + tablename);
			options.put("dbtable", tablename);
			// This local variable hides the driver field, so the sample read always uses the class
			// from getDriver() rather than the configured driver.
			String driver = getDriver();
			if (driver != null && driver.length() > 0)
				options.put("driver", driver);
			
			Dataset<Row> jdbcDF = jobContext.sqlctx().read().format("jdbc").options(options).load();
			if (jobContext.runningOn == jobContext.RUNNING_LOCALLY_SYNCHRONOUS)
				jdbcDF = jdbcDF.limit(jobContext.numRowsForLocallySynchronous);
			if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
				jobContext.workflowctx().out(this, "Input Table: \n" + tablename);

			passDataFrameToNextNodesAndExecute(jobContext, jdbcDF);
			return;
		}
		
		// Returns the stored status row, or a fresh "notstarted" row with zero indexes and empty
		// times when no status file can be read.
		Dataset<Row> minPkData = getMaxPk1(spark, filePath, sqlkeycolumntype);
		Row statusRow = minPkData.select("status").first();
		String status = (String) statusRow.get(0);
		
		// "inprogress" is written before the read and replaced only after it, so the status stays
		// "inprogress" until a run reaches its "completed" write or restores the previous status
		// when the downstream nodes throw. While it does, every run returns here with no output.
		if(status.equalsIgnoreCase("inprogress")) {
			log.info( "Job is already running.");
			return;
		}
		Dataset<Row> outputDf;
		Map<String, String> options = new HashMap<String, String>();
		options.put("url", url);
		if (user != null && user.length() > 0)
			options.put("user", user);
		if (password != null && password.length() > 0)
			options.put("password", password);
		// Here the configured driver field is used, unlike in the local sample branch.
		if (driver != null && driver.length() > 0)
			options.put("driver", driver);
		options.put("dbtable", sqltable);
		// Each partitioning and fetch option is added only when it is non-empty. Spark requires
		// partitionColumn, lowerBound and upperBound to be given together, and numPartitions with
		// them.
		if(partitionColumn!=null&&partitionColumn.length()>0)options.put("partitionColumn", partitionColumn);
		if(lowerBound!=null&&lowerBound.length()>0)options.put("lowerBound", lowerBound);
		if(upperBound!=null&&upperBound.length()>0)options.put("upperBound", upperBound);
		if(numPartitions!=null&&numPartitions.length()>0)options.put("numPartitions", numPartitions);
		if(fetchsize!=null&&fetchsize.length()>0)options.put("fetchsize", fetchsize);
		
		Dataset<Row> sqlServerData = spark.read().format("jdbc").options(options).load();
		// Only the exact, case-sensitive value "timestamp" takes this branch; any other key type
		// is treated as a whole number.
		if(sqlkeycolumntype.equals("timestamp")){ // If datatype of seq column is timestamp
			
			String startTime = "";
			String endTime = "";
			Row startTimeRow = minPkData.select("startTime").first();
			// On a first run the stored start time is empty, so readFromSQLServer applies only the
			// upper bound.
			startTime = startTimeRow.getString(0);
			Dataset<Row> maxPK = getMaxPkFromSqlServer(sqlServerData, sqlkeycolumn);
			Object maxSeq = maxPK.select("seq").first().get(0);
			if (maxSeq == null) {
				log.info("Source table is empty.");
				return;
			}
			// The maximum's toString form is later compared as a quoted SQL string literal.
			endTime = maxSeq.toString();
			
			// The range is marked before the rows are read, so a concurrent run sees "inprogress"
			// and returns early.
			updateJsonStatus(spark, filePath, startTime, endTime, "inprogress");
			outputDf = readFromSQLServer(sqlServerData, startTime, endTime, sqlkeycolumn);
			
			// Persisting lets every downstream node reuse the filtered rows instead of querying
			// the source again. The finally block releases them on both success and failure.
			outputDf.persist(StorageLevel.MEMORY_AND_DISK());
			log.info("Json file updated ............");
			try {
				passDataFrameToNextNodesAndExecute(jobContext, outputDf);
			} catch (Exception e) {
				// Both stored bounds become the old start, and the status read at the beginning is
				// restored. The next run therefore starts from the same point and covers this
				// range again.
				updateJsonStatus(spark, filePath, startTime, startTime, status);
				throw e;
			} finally {
				outputDf.unpersist();
			}
			// Both bounds become the new maximum, which is the exclusive lower bound of the next
			// run.
			updateJsonStatus(spark, filePath, endTime, endTime, "completed");
		} else {
		Long startIdx = 0L;
		Long endIdx = 0L;
		Row startIdxRow = minPkData.select("startIdx").first();
		// The stored value is cast to Long because Spark's JSON reader infers whole numbers as
		// long.
		startIdx = (Long) startIdxRow.get(0);
		Dataset<Row> maxPK = getMaxPkFromSqlServer(sqlServerData, sqlkeycolumn);
		// The maximum goes through toString and is parsed as a long. On an empty table the maximum
		// is null, and the run returns with no output.
		Object maxSeq = maxPK.select("seq").first().get(0);
		if (maxSeq == null) {
			log.info("Source table is empty.");
			return;
		}
		// For example, a maximum of 250 on an int column gives "250" and then 250L. A value whose
		// text is not a whole number makes Long.valueOf throw before any status is written.
		endIdx = Long.valueOf(maxSeq.toString());
		
		// With a stored start of 100 and a maximum of 250, the status file gets start 100, end 250
		// and "inprogress". It is rewritten as 250, 250 and "completed" once the downstream nodes
		// return.
		updateJsonStatus(spark, filePath, startIdx, endIdx, "inprogress");
		outputDf = readFromSQLServer(sqlServerData, startIdx, endIdx, sqlkeycolumn);
		
		outputDf.persist(StorageLevel.MEMORY_AND_DISK());
		log.info("Json file updated ............");
		try {
			passDataFrameToNextNodesAndExecute(jobContext, outputDf);
		} catch (Exception e) {
			updateJsonStatus(spark, filePath, startIdx, startIdx, status);
			throw e;
		} finally {
			outputDf.unpersist();
		}
		updateJsonStatus(spark, filePath, endIdx, endIdx, "completed");
		}
	}
	
	
	/**
	 * A failed read of the status file, for example because it does not exist yet, is taken as a
	 * first run. The default row is written with the default save mode and returned without being
	 * read back. Both key types get the same default row.
	 */
	public static Dataset<Row> getMaxPk1(SparkSession spark, String filePath, String sqlkeycolumntype){
		try {
			return spark.read().json(filePath);
		} catch(Exception e) {
			 if(sqlkeycolumntype.equals("timestamp")) {
				 Dataset<Row> dataFrame = spark.createDataFrame(Arrays.asList(
						 new Data(0L, 0L, "", "", "notstarted")), Data.class);
				 	dataFrame.write().json(filePath);
					return dataFrame;
			 } else {
				 Dataset<Row> dataFrame = spark.createDataFrame(Arrays.asList(
						 new Data(0L, 0L, "", "", "notstarted")), Data.class);
				 	dataFrame.write().json(filePath);
					return dataFrame;
			 }
		}
	}
	
	/**
	 * The key column name goes into the SQL text as given. On an empty table the single result row
	 * holds null.
	 */
	public Dataset<Row> getMaxPkFromSqlServer(Dataset<Row> dataset, String sqlkeycolumn) {
		dataset.createOrReplaceTempView("sqldata");
		return dataset.sqlContext().sql("select max("+sqlkeycolumn+") as seq from sqldata");
	}
	
	/**
	 * The range excludes the start and includes the end. For example, 100 and 250 give "col > 100
	 * and col <= 250". From the initial start of 0, keys at or below 0 are never selected.
	 */
	private Dataset<Row> readFromSQLServer(Dataset<Row> dataset, Long startIdx, Long endIdx, String primaryCol) {
		log.info("StartIdx = "+startIdx+" endIdx="+endIdx);
		// The fixed view name "sqldata" replaces whatever view getMaxPkFromSqlServer registered
		// under that name.
		dataset.createOrReplaceTempView("sqldata");
		return dataset.sqlContext().sql("select * from sqldata where "+primaryCol+" > "+startIdx+" and "+primaryCol+" <= "+endIdx);
	}
	
	private Dataset<Row> readFromSQLServer(Dataset<Row> dataset, String startTime, String endTime, String primaryCol) {
		log.info("startTime = "+startTime+" endTime="+endTime);
		
		// A random view name keeps concurrent calls from overwriting each other's view; dashes are
		// replaced because they cannot appear in an unquoted view name.
		String temptable = "sqldata_"+UUID.randomUUID().toString().replace("-", "_"); 
		dataset.createOrReplaceTempView(temptable);
		String sql ="select * from "+temptable+" where ";
		log.info("StartTime: "+startTime);
		log.info("EndTime: "+endTime);
		// A blank start, as on the first run, selects every row up to and including the end time.
		if( startTime.trim().equals("")) {
			sql = sql+primaryCol+" <= "+"\""+endTime+"\"";
		} else {
			sql = sql+primaryCol+" > "+"\""+startTime+"\""+"  and "+"  "+primaryCol+" <= "+"\""+endTime+"\"";
		}
		log.info(sql);
		Dataset<Row> dataset1 = dataset.sqlContext().sql(sql);
		// Spark analyzes the query when sql() returns, so dropping the view here leaves the
		// returned Dataset usable.
		dataset.sparkSession().catalog().dropTempView(temptable);
		return dataset1;
	}

	/**
	 * Overwrites the whole status file with one row. The numeric form writes empty times; the
	 * timestamp form below writes zero indexes.
	 */
	private void updateJsonStatus(SparkSession spark, String filePath, Long startIdx, Long endIdx, String status) {
		Dataset<Row> dataFrame = spark.createDataFrame(Arrays.asList(
				new Data(startIdx, endIdx, "", "", status)), Data.class);
		dataFrame.write().mode(SaveMode.Overwrite).json(filePath);
	}
	private void updateJsonStatus(SparkSession spark, String filePath, String startTime, String endTime, String status) {
		Dataset<Row> dataFrame = spark.createDataFrame(Arrays.asList(
				new Data(0L, 0L, startTime, endTime, status)), Data.class);
		dataFrame.write().mode(SaveMode.Overwrite).json(filePath);
	}
	/**
	 * The schema comes from the configured output arrays and is not read from the table.
	 */
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes();
		return schema;
	}

}
