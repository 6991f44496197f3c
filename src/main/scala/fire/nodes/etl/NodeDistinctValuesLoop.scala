/*
 * Runs the downstream nodes once per distinct combination of the loop columns, each time on only
 * the input rows that hold that combination. execute collects the sorted distinct values to the
 * driver, registers the input as a temp view, and for each value builds a WHERE clause, publishes
 * a loop key/value pair through setNodeGeneratedValue, and queries the view. It then passes the
 * filtered frame on and resets the downstream executed state between passes. generatePysparkCode
 * emits a Python for-loop with the same filtering, leaving the output frame assigned inside the
 * loop body.
 */
package fire.nodes.etl

import fire.workflowengine.Workflow
import fire.workflowengine.Node
import fire.codegeneration.CodeGenerationUtil.{addCode, generateCodeForArray, getfirstinputdf, getoutputdf}
import fire.context.JobContext
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.Row
import org.slf4j.LoggerFactory

import scala.beans.BeanProperty

class NodeDistinctValuesLoop extends Node with Serializable {
  /**
   * Columns whose value combinations drive the loop; their order fixes the WHERE clause, key and
   * value order, and the sort order.
   */
  @BeanProperty var loopCols: Array[String] = Array("")
  val logger = LoggerFactory.getLogger(classOf[NodeDistinctValuesLoop])

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  /**
    * The generated loop body is indented by one extra tab
    *
    */
  override def generatePysparkCodeTabsIncrement(): Int = {
    1
  }

  /**
    * Generate Pyspark code
    *
    */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    var nTabs = numTabs;

