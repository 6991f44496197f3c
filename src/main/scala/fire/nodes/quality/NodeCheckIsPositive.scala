/*
 * Flags rows where any configured column holds a value of zero or less, recording the result in
 * the DataqualityStatus and DataqualityReason columns. execute applies Spark UDF checks column by
 * column. It counts failing rows through a temporary index_check column, stores the counts in the
 * job context's quality summaries and passes the rows on. getOutputSchema declares the two added
 * columns.
 */
package fire.nodes.quality

import fire.context.JobContext
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._
import fire.workflowengine.{FireSchema, Node, Workflow}

import scala.beans.BeanProperty

class NodeCheckIsPositive extends Node with Serializable {

  @BeanProperty var cols: Array[String] = Array.empty[String]
  @BeanProperty var weightage: Double = 1

  val logger: Logger = Logger.getLogger(getClass)

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override override def execute(jobContext: JobContext): Unit = {

    val dataframeCols = dataFrame.columns

    val status_check = udf((x: String, currentStatus: String) => {
      if ((x != null) && x.toDouble <= 0)
        "False"
      else
        currentStatus
    })

    // Example: empty reason and column amt at -3 gives "CheckIsPositive: amt value is not
    // positive"; a later failing column qty appends ",CheckIsPositive:qty value is not positive".
    val status_check_reason = udf((colName: String, x: String, dataqualityReason: String) => {
      if ((x != null) && x.toDouble <= 0) {

        if (dataqualityReason.length != 0)
          dataqualityReason + s",CheckIsPositive:$colName value is not positive"
        else
          s"CheckIsPositive: $colName value is not positive"
      }
      else
        dataqualityReason
    })

    var tempDataframe = dataFrame
    // Both columns are added only together, so an input that already has DataqualityStatus must
    // also carry DataqualityReason.
    if (!dataframeCols.contains("DataqualityStatus")) {
      tempDataframe = tempDataframe
        .withColumn("DataqualityStatus", lit(""))
        .withColumn("DataqualityReason", lit(""))
    }
    // Starts blank on every row and ignores earlier checks' status, so only this node's failures
    // are counted.
    tempDataframe = tempDataframe.withColumn("index_check", lit(""))

    for (i <- 0 until cols.length) {
      val colName = cols(i)
      tempDataframe = tempDataframe.withColumn("temp", status_check(col(colName), col("DataqualityStatus")))
        .drop("DataqualityStatus")
        .withColumnRenamed("temp", "DataqualityStatus")
      tempDataframe = tempDataframe.withColumn("temp", status_check_reason(lit(colName), col(colName), col("DataqualityReason")))
        .drop("DataqualityReason")
        .withColumnRenamed("temp", "DataqualityReason")
      tempDataframe = tempDataframe.withColumn("temp", status_check(col(colName), col("index_check")))
        .drop("index_check")
        .withColumnRenamed("temp", "index_check")
    }

    val totalCount = tempDataframe.count()
    val isCheckCount = tempDataframe.where("index_check == False").count()
    // The passing share, e.g. 100 rows with 95 passing gives "0.95". With no rows it becomes
    // "NaN".
    val dataQualityIndex = ((totalCount - isCheckCount).toDouble / totalCount).toString

    val dataQualitySummary = new DataQualitySummary(totalCount, totalCount - isCheckCount, isCheckCount, "IsPositive", weightage, cols.mkString(","))
    jobContext.dataQualitySummary.put("NodeCheckIsPositive-" + id, dataQualitySummary)

    // Dropped so only the two quality columns reach the next nodes.
    tempDataframe = tempDataframe.drop("index_check")
    passDataFrameToNextNodesAndExecute(jobContext, tempDataframe)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    inputSchema.addColumn("DataqualityStatus", FireSchema.Type.STRING,
      FireSchema.MLType.TEXT)
    inputSchema.addColumn("DataqualityReason", FireSchema.Type.STRING,
      FireSchema.MLType.TEXT)
    inputSchema

  }

}
