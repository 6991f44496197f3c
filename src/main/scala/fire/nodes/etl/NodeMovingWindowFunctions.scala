/*
 * Adds moving-window aggregate columns to a Spark dataframe, one for each entry of functions,
 * paired by index with inputCols. execute builds a row-based WindowSpec for each column through
 * getWindowSpec, appends each result with withColumn and passes the widened dataframe on.
 * getOutputSchema declares the same column names, and generatePysparkCode emits PySpark text that
 * builds an equivalent chain. All three read the same bean fields, so inputCols needs at least
 * functions.length entries or indexing throws.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty

/***
  * Returns moving window function results for the selected columns in the dataframe
  */
class NodeMovingWindowFunctions() extends Node with Serializable {
  @BeanProperty var functions: Array[MovingWindowFunction] = Array[MovingWindowFunction]()
  /**
   * The default holds one empty string, so an unconfigured node still has one entry; only the
   * first functions.length entries are ever read.
   */
  @BeanProperty var inputCols: Array[String] = Array[String]("")
  /**
   * An empty string means no partitioning; the length check on this field and orderCol selects the
   * window variant in getWindowSpec and pyWindowSpec.
   */
  @BeanProperty var partitionCol: String = ""
  /**
   * When empty, each input column is ordered by its own values instead of sharing one ordering
   * column.
   */
  @BeanProperty var orderCol: String = ""
  /**
   * rowsBetween offsets relative to the current row: the defaults -1 and 1 give a three-row frame
   * of previous, current and next row, which shrinks to two rows at a partition's first or last
   * row.
   */
  @BeanProperty var windowStart: Int = -1
  @BeanProperty var windowEnd: Int = 1

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  /***
    * function to calculate RMS: Root Mean Square
    */
  val rms = udf((x: Seq[Double]) => Math.sqrt(x.map((n) => n * n).sum / x.size * 1.0))

  /**
   * Emits the imports, then a shared windowSpec assignment only when orderCol is set, then one
   * chained assignment outputDF = inputDF.withColumn(...)... holding every function.
   */
  @Override
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF: String = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF: String = CodeGenerationUtil.getoutputdf(wf, this)
    var temp: String = ""
    temp = "from pyspark.sql.functions import *\n" + "from  pyspark.sql import Window\n"
    CodeGenerationUtil.addCode(sb, temp, numTabs)
    // Built unconditionally but written out only when orderCol is non-empty, since only then can a
    // single spec serve every column.
    val temp2 = "windowSpec =" + pyWindowSpec(orderCol)

    if (orderCol.length > 0) CodeGenerationUtil.addCode(sb, temp2, numTabs)
    var temp3 = outputDF + "= " + inputDF

    for (i <- 0 until functions.length) {
      // Output names here come from the function's toString, except avg and
      // coefficient_of_variation, which use the "mean_" and "cv_" prefixes of execute.
      val ws = if (orderCol.length > 0) "windowSpec" else pyWindowSpec(inputCols(i))
      functions(i).toString match {
        case "avg" =>
          temp3 = temp3 + ".withColumn(\"mean_" + inputCols(i) + "\"," + "avg(" + "\"" +
            inputCols(i) + "\").over(" + ws + "))"
        case "coefficient_of_variation" =>
          temp3 = temp3 + ".withColumn(\"cv_" + inputCols(i) + "\"," + "stddev(" + "\"" +
            inputCols(i) + "\").over(" + ws + ") /" + "avg(" + "\"" + inputCols(i) + "\").over(" + ws + "))"
        case "range" =>
          temp3 = temp3 + ".withColumn(\"" + functions(i) + "_" + inputCols(i) + "\"," + "max(" + "\"" +
            inputCols(i) + "\").over(" + ws + ") -" + "min(" + "\"" + inputCols(i) + "\").over(" + ws + "))"
        // The Python side computes RMS as sqrt(mean(pow(col, 2))) over the window rather than
        // collecting values for a udf as execute does.
        case "rms" =>
          temp3 = temp3 + ".withColumn(\"" + functions(i) + "_" + inputCols(i) + "\"," + "sqrt(" +
            "mean(pow(" + "\"" + inputCols(i) + "\", 2)).over(" + ws + ")))"
        case "sum" =>
          temp3 = temp3 + ".withColumn(\"" + functions(i) + "_" + inputCols(i) + "\"," +
            "sum(" + "\"" + inputCols(i) + "\").over(" + ws + "))"
        // Any other name is emitted as a Python function call of the same name, e.g. function min
        // on column x gives .withColumn("min_x",min("x").over(windowSpec)).
        case _ =>
          temp3 = temp3 + ".withColumn(\"" + functions(i) + "_" + inputCols(i) + "\"," + functions(i) + "(" + "\"" +
            inputCols(i) + "\").over(" + ws + "))"
      }

    }

