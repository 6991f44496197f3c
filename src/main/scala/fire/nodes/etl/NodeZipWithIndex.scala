/*
 * Appends a sequential long index column to a node's DataFrame, either by running Spark in execute
 * or by emitting equivalent PySpark code. Both paths zip the underlying RDD with its index, add
 * the index to each row's values, and rebuild a DataFrame whose schema is the input schema plus
 * one trailing column named by indexColName. getOutputSchema reports that same column for schema
 * propagation.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.workflowengine.Workflow
import fire.workflowengine.Node
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{LongType, StructField, StructType}

import scala.beans.BeanProperty

class NodeZipWithIndex extends Node with Serializable {
  /**
   * Only the three-argument constructor overrides this name.
   */
  @BeanProperty var indexColName: String = "rowid"

  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

  def this(i: Int, nme: String, indexColName: String) {
    this(i, nme)
    this.indexColName = indexColName
  }

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)
    var str = ""
    str += "from pyspark.sql.types import LongType, StructField, StructType\n"
    str += s"""new_schema = StructType(${inputDF}.schema.fields + [StructField("${indexColName}", LongType(), True)])""" + '\n'
    str += s"zipped_rdd = ${inputDF}.rdd.zipWithIndex()" + '\n'
    str += s"""new_rdd = zipped_rdd.map(lambda r: (list(r[0]) + [r[1]]))""" + '\n'
    str += s"${outputDF}= spark.createDataFrame(new_rdd, new_schema)" + "\n"
    CodeGenerationUtil.addCode(sb, str, numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val sqlctx = jobContext.sqlctx
    // The index column goes last and is non-nullable, matching where each row's index is appended
    // below.
    val newSchema = StructType(dataFrame.schema.fields ++ Array(StructField(indexColName, LongType, false)))
    // Indices start at 0 and follow partition order, then row order within a partition, so a
    // three-row input gets 0, 1 and 2.
    val rddWithId = dataFrame.rdd.zipWithIndex
    val dfZippedWithId = jobContext.sqlctx.createDataFrame(rddWithId.map { case (row, index) => Row.fromSeq(row.toSeq ++ Array(index)) }, newSchema)
    passDataFrameToNextNodesAndExecute(jobContext, dfZippedWithId)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: fire.workflowengine.FireSchema)
  : fire.workflowengine.FireSchema = {
    // Adds an additional numeric column to the input schema.
    inputSchema.addColumn(indexColName, fire.workflowengine.FireSchema.Type.LONG, fire.workflowengine.FireSchema.MLType.NUMERIC)
    // The same schema object passed in is mutated and returned, not a copy.
    inputSchema
  }
}