    val firstInputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)
    // Becomes the Python list literal bound to loop_cols, which the emitted code reuses for the
    // select and the inner loop.
    val loopcolsStr = "[" + generateCodeForArray(loopCols) +  "]"

    // Import Row class.
    sb.append("from pyspark.sql import Row " + "\n")

    sb.append("loop_cols = " + loopcolsStr + "\n")
    // Get unique loop values
    sb.append("distinct_values_df = " + firstInputDF + ".select(loop_cols).distinct() \n")
    sb.append("distinct_values_count = distinct_values_df.count() \n")
    sb.append("dist_values = distinct_values_df.collect() \n")

    // Create temp table for source soure
    val tempTableName = "temp_table_" + id
    // The view name carries the node id, so each loop node in a workflow gets its own view.
    sb.append(firstInputDF + ".createOrReplaceTempView(\"" + tempTableName + "\") \n")

    // Start the loop
    sb.append("for i in range(len(dist_values)):\n")
    // nTabs tracks Python indentation: +1 for the outer for-body, +1 for the inner for-body, +1
    // inside the if/else branches.
    nTabs = nTabs + 1
    addCode(sb, "row: Row = dist_values[i]", nTabs)
    addCode(sb, "where_clause = \"\"", nTabs)
    addCode(sb, "key = \"loop_\"", nTabs)
    addCode(sb, "value = \"\"", nTabs)
    addCode(sb, "for j in range(len(loop_cols)):", nTabs)
    nTabs = nTabs + 1
    addCode(sb, "if j == 0:", nTabs)
    nTabs = nTabs + 1
    // The emitted Python builds the same clause as execute: backtick-quoted column, then IS NULL
    // for None, otherwise a double-quoted value with backslashes and quotes escaped.
    addCode(sb, "where_clause = where_clause +\" `\"+loop_cols[j].replace(\"`\", \"``\")+\"`\" + (\" IS NULL\" if row.__getitem__(j) is None else \"= \\\"\" + str(row.__getitem__(j)).replace(\"\\\\\", \"\\\\\\\\\").replace(\"\\\"\", \"\\\\\\\"\") + \"\\\"\")", nTabs)
    addCode(sb, "key = key + loop_cols[j]", nTabs)
    addCode(sb, "value = value + str(row.__getitem__(j))", nTabs)
    nTabs = nTabs - 1
    addCode(sb, "else:", nTabs)
    nTabs = nTabs + 1
    addCode(sb, "where_clause = where_clause +\" and `\"+loop_cols[j].replace(\"`\", \"``\")+\"`\" + (\" IS NULL\" if row.__getitem__(j) is None else \"= \\\"\" + str(row.__getitem__(j)).replace(\"\\\\\", \"\\\\\\\\\").replace(\"\\\"\", \"\\\\\\\"\") + \"\\\"\")", nTabs)
    addCode(sb, "key = key + loop_cols[j]", nTabs)
    addCode(sb, "value = value + str(row.__getitem__(j))", nTabs)

    nTabs = nTabs - 1
    // Back to the outer loop body, so the query and the output assignment run once per distinct
    // value.
    nTabs = nTabs - 1

    addCode(sb, "temp_df = spark.sql(\"select * from " + tempTableName + " where \"+ where_clause) ", nTabs)

    val temp = outputDF + " " + " = temp_df"
    // The output frame variable is reassigned on each iteration.
    addCode(sb, temp, nTabs)
  }

  // Escapes a value for use inside a double-quoted SQL string literal
  private def escapeSqlValue(value: Any): String = {
    // Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled
    // again; a"b becomes a\"b.
    String.valueOf(value.asInstanceOf[AnyRef]).replace("\\", "\\\\").replace("\"", "\\\"")
  }

  // Quotes a column name for use as an SQL identifier
  private def quoteIdentifier(name: String): String = {
    "`" + name.replace("`", "``") + "`"
  }

  /**
    * Execute
    *
    */
  @Override override def execute(jobContext: JobContext): Unit = {
    val distinctValuesDF = dataFrame.select(loopCols.toSeq.map(colName => col(colName)): _*).distinct()
    val distinctValuesCount = distinctValuesDF.count()
    println("Distinct Values Count : " + "===================== : " + distinctValuesCount)
    logger.info("Distinct Values Count : " + distinctValuesCount)
    // Above 3000 combinations nothing is passed downstream at all.
    if (distinctValuesCount > 3000) {
      logger.info("Distinct Values Count > 3000. Hence not executing further. This dataset if not good for the loop.")
      return
    }//if (distinctValuesCount > 3000)

    // Rows come back sorted by the loop columns in their listed order, so iterations run in that
    // order; Spark's ascending sort puts nulls first.
    var distValues = distinctValuesDF.repartition(1).orderBy(loopCols.toSeq.map(colName => col(colName)): _*).collect()
    val tempTable = "temp_table_" + id
    dataFrame.createOrReplaceTempView(tempTable)

    for (i <- 0 until distValues.length) {
      println("NodeLoop : " + "===================== : " + i)
      logger.info("Processing loop : " + i)
      val row: Row = distValues(i)
      var whereClause: String = ""
      var key: String = "loop_"
      var value: String = ""
      for (j <- 0 until loopCols.length) {
        if (j == 0) {
          // For loopCols (region, year) and row (EU, 2020), the finished clause is `region` = "EU"
          // and `year` = "2020", key is loop_region_year and value EU_2020.
          whereClause = whereClause + quoteIdentifier(loopCols(j)) + (if (row.isNullAt(j)) " IS NULL" else " = \"" + escapeSqlValue(row.get(j)) + "\"")
          key = key + loopCols(j)
          // A null in a loop column is matched with IS NULL and appears as null in the value.
          value = value + row.get(j)
        } else {
          whereClause = whereClause + " and " + quoteIdentifier(loopCols(j)) + (if (row.isNullAt(j)) " IS NULL" else " = \"" + escapeSqlValue(row.get(j)) + "\"")
          key = key + "_" + loopCols(j)
          value = value + "_" + row.get(j)
        }
      }
      setNodeGeneratedValue(jobContext, key, value)
      jobContext.workflowctx.out("Current execution: key " + key + " and value: " + value)
      logger.info("Filtering the records for the loop")
      println("Where clause in loop : " + whereClause)
      // The clause is matched against the view registered from the full input, not against
      // distinctValuesDF.
      val tempDF = jobContext.session.sql("select * from " + tempTable + " where " + whereClause)
      logger.info("Passing dataframe to the next nodes and executing them")
      passDataFrameToNextNodesAndExecute(jobContext, tempDF)
      logger.info("Clearing the executed of the next nodes for loop")

      // Clear the executed state of the next nodes before the next iteration
      if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
        return
      }
      // Downstream nodes are reset between iterations only, so after the last pass they stay
      // marked executed.
      if (i < distValues.length - 1) {
        clearExecutedOfNextNodesForLoop(jobContext)
      }
    }//for
  }
}
