/*
 * Reads a Hive table in slices bounded by a watermark of per-column maximums, and passes each
 * slice to the next nodes of the workflow. The watermark is kept as a text file on S3 or on a
 * Hadoop file system. With no watermark file, completeRead takes every row below each filter
 * field's current maximum; with one, readLatest takes the rows between the stored value and the
 * current maximum. updateWatermarkParameter turns the slice's own maximums into the new
 * "field:value" watermark, which is written back and also recorded as a node-generated value. In
 * locally synchronous runs the table is read over JDBC instead, and
 * fetchDataFromHIVEForLocallySynchronous has to run before execute.
 */
package fire.nodes.etl

import fire.context.JobContext
import fire.hive.{DataFrameFromHIVETableUsingJDBC, HIVEDataHolder}
import fire.samplecode.aws.S3Operations
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.DataFrame
import org.slf4j.LoggerFactory

import scala.beans.BeanProperty
import scala.io.Source

class NodeHiveIncremental extends Node with Serializable {
  @BeanProperty var database: String = "default"
  @BeanProperty var table: String = ""
  @BeanProperty var path: String = ""

  /**
   * Comma-separated column names; their order fixes the column index read from each max row, and
   * the untrimmed names also become watermark keys.
   */
  @BeanProperty var filterFields: String = ""
  @BeanProperty var outputColNames: Array[String] = Array("")
  @BeanProperty var outputColTypes: Array[FireSchema.Type] = Array()

  val logger = LoggerFactory.getLogger(classOf[NodeHiveIncremental])

