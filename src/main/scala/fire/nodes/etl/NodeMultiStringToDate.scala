/*
 * Turns string columns into DATE or TIMESTAMP columns, one conversion per row of four parallel
 * arrays that are read at the same index. execute validates every row, then applies the
 * conversions in row order to the node's dataFrame and hands the result to the next nodes.
 * getOutputSchema repeats the same validation and adds matching column types to the schema.
 * generatePysparkCode writes equivalent PySpark text, but it does not validate the rows. Rows
 * whose type is neither DATE nor TIMESTAMP are skipped in all three methods.
 */
package fire.nodes.etl

import fire.workflowengine.{FireSchema, Node, Workflow}
import fire.context.JobContext
import fire.codegeneration.CodeGenerationUtil
import fire.codegeneration.CodeGenerationUtil._

import scala.beans.BeanProperty
import org.apache.spark.sql.functions

class NodeMultiStringToDate() extends Node() with Serializable {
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
   * These arrays are indexed by the positions of inputColNames, so each must have at least as many
   * entries as inputColNames, or the loops fail with an index error.
   */
  @BeanProperty var inputColFormats: Array[String] = Array[String]("")
  @BeanProperty var outputColNames: Array[String] = Array[String]("")
  @BeanProperty var outputColTypes: Array[String] = Array[String]("")

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)
    var temp = "from pyspark.sql.functions import * \n"
    // After each row, the generated script rebinds the input name to df1, so the next row builds
    // on the column just added. For example, two rows yield two withColumn lines and a final
    // assignment of outputDF.
    for(i <- 0 until inputColNames.length) {
      // The type is compared exactly, untrimmed and case-sensitive, so a value such as "date"
      // emits no code for that row.
      if(outputColTypes(i) == "DATE") {
        temp = temp + s"""df1 = $inputDF.withColumn("${outputColNames(i).trim()}", to_date(col("${inputColNames(i).trim()}"), "${inputColFormats(i).trim()}")) \n"""
        temp = temp + s"""$inputDF= df1 \n"""
      }
      if(outputColTypes(i) == "TIMESTAMP") {
        temp = temp + s"""df1 = $inputDF.withColumn("${outputColNames(i).trim()}", to_timestamp(col("${inputColNames(i).trim()}"), "${inputColFormats(i).trim()}")) \n"""
        temp = temp + s"""$inputDF= df1 \n"""
      }
    }
    temp = temp + s"$outputDF = $inputDF" + "\n"
    CodeGenerationUtil.addCode(sb, temp, numTabs)
  }

  /**
    * This is a common function that will be called by child nodes
    *
    * @param jobContext This object contains all the required parameters to execute this workflow
    **/
  @Override
  override def execute(jobContext: JobContext): Unit = {

    // Validation stops at the first blank or whitespace-only field. The message numbers rows from
    // 1, so index 0 is reported as row 1.
    for( l <- 0 until inputColNames.length) {
      if(inputColNames(l).isEmpty || inputColNames(l).trim.length == 0) {
        throw new Exception(s"Input Column Names field is empty in ${l+1} row.");
      } else if(inputColFormats(l).isEmpty || inputColFormats(l).trim.length == 0) {
        throw new Exception(s"Input Column Formats field is empty in ${l+1} row.");
      } else if(outputColNames(l).isEmpty || outputColNames(l).trim.length == 0) {
        throw new Exception(s"Output Column Names field is empty in ${l+1} row.");
      } else if(outputColTypes(l).isEmpty || outputColTypes(l).trim.length == 0) {
        throw new Exception(s"Output Column Type field is empty in ${l+1} row.");
      }
    }
    var resultDF = dataFrame
    for( i <- 0 until inputColNames.length) {
      if(outputColTypes(i) == "DATE") {
        import org.apache.spark.sql.functions.{unix_timestamp, from_unixtime, to_date}
        // The string is parsed to epoch seconds with the given format, rendered back to text and
        // then cut to a date. A value the format cannot parse becomes null.
        resultDF = dataFrame.withColumn(outputColNames(i).trim(), to_date(from_unixtime(unix_timestamp(functions.col(inputColNames(i).trim()), inputColFormats(i).trim()))))
      }
      if(outputColTypes(i) == "TIMESTAMP") {
        import org.apache.spark.sql.functions.unix_timestamp
        // unix_timestamp yields whole seconds, so any fraction of a second in the input is dropped
        // before the cast.
        resultDF = dataFrame.withColumn(outputColNames(i).trim(), unix_timestamp(functions.col(inputColNames(i).trim()), inputColFormats(i).trim()).cast("timestamp"))
      }
      // When a row matches neither type, resultDF still equals the current dataFrame, so that row
      // changes nothing.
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
      } else if(inputColFormats(l).isEmpty || inputColFormats(l).trim.length == 0) {
        throw new Exception(s"Input Column Formats field is empty in ${l+1} row.");
      } else if(outputColNames(l).isEmpty || outputColNames(l).trim.length == 0) {
        throw new Exception(s"Output Column Names field is empty in ${l+1} row.");
      } else if(outputColTypes(l).isEmpty || outputColTypes(l).trim.length == 0) {
        throw new Exception(s"Output Column Type field is empty in ${l+1} row.");
      }
    }
    // The same type test as in execute is used here, so the schema lists exactly the columns that
    // execute adds.
    for(i <- 0 until inputColNames.length) {
      if(outputColTypes(i) == "DATE") {
        inputSchema.addColumn(outputColNames(i).trim(), FireSchema.Type.DATE, FireSchema.MLType.TEXT)
      }
      if(outputColTypes(i) == "TIMESTAMP") {
        inputSchema.addColumn(outputColNames(i).trim(), FireSchema.Type.TIMESTAMP, FireSchema.MLType.TEXT)
      }
    }
    inputSchema
  }
}
