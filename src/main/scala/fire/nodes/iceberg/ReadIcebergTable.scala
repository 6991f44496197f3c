/*
 * Loads an Iceberg table as a DataFrame and hands it to downstream nodes. In locally synchronous
 * runs with a hive catalog, execute uses rows that fetchDataFromHIVEForLocallySynchronous pulled
 * over JDBC earlier, so that fetch must run first. Otherwise execute registers catalogName as an
 * Iceberg Spark catalog on the session and reads catalogName.database.table. The output schema
 * comes from the configured column arrays, never from the input schema.
 */
package fire.nodes.iceberg

import fire.context.JobContext
import fire.hive.{DataFrameFromHIVETableUsingJDBC, HIVEDataHolder}
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.log4j.Logger
import scala.beans.BeanProperty

/**
 * Reads an Iceberg table.
 */
class ReadIcebergTable extends Node with Serializable {
  val logger = Logger.getLogger(getClass)
  @BeanProperty var catalogName: String = ""
  @BeanProperty var catalogType: String = ""
  @BeanProperty var databaseName: String = ""
  @BeanProperty var tableName: String = ""
  @BeanProperty var icebergDatabaseName: String = ""
  @BeanProperty var icebergTableName: String = ""
  @BeanProperty var warehousePath: String = "/tmp/iceberg/warehouse"
  @BeanProperty var metastoreUri: String = ""
  @BeanProperty var outputColNames: Array[String] = Array()
  @BeanProperty var outputColTypes: Array[FireSchema.Type] = Array[FireSchema.Type]()
  @BeanProperty var outputColFormats: Array[String] = Array()

  /**
   * Set only by fetchDataFromHIVEForLocallySynchronous and read directly in execute's local
   * branch, so it stays null until that fetch runs.
   */
  var hiveDataHolderForLocallySynchronous: HIVEDataHolder = null

  @throws[Exception]
  def fetchDataFromHIVEForLocallySynchronous(kerberos_enabled: Boolean, JDBC_DRIVER: String, JDBC_DB_URL: String, userName: String, kerberos_hiveServer2Principal: String, numRowsForLocallySynchronous: Int): Unit = {
    logger.info("------------- fetchDataFromHIVE")

    // Always uses databaseName and tableName; for example "sales" and "orders" give SELECT * FROM
    // sales.orders.
    val queryTemp = "SELECT * FROM " + databaseName + "." + tableName
    logger.info("query : " + queryTemp)

    this.hiveDataHolderForLocallySynchronous = DataFrameFromHIVETableUsingJDBC.dataFrame(kerberos_enabled, JDBC_DRIVER, JDBC_DB_URL, queryTemp, numRowsForLocallySynchronous, userName, kerberos_hiveServer2Principal, databaseName)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Executing ReadIcebergTable.")

    // This check compares catalogType exactly, unlike the lowercased checks below, so "Hive" falls
    // through to the Spark catalog path.
    if ((jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) && catalogType == "hive") {
      logger.info("------------- Running in RUNNING_LOCALLY_SYNCHRONOUS")
      //No caching. Fetching from hive always
      val df = this.hiveDataHolderForLocallySynchronous.toDataFrame(jobContext)
      passDataFrameToNextNodesAndExecute(jobContext, df)
    } else {
      val spark = jobContext.session
      // These are session settings, so they stay in effect after this read for anything else using
      // the same catalogName.
      spark.conf.set("spark.sql.catalog." + catalogName, "org.apache.iceberg.spark.SparkCatalog")
      spark.conf.set("spark.sql.catalog." + catalogName + ".type", catalogType)
      if (warehousePath != "") {
        spark.conf.set("spark.sql.catalog." + catalogName + ".warehouse", warehousePath)
      }
      
      if (catalogType.toLowerCase == "hive"){
        spark.conf.set("spark.hadoop.hive.metastore.uris", metastoreUri)
        spark.conf.set("spark.sql.catalog." + catalogName + ".uri", metastoreUri)
      }
      
      var newDatabaseName = databaseName
      var newTableName = tableName
      // Hadoop catalogs use the iceberg-prefixed names; for example catalog "ice",
      // icebergDatabaseName "db" and icebergTableName "t" read ice.db.t.
      if (catalogType.toLowerCase == "hadoop"){
        newDatabaseName = icebergDatabaseName
        newTableName = icebergTableName
      }

      val outDataFrame = spark.table(catalogName + "." + newDatabaseName + "." + newTableName)
      passDataFrameToNextNodesAndExecute(jobContext, outDataFrame)
    }

    logger.info("Finished Executing ReadIcebergTable.")
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes
    schema
  }
}
