/*
 * Appends constant-valued columns to a DataFrame, one for each entry in the parallel arrays
 * constantTypes, outputCols and constantValues. execute applies them with Spark and hands the
 * result to the next nodes; generatePysparkCode emits equivalent PySpark statements;
 * getOutputSchema adds the matching columns to the schema. All three paths recognise the same five
 * type names, and any other name adds nothing.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil._
import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty
import scala.jdk.CollectionConverters.mapAsScalaMapConverter

class NodeAddConstantColumn extends Node with Serializable {
  /**
   * Index i of each array describes one column, so outputCols and constantValues must be at least
   * as long as constantTypes or indexing throws; the default single empty type matches no case and
   * adds no column.
   */
  @BeanProperty var constantTypes: Array[String] = Array("")
  @BeanProperty var outputCols: Array[String] = Array("")
  @BeanProperty var constantValues: Array[String] = Array("")

  def this(i: Int, nme: String) = {
    this()
    id = i
    name = nme
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF: String = getfirstinputdf(wf, this)
    val outputDF: String = getoutputdf(wf, this)
    val temp1: String = s"""import pyspark.sql.functions as F\n"""
    addCode(sb, temp1, numTabs)
    // The generated code reassigns the input variable after each column, so later columns are
    // added on top of earlier ones.
    for (i <- 0 until constantTypes.length) {
      if (constantTypes(i) == "CurrentDate") {
        var temp1: String = "resultDF = " + inputDF + ".select(F.col(\"*\"), F.lit(F.current_date()).alias(\"" + outputCols(i).trim + "\"))"
        addCode(sb, temp1, numTabs)
        temp1 = inputDF + " = resultDF"
        addCode(sb, temp1, numTabs)
      }

      if (constantTypes(i) == "CurrentTimeStamp") {
        var temp1: String = "resultDF = " + inputDF + ".select(F.col(\"*\"), F.lit(F.current_timestamp()).alias(\"" + outputCols(i).trim + "\"))"
        addCode(sb, temp1, numTabs)
        temp1 = inputDF + " = resultDF"
        addCode(sb, temp1, numTabs)
      }

      if (constantTypes(i) == "ConstantString") {
        // String values and names go through pythonString, while the date, timestamp and file-name
        // cases splice the column name between raw double quotes.
        var temp1: String = "resultDF = " + inputDF + ".select(F.col(\"*\"), F.lit(" + pythonString(constantValues(i)) + ").alias(" + pythonString(outputCols(i)) + "))"
        addCode(sb, temp1, numTabs)
        temp1 = inputDF + " = resultDF"
        addCode(sb, temp1, numTabs)
      }

      if (constantTypes(i) == "ConstantInt") {
        // The int() conversion happens when the generated script runs, not here.
        var temp1: String = "resultDF = " + inputDF + ".select(F.col(\"*\"), F.lit(int(" + pythonString(constantValues(i)) + ")).alias(" + pythonString(outputCols(i)) + "))"
        addCode(sb, temp1, numTabs)
        temp1 = inputDF + " = resultDF"
        addCode(sb, temp1, numTabs)
      }

      if (constantTypes(i) == "InputFileName") {
        var temp1: String = "resultDF = " + inputDF + ".select(F.col(\"*\"), F.lit(F.input_file_name()).alias(\"" + outputCols(i) + "\"))"
        addCode(sb, temp1, numTabs)
        temp1 = inputDF + " = resultDF"
        addCode(sb, temp1, numTabs)
      }

      // Because this sits inside the loop, it is emitted once per entry; the last copy reflects
      // every column, and nothing is emitted when constantTypes is empty.
      val temp2: String = outputDF + "=" + inputDF
      addCode(sb, temp2, numTabs)
    }
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val parameterMap = jobContext.nodeGeneratedParameters

    // substitute ${key} placeholders with the generated node parameters
    val updatedConstantValues = constantValues.map { str =>
      // For example, the value "run_${region}" with parameter region=east becomes "run_east";
      // unmatched placeholders are kept literally.
      parameterMap.asScala.foldLeft(str) {
        case (acc, (key, value)) => acc.replace("${" + key + "}", value)
      }
    }

    var resultDF = dataFrame
    for (i <- 0 until constantTypes.length) {
      if (constantTypes(i) == "CurrentDate") {
        // select with an alias appends a new column even if the name already exists, whereas the
        // withColumn cases replace a same-named column.
        resultDF = dataFrame.select(col("*"), lit(current_date()).as(outputCols(i).trim))
        dataFrame = resultDF
      }

      if (constantTypes(i) == "CurrentTimeStamp") {
        resultDF = dataFrame.select(col("*"), lit(current_timestamp()).as(outputCols(i).trim))
        dataFrame = resultDF
      }

      if (constantTypes(i) == "ConstantString") {
        resultDF = dataFrame.withColumn(outputCols(i), lit(updatedConstantValues(i)))
        dataFrame = resultDF
      }

      if (constantTypes(i) == "ConstantInt") {
        // A value that is not a valid integer after substitution throws NumberFormatException
        // here.
        resultDF = dataFrame.withColumn(outputCols(i), lit(updatedConstantValues(i).toInt))
        dataFrame = resultDF
      }

      if (constantTypes(i) == "InputFileName") {
        resultDF = dataFrame.withColumn(outputCols(i), lit(input_file_name()))
        dataFrame = resultDF
      }
    }
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
   * Mutates and returns the given schema instead of a copy, tagging every added column with the
   * TEXT ML type.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    for (i <- 0 until constantTypes.length) {
      if (constantTypes(i) == "CurrentDate")
        inputSchema.addColumn(outputCols(i), FireSchema.Type.DATE, FireSchema.MLType.TEXT)

      if (constantTypes(i) == "CurrentTimeStamp")
        inputSchema.addColumn(outputCols(i), FireSchema.Type.TIMESTAMP, FireSchema.MLType.TEXT)

      if (constantTypes(i) == "ConstantString")
        inputSchema.addColumn(outputCols(i), FireSchema.Type.STRING, FireSchema.MLType.TEXT)

      if (constantTypes(i) == "ConstantInt")
        inputSchema.addColumn(outputCols(i), FireSchema.Type.INTEGER, FireSchema.MLType.TEXT)

      if (constantTypes(i) == "InputFileName")
        inputSchema.addColumn(outputCols(i), FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    }
    inputSchema
  }
}
