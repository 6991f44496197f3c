/*
 * Flags rows whose value in any configured column occurs more than once, writing the result into
 * DataqualityStatus and DataqualityReason columns, which it adds when they are absent. For each
 * column, the duplicated values are collected to the driver and passed as an array literal to two
 * UDFs that set the status to "False" and append a reason. A scratch index_check column gets the
 * same marking so failures from this node alone can be counted. The counts are then stored in the
 * job context's quality summary, the scratch column is dropped and the frame is handed to the next
 * nodes.
 */
package fire.nodes.quality

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty

class NodeCheckPrimaryKey extends Node with Serializable {
  /**
   * Columns are checked one after another, and a row fails if its value in any one of them is
   * duplicated.
   */
  @BeanProperty var cols: Array[String] = Array()
  @BeanProperty var weightage : Double = 1

  val logger: Logger = Logger.getLogger(getClass)

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val dataframeCols = dataFrame.columns
    // marks a row "False" when its value is one of the duplicated values
    val status_check = udf { (x: String, currentStatus : String, colNamesStr: Seq[String]) =>
      val colNames = colNamesStr
      if (colNames.contains(x)) "False" else currentStatus
    }
    val status_check_reason = udf { (colName: String, x: String, dataqualityReason : String, colNamesStr: Seq[String]) =>
      val colNames = colNamesStr
      if (colNames.contains(x)) {
        // Reasons accumulate comma-separated, so a row duplicated in two columns ends with two
        // "CheckIsUniqueKey" entries.
        if (dataqualityReason.length != 0) {
          dataqualityReason + "," + "CheckIsUniqueKey: " + colName + " value is duplicate"
        }
        else {
          "CheckIsUniqueKey: " + colName + " value is duplicate"
        }
      }
      else dataqualityReason
    }
    var tempDataframe = dataFrame
    // Both columns are added only when DataqualityStatus is missing, so results from an earlier
    // quality node are kept.
    if (!dataframeCols.contains("DataqualityStatus")) {
      tempDataframe = tempDataframe.withColumn("DataqualityStatus", lit(""))
        .withColumn("DataqualityReason", lit(""))
    }
    // index_check starts empty on every row, so only rows duplicated in this node's columns become
    // "False" here.
    tempDataframe = tempDataframe.withColumn("index_check", lit(""))
    for (i <- 0 until cols.length) {
      val colName = cols(i)
      // Values seen more than once are cast to string and collected into one array literal for the UDFs.
      // For example, the values a, a, b give ["a"].
      val colNames = tempDataframe.select(col(colName)).groupBy(col(colName))
        .count().where("count > 1").selectExpr("cast(" + colName + " as string) as " + colName).collect().map(_.getString(0))
      var colNamesStr: Array[String] = colNames
      tempDataframe = tempDataframe.withColumn("temp", status_check(col(colName),  col("DataqualityStatus"), lit(colNamesStr))).drop("DataqualityStatus")
        .withColumnRenamed("temp", "DataqualityStatus")
      tempDataframe = tempDataframe.withColumn("temp", status_check_reason(lit(colName), col(colName), col("DataqualityReason"), lit(colNamesStr)))
        .drop("DataqualityReason")
        .withColumnRenamed("temp", "DataqualityReason")
      tempDataframe = tempDataframe.withColumn("temp", status_check(col(colName), col("index_check"), lit(colNamesStr)))
        .drop("index_check")
        .withColumnRenamed("temp", "index_check")
    }
    // For example, 10 rows with 3 flagged give 7 passing and 3 failing in the summary.
    val totalCount = tempDataframe.count()
    val isCheckCount = tempDataframe.where("index_check == False").count()
    var dataqualityScore = ((totalCount - isCheckCount).toDouble / totalCount).toString
    var dataQualitySummary = new DataQualitySummary(totalCount, totalCount - isCheckCount, isCheckCount,
      "IsUniqueKey", weightage, cols.mkString(","))
    // The key includes the node id, so several nodes of this kind keep separate summaries.
    jobContext.dataQualitySummary.put(s"NodeCheckPrimaryKey-$id", dataQualitySummary)

    tempDataframe = tempDataframe.drop("index_check")
    passDataFrameToNextNodesAndExecute(jobContext, tempDataframe)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    inputSchema.addColumn("DataqualityStatus", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema.addColumn("DataqualityReason", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema
  }
}
