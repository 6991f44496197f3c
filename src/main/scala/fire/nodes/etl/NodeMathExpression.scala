package fire.nodes.etl
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions
import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.workflowengine.FireSchema
import fire.workflowengine.FireSchema.{ MLType, Type }
import fire.workflowengine.Node
import fire.workflowengine.Workflow

/**
 * Node that adds columns computed from math expressions, cast to DOUBLE.
 */
class NodeMathExpression() extends Node() with Serializable {
  /**
   * Names of the output columns and the expressions that compute them
   */
  @scala.beans.BeanProperty var outputCols: Array[String] = Array("")
  @scala.beans.BeanProperty var expressions: Array[String] = Array("")
  def this(i: Int, nme: String) {
    this()
    id = i;
    name = nme
  }
  /**
   * generatePysparkCode - Abstract class implementation
   * @param sb- String Buffer to append the generated code
   * @param wf Workflow Object
   */
  @throws(classOf[Exception])
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int) {
    val inputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)

    // The leading "*" keeps every input column, with the new columns after them.
    val selectExprs = new StringBuilder(pythonString("*"))
    for (i <- 0 until outputCols.length) {
      if (outputCols(i).isEmpty || expressions(i).isEmpty) {
        throw new Exception("Input parameters are empty")
      }
      selectExprs.append(", ").append(pythonString("CAST(" + expressions(i) + " as DOUBLE) as " + quoteIdentifier(outputCols(i))))

    }
    val temp = outputDF + "= " + inputDF + ".selectExpr(" + selectExprs.toString + ")"
    CodeGenerationUtil.addCode(sb, temp, numTabs)
  }

  /**
   * Doubling backticks keeps a name that contains one a single identifier; a`b becomes `a``b`.
   */
  private def quoteIdentifier(name: String): String =
    "`" + name.replace("`", "``") + "`"

  /**
   * Backslashes are escaped first so the backslashes added for quotes and newlines are not doubled
   * again; a"b becomes "a\"b".
   */
  private def pythonString(s: String): String =
    "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""

  @Override
  override def execute(jobContext: JobContext) {
    // withColumn would silently replace a column of the same name, so clashes are rejected before
    // any column is added.
    validate(dataFrame, outputCols)
    var result = dataFrame
    for (i <- 0 until outputCols.length) {
      if (outputCols(i).isEmpty || expressions(i).isEmpty) {
        throw new Exception("Input parameters are empty")
      }
      // Each column is added to the running result, so a later expression can refer to an earlier
      // output column.
      result = result.withColumn(outputCols(i), functions.expr(expressions(i)).cast("double"))

    }
    passDataFrameToNextNodesAndExecute(jobContext, result)
  }

  /**
   * validate method validates the input parameters.
   * @param - dataFrame input dataFrame
   * @param - outputColumns output column array holding the column name.
   */

  @throws(classOf[Exception])
  def validate(dataFrame: DataFrame, outputColumns: Array[String]) {
    val inputDataFrameCols = dataFrame.schema.names
    //Check whether output column is already present in the input dataFrame.
    for (colName <- outputColumns) {
      //check colName exists
      if (inputDataFrameCols.contains(colName)) {
        throw new Exception("Column Name " + colName + " is already present in the input data.")
      }
    }
    //Checks duplicate column names in outputColumns.
    val newOutputCol = List(outputColumns: _*)
    // distinct compares exact strings, so names differing only in case pass.
    val distinctOutputCol = newOutputCol.distinct
    if (newOutputCol.size != distinctOutputCol.size) {
      throw new Exception("OutputCol has duplicate column name.")
    }
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    for (i <- 0 until outputCols.length) {
      if (outputCols(i).isEmpty) {
        throw new Exception("OutPutColumn Name is empty!")
      }
      // DOUBLE matches the cast applied in execute.
      inputSchema.addColumn(outputCols(i), Type.DOUBLE, MLType.TEXT)
    }
    inputSchema
  }

}
