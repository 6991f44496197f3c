/*
 * Evaluates named SQL boolean expressions on every row, folds each rule's result into shared
 * DataqualityStatus and DataqualityReason columns, and records how many rows failed. For each
 * rule, execute adds temporary result and error columns, merges them through statusCheck and
 * reasonCheck, then drops them. Rows are counted once all rules are applied, and the DataFrame
 * goes on with the two status columns.
 */
package fire.nodes.quality

import fire.context.JobContext
import fire.workflowengine.Node
import fire.workflowengine.Workflow
import fire.workflowengine.FireSchema
import fire.workflowengine.FireSchema.Type
import fire.workflowengine.FireSchema.MLType
import org.apache.spark.sql.functions._
import fire.nodes.quality.NodeCheckIsExpressionUDF._
import org.apache.log4j.Logger

import scala.beans.BeanProperty

class NodeCheckIsExpression extends Node with Serializable {
  @BeanProperty var expressionNames: Array[String] = Array.empty[String]
  @BeanProperty var expressions: Array[String] = Array.empty[String]
  @BeanProperty var weightage: Double = 1.0
  val logger: Logger = Logger.getLogger(getClass)
  val ERROR_MSG_MAX_LEN = 200

  override def execute(jobContext: JobContext): Unit = {
    if (this.expressionNames.length != this.expressions.length) {
      throw new IllegalArgumentException("expressionNames and expressions must be equal length")
    }
    if (this.expressions.isEmpty) throw new IllegalArgumentException("No expressions provided")

    var tempDF = this.dataFrame
    // Only the status column is tested; when an upstream check already added it, both columns are
    // kept so several check nodes add to the same row results.
    if (!tempDF.columns.contains("DataqualityStatus")) {
      tempDF = tempDF.withColumn("DataqualityStatus", lit(""))
        .withColumn("DataqualityReason", lit(""))
    }

    // row status for this node's rules only, used for the summary counts
    tempDF = tempDF.withColumn("index_check", lit(""))
    for (i <- this.expressions.indices) {
      val ruleName  = this.expressionNames(i)
      val exprStr   = this.expressions(i)
      val ruleCol   = s"expr_ok_$i"
      val errCol    = s"expr_err_$i"
      var parseError = ""

      // withColumn resolves the expression at once, so a syntax error or unknown column is caught
      // here; the rule then counts as false on every row and carries its message, which is cut to
      // 200 characters plus "..." when longer.
      try {
        tempDF = tempDF
          .withColumn(ruleCol, expr(exprStr).cast("boolean"))
          .withColumn(errCol, lit(""))
      } catch {
        case ex: Exception =>
          parseError = Option(ex.getMessage).getOrElse("parse error")

          if (parseError.length > ERROR_MSG_MAX_LEN)
            parseError = parseError.substring(0, ERROR_MSG_MAX_LEN) + "..."

          logger.error(s"Expression failed: $ruleName : $parseError")

          tempDF = tempDF
            .withColumn(ruleCol, lit(false))
            .withColumn(errCol, lit(parseError))
      }

      tempDF = tempDF.withColumn("DataqualityStatus",
        statusCheck(col(ruleCol), col("DataqualityStatus")))
      tempDF = tempDF.withColumn("DataqualityReason",
        reasonCheck(lit(ruleName), col(ruleCol), col("DataqualityReason"), col(errCol)))
      tempDF = tempDF.withColumn("index_check",
        statusCheck(col(ruleCol), col("index_check")))

      // Dropping the per-rule columns keeps the output to the columns getOutputSchema declares.
      tempDF = tempDF.drop(ruleCol).drop(errCol)
    }

    val total: Long   = tempDF.count()
    val invalid: Long = tempDF.where("index_check == 'False'").count()

    val summary = new DataQualitySummary(total, total - invalid, invalid, "CheckIsExpression", weightage, expressionNames.mkString(","))
    // Appending the node id keeps separate summaries for several expression checks in one job; the
    // reason lists the rule names, e.g. "ageCheck,emailCheck".
    jobContext.dataQualitySummary.put("NodeCheckIsExpression-" + this.id, summary)

    tempDF = tempDF.drop("index_check")
    this.passDataFrameToNextNodesAndExecute(jobContext, tempDF)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    inputSchema.addColumn("DataqualityStatus", Type.STRING, MLType.TEXT)
    inputSchema.addColumn("DataqualityReason", Type.STRING, MLType.TEXT)
    inputSchema
  }
}
