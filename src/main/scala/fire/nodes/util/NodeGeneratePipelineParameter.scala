package fire.nodes.util

import java.util.HashMap

import fire.context.JobContext
import fire.output.OutputPipelineParameters
import fire.workflowengine.{ FireSchema, Node, Workflow }
import org.apache.spark.sql.functions._
import org.slf4j.{ Logger, LoggerFactory }

import scala.beans.BeanProperty

/**
 * This is the Node for Generating the Pipeline Parameters.
 *
 */
class NodeGeneratePipelineParameter() extends Node() with Serializable {

  val logger: Logger = LoggerFactory.getLogger(classOf[NodeGeneratePipelineParameter])

  @BeanProperty var inputCols: Array[String] = Array("")

  /**
   * This is an alternate constructor for the Node.
   */
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    logger.info("Executing the NodeGeneratePipelineParameter.")

    // Unlike the dynamic parameter node, a name in inputCols that is not a column makes this
    // select fail.
    val newDF = dataFrame.select(inputCols.toSeq.map(colName => col(colName)): _*)
    // Only the first row is used, and head() throws if the DataFrame is empty.
    val firstRow = newDF.head()

    // define the Result Map
    val resultMap = new HashMap[String, String]()

    newDF.columns.zipWithIndex.foreach {
      case (colName, idx) => {
        // Values are turned into text with toString, not JSON. A null cell becomes the string
        // "null".
        resultMap.put(colName, Option(firstRow.get(idx)) match {
          case Some(value) => value.toString
          case None => "null"
        })
      }
    }

    // pass the pipeline parameters to the workflow context
    val outputPipelineParameters = new OutputPipelineParameters()
    outputPipelineParameters.parameters = resultMap
    jobContext.workflowctx.outputPipelineParameters(this, outputPipelineParameters)

    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
    logger.info("Complete the NodeGeneratePipelineParameter Execution.")
  }

  /**
   * Derive the Output schema from the Input Schema.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = inputSchema

}
