/*
 * Checks that each listed column's smallest value equals an expected number, in the same way as
 * the maximum check. For each column a Spark min aggregation is collected to the driver and
 * compared with the matching entry of values. Mismatch messages build one reason string, which is
 * stored as a summary before the DataFrame moves on unchanged.
 */
package fire.nodes.quality

import fire.context.JobContext
import fire.workflowengine.Node
import org.apache.spark.sql.functions._
import org.apache.log4j.Logger

import scala.beans.BeanProperty

class NodeCheckHasMin extends Node with Serializable {
  @BeanProperty var inputCols: Array[String] = Array.empty[String]
  @BeanProperty var values: Array[String] = Array.empty[String]
  @BeanProperty var weightage: Double = 1.0

  val logger = Logger.getLogger(getClass)

  def this(i: Int, nm: String) {
    this()
    this.id = i;
    this.name = nm;
  }

  @Override
  override def execute(jobContext: JobContext) {
    val tempDataframe = this.dataFrame
    val totalCount = tempDataframe.count()

    var DataqualityReason: String = ""
    for (loopCol <- 0 until inputCols.length) {
      val colName = inputCols(loopCol)
      val actualMinValue = tempDataframe.agg(min(colName)).collect()(0)(0)
      val minvalue = values(loopCol).toDouble
      if (actualMinValue != minvalue) {
        DataqualityReason += "HasMin: ActualMinValue " + actualMinValue + " is not equal to " + minvalue + " in column " + colName
      }
    }
    val newWeightage = weightage

    if (DataqualityReason.length == 0) {
      DataqualityReason += "HasMin condition is passed."
    } else {
      DataqualityReason += "."
    }
    val dataQualitySummary = new DataQualitySummary(totalCount, 0, 0, "CheckHasMin", newWeightage, DataqualityReason)
    // The key is fixed, so every min check in one job puts under the same key; the two counts
    // after the row total are passed as zero.
    jobContext.dataQualitySummary.put("NodeCheckHasMin", dataQualitySummary)

    this.passDataFrameToNextNodesAndExecute(jobContext, tempDataframe)

  }

}
