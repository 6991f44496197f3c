package fire.nodes.etl

import fire.workflowengine.{FireSchema, Node, Workflow}
import fire.context.{JobContext}
import fire.codegeneration.CodeGenerationUtil
import fire.codegeneration.CodeGenerationUtil._

import scala.beans.BeanProperty
import org.apache.spark.sql.functions

/**
 * Adds one string column per configured row, holding that row's input column rendered by
 * date_format with that row's pattern.
 */
class NodeMultiDateToString() extends Node() with Serializable {
  /*
  Default Constructor
   */

  /*
   Constructor with the following parameters
   @param i represents the unique Id of the node
   @param nm represents the name of the node
   **/
  def this(i: Int, nm: String) = {
    this()
    this.id = i
    this.name = nm
  }

  /*
    Accessor and Mutator method for all the properties
    */
  @BeanProperty var inputColNames: Array[String] = Array[String]("")
  /**
   * The three arrays are read by the same index, so each must have at least as many entries as
   * inputColNames. The default single blank entry makes an unconfigured node fail validation
   * instead of adding a column.
   */
  @BeanProperty var outputColNames: Array[String] = Array[String]("")
  @BeanProperty var outputColFormats: Array[String] = Array[String]("")

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)
    var temp = "from pyspark.sql.functions import * \n"
    CodeGenerationUtil.addCode(sb, temp, numTabs)
    var temp1 = ""
    for (i <- 0 until inputColNames.length) {
      // Each row appends one withColumn call to a single statement, so with no rows the output
      // DataFrame is just assigned the input one.
      temp1 += ".withColumn(\"" + outputColNames(i) + "\"," + "date_format(" + inputDF + "." + inputColNames(i) + ", \"" + outputColFormats(i) + "\"))"
    }
    temp = s"$outputDF = $inputDF$temp1"
    CodeGenerationUtil.addCode(sb, temp, numTabs)
  }

  /**
    * This is a common function that will be called by child nodes
    *
    * @param jobContext This object contains all the required parameters to execute this workflow
    **/
  @Override
  override def execute(jobContext: JobContext): Unit = {

    // function to convert date to specified format
    import org.apache.spark.sql.functions.{date_format}

    for( l <- 0 until inputColNames.length) {
      // Row numbers in messages are 1-based, and whitespace-only values count as empty.
      if(inputColNames(l).isEmpty || inputColNames(l).trim.length == 0) {
        throw new Exception(s"Input Column Names field is empty in ${l+1} row.");
      } else if(outputColNames(l).isEmpty || outputColNames(l).trim.length == 0) {
        throw new Exception(s"Output Column Names field is empty in ${l+1} row.");
      } else if(outputColFormats(l).isEmpty || outputColFormats(l).trim.length == 0) {
        throw new Exception(s"Output Column Formats field is empty in ${l+1} row.");
      }
    }
    var resultDF = dataFrame
    for( i <- 0 until outputColNames.length) {
      val func = date_format(functions.col(inputColNames(i)), outputColFormats(i))
      resultDF = dataFrame.withColumn(outputColNames(i), func)
      // Writing back to dataFrame chains the rows, since the next withColumn starts from this
      // result. Without it only the last row's column would survive.
      dataFrame = resultDF
    }
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /*
    This method is used to get the schema
  */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {

    for( l <- 0 until inputColNames.length) {
      if(inputColNames(l).isEmpty || inputColNames(l).trim.length == 0) {
        throw new Exception(s"Input Column Names field is empty in ${l+1} row.");
      } else if(outputColNames(l).isEmpty || outputColNames(l).trim.length == 0) {
        throw new Exception(s"Output Column Names field is empty in ${l+1} row.");
      } else if(outputColFormats(l).isEmpty || outputColFormats(l).trim.length == 0) {
        throw new Exception(s"Output Column Formats field is empty in ${l+1} row.");
      }
    }
    for( i <- 0 until outputColNames.length) {
      // date_format yields strings, so every output column is declared STRING.
      inputSchema.addColumn(outputColNames(i), FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    }
    inputSchema
  }
}
