/*
 * Adds a ranking column to the incoming DataFrame through a SQL window query at run time, or
 * writes equivalent PySpark code. execute registers the frame as a view named from the node id,
 * builds the OVER clause from the partition and order lists, and passes the query result to the
 * next nodes. getOutputSchema declares the new column as LONG and names it after the lowercased
 * function.
 */
package fire.nodes.etl

import org.apache.spark.sql.SQLContext
import fire.workflowengine._
import fire.context.JobContext
import fire.codegeneration.CodeGenerationUtil
import scala.beans.BeanProperty

/**
 * Window ranking functions
 */
class NodeWindowRanking() extends Node with Serializable {
  @BeanProperty var partitionByCols: String = ""
  @BeanProperty var orderByCols: String = ""
  @BeanProperty var windowFunction: WindowRankingFunctions = WindowRankingFunctions.ROW_NUMBER

  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

  def this(i: Int, nme: String, partitionByCols: String, orderByCols: String, windowFunction: WindowRankingFunctions) {
    this(i, nme)
    this.partitionByCols = partitionByCols
    this.orderByCols = orderByCols
    this.windowFunction = windowFunction
  }

 @Override
 override def generatePysparkCode(sb:StringBuffer, wf: Workflow, numTabs: Int) : Unit = {
    val inputDF:String = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF:String = CodeGenerationUtil.getoutputdf(wf, this)
    val temp = s"""from pyspark.sql.functions import *\nfrom  pyspark.sql import Window"""
    CodeGenerationUtil.addCode(sb,temp,numTabs)
    // The outer quotes are added here rather than in the template, so an empty partition list
    // yields an empty partitionBy() call.
    val partitionbycols = if (partitionByCols == "") "" else "\"" + partitionByCols.replace(",","\",\"") + "\""
    val orderbycols = if (orderByCols == "") partitionbycols else "\"" + orderByCols.replace(",","\",\"") + "\""
    val temp2 = s"""windowSpec =Window.partitionBy(${partitionbycols}).orderBy(${orderbycols})"""
    CodeGenerationUtil.addCode(sb,temp2,numTabs)
    // The PySpark function is the enum's string form lowercased and called with no arguments over
    // windowSpec.
    val temp3 = s"""${outputDF}= ${inputDF}.withColumn("${windowFunction}",${windowFunction.toString().toLowerCase}().over(windowSpec))"""
    CodeGenerationUtil.addCode(sb,temp3,numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val sqlContext: SQLContext = jobContext.sqlctx
    val temptable_windowranking: String = "temptable_windowranking_" + this.id

    dataFrame.registerTempTable(temptable_windowranking)
    // Ranking functions take no argument, so only the OVER clause changes from one setting to
    // another.
    var query: String = "select * , " + this.windowFunction.getName() + "()" + " " + " OVER ("

    if (this.partitionByCols != "") {
      query = query + " " + "PARTITION BY" + " " + quoteIdentifiers(this.partitionByCols)
    }

    if (this.orderByCols != "") {
      query = query + " " + "ORDER BY" + " " + quoteIdentifiers(this.orderByCols)
    } else {
      // With no order columns, the partition columns become the ORDER BY list.
      query = query + " " + "ORDER BY" + " " + quoteIdentifiers(this.partitionByCols)
    }

    query = query + " ) as " + this.windowFunction.getName.toLowerCase + " from " + temptable_windowranking

    val result = sqlContext.sql(query)
    passDataFrameToNextNodesAndExecute(jobContext, result)
  }

  // Each comma-separated name is trimmed, has its backticks doubled and is wrapped in backticks,
  // e.g. "a, b" becomes "`a`, `b`".
  private def quoteIdentifiers(cols: String): String =
    cols.split(",").map(c => "`" + c.trim.replace("`", "``") + "`").mkString(", ")

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // The added column is LONG whatever the function or input columns, and its name matches the
    // lowercased alias used in the SQL query.
    inputSchema.addColumn(windowFunction.getName().toLowerCase, FireSchema.Type.LONG, FireSchema.MLType.NUMERIC)
    inputSchema
  }

}
