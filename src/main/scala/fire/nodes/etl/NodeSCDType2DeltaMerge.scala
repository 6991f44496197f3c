/*
 * Maintains a Delta target as a type 2 slowly changing dimension, where each key has one active
 * row plus closed history rows. Outside local synchronous runs, a missing target is created from
 * the incoming dataFrame. An existing target gets two merges in order: one closes the active row
 * of every incoming key and inserts unseen keys, and the next opens a fresh active row for each
 * key left without one. Local synchronous runs only read the target, over JDBC or from the Delta
 * path, and pass it downstream. getActiveFlagValue supplies the flag literals for both writes.
 */
package fire.nodes.etl

import fire.context.JobContext
import io.delta.tables.DeltaTable
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcDialects}
import org.slf4j.{Logger, LoggerFactory}
import scala.beans.BeanProperty

class NodeSCDType2DeltaMerge extends fire.workflowengine.Node with Serializable {

  val logger: Logger = LoggerFactory.getLogger(classOf[NodeSCDType2DeltaMerge])

  /**
   * Compared lowercased. Local runs treat "table" as a catalog table and anything else as a path;
   * other runs treat "path" as a path and anything else as the table tableName.
   */
  @BeanProperty var targetType: String = "path" // table, path
  @BeanProperty var targetLocation: String = "/delta"
  @BeanProperty var tableName: String = ""
  @BeanProperty var keyColumns: Array[String] = Array("")
  @BeanProperty var active_flag_col: String = "active_flag"
  @BeanProperty var active_flag_vals: String = "true or false"
  @BeanProperty var start_date_col: String = "effective_start_date"
  @BeanProperty var end_date_col: String = "effective_end_date"
  /**
   * start_date_val and end_date_val are Spark SQL expression text, placed as given into the
   * insert, update and withColumn expressions.
   */
  @BeanProperty var start_date_val: String = "current_date()"
  @BeanProperty var end_date_val: String = "current_date()-1"

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
      if (targetType.toLowerCase.equals("table")) {
        val df = fetchDataFromDatabricksForLocallySynchronousUsingJDBC(jobContext, 10)
        passDataFrameToNextNodesAndExecute(jobContext, df)
      } else {
        val stream = jobContext.session.read.format("delta").load(targetLocation)
        passDataFrameToNextNodesAndExecute(jobContext, stream)
      }
    } else {
    val newColumns = dataFrame.columns
    val activeFlagValues = getActiveFlagValue()
    var isFirstRun: Boolean = false

    // The first run is decided only by whether the target exists, not by whether it holds rows.
    if (targetType.toLowerCase.equals("path")) {
        val hadoopConf: Configuration = jobContext.session.sparkContext.hadoopConfiguration
        val fs: FileSystem = FileSystem.get(hadoopConf)
        val path = new Path(targetLocation)
        if (!fs.exists(path)) {
          isFirstRun = true
        }
    } else {
        if (!jobContext.session.catalog.tableExists(tableName)) {
          isFirstRun = true
        }
    }

  if (!isFirstRun) {
      var deltaTable: DeltaTable = null
      if (targetType.toLowerCase.equals("path")) {
        deltaTable = DeltaTable.forPath(jobContext.session, targetLocation)
      } else {
        deltaTable = DeltaTable.forName(tableName)
      }

      // First run merge.
      // Rows to INSERT new rows of data where the key column(s) do not exist in the target table.
      // Rows to UPDATE rows where the key column(s) exist in the current table by:
      //   - updating the end_date_col
      //   - updating the active_flag_col

      var mergeCondition = ""

      // For keyColumns Array("id", " region") with flags ("true", "false"), the full condition is
      // "coalesce(target.id, '') = coalesce(source.id, '') AND coalesce(target.region, '') =
      // coalesce(source.region, '') AND target.active_flag = true". Coalescing to '' lets null
      // keys match each other.
      keyColumns.foreach((column: String) => {
        if (mergeCondition.length > 0) {
          mergeCondition += (" AND " + "coalesce(target." + column.trim + ", '') = coalesce(source." + column.trim + ", '')")
        } else {
          mergeCondition += "coalesce(target." + column.trim + ", '') = coalesce(source." + column.trim + ", '')"
        }
      })

      // Limiting the match to active rows keeps closed history rows from being matched and
      // rewritten.
      mergeCondition += (" AND target." + active_flag_col + " = " + activeFlagValues._1)

      println(mergeCondition)

      val updateExprMap: scala.collection.mutable.Map[String, String] = scala.collection.mutable.Map()

      // Every matched active row is closed, even if its other columns are unchanged. With the
      // defaults, it ends the day before the second pass's replacement row starts.
      updateExprMap += (active_flag_col -> activeFlagValues._2)
      updateExprMap += (end_date_col -> end_date_val)

      val insertExprMap: scala.collection.mutable.Map[String, String] = scala.collection.mutable.Map()

      // Nulls in incoming columns become ''. The three SCD entries added next replace any incoming
      // column of the same name, because the map keeps one value per key.
      newColumns.foreach((column: String) => {
        insertExprMap += (column.trim -> ("coalesce(source." + column.trim + ", '')"))
      })
      insertExprMap += (active_flag_col -> activeFlagValues._1)
      insertExprMap += (start_date_col -> start_date_val)
      insertExprMap += (end_date_col -> "'9999-12-31'")

      deltaTable.as("target")
        .merge(dataFrame.as("source"), mergeCondition)
        .whenMatched
        .updateExpr(updateExprMap)
        .whenNotMatched
        .insertExpr(insertExprMap)
        .execute()

      // Second run merge.
      // Rows to INSERT for key column(s)
      // Can not insert nulls.
      var insertMergeCondition = ""

      // This pass must run after the first one. Only active rows match, so keys whose rows are all
      // closed (just now or on earlier runs) get a fresh active row. Keys inserted by the first pass
      // still match and are not inserted twice.
      keyColumns.foreach((column: String) => {
        if (insertMergeCondition.length > 0) {
          insertMergeCondition += (" AND " + "coalesce(target." + column.trim + ", '') = coalesce(source." + column.trim + ", '')")
        } else {
          insertMergeCondition += "coalesce(target." + column.trim + ", '') = coalesce(source." + column.trim + ", '')"
        }
      })

      insertMergeCondition += (" AND target." + active_flag_col + " = " + activeFlagValues._1)

      println(insertMergeCondition)

      val insertExprMap1: scala.collection.mutable.Map[String, String] = scala.collection.mutable.Map()

      newColumns.foreach((column: String) => {
        insertExprMap1 += (column.trim -> ("coalesce(source." + column.trim + ", '')"))
      })
      insertExprMap1 += (active_flag_col -> activeFlagValues._1)
      insertExprMap1 += (start_date_col -> start_date_val)
      insertExprMap1 += (end_date_col -> "'9999-12-31'")

      deltaTable.as("target")
        .merge(dataFrame.as("source"), insertMergeCondition)
        .whenNotMatched
        .insertExpr(insertExprMap1)
        .execute()
    } else {
      // The rows are written as they arrive, all active with an open end date, and nothing is
      // passed downstream on this path.
      if (targetType.toLowerCase.equals("path")) {
        dataFrame
          .withColumn(active_flag_col, lit(activeFlagValues._1))
          .withColumn(start_date_col, expr(start_date_val))
          .withColumn(end_date_col, expr(s"""to_date("9999-12-31", "yyyy-MM-dd")"""))
          .write
          .format("delta")
          .option("overwriteSchema", "true")
          .mode("overwrite")
          .save(targetLocation)
      } else {
        dataFrame
          .withColumn(active_flag_col, lit(activeFlagValues._1))
          .withColumn(start_date_col, expr(start_date_val))
          .withColumn(end_date_col, expr(s"""to_date("9999-12-31", "yyyy-MM-dd")"""))
          .write
          .format("delta")
          .option("overwriteSchema", "true")
          .mode("overwrite")
          .saveAsTable(tableName)
      }
    }
    }
  }

  /**
   * Reads up to 10 rows of tableName over JDBC. LIMIT is appended only when the query text lacks "
   * limit ".
   */
  @throws[Exception]
  def fetchDataFromDatabricksForLocallySynchronousUsingJDBC(jobContext: JobContext, numRowsForLocallySynchronous: Int) = {
    logger.info("------------- fetchDataFromDatabricks")
    System.out.print("------------- fetchDataFromDatabricks")
    val numRows = 10
    val url = jobContext.databricksContext.getJdbcUrl
    var queryTemp = "SELECT * FROM " + tableName

    if (!queryTemp.toLowerCase.contains(" limit ")) queryTemp = queryTemp + " LIMIT " + numRows

    logger.info("query : " + queryTemp)
    // Register the Simba/DataBricks JDBC Dialect
    JdbcDialects.registerDialect(NodeSCDType2DeltaMerge.simbaDialect)
    var driverName = "com.simba.spark.jdbc41.Driver"
    if (url.toLowerCase.startsWith("jdbc:databricks://")) driverName = "com.databricks.client.jdbc.Driver"
    jobContext.session.read.format("jdbc")
      .option("url", url)
      .option("query", queryTemp)
      .option("UseNativeQuery", 0)
      .option("driver", driverName)
      .load()
  }

  /**
   * Returns (active, inactive) as SQL literal text. Any value containing "true" in any case,
   * including the default "true or false", gives ("true", "false"); anything else gives ("1",
   * "0").
   */
  def getActiveFlagValue(): (String, String) = {
    if (active_flag_vals.toLowerCase.contains("true")) {
        ("true", "false")
    } else {
        ("1", "0")
    }
  }

}

private object NodeSCDType2DeltaMerge {
  // One shared instance, so registering it again replaces the earlier entry.
  val simbaDialect: JdbcDialect = new JdbcDialect() {
    override def canHandle(url: String): Boolean = {
      return url.toLowerCase.startsWith("jdbc:spark:")
    }

    override def quoteIdentifier(colName: String): String = {
      // Names are returned unquoted rather than wrapped in double quotes.
      return colName
    }
  }
}
