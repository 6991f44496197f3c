/*
 * Marks each row of the input frame as failing when any configured column is null or an empty
 * string. Failing rows get "False" in DataqualityStatus and a reason appended to
 * DataqualityReason. The node then counts the failing rows and stores a DataQualitySummary in the
 * job context, keyed by the node id, before passing the frame to the next nodes.
 */
package fire.nodes.quality

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.{col, lit, udf}

import scala.beans.BeanProperty

class NodeCheckIsNotNull() extends Node with Serializable {
  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm

  }
  @BeanProperty var cols: Array[String] = Array[String]()
  @BeanProperty var weightage: Double = 1.0

  val logger: Logger = Logger.getLogger(getClass)
  @Override
  override def execute(jobContext: JobContext): Unit = {
    val dataframeCols = this.dataFrame.columns
    // Returns "False" on a null or empty value and otherwise keeps the incoming status, so a
    // failure is never overwritten by a later column.
    val status_check = udf((x: String, currentStatus: String) => {
      if (x == null || x == "") "False" else currentStatus
    })

    var status_check_reason = udf((colName: String, x: String, dataqualityReason: String) => {
      if (x == null || x == "") {
        // Reasons are comma-joined; nulls in a and b give "CheckIsNotNull: a is
        // null,CheckIsNotNull: b is null".
        if (dataqualityReason.length != 0) dataqualityReason.concat(",").concat("CheckIsNotNull: ").concat(colName).concat(" is null")
        else ("CheckIsNotNull: ").concat(colName).concat(" is null")
      } else dataqualityReason
    })
    var tempDataframe = dataFrame
    // Only when no status column exists are both columns created empty, so values from earlier
    // checks are kept.
    if (!dataframeCols.contains("DataqualityStatus")) {
      tempDataframe = tempDataframe.withColumn("DataqualityStatus", lit(""))
        .withColumn("DataqualityReason",  lit(""))
    }
    // per-row marker: becomes "False" once any checked column is null or empty
    tempDataframe = tempDataframe.withColumn("index_check", lit(""))
    cols.foreach(colName => {
      tempDataframe = tempDataframe.withColumn("temp", status_check(col(colName), col("DataqualityStatus")))
        .drop("DataqualityStatus")
        .withColumnRenamed("temp", "DataqualityStatus")
      tempDataframe = tempDataframe.withColumn("temp", status_check_reason(lit(colName),col(colName), col("DataqualityReason")))
        .drop("DataqualityReason")
        .withColumnRenamed("temp", "DataqualityReason")
      tempDataframe = tempDataframe.withColumn("temp", status_check(col(colName), col("index_check")))
        .drop("index_check")
        .withColumnRenamed("temp", "index_check")
    })

    val totalCount = tempDataframe.count()
    // Index_check holds either "False" or "", so this counts the failing rows.
    val isNotNullCheckCount = tempDataframe.where("index_check == False").count()
    // Share of passing rows: 10 rows with 2 failing give "0.8"; an empty frame gives NaN.
    val dataQualityObservation: String = ((totalCount - isNotNullCheckCount).toDouble/totalCount).toString
    var dataQualitySummary = new DataQualitySummary(totalCount, (totalCount - isNotNullCheckCount), isNotNullCheckCount, "IsNotNull", weightage, cols.mkString(","))
    jobContext.dataQualitySummary.put("NodeCheckIsNotNull" + "-" + this.id, dataQualitySummary)
    // The marker column is dropped, so the output matches getOutputSchema.
    tempDataframe = tempDataframe.drop("index_check")
    passDataFrameToNextNodesAndExecute(jobContext, tempDataframe)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    inputSchema.addColumn("DataqualityStatus", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema.addColumn("DataqualityReason", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema
  }
}
