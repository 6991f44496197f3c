/*
 * Reads a Delta table at path into a DataFrame and passes it to the downstream nodes. In local
 * synchronous runs it caps the row count, after a filter unless sampling is random. The output
 * schema comes from the three configured column arrays, not from the data.
 */
package fire.nodes.dataset

import fire.context.JobContext
import org.apache.log4j.Logger
import fire.workflowengine.{FireSchema, Workflow}

import java.util.HashMap
import scala.beans.BeanProperty

class NodeDatasetDelta() extends NodeDataset with Serializable {

  @BeanProperty var outputColNames : Array[String] = Array[String]()
  @BeanProperty var outputColTypes : Array[FireSchema.Type] = Array[FireSchema.Type]()
  @BeanProperty var outputColFormats : Array[String] = Array[String]()
  @BeanProperty var extraOptionsKeys : Array[String] = Array[String]()
  @BeanProperty var extraOptionsValues : Array[String] = Array[String]()

  val logger: Logger = Logger.getLogger(getClass)

  def this(i : Int, nme : String) {
    this()
    this.id = i
    this.name = nme
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    logger.info("Executing NodeDatasetDelta.")

    /** Generate the Options String Map **/
    val options = new HashMap[String, String]()
    // Keys and values pair by position and zip stops at the shorter array. A pair with a null or
    // empty key or value is dropped, so a blank row adds nothing.
    extraOptionsKeys.zip(extraOptionsValues).foreach(x => {
      if(x._1!=null && x._1.nonEmpty && x._2!=null &&x._2.nonEmpty) {
        options.put(x._1, x._2)
      }
    })

    var outDataFrame = jobContext.session.read.format("delta").options(options).load(path)

    if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS){
      if(jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
        // Any sampling value other than "random" (any case) applies selectiveSamplingExpression as
        // a filter before the row cap.
        if(dataSampling.toLowerCase == "random"){
          outDataFrame = outDataFrame.limit(limitInputRecords)
        }
        else{
          outDataFrame = outDataFrame.filter(selectiveSamplingExpression).limit(limitInputRecords)
        }
    }

    passDataFrameToNextNodesAndExecute(jobContext, outDataFrame)
    logger.info("Finished Execution NodeDatasetDelta.")
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes()
    schema
  }
}
