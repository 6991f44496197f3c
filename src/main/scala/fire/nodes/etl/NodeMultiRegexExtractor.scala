package fire.nodes.etl

import fire.workflowengine.{FireSchema, Node, Workflow}
import fire.context.JobContext

import scala.beans.BeanProperty
import org.apache.spark.sql.functions

/**
  * A node that implements multiple column
  * regex extractor. This would create seperate
  * output column for each input column selected.
  * These new output columns would have a string
  * containing the subtring that was extracted.
  */
class NodeMultiRegexExtractor() extends Node() with Serializable {

  /*
      Default Constructor
  */

  /*
     Constructor with the following parameters
     @param i represents the unique Id of the node
     @param nm represents the name of the node
  */
  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  /*
     Accessor and Mutator method for all the properties
  */
  // Properties specific to this node
  @BeanProperty var inputColNames: Array[String] = Array[String]("")
  @BeanProperty var outputColNames: Array[String] = Array[String]("")
  /**
   * patterns and groups are read at the same index as inputColNames, so each needs at least as
   * many entries.
   */
  @BeanProperty var patterns: Array[String] = Array[String]("")
  @BeanProperty var groups: Array[String] = Array[String]()

  /**
    * This is a common function that will be called by child nodes
    *
    * @param jobContext This object contains all the required parameters to execute this workflow
    *
    **/
  @Override
  override def execute(jobContext: JobContext): Unit = {

    // Error Handling
    for(m <- 0 until inputColNames.length) {
      if(patterns(m).length == 0) {
        throw new Exception(s"Regex is empty for ${inputColNames(m)} column")
      }
    }

    // Rows apply in order on the updated dataFrame, so a later row can read a column produced by
    // an earlier one.
    for(i <- 0 until inputColNames.length) {
      val inDataFrame = dataFrame.withColumn(
        outputColNames(i),functions.regexp_extract(functions.col(inputColNames(i)),patterns(i),groups(i).toInt))
      dataFrame = inDataFrame
    }
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }  // end of execute() method

  /*
     This method is used to get the schema
  */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // Add the new column to the schema
    for(k <- 0 until inputColNames.length) {
      inputSchema.addColumn(outputColNames(k), FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    }
    inputSchema
  }
}
