/*
 * Adds a column holding a date or timestamp parsed from a string column with a given pattern.
 * execute does this on Spark, and generatePysparkCode emits the same steps as PySpark text. The
 * column names and pattern come from the five-argument constructor or bean setters, and
 * outputColType picks DATE or TIMESTAMP in all three methods. getOutputSchema reports the same
 * added column, so later nodes see it before the job runs.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil._
import fire.context.JobContext
import fire.workflowengine.FireSchema
import fire.workflowengine.FireSchema.{MLType, Type}
import fire.workflowengine.{Node, Workflow}
import org.apache.spark.sql.functions.{from_unixtime, to_date, unix_timestamp}

import scala.beans.BeanProperty

/*
Convert string to Date
 */

class NodeStringToDate() extends Node with Serializable {

  def this(i: Int, nm: String) = {
    this()
    this.id = i;
    this.name = nm
  }

  def this(i: Int, nm: String, inCol: String, outCol: String, format: String) = {
    this(i,nm)
    this.inputColName = inCol
    this.inputColFormat = format
    this.outputColName = outCol
  }

  @BeanProperty var inputColName : String = ""
  @BeanProperty var inputColFormat : String = ""
  @BeanProperty var outputColName : String = ""
  @BeanProperty var outputColType : Type = FireSchema.Type.TIMESTAMP

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit =
  {
    // generate pyspark code for this node and append it to the buffer
    val outputDF = getoutputdf(wf, this)
    // The node works on its own frame variable, so the parent's frame stays as it was for the
    // parent's other children.
    addCode(sb, outputDF + " = " + getfirstinputdf(wf, this), numTabs)
    // The generated code reuses the node's own frame name, so each block below reassigns that one
    // variable.
    val inputDF = outputDF

    var temp = s"from pyspark.sql.functions import * \n"

    // Here the type is matched by its upper-cased name, while execute and getOutputSchema compare
    // the enum; with column d, source c, frame df3 and pattern p this emits df1 =
    // df3.withColumn("d", to_date(from_unixtime(unix_timestamp(df3["c"], "p")))).
    if (outputColType.getName.toUpperCase()=="DATE") {
      temp = temp + s"df1 = $inputDF.withColumn("+ '"'+ s"$outputColName"+ '"'+ ", to_date(from_unixtime(unix_timestamp("+ s"$inputDF"+ "[\""+s"$inputColName"+ '"'+"], "+ '"'+s"$inputColFormat"+'"'+")))) \n"
      temp = temp + s"$inputDF= df1 \n"
    }

    if (outputColType.getName.toUpperCase()=="TIMESTAMP") {
      temp = temp + s"df1 = $inputDF.withColumn("+ '"'+ s"$outputColName"+ '"'+ ", unix_timestamp("+ s"$inputDF"+ "[\""+s"$inputColName"+ '"'+"], "+ '"'+s"$inputColFormat"+'"'+")"+".cast("+ '"'+ s"timestamp"+'"'+")) \n"
      temp = temp + s"$inputDF= df1 \n"
    }

    temp = temp + s"$outputDF = $inputDF" + "\n"
    addCode(sb, temp, numTabs)
  }


  @Override
  override def execute(jobContext: JobContext): Unit = {
    // Trimmed so spaces around the settings don't reach the column lookups or the parse pattern.
    inputColName = inputColName.trim
    inputColFormat = inputColFormat.trim
    outputColName = outputColName.trim

    // For any type other than DATE or TIMESTAMP, the incoming frame passes on unchanged.
    var resultDF = dataFrame
    if (outputColType == FireSchema.Type.DATE) {
      resultDF = dataFrame.withColumn(outputColName,to_date(from_unixtime(unix_timestamp(org.apache.spark.sql.functions.col(inputColName), inputColFormat))))
    }

    if (outputColType == FireSchema.Type.TIMESTAMP) {
      resultDF = dataFrame.withColumn(outputColName,unix_timestamp(org.apache.spark.sql.functions.col(inputColName), inputColFormat).cast("timestamp"))
    }

    passDataFrameToNextNodesAndExecute(jobContext, resultDF)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    if (outputColType == FireSchema.Type.DATE) {
      inputSchema.addColumn(outputColName, Type.DATE, MLType.TEXT)
    }
    if (outputColType == FireSchema.Type.TIMESTAMP) {
      inputSchema.addColumn(outputColName, Type.TIMESTAMP, MLType.TEXT)
    }
    inputSchema
  }
}