    CodeGenerationUtil.addCode(sb, temp3, numTabs)

  }

  /**
   * Example: partitionCol g, empty orderCol, inputCol x, windowStart -1, windowEnd 1 gives
   * Window.partitionBy("g").orderBy("x").rowsBetween(-1,1).
   */
  private def pyWindowSpec(inputCol: String): String = {
    val order = if (orderCol.length > 0) orderCol else inputCol
    val base = if (partitionCol.length > 0) "Window.partitionBy(\"" + partitionCol + "\").orderBy(\"" else "Window.orderBy(\""
    base + order + "\").rowsBetween(" + windowStart + "," + windowEnd + ")"
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // Each iteration reassigns dataFrame, so later entries see columns added by earlier ones; a
    // name matching none of the branches adds nothing.
    for (i <- 0 until functions.length) {
      val function = functions(i).getName()
      val inputCol = inputCols(i)
      val windowSpec = getWindowSpec(inputCol)

      if (function == "avg") {
        val result = dataFrame.withColumn("mean_" + inputCol, avg(dataFrame(inputCol)).over(windowSpec))
        dataFrame = result
      }
      if (function == "min") {
        val result = dataFrame.withColumn("min_" + inputCol, min(dataFrame(inputCol)).over(windowSpec))
        dataFrame = result
      }

      if (function == "max") {
        val result = dataFrame.withColumn("max_" + inputCol, max(dataFrame(inputCol)).over(windowSpec))
        dataFrame = result
      }

      if (function == "stddev") {
        val result = dataFrame.withColumn("stddev_" + inputCol, stddev(dataFrame(inputCol)).over(windowSpec))
        dataFrame = result
      }
      if (function == "variance") {
        val result = dataFrame.withColumn("variance_" + inputCol, variance(dataFrame(inputCol)).over(windowSpec))
        dataFrame = result
      }

      if (function == "skewness") {
        val result = dataFrame.withColumn("skewness_" + inputCol, skewness(dataFrame(inputCol)).over(windowSpec))
        dataFrame = result
      }

      if (function == "kurtosis") {
        val result = dataFrame.withColumn("kurtosis_" + inputCol, kurtosis(dataFrame(inputCol)).over(windowSpec))
        dataFrame = result
      }
      // Example: frame values 2, 4, 6 have avg 4 and sample stddev 2, giving cv 0.5.
      if (function == "coefficient_of_variation") {
        val result = dataFrame.withColumn("cv_" + inputCol, stddev(dataFrame(inputCol)).over(windowSpec)
          / avg(dataFrame(inputCol)).over(windowSpec))
        dataFrame = result
      }
      if (function == "range") {
        val result = dataFrame.withColumn("range_" + inputCol, max(dataFrame(inputCol)).over(windowSpec) -
          min(dataFrame(inputCol)).over(windowSpec))
        dataFrame = result
      }
      if (function == "rms") {
        // Collects the frame's values into a list and applies the rms udf, e.g. a frame of 3 and 4
        // gives sqrt((9 + 16) / 2), about 3.54.
        val result = dataFrame.withColumn("rms_" + inputCol, rms(collect_list(dataFrame(inputCol)).over(windowSpec)))
        dataFrame = result
      }
      if (function == "sum") {
        val result = dataFrame.withColumn("sum_" + inputCol, sum(dataFrame(inputCol)).over(windowSpec))
        dataFrame = result
      }

    }

    // Hands the dataframe holding all added columns to the downstream nodes.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)

  }

  /**
   * A set orderCol overrides per-column ordering, and without one the rows are ordered by the
   * input column itself; the four branches cover every combination of empty and non-empty
   * partitionCol and orderCol, matching pyWindowSpec.
   */
  def getWindowSpec(inputCol: String): WindowSpec = {
    var windowSpec: WindowSpec = null

    if (partitionCol.length > 0 && orderCol.length == 0) {
      windowSpec = Window.partitionBy(partitionCol).orderBy(inputCol).rowsBetween(windowStart, windowEnd)
    }
    else if (partitionCol.length == 0 && orderCol.length > 0) {
      windowSpec = Window.orderBy(orderCol).rowsBetween(windowStart, windowEnd)
    }
    else if (partitionCol.length > 0 && orderCol.length > 0) {
      windowSpec = Window.partitionBy(partitionCol).orderBy(orderCol).rowsBetween(windowStart, windowEnd)
    }
    else
      windowSpec = Window.orderBy(inputCol).rowsBetween(windowStart, windowEnd)

    return windowSpec
  }

  /**
   * Mirrors the names execute produces, including the mean_ and cv_ prefixes, so a new function
   * must be added to both. Every column is declared DOUBLE and NUMERIC whatever the input type,
   * and the passed schema is modified and returned.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    for (i <- 0 until functions.length) {
      val function = functions(i).getName()
      val inputCol = inputCols(i)

      if (function == "avg") {
        inputSchema.addColumn("mean_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }
      if (function == "min") {
        inputSchema.addColumn("min_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }

      if (function == "max") {
        inputSchema.addColumn("max_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }

      if (function == "stddev") {
        inputSchema.addColumn("stddev_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }
      if (function == "variance") {
        inputSchema.addColumn("variance_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }

      if (function == "skewness") {
        inputSchema.addColumn("skewness_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }

      if (function == "kurtosis") {
        inputSchema.addColumn("kurtosis_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }
      if (function == "coefficient_of_variation") {
        inputSchema.addColumn("cv_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }
      if (function == "range") {
        inputSchema.addColumn("range_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }
      if (function == "rms") {
        inputSchema.addColumn("rms_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }
      if (function == "sum") {
        inputSchema.addColumn("sum_" + inputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
      }

    }
    return inputSchema
  }
}
