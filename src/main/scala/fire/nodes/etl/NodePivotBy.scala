/*
 * Pivots the input DataFrame by grouping on the grouping columns and turning each value of the
 * pivot column into output columns, each filled by aggregating an aggregate column with the
 * operation at the same index. The work is done in two ways that share the same settings: execute
 * runs it directly on Spark, and generatePysparkCode writes equivalent PySpark text. Both build a
 * column-to-function-name map and limit the pivot to uniqueValues when that is not blank. The
 * output schema comes from the configured output fields rather than from the input.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil._
import fire.context.JobContext
import fire.workflowengine.FireSchema.Type
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty

class NodePivotBy() extends Node() with Serializable {
  @BeanProperty var groupingCols : Array[String]= Array("")
  @BeanProperty var pivotCol : String = ""
  /**
   * A comma-separated list of pivot values, split on commas without trimming, so "US, UK" gives
   * "US" and " UK".
   */
  @BeanProperty var uniqueValues : String = ""
  @BeanProperty var aggregateCols: Array[String] = Array("")
  /**
   * Paired by index with aggregateCols, and each entry's getName is used as the Spark aggregate
   * function name.
   */
  @BeanProperty var aggregateOperations: Array[AggregateFunction] = Array()
  @BeanProperty var outputColNames : Array[String] = Array("")
  @BeanProperty var outputColTypes : Array[Type] = Array()
  @BeanProperty var outputColFormats : Array[String] = Array("")

  def this(i: Int, nme: String)
  {
    this()
    id = i
    name = nme
  }
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {

    val inputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)

    val aggregateColsStr = "[" + generateCodeForArray(aggregateCols) + "]"
    val aggregateOperationsStr = "[" + generateCodeForArray(aggregateOperations.map( x => x.getName)) + "]"
    var uniqueValuesStr = "[]"
    if(uniqueValues.trim.length > 0) {
      uniqueValuesStr = "[" + generateCodeForArray(uniqueValues.split(",")) + "]"
    }
    val groupingColsStr = "[" + generateCodeForArray(groupingCols) + "]"
    // Builds a Python dict from column to operation, just as execute builds its map, so repeated
    // columns keep only their last operation.
    addCode(sb, s"agg_col_op = {}", numTabs,false)
    addCode(sb, s"aggregateCols=$aggregateColsStr", numTabs,false)
    addCode(sb, s"aggregateOperations=$aggregateOperationsStr", numTabs,false)
    addCode(sb, s"groupingCols=$groupingColsStr", numTabs,false)
    addCode(sb, s"uniqueValues=$uniqueValuesStr", numTabs,doFormat = true)
    addCode(sb, s"for i in range(len(aggregateCols)):", numTabs,false)
    addCode(sb, s"agg_col_op[aggregateCols[i]] = aggregateOperations[i]", 1,doFormat = true)
    // Both branches are written out, and the Python code chooses between them at run time from the
    // length of uniqueValues.
    addCode(sb, s"if len(uniqueValues) >= 1:", numTabs,false)
    var outDF = outputDF + "=" + inputDF + ".groupBy(groupingCols).pivot(\"" + pivotCol + "\", uniqueValues).agg(agg_col_op)"
    addCode(sb, s"$outDF", 1,false)
    addCode(sb, s"else:", numTabs,false)
    outDF = outputDF + "=" + inputDF + ".groupBy(groupingCols).pivot(\"" + pivotCol + "\").agg(agg_col_op)"
    addCode(sb, s"$outDF", 1,false)
  }

  @Override
  override def execute(jobContext: JobContext) {
    val groupCols = groupingCols.toSeq.map(c => col(c))
    val pvtCol = pivotCol
    val exprs = scala.collection.mutable.Map[String,String]()
    // The loop runs over aggregateCols, so aggregateOperations needs at least as many entries. For
    // example, ["sales","qty"] with names "sum" and "avg" gives Map(sales -> sum, qty -> avg).
    for(i <- aggregateCols.indices)
    {
      exprs(aggregateCols(i)) = aggregateOperations(i).getName
    }
    // With explicit values, Spark pivots only on those values and does not first compute the
    // distinct values of the column.
    if(uniqueValues.trim.length>0)
    {
      val result = dataFrame
        .groupBy(groupCols: _*)
        .pivot(pvtCol, uniqueValues.split(","))
        .agg(exprs.toMap)

      passDataFrameToNextNodesAndExecute(jobContext, result)
    }
    else {
      val result = dataFrame
        .groupBy(groupCols: _*)
        .pivot(pvtCol)
        .agg(exprs.toMap)

      passDataFrameToNextNodesAndExecute(jobContext, result)
    }
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // Built only from the configured output names, types and formats, and inputSchema is ignored.
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes()
    schema
  }
}
