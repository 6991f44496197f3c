/*
 * Flags rows in which any column named in cols holds a negative number, and records a pass/fail
 * summary for the check. execute adds the status and reason columns if they are missing, then
 * updates them once per listed column. A scratch index_check column tracks only this node's
 * failures. After counting, the summary is stored in jobContext under the node id, and the frame
 * goes to the next nodes without index_check.
 */
package fire.nodes.quality

import fire.context.JobContext
import fire.workflowengine.Node
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty

/**
  * Negative value ==> 'False', otherwise the current status is kept
  */
class NodeCheckIsNonNegative extends Node with Serializable {

  @BeanProperty var cols: Array[String] = Array.empty[String]
  @BeanProperty var weightage: Double = 1
  val logger: Logger = Logger.getLogger(getClass)

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val dataframeCols = dataFrame.columns
    val statusCheck = udf((x: String, currentStatus: String) => {
      if (x != null && x.toDouble < 0) "False" else currentStatus
    })
    val statusCheckReason = udf((colName: String, x: String, dataqualityReason: String) => {
      if (x != null && x.toDouble < 0)
        // Reasons accumulate with commas, e.g. "CheckIsNonNegative:a value is negative,
        // CheckIsNonNegative: b value is negative".
        if (dataqualityReason.length != 0)
          dataqualityReason + ", " + s"CheckIsNonNegative: $colName value is negative"
        else s"CheckIsNonNegative:$colName value is negative"
      else dataqualityReason
    })
    var tempDataframe = dataFrame
    // Only DataqualityStatus is tested, but both columns are added together, starting empty.
    if (!dataframeCols.contains("DataqualityStatus")) {
      tempDataframe = tempDataframe
        .withColumn("DataqualityStatus", lit(""))
        .withColumn("DataqualityReason", lit(""))
    }
    // index_check starts empty, so unlike DataqualityStatus it carries no failures from earlier
    // nodes.
    tempDataframe = tempDataframe.withColumn("index_check", lit(""))
    for (i <- 0 until cols.length) {
      val colName = cols(i)
      tempDataframe = tempDataframe.withColumn("temp", statusCheck(col(colName), col("DataqualityStatus")))
        .drop("DataqualityStatus").withColumnRenamed("temp", "DataqualityStatus")
      tempDataframe = tempDataframe.withColumn("temp", statusCheckReason(lit(colName), col(colName), col("DataqualityReason")))
        .drop("DataqualityReason").withColumnRenamed("temp", "DataqualityReason")
      tempDataframe = tempDataframe.withColumn("temp", statusCheck(col(colName), col("index_check")))
        .drop("index_check").withColumnRenamed("temp", "index_check")
    }

    val totalCount = tempDataframe.count()
    // Rows where any listed column is negative are counted, e.g. 30 of 100 rows gives 70
    // passing and 30 failing in the summary.
    val isCheckCount = tempDataframe.where("index_check == False").count()
    val compliancePercentage = ((totalCount - isCheckCount).toDouble / totalCount).toString
    val dataQualitySummary = new DataQualitySummary(totalCount, totalCount - isCheckCount, isCheckCount, "IsNonNegative", weightage, cols.mkString(","))
    // With id 5 the key is "NodeCheckIsNonNegative-5".
    jobContext.dataQualitySummary.put("NodeCheckIsNonNegative-" + id, dataQualitySummary)

    tempDataframe = tempDataframe.drop("index_check")
    passDataFrameToNextNodesAndExecute(jobContext, tempDataframe)
  }
}