  /**
   * Null until fetchDataFromHIVEForLocallySynchronous runs; execute dereferences it in locally
   * synchronous mode.
   */
  var hiveDataHolderForLocallySynchronous: HIVEDataHolder = null

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  // The output schema is built from the user specified column names and types
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema(outputColNames, outputColTypes)
    schema.setColMLTypes()
    schema
  }

  @throws[Exception]
  def fetchDataFromHIVEForLocallySynchronous(kerberos_enabled: Boolean, JDBC_DRIVER: String, JDBC_DB_URL: String,
                                             userName: String, kerberos_hiveServer2Principal: String, numRowsForLocallySynchronous: Int): Unit = {
    logger.info("------------- fetchDataFromHIVE")

    val queryTemp = "SELECT * FROM " + database + "." + table
    logger.info("query : " + queryTemp)

    // The holder is kept on the node so that a later execute call can turn it into a DataFrame.
    hiveDataHolderForLocallySynchronous = DataFrameFromHIVETableUsingJDBC.dataFrame(kerberos_enabled, JDBC_DRIVER, JDBC_DB_URL, queryTemp, numRowsForLocallySynchronous,
      userName, kerberos_hiveServer2Principal, database)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Executing the NodeHiveIncremental.")

    
    
    if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
      logger.info("------------- Running in RUNNING_LOCALLY_SYNCHRONOUS")

      val df = hiveDataHolderForLocallySynchronous.toDataFrame(jobContext)
      passDataFrameToNextNodesAndExecute(jobContext, df)

    } else {
      
      // Check if path exists.
      if (path.startsWith("s3")){
      	val (bucketName, keyName) = S3Operations.getBucketAndKey(path)
        println(s"Checking the status for BucketName:$bucketName and key:$keyName.")
        val filestatus = S3Operations.exists(bucketName, keyName)
        
        if (!filestatus){
          val result = completeRead(jobContext)
          // A watermark is written only when rows came back, so an empty first run leaves no file
          // and the next run does a full read again.
          if (result.take(1).nonEmpty) {
            val content = updateWatermarkParameter(jobContext, result)
            S3Operations.putContent(bucketName, keyName, content)
          }
          passDataFrameToNextNodesAndExecute(jobContext, result)
        } 
        else{
          val status = S3Operations.readContent(bucketName, keyName)
          val result = readLatest(jobContext, status)
          // An empty slice keeps the stored watermark unchanged, so the window start does not
          // move.
          val content = if (result.take(1).isEmpty) status else updateWatermarkParameter(jobContext, result)
          S3Operations.putContent(bucketName, keyName, content)
          passDataFrameToNextNodesAndExecute(jobContext, result)
        }
      }
      
      // Same first-run and later-run logic as the S3 branch, with the watermark file read and
      // written through the Hadoop FileSystem from Spark's configuration.
      if (path.startsWith("hdfs") || path.startsWith("maprfs")){
        val hadoopConf = jobContext.session.sparkContext.hadoopConfiguration
        val fs = FileSystem.get(hadoopConf)
        val hdfsPath = new org.apache.hadoop.fs.Path(path)
        val exists = fs.exists(hdfsPath)
        
        if (!exists){
          val result = completeRead(jobContext)
          if (result.take(1).nonEmpty) {
            val content = updateWatermarkParameter(jobContext, result)
            saveContent(content, path, jobContext)
          }
          passDataFrameToNextNodesAndExecute(jobContext, result)
        } 
        else{
          val status = readContentFromHDFS(path, jobContext)
          val result = readLatest(jobContext, status)
          val content = if (result.take(1).isEmpty) status else updateWatermarkParameter(jobContext, result)
          saveContent(content, path, jobContext)
          passDataFrameToNextNodesAndExecute(jobContext, result)
        }
      }
    }

  }

  /**
   * Returns rows whose every filter field is strictly below that field's current maximum, so rows
   * holding a maximum wait for a later run. Example: filterFields "id" with max id 100 gives
   * SELECT * FROM incremental_temp WHERE `id` < "100".
   */
  def completeRead(jobContext: JobContext): DataFrame = {

    val fields = filterFields.split(",")

    //read complete table
    val fullTable = jobContext.session.read.table(database+"."+table)
    val tempTableName = "incremental_temp"
    // Registering the table under a fixed name replaces any earlier view of that name, including
    // one made by readLatest.
    fullTable.createOrReplaceTempView(tempTableName)

    //generate sql statement for max values of specified columns
    var maxSql = "SELECT "
      
    for(i <- 0 until fields.length){
    	if(i == 0){
    			maxSql = maxSql + " MAX(" + quoteIdentifier(fields(i)) + ") as " + quoteIdentifier(fields(i))
    	} else {
    			maxSql = maxSql + ", MAX(" + quoteIdentifier(fields(i)) + ") as " + quoteIdentifier(fields(i))
    	}
    } 
        
    println("MAX SQL:" + maxSql)
    maxSql = maxSql + " FROM " + tempTableName
        
    val maxValues = jobContext.session.sql(maxSql)
    // An aggregate without GROUP BY yields exactly one row, so index 0 exists even for an empty
    // table; its values are then null.
    val row = maxValues.take(1)(0)

    //generate sql statement for incemental load
    var sql = "SELECT * FROM " + tempTableName + " WHERE "
    for(i <- 0 until fields.length){
    		if(i == 0){
    				sql = sql + quoteIdentifier(fields(i)) + " < " + quoteLiteral(row.get(i))
    		} else {
    				sql = sql + " AND " + quoteIdentifier(fields(i)) + " < " + quoteLiteral(row.get(i))
    		}
    }
    println("SQL: " + sql)

    return jobContext.session.sql(sql)
  }
  
  /**
   * Parses status "f1:v1,f2:v2" into a map keyed by lowercased field name, then returns rows
   * strictly between the stored value and the current maximum of each field. Example: stored
   * "id:99" and current max 150 give `id` > "99" AND `id` < "150".
   */
  def readLatest(jobContext: JobContext, status:String): DataFrame = {

    var fieldsToStatus = Map[String, String]()
    val statusArray = status.split(",")
      
    for(i <- 0 until statusArray.length){
      // Splitting at the first colon only keeps any later colons inside the value; an entry with
      // no colon throws at mapping(1).
      val mapping = statusArray(i).split(":", 2)
      fieldsToStatus += (mapping(0).toLowerCase() -> mapping(1))
    }
    
    val fields = filterFields.split(",")

    //read complete table
    val fullTable = jobContext.session.read.table(database+"."+table)
    val tempTableName = "incremental_temp"
    fullTable.createOrReplaceTempView(tempTableName)

    //generate sql statement for max values of specified columns
    var maxSql = "SELECT "
      
    for(i <- 0 until fields.length){
    	if(i == 0){
    			maxSql = maxSql + " MAX(" + quoteIdentifier(fields(i)) + ") as " + quoteIdentifier(fields(i))
    	} else {
    			maxSql = maxSql + ", MAX(" + quoteIdentifier(fields(i)) + ") as " + quoteIdentifier(fields(i))
    	}
    } 
        
    println("MAX SQL:" + maxSql)
    maxSql = maxSql + " FROM " + tempTableName
        
    val maxValues = jobContext.session.sql(maxSql)
    val row = maxValues.take(1)(0)

    //generate sql statement for incemental load
    var sql = "SELECT * FROM " + tempTableName + " WHERE "
    
    for (i <- 0 until fields.length) {
      if (i == 0) {
        // The Option's get throws NoSuchElementException when a filter field has no entry in the
        // stored watermark.
        sql = sql + quoteIdentifier(fields(i)) + " > " + quoteLiteral(fieldsToStatus.get(fields(i).toLowerCase()).get) + " AND " + quoteIdentifier(fields(i)) + " < " + quoteLiteral(row.get(i))
      } else {
        sql = sql + " AND " + quoteIdentifier(fields(i)) + " > " + quoteLiteral(fieldsToStatus.get(fields(i).toLowerCase()).get) + " AND " + quoteIdentifier(fields(i)) + " < " + quoteLiteral(row.get(i))
      }
    }
    
    print("SQL: " + sql)

    return jobContext.session.sql(sql)
  }
  
  /**
   * Takes the maximum of each filter field over the returned slice and joins the results as
   * field:value pairs separated by commas, the format readLatest parses. Example: a slice whose
   * largest id is 99 gives "id:99". The string is also stored under the key watermark_incremental.
   */
  def updateWatermarkParameter(jobContext: JobContext, result: DataFrame): String = {

    val fields = filterFields.split(",")
    //register the result for computing the new watermark
    val tempWatermarkTableName = "watermark_temp"
    // A separate view name leaves incremental_temp in place, and the query behind result was built
    // on that view.
    result.createOrReplaceTempView(tempWatermarkTableName)

    //generate sql statement for max values of specified columns
    var maxSql = "SELECT "
      
    for(i <- 0 until fields.length){
      if(i == 0){
        maxSql = maxSql + " MAX(" + quoteIdentifier(fields(i)) + ") as " + quoteIdentifier(fields(i))
      } else {
        maxSql = maxSql + ", MAX(" + quoteIdentifier(fields(i)) + ") as " + quoteIdentifier(fields(i))
      }
    } 
        
    println("MAX SQL:" + maxSql)
    maxSql = maxSql + " FROM " + tempWatermarkTableName
        
    val maxValues = jobContext.session.sql(maxSql)
    val row = maxValues.take(1)(0)

    var value = ""
    for(i <- 0 until fields.length){
        if(i == 0){
            // row.get(i) is concatenated as text, so a null maximum becomes "null".
            value = value + fields(i) + ":" + row.get(i)
        } else {
            value = value + "," + fields(i) + ":" + row.get(i)
        }
    }
    
    val key = "watermark_incremental"
    setNodeGeneratedValue(jobContext, key ,value)
    
    return value

  } 
  
  /**
   * Trims the name and doubles embedded backticks, so a`b becomes `a``b`.
   */
  private def quoteIdentifier(name: String): String =
    "`" + name.trim.replace("`", "``") + "`"

  /**
   * String.valueOf turns null into "null". Backslashes are escaped before quotes so the
   * backslashes added for quotes are not doubled; a"b becomes "a\"b".
   */
  private def quoteLiteral(value: Any): String =
    "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\""

  def readContentFromHDFS(hdfsPath: String, jobContext: JobContext): String = {
    val fs = FileSystem.get(jobContext.session.sparkContext.hadoopConfiguration)
    val inputStream = fs.open(new Path(hdfsPath))
    try {
      // Reads the whole watermark file into one string with the default character set.
      Source.fromInputStream(inputStream).mkString
    } finally {
      inputStream.close()
    }
  }
  
  def saveContent(content: String, hdfsPath: String, jobContext: JobContext): Unit = {
    val fs = FileSystem.get(jobContext.session.sparkContext.hadoopConfiguration)
    // create replaces any existing file at the path, so the old watermark is overwritten.
    val outputStream = fs.create(new Path(hdfsPath))
    try {
      try {
        outputStream.write(content.getBytes("UTF-8"))
      }
    }
    catch {
      // On a write failure the stream is closed, the path is marked for deletion when the file
      // system closes, and the error is rethrown wrapped in a RuntimeException.
      case ex: Exception =>
        outputStream.close()
        fs.deleteOnExit(new Path(hdfsPath))
        throw new RuntimeException("Write failed, deleted empty file: " + hdfsPath,  ex)
    }
    finally {
      outputStream.close()
    }
  }
}
