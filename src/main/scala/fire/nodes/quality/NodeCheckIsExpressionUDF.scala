/*
 * Spark UDFs fold one rule's boolean result into running status and reason columns, where a null
 * or false result forces status "False" and appends a failure message to the reasons.
 */
package fire.nodes.quality

import org.apache.spark.sql.functions.udf

// Define UDF to calculate final status and reason
object NodeCheckIsExpressionUDF {
  val statusCheck = udf((x: java.lang.Boolean, current: String) => if (x != null && x) current else "False")
  val reasonCheck = udf((ruleName: String, result: java.lang.Boolean, existing: String, err: String) => {
    val failMessage = if (err != null && err.nonEmpty) s"CheckExpression: $ruleName error: $err" else s"CheckExpression: $ruleName failed"
    if (result != null && result) {
      existing
    } else {
      // Reasons join with ", ", so existing "A" plus rule r failing gives "A, CheckExpression: r
      // failed".
      if (existing != null && existing.nonEmpty) s"$existing, $failMessage" else failMessage
    }
  })
}
