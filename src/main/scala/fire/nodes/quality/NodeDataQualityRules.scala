/*
 * Holds a rule's id, name, column names, conditions and weightage as bean properties, but execute
 * only logs a message, without changing data or passing a frame to other nodes.
 */
package fire.nodes.quality

import fire.context.JobContext
import fire.workflowengine.Node
import org.apache.log4j.Logger

import scala.beans.BeanProperty

class NodeDataQualityRules extends Node with Serializable {

  @BeanProperty var ruleId, ruleName, colNames, conditions: String = ""
  @BeanProperty var weightage : Double = 1

  val logger: Logger = Logger.getLogger(getClass)

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Executing NodeDataQualityRules.")
  }
}
