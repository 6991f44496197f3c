/*
 * Appends one ranking column per entry in windowFunctions, each built as a Spark SQL SELECT item
 * with its own OVER clause. `execute` runs that query on the incoming DataFrame and passes the
 * result on. `generatePysparkCode` writes PySpark that registers a view and runs the same query
 * through spark.sql. Entries of the partition, order, function and output arrays are matched by
 * index, and `getOutputSchema` adds each output column as a LONG numeric column.
 */
package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil._
import fire.workflowengine.{FireSchema, Node, Workflow}
import fire.context.JobContext

import scala.beans.BeanProperty

class NodeMultiWindowRanking extends Node with Serializable {

  /**
   * An empty string means no PARTITION BY; each array must be at least windowFunctions.length
   * long, since all are indexed by the same i.
   */
  @BeanProperty var partitionByCols: Array[String] = Array("")
  /** Order by column Name */
  @BeanProperty var orderByCols: Array[String] = Array("")
  /** Window ranking functions */
  @BeanProperty var windowFunctions: Array[WindowRankingFunctions] = Array(WindowRankingFunctions.ROW_NUMBER)
  /** Target Column Name*/
  @BeanProperty var outPutColumns: Array[String] = Array("")

  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

 /**
   * Generate spark code without using FIRE libraries.
   */

   override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)
    val temptable_windowranking = "temptable_windowranking_" + id.toString()
    // The emitted view name is suffixed with the node id, e.g. temptable_windowranking_5.
    var temp = inputDF + ".createOrReplaceTempView(\"" + temptable_windowranking + "\") \n"
    var query = "select * "
    for (i <- 0 until windowFunctions.length) {
       // Ranking functions take no argument, hence the empty parentheses.
       query = query + ", " + windowFunctions(i).getName() + "()  OVER (";
      if(partitionByCols(i) != "")
        query = query + " PARTITION BY " + partitionByCols(i)
      if (orderByCols(i) != "")
        query = query + " ORDER BY " + orderByCols(i)
      else
        query = query  + " ORDER BY " + partitionByCols(i)
      query = query + " ) as " + outPutColumns(i)
    }
    query = query + " from " + temptable_windowranking
    // Emits a line such as out=spark.sql("select * , ... from temptable_windowranking_5").
    temp = temp + outputDF + "=spark.sql(\"" + query + "\") \n"
    addCode(sb, temp, numTabs)
  }

  @Override override def execute(jobContext: JobContext): Unit = {
 /** Spark Code Starts Here **/
   val sqlContext = jobContext.sqlctx
  /** Spark SQL Query Start **/
   dataFrame.registerTempTable("temptable_windowranking")
   var query = "select * "
   for (i <- 0 until windowFunctions.length) {
     query = query + ", " + windowFunctions(i).getName() + "()  OVER (";
    if(partitionByCols(i) != "")
      query = query + " PARTITION BY " + partitionByCols(i)
     if (orderByCols(i) != "")
       query = query + " ORDER BY " + orderByCols(i)
     else
       // Without an order column, the rows are ordered by the partition column instead.
       query = query  + " ORDER BY " + partitionByCols(i)
     query = query + " ) as " + outPutColumns(i)
   }
   query = query + " from temptable_windowranking"
   println(query)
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
    for (i <- 0 until windowFunctions.length) {
      // Rejects a blank output name and reports its 1-based position, e.g. a blank second entry
      // gives "Please mention column name for: 2".
      if(outPutColumns(i).size<=0) throw new Exception("Please mention column name for: "+(i+1) )
      // Every rank column is added as LONG to the same schema object, which is returned.
      inputSchema.addColumn(outPutColumns(i), FireSchema.Type.LONG, FireSchema.MLType.NUMERIC)
    }
    inputSchema
  }
}
