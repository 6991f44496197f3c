/*
 * Builds a pair-wise frequency table of two input columns with Spark's crosstab, collects every
 * row to the driver and hands them, with their schema, to the workflow context under the title
 * CrossTab; nothing is passed to later nodes.
 */
package fire.nodes.ml

import fire.context.JobContext
import fire.workflowengine.Node

import scala.beans.BeanProperty

/**
  * Computes a pair-wise frequency table of the given columns. Also known as a contingency table.
  */
class NodeCrosstab() extends Node with Serializable {

  @BeanProperty var firstColumn: String = ""
  @BeanProperty var secondColumn: String = ""

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    // Names holding only whitespace count as empty.
    if (firstColumn.trim.length == 0 || secondColumn.trim.length == 0) {
      throw new IllegalArgumentException("Please check the firstColumn and secondColumn fields..")
    }

    val crossTabDataFrame = dataFrame.stat.crosstab(firstColumn, secondColumn)
    jobContext.workflowctx().printDataFrame(this,
      crossTabDataFrame.collect(),
      crossTabDataFrame.schema,
      "CrossTab")
  }
}
