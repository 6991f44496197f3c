/*
 * Reads a database table over JDBC into a Spark DataFrame and hands it to the following nodes.
 * When running locally and synchronously it reads a row-capped preview. Otherwise it asks a web
 * server, reached through the job's post-back URL, for the record of the previous run. With no
 * usable record it does a full load. With a stored end value it loads only the rows whose key
 * column is greater than that value. After the following nodes have run, the new maximum key is
 * posted back, and a stored schema can optionally be compared to fail the job or to restore
 * removed columns.
 */
package fire.nodes.dataset

import java.util

import scala.beans.BeanProperty
import scala.collection.JavaConversions._
import org.apache.log4j.Logger
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.lit
import fire.context.JobContext
import fire.output.IncrementalInfo
import fire.util.error.CustomCheckedException
import fire.util.http.HTTPutil._
import fire.workflowengine.{FireSchema, Workflow}

/**
 * Node to reference data from jdbc database. Similar to standard jdbc data source in Spark except that it is incremental
 * load job and produces different dataset everytime if source data changes.
 *
 */
class NodeAutoIncrement extends NodeDataset with Serializable {

  @BeanProperty var url = ""
  @BeanProperty var user = ""
  @BeanProperty var password = ""
  @BeanProperty var driver = ""
  @BeanProperty var table = ""
  @BeanProperty var database = ""
  /**
   * Column compared against the stored end value to select new rows. Its maximum in the loaded
   * data becomes the next end value.
   */
  @BeanProperty var keycolumnName = ""
  /**
   * Any value other than "timestamp" or "date" (in any case) takes the numeric branch, where the
   * end value is spliced into SQL unquoted.
   */
  @BeanProperty var keycolumntype = ""
  /**
   * Read only on the Oracle timestamp/date path, as the format argument of TO_TIMESTAMP or
   * TO_DATE.
   */
  @BeanProperty var keycolumnformat = ""
  /**
   * In incremental loads this is ANDed to the key condition in parentheses. In full loads it
   * becomes the only WHERE clause.
   */
  @BeanProperty var filter = ""
  /**
   * Partitioned reads happen only when both partitionColumn and numPartitions are non-empty. The
   * bounds are then computed by a MIN/MAX query rather than configured.
   */
  @BeanProperty var partitionColumn = ""
  @BeanProperty var partitionColType = ""
  @BeanProperty var numPartitions = ""
  /**
   * These two options are passed to Spark only when they differ from the values written here, so
   * the defaults are left to the JDBC source.
   */
  @BeanProperty var pushDownPredicate = "true"
  @BeanProperty var pushDownAggregate = "false"
  @BeanProperty var sessionInitStatement = ""
  @BeanProperty var fetchsize = ""
  @BeanProperty var queryTimeout = ""
  /**
   * Compared against exactly "IgnoreSchemaChanges", "FailOnSchemaChange" and
   * "AutoHandleSchemaChanges". Any other non-ignore value still fetches and stores schemas but
   * neither fails nor restores columns.
   */
  @BeanProperty var onSchemaChange: String = "IgnoreSchemaChanges" // AutoHandleSchemaChanges, FailOnSchemaChange
  /**
   * These three arrays feed only getOutputSchema, not the JDBC read.
   */
  @BeanProperty var outputColNames: Array[String] = Array("")
  @BeanProperty var outputColTypes: Array[FireSchema.Type]  = Array()
  @BeanProperty var outputColFormats: Array[String] = Array("")

  val log = Logger.getLogger(this.getClass)

