package fire.nodes.util

import fire.context.JobContext
import fire.workflowengine.{ FireSchema, Node, Workflow }
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ ArrayType, MapType, StructType }
import org.slf4j.{ Logger, LoggerFactory }

import scala.beans.BeanProperty
import scala.collection.mutable

/**
 * This is the Node for Generating the Dynamic Parameter.
 *
 */
class NodeGenerateDynamicParameter() extends Node() with Serializable {

  val logger: Logger = LoggerFactory.getLogger(classOf[NodeGenerateDynamicParameter])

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
    logger.info("Executing the NodeGenerateDynamicParameter.")

    // complex types are serialized to json, everything else is cast to string
    val genericExprs = dataFrame.schema.fields.filter(field => inputCols.contains(field.name)).map(field =>
      field.dataType match {
        case a if (a.isInstanceOf[StructType] || a.isInstanceOf[ArrayType] || a.isInstanceOf[MapType]) => {
          to_json(col(field.name)).as(field.name)
        }
        case default => col(field.name).cast("string").as(field.name)
      })

    val processedDF = dataFrame.select(genericExprs: _*)

    // Only the first row is read and later rows are ignored. Dataset.head() throws on an empty
    // DataFrame, so this node needs at least one row.
    val firstRow = processedDF.head()

    val resultMap: mutable.Map[String, String] = mutable.Map()
    processedDF.columns.zipWithIndex.foreach {
      case (colName, idx) => {
        // A null cell becomes the literal string "null" rather than leaving the key out.
        resultMap += (colName -> (Option(firstRow.get(idx)) match {
          case Some(value) => value.toString()
          case None        => "null"
        }))
      }
    }

    // put the values in the parameters
    resultMap.foreach { case (key, value) => jobContext.nodeGeneratedParameters.put(key.trim(), value) }

    // The original dataFrame is passed on, not processedDF, so later nodes still see every column
    // with its original type.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
    logger.info("Complete the NodeGenerateDynamicParameter Execution.")
  }

  /**
   * Derive the Output schema from the Input Schema.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = inputSchema

}
