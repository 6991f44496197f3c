/*
 * Adds one column computed by a SQL window function over the incoming DataFrame, either at run
 * time or as generated PySpark text. execute registers the frame as a temporary view, builds one
 * SELECT from the function, an optional PARTITION BY and an ORDER BY, and passes the result to the
 * next nodes. generatePysparkCode writes the matching Window spec and withColumn call.
 * getOutputSchema predicts the added column and takes its type from analyticsCol.
 */
package fire.nodes.etl

import org.apache.spark.sql.SQLContext
import fire.workflowengine._
import fire.context.JobContext
import fire.codegeneration.CodeGenerationUtil

import scala.beans.BeanProperty

/**
 * Window analytics functions
 */
class NodeWindowAnalytics() extends Node with Serializable {
  @BeanProperty var partitionByCols: String = ""
  @BeanProperty var orderByCols: String = ""
  /**
   * Only lag and lead use window_offset; every other function is applied to analyticsCol alone.
   */
  @BeanProperty var windowFunction: WindowAnalyticsFunctions = WindowAnalyticsFunctions.lead
  @BeanProperty var window_offset: Int = 1
  @BeanProperty var analyticsCol : String = ""

  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

  def this(i: Int, nme: String, partitionByCols: String, orderByCols: String, windowFunction: WindowAnalyticsFunctions) {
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
    // Each comma becomes quote-comma-quote so the list fits inside the template's quotes, e.g.
    // "a,b" gives partitionBy("a","b").
    val partitionbycols = partitionByCols.replace(",","\",\"")
    // With no order columns, the partition columns are also used for ordering.
    val orderbycols = (if (orderByCols == "") partitionByCols else orderByCols).replace(",","\",\"")
    var temp2 = ""
    if(partitionByCols != ""){
       temp2 = s"""windowSpec =Window.partitionBy("${partitionbycols}").orderBy("${orderbycols}")"""
    }
    else {
       temp2 = s"""windowSpec =Window.orderBy("${orderbycols}")"""
    }
    CodeGenerationUtil.addCode(sb,temp2,numTabs)
    // Maps the function's string form to its PySpark name; a form outside these four keys makes
    // the lookup throw NoSuchElementException.
    val pysparkFunctionNames = Map("first_value"->"first", "last_value"->"last", "lag"->"lag", "lead"->"lead")
    var temp3 = ""
    if( windowFunction.toString !="first_value" && windowFunction.toString !="last_value") {
      temp3 = s"""${outputDF}= ${inputDF}.withColumn("${windowFunction}",${pysparkFunctionNames(windowFunction.toString)}("${analyticsCol}",${window_offset}).over(windowSpec))"""
    }
    else {
      temp3 = s"""${outputDF}= ${inputDF}.withColumn("${windowFunction}",${pysparkFunctionNames(windowFunction.toString)}("${analyticsCol}").over(windowSpec))"""
    }
    CodeGenerationUtil.addCode(sb,temp3,numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val sqlContext: SQLContext = jobContext.sqlctx
    val temptable_windowanalytics: String = "temptable_windowanalytics_" + this.id

    // The view must be registered before sqlContext.sql runs, because the query reads from this
    // name, which includes this node's id.
    dataFrame.registerTempTable(temptable_windowanalytics)

    var query: String = ""

    if(this.windowFunction.getName().toLowerCase != "lag" && this.windowFunction.getName().toLowerCase != "lead") {
      query = "select * , " + this.windowFunction.getName() + "(" + quoteIdentifiers(this.analyticsCol) + ")  OVER ("
    }
    else {
      // For lag on price with offset 1 this gives "select * , lag(`price`,1)  OVER (".
      query = "select * , " + this.windowFunction.getName() + "(" + quoteIdentifiers(this.analyticsCol) + "," + window_offset +  ")  OVER ("
    }

    if (this.partitionByCols != "") {
      query = query + " " + "PARTITION BY" + " " + quoteIdentifiers(this.partitionByCols)
    }

    if (this.orderByCols != "") {
      query = query + " " + "ORDER BY" + " " + quoteIdentifiers(this.orderByCols)
    } else {
      // Without order columns, the partition columns are reused as the ORDER BY list.
      query = query + " " + "ORDER BY" + " " + quoteIdentifiers(this.partitionByCols)
    }


    query = query + " ) as " + this.windowFunction.getName.toLowerCase() + " from " + temptable_windowanalytics

    println(query)
    val result = sqlContext.sql(query)
    passDataFrameToNextNodesAndExecute(jobContext, result)
  }

  // Splits on commas, trims each name, doubles any backtick inside it and wraps it in backticks,
  // so "a, b`c" becomes "`a`, `b``c`".
  private def quoteIdentifiers(cols: String): String =
    cols.split(",").map(c => "`" + c.trim.replace("`", "``") + "`").mkString(", ")

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val colNames = inputSchema.colNames
    val colTypes = inputSchema.colTypes
    var colType = FireSchema.Type.STRING
    var found = false
    var i = 0
    // Matches analyticsCol case-insensitively and stops at the first hit; if nothing matches, the
    // new column stays STRING.
    while (!found && i < colNames.length) {
      if (colNames(i).toLowerCase == analyticsCol.toLowerCase) {
        colType = colTypes(i)
        found = true
      }
      i += 1
    }
    inputSchema.addColumn(windowFunction.getName().toLowerCase, colType, FireSchema.MLType.TEXT)
    inputSchema
  }

}
