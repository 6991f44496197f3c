/*
 * Runs a SQL GROUP BY ROLLUP over the incoming DataFrame and forwards the result to the next
 * nodes. execute registers the frame as a temp table named after the node id, then builds the
 * query text from the grouping columns and from aggregate columns paired by index with their
 * operations. getOutputSchema works out the matching shape on the supplied schema object: grouping
 * columns, then one DOUBLE column per aggregate.
 */
package fire.nodes.etl

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}

import scala.beans.BeanProperty

class NodeRollup extends Node with Serializable {

  @BeanProperty var rollupCols: Array[String] = Array("")
  @BeanProperty var aggregateCols: Array[String] = Array("")
  /**
   * Must be as long as aggregateCols, because execute pairs the two arrays position by position.
   */
  @BeanProperty var aggregateOperations: Array[AggregateFunction] = Array[AggregateFunction]()

  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

   def this(i: Int, nme: String, groupingCol: Array[String], aggregateCol: Array[String],aggregateOperation: Array[AggregateFunction]) {
    this(i, nme)
    this.rollupCols = groupingCol
    this.aggregateCols = aggregateCol
    this.aggregateOperations = aggregateOperation
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    val sqlContext = jobContext.session().sqlContext
    // The id suffix lets nodes in one session register their temp tables under different names.
    val tempTable = "tempTable_" + id

    this.dataFrame.registerTempTable(tempTable)

    // Each aggregate column pairs with the operation at the same index.
    if (aggregateCols.length != aggregateOperations.length)
      throw new IllegalArgumentException("NodeRollup: number of aggregate columns (" + aggregateCols.length +
        ") does not match number of aggregate operations (" + aggregateOperations.length + ")")

    // The SELECT list and the FROM/ROLLUP clause are built side by side; with rollupCols a,b,
    // aggregateCols x and operation sum, the query is: select `a` ,`b` ,`sum`(`x`) as `sum_x` from
    // tempTable_7 GROUP BY ROLLUP (`a` ,`b`).
    var query1 = "select "
    var query2 = " from " + tempTable + " GROUP BY ROLLUP ("
    for (i <- 0 until rollupCols.length) {
      // A separator follows every grouping column except the last, which instead closes the ROLLUP
      // parenthesis.
      if (i != rollupCols.length - 1) {
        query2 += quoteIdentifier(rollupCols(i)) + " ,"
        query1 += quoteIdentifier(rollupCols(i)) + " ,"
      } else {
        query2 += quoteIdentifier(rollupCols(i)) + ")"
        query1 += quoteIdentifier(rollupCols(i))
      }
    }
    for (i <- 0 until aggregateCols.length) {
      // The alias joins the trimmed operation name and the trimmed column name with an underscore,
      // such as sum_x.
      query1 += " ," + quoteIdentifier(aggregateOperations(i).getName) + "(" + quoteIdentifier(aggregateCols(i)) + ")" + " as " + quoteIdentifier(aggregateOperations(i).getName.trim + "_" + aggregateCols(i).trim)
    }
    val query: String = query1 + query2
    val result = sqlContext.sql(query)
    passDataFrameToNextNodesAndExecute(jobContext, result)
  }

  /**
   * Trims the name, doubles any backtick inside it and wraps the result in backticks, so " my`col"
   * becomes `my``col`.
   */
  private def quoteIdentifier(name: String): String =
    "`" + name.trim.replace("`", "``") + "`"

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // Keep only the rollup columns, then add one column per aggregate
    val colNames = inputSchema.getColNames
    val colTypes = inputSchema.getColTypes
    // Changes the passed schema object in place and returns that same object.
    for (i <- 0 until colNames.length) {
      if (!rollupCols.contains(colNames(i).trim)) {
        inputSchema.removeColumn(colNames(i).trim)
      }
    }
    for (i <- 0 until aggregateCols.length) {
      // Each aggregate column is declared as DOUBLE, whatever type the operation actually returns.
      inputSchema.addColumn(s"${aggregateOperations(i).getName}_${aggregateCols(i)}", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    }

    inputSchema
  }
}
