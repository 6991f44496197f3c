package fire.nodes.ml

import scala.beans.BeanProperty
import fire.workflowengine._
import fire.context._
import org.apache.spark.sql.functions._

/**
 * Creates a new column (is_{inputCol}_outlier) with a YES or NO string. 'YES' is if the value of the column is marked
 * as an outlier, otherwise 'NO' is stored in the column.
 *
 * Rows are marked as outlier if the column value is higher than the 3rd quartlie + 1.5 * IQR, or lower than
 * the 1st quartile - 1.5 * IQR.
 *
 */
class NodeFlagOutlier() extends Node with Serializable {
  @BeanProperty var inputCol: String = ""
  /**
   * With the defaults these are the quartiles; any other pair widens or narrows the band used as
   * the IQR.
   */
  @BeanProperty var lowerQuantile: Double = 0.25
  @BeanProperty var upperQuantile: Double = 0.75

  override def canRunSynchronous(): Boolean = true

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  /**
   * generate pyspark code for this node
   *
   * @param sb StringBuffer used to append the generated code
   * @param wf Workflow object where this node gets used
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = fire.codegeneration.CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = fire.codegeneration.CodeGenerationUtil.getoutputdf(wf, this)
    var temp: String = ""
    temp += "quantiles = " + inputDF + ".approxQuantile(\"" + inputCol + "\", [" + lowerQuantile + ", " + upperQuantile + "] , 0.0) \n"
    temp += "q1 = quantiles[0] \n"
    temp += "q3 = quantiles[1] \n"
    temp += "iqr = q3 - q1 \n"
    temp += "lr = q1 - 1.5 * iqr\n"
    temp += "ur = q3 + 1.5 * iqr \n"
    temp += "import pyspark.sql.functions as F \n"
    temp += outputDF + "=" + inputDF + ".withColumn(\"is_" + inputCol + "_outlier\", F.when((F.col(\"" + inputCol + "\") < lr) | (F.col(\"" + inputCol + "\") > ur), \"YES\").otherwise(\"NO\"))\n"

    fire.codegeneration.CodeGenerationUtil.addCode(sb, temp, numTabs)
  }

  /**
   * execution of this node
   * This node calculates the IQR(interquartile) range of a numeric column. Rows whose value falls outside
   * [lower range, upper range] are marked as outliers.
   * @param jobContext
   */
  @Override
  override def execute(jobContext: JobContext): Unit = {
    val sqlctx = jobContext.sqlctx
    // calculate quartile , the last variable indicates error ratio, lower the error ratio higher the accuracy and cost to compute
    val quantiles = dataFrame.stat.approxQuantile(inputCol, Array(lowerQuantile, upperQuantile), 0.0)
    val (q1, q3) = (quantiles(0), quantiles(1))
    val iqr = q3 - q1

    // Example: q1 = 10 and q3 = 20 give iqr = 10, so values below -5 or above 35 are flagged.
    val lowerRange = q1 - 1.5 * iqr
    val upperRange = q3 + 1.5 * iqr

    jobContext.workflowctx.out(this, "Lower Range is: " + lowerRange + " and Upper Range is: " + upperRange + ".\nCheck the new column to is_" + inputCol + "_outlier.")

    val resultDF = dataFrame.withColumn("is_" + inputCol + "_outlier",
                                        when(col(inputCol) < lowerRange || col(inputCol) > upperRange, "YES").otherwise("NO"))

    passDataFrameToNextNodesAndExecute(jobContext, resultDF)
  }

  /**
   * This function adds an extra String type column to the input schema. The name of the new column
   * will be is_(input column)_outlier.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // This mutates and returns the given schema rather than a copy; the name must match the one
    // built in execute.
    inputSchema.addColumn("is_" + inputCol + "_outlier", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema
  }
}
