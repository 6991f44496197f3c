/*
 * Runs the downstream nodes repeatedly on the same input DataFrame, once for each index from
 * fromIdx up to but not including toIdx, after registering that DataFrame as the SQL temp view
 * temp_table. Between passes it clears the next nodes' executed status so they can run again.
 */
package fire.nodes.etl

import fire.workflowengine.Node
import org.slf4j.LoggerFactory
import scala.beans.BeanProperty
import fire.context.JobContext
import fire.context.JobContext.RUNNING_LOCALLY_SYNCHRONOUS

class NodeCountLoop extends Node with Serializable {
  @BeanProperty var fromIdx: Int = 0
  @BeanProperty var toIdx: Int = 5
  val logger = LoggerFactory.getLogger(classOf[NodeDistinctValuesLoop])

    def this(i: Int, nme: String) {
   this()
   this.id = i
   this.name = nme
  }

   @Override
  override def execute(jobContext: JobContext): Unit = {
      logger.info(s"Looping from : ${fromIdx} : to : ${toIdx}")

      // Wider ranges run nothing. A range with toIdx at or below fromIdx passes this check but
      // makes no passes, while the defaults 0 and 5 give five passes.
      if( (toIdx - fromIdx) > 3000) {
        logger.info("Values Count > 3000. Hence not executing further.")
      } else {
        dataFrame.createOrReplaceTempView("temp_table")
        for (i <- fromIdx until toIdx) {
          println(s"NodeLoop : ===================== : $i")

          logger.info(s"Processing loop : ${i}")

          logger.info("Passing dataframe to the next nodes and executing them")
          passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
          logger.info("Clearing the executed of the next nodes for loop")

          //if running locally synchronously, return after the first iteration
          if(jobContext.runningOn == RUNNING_LOCALLY_SYNCHRONOUS){
            return
          }

          //clear the executed status for the next loop except for the last time
          if (i < (toIdx - 1)) {
            // This is skipped after the last pass (i = toIdx - 1), so the next nodes stay marked
            // executed once the loop ends.
            clearExecutedOfNextNodesForLoop(jobContext)
          }
        }
      }
  }
}
