/*
 * Reports the Spark configuration of the current session as a two-column key/value table and sends
 * that table to the workflow context for display. It then passes the node's incoming DataFrame on
 * to the next nodes unchanged.
 */
package fire.nodes.util

import fire.context.JobContext
import fire.output.OutputTable
import fire.workflowengine.Node

class NodeSparkConfiguration extends Node with Serializable {

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  /**
    * Execute the Node job.
    */
  @Override
  override def execute(jobContext: JobContext): Unit = {
    val session = jobContext.session()
    val sparkConf = session.sparkContext.getConf
    val allConf = sparkConf.getAll
    // One extra row holds the KEY/VALUES header, so with 5 settings the array has 6 rows and
    // setting i lands in row i + 1.
    var numRows = allConf.length + 1
    var numCols = 2
    val values = Array.ofDim[String](numRows, numCols)
    values(0)(0) = "KEY"
    values(0)(1) = "VALUES"
    for (i <- 0 until allConf.length) {
      values(i + 1)(0) = allConf(i)._1
      values(i + 1)(1) = allConf(i)._2
    }
    // Build the output table
    val outputTable = new OutputTable()
    outputTable.id = id
    outputTable.name = name
    outputTable.title = "Spark Configuration"
    outputTable.cellValues = values
    outputTable.resultType = 3
    outputTable.displayDataType = false
    jobContext.workflowctx().outTable(this, outputTable)

    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }
}
