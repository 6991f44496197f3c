/*
 * Adds a string column holding a random UUID per row, either at run time through a Spark UDF or by
 * writing equivalent PySpark code. Both paths and getOutputSchema use the same outputCol name.
 */
package fire.nodes.etl

import fire.context.JobContext
import fire.codegeneration.CodeGenerationUtil
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql._
import scala.beans.BeanProperty

/**
 * Node to add a UUID column to the dataframe
 */
class NodeGenerateUUID extends Node with Serializable {

  //init attrs to default
  @BeanProperty var outputCol: String = "uniqeid"

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  /**
   * Runs the two-argument constructor first, so id and name are set before the column name is
   * replaced.
   */
  def this(i: Int, nme: String, outputCol:String) {
    this(i, nme)
    this.outputCol = outputCol
  }

  @Override
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf,this)
    // The emitted lambda takes no arguments, so the generated call below passes none.
    var temp = "from pyspark.sql.functions import udf \n" +
    "import uuid\n" +
    "from pyspark.sql.types import * \n" +
    "uuidUdf = udf(lambda : str(uuid.uuid4()),StringType())"
    CodeGenerationUtil.addCode(sb,temp,numTabs)
    var temp1 = outputDF+" = "+inputDF+".withColumn(\""+outputCol+"\",uuidUdf())"
    CodeGenerationUtil.addCode(sb,temp1,numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val sqlc = jobContext.sqlctx
    import sqlc.implicits._
    // Takes no columns; each row evaluation calls randomUUID and returns its string form.
    var generateUUID = functions.udf(() => java.util.UUID.randomUUID.toString)
    var resultDataframe = this.dataFrame.withColumn(outputCol, generateUUID())
    passDataFrameToNextNodesAndExecute(jobContext, resultDataframe)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // Adds the column to the schema passed in and returns that same object, not a copy.
    inputSchema.addColumn(this.outputCol,FireSchema.Type.STRING,FireSchema.MLType.TEXT)
    return inputSchema
  }

}
