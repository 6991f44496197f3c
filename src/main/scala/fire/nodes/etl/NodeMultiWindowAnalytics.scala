/*
 * Adds one window-function column per configured entry to a DataFrame. `execute` does this by
 * running a Spark SQL query, and `generatePysparkCode` emits equivalent PySpark code. The
 * partition, order, function, source and target arrays are read in parallel by the same index, so
 * entry i of each array describes one output column. `getOutputSchema` appends those columns to
 * the incoming schema, using each source column's type.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil._
import fire.workflowengine.{FireSchema, Node, Workflow}
import fire.context.JobContext

import scala.beans.BeanProperty

class NodeMultiWindowAnalytics() extends Node() with Serializable {

  /**
   * Partition column per window; an empty string means no PARTITION BY clause. Every array here is
   * indexed by the same i as windowFunctions, so each must be at least that long or the lookup
   * throws.
   */
  @BeanProperty var partitionByCols: Array[String] = Array("")
  /** Order by column Name */
  @BeanProperty var orderByCols: Array[String] = Array("")
  /** Analytics function class */
  @BeanProperty var windowFunctions: Array[WindowAnalyticsFunctions] = Array(WindowAnalyticsFunctions.lead)
  /** Source Column Name*/
  @BeanProperty var analyticsCols: Array[String] = Array("")
  /** Target Column Name*/
  @BeanProperty var outPutColumns: Array[String] = Array("")

  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

	@Override override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)
    var temp = "from pyspark.sql.functions import *\nfrom  pyspark.sql import Window"
    addCode(sb, temp, numTabs)

    // Maps the enum's toString to the PySpark function name; a function missing from this map
    // makes the lookup throw NoSuchElementException.
    val pysparkFunctionNames = Map("first_value" -> "first","last_value"->"last", "lag"->"lag", "lead"->"lead")
    temp = outputDF + "= " + inputDF
    for (i <- 0 until windowFunctions.length){
      // With no order column the partition column doubles as the ordering, e.g. partition "dept"
      // and order "" gives Window.partitionBy("dept").orderBy("dept").
      var win = "Window.partitionBy(" + (if (partitionByCols(i) != "") "\"" + partitionByCols(i) + "\"" else "") + ")"
      if (orderByCols(i) != "")
        win += ".orderBy(\"" + orderByCols(i) + "\")"
      else if (partitionByCols(i) != "")
        win += ".orderBy(\"" + partitionByCols(i) + "\")"
      temp +=".withColumn(\"" + outPutColumns(i) +
          "\"," +pysparkFunctionNames(windowFunctions(i).toString)+"(\""+ analyticsCols(i)+"\").over(" + win + "))"
    }
    addCode(sb, temp, numTabs)
  }
  
  @Override override def execute(jobContext: JobContext): Unit = {
    val sqlContext = jobContext.sqlctx
    val temp_windowanalytics = "temptable_windowanalytics_" + id.toString()
    // The temp table name carries the node id, so nodes with different ids register distinct
    // names.
    dataFrame.registerTempTable(temp_windowanalytics)
    var query = "select * "
    for (i <- 0 until windowFunctions.length) {
      query = query + "  , " + windowFunctions(i).getName() + "(" + analyticsCols(i) + ")  OVER (";
      if(partitionByCols(i) != "")
          query = query + " PARTITION BY " + partitionByCols(i)
      if (orderByCols(i) != "")
          query = query + " ORDER BY " + orderByCols(i)
      else
          query = query  + " ORDER BY " + partitionByCols(i)
          // Despite its indentation this line runs for every entry, closing the OVER clause and
          // naming the column, e.g. a function whose getName() is lead gives ", lead(salary) OVER
          // ( PARTITION BY dept ORDER BY hire ) as next_sal".
          query = query + " ) as " + outPutColumns(i)
    }
    query = query + " from " + temp_windowanalytics

    println(query)

 /** Spark Code Starts Here **/
 val result = sqlContext.sql(query)
 passDataFrameToNextNodesAndExecute(jobContext, result)
 }

  /**
   * This function allows to configure output schema based on user input
   * Any Node that makes changes to incoming schema, should override this.
   * @param workflow Of type Workflow; to access Constant/global values
   *
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val colNames = inputSchema.colNames.toList
    val colTypes = inputSchema.colTypes.toList
    val mapping = (colNames zip colTypes).toMap
    // Only the target and source arrays are compared here; the length of windowFunctions is not
    // checked.
    if(!(outPutColumns.length.equals(analyticsCols.length)))
        throw new Exception(s"There is a mismatch in the number of outputColumns & analyticsCols")
    for (i <- 0 to analyticsCols.length - 1) {
          // The new column takes the source column's type, falling back to STRING when the source
          // is not in the input schema; the schema object is changed in place and returned.
          inputSchema.addColumn(outPutColumns(i), mapping.get(analyticsCols(i)).getOrElse(FireSchema.Type.STRING), FireSchema.MLType.TEXT)
    }
    inputSchema
  }
}
