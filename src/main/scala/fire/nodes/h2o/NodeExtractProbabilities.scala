/*
 * Adds one double column per name in probabilityCols, each taking the element at that name's
 * position in the "probability" struct column, then drops "probability" and passes the frame
 * downstream. getOutputSchema applies the same name parsing, so the declared schema matches the
 * frame that execute produces.
 */
package fire.nodes.h2o

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions._

class NodeExtractProbabilities extends Node with Serializable {
  @beans.BeanProperty var probabilityCols: String = ""

  /**
   * Reads the struct field at position idx as a double, so the i-th configured name maps to the
   * i-th field.
   */
  private val extractRowElement = udf((probability: Row, idx: Int) => {
    probability.getDouble(idx)
  })

  override def canRunSynchronous(): Boolean = false

  override def execute(jobContext: JobContext) {
    // Trims, strips one trailing semicolon, splits on commas and trims each part: " p0, p1;" gives
    // ["p0", "p1"].
    val probabilityFields = probabilityCols.trim.replaceAll(";$", "").split(",").map(_.trim)

    var newDF = dataFrame
    for (i <- probabilityFields.indices) {
      newDF = newDF.withColumn(probabilityFields(i), extractRowElement(col("probability"), lit(i)))
    }
    // Drop only after the loop, since every withColumn call above still reads "probability".
    newDF = newDF.drop(col("probability"))

    passDataFrameToNextNodesAndExecute(jobContext, newDF)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val probabilityFields = probabilityCols.trim.replaceAll(";$", "").split(",").map(_.trim)
    for (fieldName <- probabilityFields) {
      inputSchema.addColumn(fieldName, FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    }
    inputSchema.removeColumn("probability")
    inputSchema
  }

  def this(i: Int, nme: String) {
    this()
    this.id = i;
    this.name = nme
  }
}
