/*
 * Writes the incoming DataFrame to an Iceberg table through Spark's DataFrameWriterV2, then passes
 * the same DataFrame on unchanged. execute first registers catalogName as an Iceberg catalog on
 * the session, picks database and table names by catalog type, and maps saveMode to an append,
 * full overwrite, partition overwrite, create or create-or-replace call. Tables it creates get
 * Iceberg format version 2 and writeFormat as their default file format.
 */
package fire.nodes.iceberg

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.lit
import scala.beans.BeanProperty

/**
 * Writes to an Iceberg table.
 */
class WriteIcebergTable extends Node with Serializable {
  val logger = Logger.getLogger(getClass)
  @BeanProperty var catalogName: String = ""
  @BeanProperty var catalogType: String = ""
  @BeanProperty var warehousePath: String = "/tmp/iceberg/warehouse"
  @BeanProperty var metastoreUri: String = ""
  @BeanProperty var databaseName: String = ""
  @BeanProperty var tableName: String = ""
  @BeanProperty var icebergDatabaseName: String = ""
  @BeanProperty var icebergTableName: String = ""
  @BeanProperty var writeFormat: String = "parquet"
  @BeanProperty var saveMode: String = "append"
  @BeanProperty var partitionColNames: Array[String] = Array()

  override def canRunSynchronous(): Boolean = {
    return false
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Executing WriteIcebergTable.")
    
    val spark = jobContext.session
    
    spark.conf.set("spark.sql.catalog." + catalogName, "org.apache.iceberg.spark.SparkCatalog")
    spark.conf.set("spark.sql.catalog." + catalogName + ".type", catalogType)
    if (warehousePath != "") {
      spark.conf.set("spark.sql.catalog." + catalogName + ".warehouse", warehousePath)
    }
    
    if (catalogType.toLowerCase == "hive"){
      logger.info(s"Hive catalog type, metastoreUri: $metastoreUri, catalogName: $catalogName")
      spark.conf.set("spark.hadoop.hive.metastore.uris", metastoreUri)
      spark.conf.set("spark.sql.catalog." + catalogName + ".uri", metastoreUri)
    }
    
    var newDatabaseName = databaseName
    var newTableName = tableName
    if (catalogType.toLowerCase == "hadoop"){
      newDatabaseName = icebergDatabaseName
      newTableName = icebergTableName
    }

    // For hive catalogs, turns off case-sensitive column resolution and allows dynamic
    // partitioning without any static partition value.
    if (catalogType.toLowerCase == "hive"){
      jobContext.session.sqlContext.setConf("spark.sql.caseSensitive", "false")
      jobContext.session.sqlContext.setConf("hive.exec.dynamic.partition","true")
      jobContext.session.sqlContext.setConf("hive.exec.dynamic.partition.mode","nonstrict")
    }

    // Catalog types other than hadoop and hive stop here after the catalog settings were already
    // applied: nothing is written and no downstream node receives the DataFrame.
    if (!(catalogType.toLowerCase == "hadoop" || catalogType.toLowerCase == "hive")) {
      return
    }
    
    val table = catalogName + "." + newDatabaseName + "." + newTableName
    val exists = spark.catalog.tableExists(table)
    
    // A saveMode outside these five values matches no case and throws a scala.MatchError.
    saveMode.toLowerCase() match {
      case "append" =>
        // The existence check runs once before the match, so append and overwrite create the table
        // with version-2 properties only when it was absent at that moment.
        if (exists) {
          dataFrame.writeTo(table).append()
        } else {
          dataFrame.writeTo(table).tableProperty("format-version", "2")
            .tableProperty("write.format.default", writeFormat)
            .create()
        }
      case "overwrite" =>
        if (exists) {
          // A filter of lit(true) matches every row, so this replaces the whole table's contents
          // while keeping the table and its properties.
          dataFrame.writeTo(table).overwrite(lit(true))
        } else {
          dataFrame.writeTo(table).tableProperty("format-version", "2")
            .tableProperty("write.format.default", writeFormat)
            .create()
        }
      case "overwrite_partitions" =>
        // Replaces only the partitions the incoming rows fall into and leaves other partitions
        // untouched; no existence check is made here.
        dataFrame.writeTo(table).overwritePartitions()
      case "create" =>
        dataFrame.writeTo(table).tableProperty("format-version", "2")
          .tableProperty("write.format.default", writeFormat)
          .create()
      case "create_or_replace" =>
        dataFrame.writeTo(table).tableProperty("format-version", "2")
          .tableProperty("write.format.default", writeFormat)
          .createOrReplace()
    }

    logger.info("Finished Executing WriteIcebergTable.")
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)

    
  }
  
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    return inputSchema
  }
}