  /**
   * Builds an empty node and then sets the inherited id and name.
   */
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  @throws(classOf[Exception])
  override def execute(jobContext: JobContext): Unit = {
    // construct the jdbc options
    if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
      // The preview path sets only url, user, password, driver and dbtable. The fetch, timeout,
      // pushdown and partition settings are not applied here.
      val options = new util.HashMap[String, String]()
      options.put("url", url)
      if (user != null && user.length > 0)
          options.put("user", user)
      if (password != null && password.length > 0)
        options.put("password", password)
      var tablename = s"$database.$table"
      if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS){
        // The database.table name is passed through GetTopQueryUtil.getTopQuery with the driver,
        // and the result is used as dbtable.
        tablename = GetTopQueryUtil.getTopQuery(tablename, driver)
        log.info(s"Running query ::${tablename}")
      }
      options.put("dbtable", tablename)
      if (driver != null && driver.length() > 0)
        options.put("driver", driver)
      var jdbcDF = jobContext.sqlctx.read
        .format("jdbc")
        .options(options)
        .load()
      if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS){
        // Caps the preview at numRowsForLocallySynchronous rows, whatever the query returned.
        jdbcDF = jdbcDF.limit(jobContext.numRowsForLocallySynchronous);
      }
      jobContext.workflowctx.out(this, s"Input Table: \n$tablename")
      passDataFrameToNextNodesAndExecute(jobContext, jdbcDF)
    }
    else{
      val jobID = jobContext.jobId
      val postBackUrl = jobContext.postBackUrl
      val nodeId = this.id

      val postEndPoint = "api/v1/cdc"
      val getEndPoint = s"api/v1/cdc/jobs?jobId=$jobID&nodeId=$nodeId"

      // Both endpoints are made by replacing "messageFromSparkJob" in the post-back URL. For
      // example, ".../messageFromSparkJob" with jobId J and node 5 becomes
      // ".../api/v1/cdc/jobs?jobId=J&nodeId=5".
      val getAPIUrl = postBackUrl.replace("messageFromSparkJob", getEndPoint)
      val postAPIUrl = postBackUrl.replace("messageFromSparkJob", postEndPoint)
      var firstRunCheck = false
      val metaData = sendGet(getAPIUrl)
      log.info(s"CDC details: ${metaData}")

      val incrementalInfoOld = IncrementalInfo.fromGSON(metaData)

      // construct the jdbc options
      val options = new util.HashMap[String, String]()
      options.put("url", url)
      if (user != null && user.length > 0) options.put("user", user);
      if (password != null && password.length > 0) options.put("password", password);
      if (driver != null && driver.length() > 0) options.put("driver", driver);
      val spark = jobContext.session
      // incremental load if job runs for the second time for the same data source
      if (metaData.trim.contains("CDC_NOT_FOUND") == false) {
        // A failed record with a null table counts as a first run. Any other record goes through
        // checkStatus, which aborts if another execution is marked Running.
        if (incrementalInfoOld.status == "Failed" && incrementalInfoOld.table == null) firstRunCheck = true else checkStatus(incrementalInfoOld)
      }
      else {
        firstRunCheck = true
      }
      if (fetchsize != null && fetchsize.length() > 0) options.put("fetchsize", fetchsize)
      if (queryTimeout != null && queryTimeout.length() > 0) options.put("queryTimeout", queryTimeout)
      if (pushDownPredicate != null && pushDownPredicate.length() > 0 && pushDownPredicate == "false") options.put("pushDownPredicate", "false")
      if (pushDownAggregate != null && pushDownAggregate.length() > 0 && pushDownAggregate == "true") options.put("pushDownAggregate", "true")
      if (sessionInitStatement != null && sessionInitStatement.length() > 0) options.put("sessionInitStatement", sessionInitStatement)

      // Loads incrementally only when a previous run left a non-empty end value. Otherwise it
      // falls through to the full load.
      if (firstRunCheck != true && incrementalInfoOld.endValue != null && !incrementalInfoOld.endValue.isEmpty) {
        var fullData: DataFrame = null
        val incrementalInfo: IncrementalInfo = new IncrementalInfo
        if (keycolumntype.toLowerCase != "timestamp" && keycolumntype.toLowerCase != "date") {
          var startValue = incrementalInfoOld.endValue
          // For example, with keycolumnName id and a stored end value of 1500, this builds " from
          // db.t where id > 1500 ".
          var whereCondition = " from " + database + "." + table + " where " + keycolumnName + " > " + startValue + " "
          if (filter != "") whereCondition = whereCondition + " and (" + filter + ") "
          if (partitionColumn != "" && numPartitions != "") {
            log.info("calculate the UpperBound and LowerBound")
            val dynamicBoundQuery =
              // Runs MIN/MAX of the partition column over the same new-row condition, so the
              // partition bounds cover only the rows about to be read.
              s"""(select MIN($partitionColumn) AS lowerBound, MAX($partitionColumn) AS upperBound $whereCondition) dynamicbound""".stripMargin
            options.put("dbtable", dynamicBoundQuery)
            val dynamicValues: DataFrame = spark.read.format("jdbc").options(options).load()
            putPartitionOptions(options, dynamicValues)
          }
          // range partition
          val tableName: String = "(select * " + whereCondition + ")  Temp"
          options.put("dbtable", tableName)
          // Reuses the options map, which by now may hold partition options from the bounds step,
          // and replaces dbtable with the row query.
          fullData = spark.read.format("jdbc").options(options).load
          val endValue = getCurrentMaxPk(fullData, keycolumnName)
          incrementalInfo.table = table
          incrementalInfo.database = database
          incrementalInfo.columnType = keycolumntype
          incrementalInfo.columName = keycolumnName
          incrementalInfo.startValue = startValue
          // With no new rows the end value stays at the old start, so the next run repeats the
          // same watermark.
          if (endValue == "") incrementalInfo.endValue = startValue else incrementalInfo.endValue = endValue
        }
        else { // TimeStamp column
          var startTime  = incrementalInfoOld.endValue
          // Timestamp and date values are compared as quoted literals. Oracle drivers (matched by
          // "oracle" in the driver name) instead convert the value with the configured format.
          var whereCondition = " from " + database + "." + table + " where " + keycolumnName + " > '" + startTime + "' "
          if(driver.toLowerCase.contains("oracle")){
            if(keycolumntype.toLowerCase.equals("timestamp")){
              whereCondition = " from " + database + "." + table + " where " + keycolumnName + " > TO_TIMESTAMP('" + startTime + "', '" + keycolumnformat + "') "
            } else {
              whereCondition = " from " + database + "." + table + " where " + keycolumnName + " > TO_DATE('" + startTime + "', '" + keycolumnformat + "') "
            }
          }
          if (filter != "") whereCondition = whereCondition + " and (" + filter + ") "
          if(partitionColumn != "" && numPartitions !=""){
            val dynamicBoundQuery =
              s"""(select MIN($partitionColumn) AS lowerBound, MAX($partitionColumn) AS upperBound $whereCondition) dynamicbound""".stripMargin
            options.put("dbtable", dynamicBoundQuery)
            val dynamicValues = spark.read.format("jdbc").options(options).load
            putPartitionOptions(options, dynamicValues)
          }

          val tableNameQuery = "(select * " + whereCondition + ")temp_dt"
          options.put("dbtable", tableNameQuery)
          fullData = spark.read.format("jdbc").options(options).load
          val endTime = getCurrentMaxPk(fullData,keycolumnName)

          incrementalInfo.database = database
          incrementalInfo.table = table
          incrementalInfo.columnType = keycolumntype
          incrementalInfo.columName = keycolumnName
          incrementalInfo.startValue = startTime
          if(endTime == "") incrementalInfo.endValue = startTime else incrementalInfo.endValue = endTime

        }

        // Check for schema change
        if(onSchemaChange != "IgnoreSchemaChanges") {
          // The previously stored schema is fetched from the GET endpoint with "&type=schema"
          // added.
          val schemaMetaData = sendGet(getAPIUrl + "&type=schema")
          val oldSchema = FireSchema.fromJSON(schemaMetaData)

          val structType = fullData.schema
          val newSchema = new FireSchema(structType)

          val schemaDiffResult = FireSchema.compareSchemas(oldSchema, newSchema)

          var outStr: String = ""
          // outStr collects every kind of difference. It being non-empty is the test for whether
          // any schema change was found.
          if(schemaDiffResult.addedColumns.size() > 0) outStr += "Added Columns: " + String.join(", ", schemaDiffResult.addedColumns) + " \n"
          if(schemaDiffResult.removedColumns.size() > 0) {
            jobContext.workflowctx.out("Removed Columns: " + String.join(", ", schemaDiffResult.removedColumns))
            outStr += "Removed Columns: " + String.join(", ", schemaDiffResult.removedColumns) + " \n"
          }
          if(schemaDiffResult.changedTypeColumns.size() > 0) {
            val changes = schemaDiffResult.changedTypeColumns
            var newChanges = scala.collection.mutable.ListBuffer[String]()
            // The changed-type map is iterated through JavaConversions. Each entry is rendered as
            // "name -> (value)".
            for ((key, value) <- changes) {
              newChanges += s"$key -> ($value)"
            }
            outStr += "Changed Columns Type: " + String.join(",", newChanges) + "\n"
          }
          if (outStr.isEmpty == false) {
            // The differences are written to the workflow output and the job stops before any data
            // is passed on or any end value is posted.
            if (onSchemaChange == "FailOnSchemaChange") {
              jobContext.workflowctx.out(outStr)
              throw new Exception("Error: " + outStr)
            }
            else if (onSchemaChange == "AutoHandleSchemaChanges") {
              // Putting back the removed columns
              if (schemaDiffResult.removedColumns.size() > 0) {
                var changes = schemaDiffResult.removedColumns
                // Each removed column is added back as a null of its old type, looked up by index
                // in the old schema. Added and retyped columns are passed through as read.
                changes.foreach(colName => {
                  val index = oldSchema.getColIdx(colName)
                  val ty = oldSchema.colTypes(index)
                  fullData = fullData.withColumn(colName, lit(null).cast(FireSchema.getSparkSQLType(ty)))
                })

              }
            }
          }

        }

        // Stores the schema of the data actually passed on, including any restored columns, with
        // the URL and ids needed to post it.
        if(onSchemaChange != "IgnoreSchemaChanges"){
          val structType = fullData.schema
          val schema = new FireSchema(structType)
          jobContext.schemaChange.put("schema",schema.toJSON())
          jobContext.schemaChange.put("PostAPIUrl", postAPIUrl + "/?type=schema")
          jobContext.schemaChange.put("JobId", jobID)
          jobContext.schemaChange.put("NodeId", nodeId.toString)
        }

        incrementalInfo.status = "Completed"
        // The following nodes run before the post, so an exception there leaves the stored end
        // value unchanged and the same rows are read again next time.
        passDataFrameToNextNodesAndExecute(jobContext, fullData)
        // the new end value is kept on the web server once the following nodes have run
        sendPost(postAPIUrl, jobID, incrementalInfo.toJSON, nodeId)
      }
      else {
        // full load if job is running for the first time for the data source
        var whereCondition = " from " + database + "." + table + " "
        if (filter != "") whereCondition = whereCondition + " where " + filter  + " "
        if(partitionColumn != null && partitionColumn.length() > 0 &&
          numPartitions != null && numPartitions.length() > 0){
          // This condition guards only the log line. The bounds query below runs for every key
          // type.
          if (keycolumntype.toLowerCase != "timestamp" && keycolumntype.toLowerCase != "date")
            log.info("calculate the UpperBound and LowerBound");
          val dynamicBoundQuery =
            s"""(select MIN($partitionColumn) AS lowerBound, MAX($partitionColumn) AS upperBound $whereCondition) dynamicbound""".stripMargin
          options.put("dbtable", dynamicBoundQuery)
          val dynamicValues = spark.read.format("jdbc").options(options).load
          putPartitionOptions(options, dynamicValues)
        }

        // Full loads read every row matching the filter. The end value is then derived from the
        // loaded data in firstRun.
        val dbtable = s"""(select * $whereCondition) dynamicbound""".stripMargin
        options.put("dbtable", dbtable)
        val fullData = spark.read.format("jdbc").options(options).load
        firstRun(fullData, postAPIUrl, jobID, nodeId, jobContext)
      }
    }
  }


  /**
    * To get status of already existing job
   *
    * @param incrementalInfoOld information of already existing job.
    */
  @throws(classOf[CustomCheckedException])
  def checkStatus(incrementalInfoOld: IncrementalInfo) {
    // Only the status "Running" aborts. Any other status, including null, lets the load proceed.
    var status = incrementalInfoOld.status
    if (status == "Running") throw new CustomCheckedException("Different execution of workflow is running.")
  }

  /**
   * To get the end value of an incremental column from the input data.
   *
   * @param dataset Input dataset
   * @param sqlkeycolumn Incremental column name
   * @return end value of incremental field
   */
  @throws(classOf[Exception])
  def getCurrentMaxPk(dataset: DataFrame, sqlkeycolumn: String): String = {
    var max = ""
    // An empty dataset yields "", which the callers treat as "no new end value".
    if (dataset.isEmpty) return max
    // Registers the data as the session temp view "sqldata", replacing any earlier view of that
    // name.
    dataset.createOrReplaceTempView("sqldata")
    // The key column name is spliced into SQL as given, and the maximum is cast to string so
    // numeric and timestamp keys share one stored form.
    val dataset1 = dataset.sqlContext.sql("select cast( max(" + sqlkeycolumn + ") as string ) as seq from sqldata")
    max = dataset1.select("seq").first.get(0).toString
    max
  }

  /**
   * Records the incremental information of newly submitted job and passes the data to the next nodes.
   * This is used when the job is running for the first time and loads the complete data.
   *
   * @param fullData Input dataset
   * @param postAPIUrl Post notification url
   * @param jobID Job ID
   * @param nodeId Node ID
   * @param jobContext Job context for workflow execution
   */
  @throws(classOf[Exception])
  def firstRun(fullData: DataFrame, postAPIUrl: String, jobID: String, nodeId: Int, jobContext: JobContext) {
    log.info("It's first run:")
    // On a first run the start value is "" and the end value is the maximum key of everything
    // loaded.
    val endTime = getCurrentMaxPk(fullData, keycolumnName)
    val incrementalInfo: IncrementalInfo = new IncrementalInfo
    incrementalInfo.database = database
    incrementalInfo.table = table
    incrementalInfo.columnType = keycolumntype
    incrementalInfo.columName = keycolumnName
    incrementalInfo.startValue = ""
    incrementalInfo.endValue = endTime
    incrementalInfo.status="Completed"

    // The same record is also kept on the job context, alongside the direct post below.
    jobContext.incrementalInfo.put("IncrementalInfo",incrementalInfo.toJSON)
    jobContext.incrementalInfo.put("Status", "Completed")
    jobContext.incrementalInfo.put("PostAPIUrl", postAPIUrl)
    jobContext.incrementalInfo.put("JobId", jobID)
    jobContext.incrementalInfo.put("NodeId", nodeId.toString)

    if(onSchemaChange != "IgnoreSchemaChanges"){
      val structType = fullData.schema
      val schema = new FireSchema(structType)
      jobContext.schemaChange.put("schema",schema.toJSON())
      // The schema URL here is postAPIUrl + "?type=schema", while the incremental path uses
      // "/?type=schema".
      jobContext.schemaChange.put("PostAPIUrl", postAPIUrl + "?type=schema")
      jobContext.schemaChange.put("JobId", jobID)
      jobContext.schemaChange.put("NodeId", nodeId.toString)
    }

    // As in the incremental path, the end value is posted only after the following nodes have run
    // without throwing.
    passDataFrameToNextNodesAndExecute(jobContext, fullData)
    sendPost(postAPIUrl, jobID, incrementalInfo.toJSON, nodeId)

  }

  /**
   * Partitioning options for the read. A range with no rows (null bounds) is read without them.
   */
  private def putPartitionOptions(options: util.HashMap[String, String], dynamicValues: DataFrame): Unit = {
    // A MIN/MAX over zero rows returns null bounds. In that case no partition options are added
    // and the read runs unpartitioned.
    val (lowerBoundVal, upperBoundVal) = getDynamicLowerAndUpperBound(dynamicValues)
    if (lowerBoundVal != null && upperBoundVal != null) {
      if (partitionColumn != null && partitionColumn.length() > 0) options.put("partitionColumn", partitionColumn)
      if (numPartitions != null && numPartitions.length() > 0) options.put("numPartitions", numPartitions)
      options.put("lowerBound", lowerBoundVal)
      options.put("upperBound", upperBoundVal)
    }
  }

  /**
   * Getting Dynamic values of lower bound and upper bound to fetch the data in parallel from database.
   *
   * @param dynamicValues Dataframe containing the upper bound and lower bound values.
   * @return lower bound and upper bound values.
   */
  @throws(classOf[Exception])
  def getDynamicLowerAndUpperBound(dynamicValues : DataFrame): (String, String) = {

    if (partitionColType == "index"){
      var dynamicBound = dynamicValues.collect().head
    }
    // Both values come from the first row of the MIN/MAX result, with SQL NULL mapped to null and
    // anything else to its string. For example, MIN 1 and MAX 1000 give ("1", "1000").
    var lowerBoundVal  = Option(dynamicValues.select("lowerBound").first.get(0)).map(_.toString).orNull
    var upperBoundVal = Option(dynamicValues.select("upperBound").first.get(0)).map(_.toString).orNull
    (lowerBoundVal,upperBoundVal)

  }

  /**
    * Gets output schema from the node, built from the configured output columns.
    *
    * @param workflow  is input workflow object of complete pipeline
    * @param inputSchema is input schema of incoming dataset by this node
    * @return output schema
    */
  override def getOutputSchema(workflow: Workflow,inputSchema : FireSchema): FireSchema = {
    // The output schema comes from the configured name, type and format arrays. The incoming
    // inputSchema is not used.
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes()
    schema
  }
}
