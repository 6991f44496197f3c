/*
 * Reduces the input dataset to the distinct combinations of the columns listed in distinctCols.
 * Spark runs this directly in execute, and generatePysparkCode emits the equivalent
 * select-then-distinct line. getOutputSchema reports a schema of only those columns. Each column
 * keeps its input type and ML type, in distinctCols order.
 */
package fire.nodes.etl

//scala
import scala.beans.{ BeanProperty }

//spark
import org.apache.spark.sql.functions._

import fire.workflowengine.Workflow
import fire.context.JobContext
import fire.codegeneration.CodeGenerationUtil._
import fire.codegeneration.CodeGenerationUtil
import fire.workflowengine.FireSchema

//This class keeps the distinct rows of the selected columns of the input dataset
class NodeDistinctValues extends NodeETL with Serializable {
  @BeanProperty var distinctCols: Array[String] = Array[String]("")

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int) {
    val inputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)
    val distinctcols = "[" + CodeGenerationUtil.generateCodeForArray(this.distinctCols) + "]"
    // Produces one line of the form out = in.select([cols]).distinct(), with the output and input
    // frame names supplied by the workflow.
    val temp1 = outputDF + " = " + inputDF + s".select(${distinctcols}).distinct()"
    addCode(sb, temp1, numTabs)
  }

  @Override
  override def execute(jobContext: JobContext) {
    // Selection happens before distinct, so duplicates are judged on the chosen columns only. Rows
    // that differ elsewhere collapse into one.
    var outDF = dataFrame.select(distinctCols.map(col).toSeq: _*).distinct()
    passDataFrameToNextNodesAndExecute(jobContext, outDF)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val inputColumns = inputSchema.getColNames()
    val colTypes = inputSchema.getColTypes()
    val colMlTypes = inputSchema.getColMLTypes()

    val newInputSchema = new FireSchema
    for (i <- 0 to this.distinctCols.length - 1) {
      // Each name is looked up in the input schema, and that index supplies the type and ML type
      // copied to the new schema.
      val idx = inputSchema.getColIdx(distinctCols(i))
      newInputSchema.addColumn(distinctCols(i), colTypes(idx), colMlTypes(idx))
    }
    newInputSchema
  }

}
