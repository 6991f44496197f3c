/*
 * Passes on at most limit rows of the incoming dataframe and leaves the schema unchanged.
 */
package fire.nodes.etl

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import scala.beans.BeanProperty

/**
  * Limit operation
  */
class NodeLimit() extends Node with Serializable {
  @BeanProperty var limit : String  = ""

  def this(i : Int, nme : String) {
    this()
    id = i
    name = nme
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // The string is parsed with Integer.valueOf, so a blank or non-numeric value throws
    // NumberFormatException.
    val result = dataFrame.limit(Integer.valueOf(limit))
    passDataFrameToNextNodesAndExecute(jobContext,result)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema) : FireSchema = {
    inputSchema
  }

}
