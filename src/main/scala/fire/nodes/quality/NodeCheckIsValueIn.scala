/*
 * Checks, row by row, that each listed column's value is among a space-separated set of allowed
 * values. Failing rows get "False" in DataqualityStatus and a reason appended to
 * DataqualityReason. Column i is checked against values(i). A helper index_check column marks only
 * this node's failures, apart from earlier status. Its counts give the pass ratio stored in the
 * job context, and it is dropped before the frame is passed on.
 */
package fire.nodes.quality

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty

/**
 * Used to check the value of the column in a list of allowed values
 */
class NodeCheckIsValueIn() extends Node with Serializable {

  // Columns whose values are checked against the allowed values
  @BeanProperty var cols: Array[String] = Array[String]()
  // Space separated allowed values, one entry per column
  @BeanProperty var values: Array[String] = Array[String]()
  /**
   * Passed unchanged into the DataQualitySummary stored for this node.
   */
  @BeanProperty var weightage: Double = 1.0

  val logger: Logger = Logger.getLogger(getClass)

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    // Initializations
    val dataframeCols = dataFrame.columns

    // Implementation
    val statusCheck = udf((x: String, currentStatus: String, value: String) => {
      // Split on single spaces: "A B" allows "A" and "B", so "C" fails; a null cell also fails.
      val valuesArray = value.split(" ")
      if (!valuesArray.contains(x))
        "False"
      else
        currentStatus
    })

    val statusCheckReason = udf((colName: String, x: String, dataqualityReason: String, value: String) => {
      val valuesArray = value.split(" ")
      if (!valuesArray.contains(x)) {
        // A comma is added only after an existing reason: an empty reason yields "CheckIsValueIn:
        // city value is not in the provided list".
        if (dataqualityReason.length != 0)
          dataqualityReason + ",CheckIsValueIn: " + colName + " value is not in the provided list"
        else
          "CheckIsValueIn: " + colName + " value is not in the provided list"
      }
      else
        dataqualityReason
    })

    // Check if dataqualityStatus and dataqualityReason with default values needs to be added
    var tempDataframe = dataFrame
    // Both columns are added only when status is missing, so status and reasons from an earlier
    // check carry over and accumulate.
    if (!dataframeCols.contains("DataqualityStatus")) {
      tempDataframe = tempDataframe.withColumn("DataqualityStatus", lit(""))
        .withColumn("DataqualityReason", lit(""))
    }

    // Starts empty so that it turns "False" only from this node's failures.
    tempDataframe = tempDataframe.withColumn("index_check", lit(""))

    // Status check individually for each col
    for (i <- 0 until cols.length) {
      val colName = cols(i)
      // values needs at least as many entries as cols.
      val value = values(i)
      // The result is built in temp and renamed, so it replaces the column it was computed from.
      tempDataframe = tempDataframe.withColumn("temp", statusCheck(col(colName), col("DataqualityStatus"), lit(value)))
        .drop("DataqualityStatus").withColumnRenamed("temp", "DataqualityStatus")
      tempDataframe = tempDataframe.withColumn("temp", statusCheckReason(lit(colName), col(colName), col("DataqualityReason"), lit(value)))
        .drop("DataqualityReason").withColumnRenamed("temp", "DataqualityReason")
      tempDataframe = tempDataframe.withColumn("temp", statusCheck(col(colName), col("index_check"), lit(value)))
        .drop("index_check").withColumnRenamed("temp", "index_check")
    }

    // Data Quality score calculation
    val totalCount = tempDataframe.count()
    val isCheckCount = tempDataframe.where("index_check == False").count()
    // With 10 rows and 3 failing the score is "0.7"; an empty frame gives 0/0, which is "NaN".
    val dataQualityScore = ((totalCount - isCheckCount).toDouble / totalCount).toString

    // Storing the metadata in jobContext
    val dataQualitySummary = new DataQualitySummary(totalCount, totalCount - isCheckCount, isCheckCount, "IsValueIn", weightage, cols.mkString(","))
    // Keyed by node id, so a node writes a single entry.
    jobContext.dataQualitySummary.put("NodeCheckIsValueIn-" + id, dataQualitySummary)

    // Final result
    tempDataframe = tempDataframe.drop("index_check")
    passDataFrameToNextNodesAndExecute(jobContext, tempDataframe)
  }

  /**
   * Declares the two quality columns that execute adds; index_check is dropped there, so it is not
   * listed.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // Adding columns to schema
    inputSchema.addColumn("DataqualityStatus", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema.addColumn("DataqualityReason", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema
  }
}
