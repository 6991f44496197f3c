/*
 * Checks that each listed column's largest value equals an expected number and records the outcome
 * as a data quality summary in the job context. execute runs one Spark max aggregation per column
 * and appends any mismatch text to one reason string. It then stores the summary and hands the
 * unchanged DataFrame to the next nodes.
 */
package fire.nodes.quality

import fire.context.JobContext
import fire.workflowengine.Node
import org.apache.spark.sql.functions._
import org.apache.log4j.Logger

import scala.beans.BeanProperty

class NodeCheckHasMax extends Node with Serializable {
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
      val actualMaxValue = tempDataframe.agg(max(colName)).collect()(0)(0)
      val maxvalue = values(loopCol).toDouble
      if (actualMaxValue != maxvalue) {
        DataqualityReason += "HasMax: ActualMaxValue " + actualMaxValue + " is not equal to " + maxvalue + " in column " + colName
      }
    }
    val newWeightage = weightage

    if (DataqualityReason.length == 0) {
      DataqualityReason += "HasMax condition is passed."
    } else {
      DataqualityReason += "."
    }
    val dataQualitySummary = new DataQualitySummary(totalCount, 0, 0, "CheckHasMax", newWeightage, DataqualityReason)
    jobContext.dataQualitySummary.put("NodeCheckHasMax", dataQualitySummary)

    this.passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame)

  }

}
