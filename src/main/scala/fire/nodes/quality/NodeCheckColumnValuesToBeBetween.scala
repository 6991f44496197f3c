/*
 * Flags rows whose numeric values fall outside per-column ranges and records how many rows failed.
 * execute adds the DataqualityStatus and DataqualityReason columns if they are missing, then runs
 * two UDFs for each entry of cols. For rows whose value lies outside [Min(i), Max(i)], the UDFs
 * set the status to "False" and append a reason. A scratch index_check column gives this node its
 * own failed count, which goes into jobContext.dataQualitySummary before the frame is passed on.
 */
package fire.nodes.quality

import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._
import fire.context.JobContext

import scala.beans.BeanProperty

class NodeCheckColumnValuesToBeBetween extends Node with Serializable {
  /**
   * cols, Min and Max are parallel arrays, with Min(i) and Max(i) as decimal strings bounding
   * cols(i); Min and Max must each be at least as long as cols.
   */
  @BeanProperty var cols: Array[String] = Array[String]()
  @BeanProperty var Min: Array[String] = Array[String]()
  @BeanProperty var Max : Array[String] = Array[String]()
  @BeanProperty var weightage : Double = 1.0
  val logger = Logger.getLogger(getClass)
  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val dataframeCols = dataFrame.columns
    val statusCheck = udf((x: String, currentStatus: String, minValue: Double, maxValue: Double) => if (x == null || x == "") currentStatus else if (((x.toDouble < minValue) || (x.toDouble > maxValue)) ) "False" else currentStatus)
    // For colName age, bounds 10 and 20 and value 25, an empty reason becomes
    // "CheckColumnValuesToBeBetween: age value is not between 10.0 and 20.0"; a non-empty reason
    // gets this text appended after a comma.
    val statusCheckReason = udf((colName: String, x: String, dataqualityReason: String, minValue: Double, maxValue: Double) => if (x == null || x == "") dataqualityReason else if (((x.toDouble < minValue) || (x.toDouble > maxValue)) ) if(dataqualityReason.length!=0) dataqualityReason+", CheckColumnValuesToBeBetween: "+colName+" value is not between "+ minValue+" and "+maxValue else "CheckColumnValuesToBeBetween: "+colName+" value is not between "+ minValue+" and "+maxValue else dataqualityReason)
    var tempDataframe = dataFrame
    // Only the status column is tested because both columns are created together; values from an
    // earlier quality node are kept and extended.
    if(!dataframeCols.contains("DataqualityStatus")){
      tempDataframe = tempDataframe.withColumn("DataqualityStatus",lit(""))
      tempDataframe = tempDataframe.withColumn("DataqualityReason",lit(""))
    }

    // per-row flag used to count the rows failing any range check
    tempDataframe=tempDataframe.withColumn("index_check",lit(""))

    for(i<-0 until cols.length){
      val colName = cols(i)
      val minValue = Min(i)
      val maxValue = Max(i)
      // Each UDF result goes to temp, which then replaces the old column through drop and rename.
      tempDataframe = tempDataframe.withColumn("temp", statusCheck(col(colName),col("DataqualityStatus"),lit(minValue.toDouble),lit(maxValue.toDouble))).drop("DataqualityStatus").withColumnRenamed("temp", "DataqualityStatus")
      tempDataframe = tempDataframe.withColumn("temp", statusCheckReason(lit(colName),col(colName),col("DataqualityReason"),lit(minValue.toDouble),lit(maxValue.toDouble))).drop("DataqualityReason").withColumnRenamed("temp", "DataqualityReason")
      tempDataframe = tempDataframe.withColumn("temp", statusCheck(col(colName),col("index_check"),lit(minValue.toDouble),lit(maxValue.toDouble))).drop("index_check").withColumnRenamed("temp", "index_check")
    }
    val totalCount = tempDataframe.count()
    // A row that fails in several columns is still counted once, and passed is total minus failed.
    val isCheckCount =tempDataframe.where("index_check == False").count()
    var isCheckPercentage = ((totalCount-isCheckCount).toDouble/totalCount).toString
    val dataQualitySummary = new DataQualitySummary(totalCount, totalCount-isCheckCount , isCheckCount, "CheckColumnValuesToBeBetween", weightage,cols.mkString(","))
    // The key includes id, so several nodes of this kind keep separate summaries.
    jobContext.dataQualitySummary.put("NodeCheckColumnValuesToBeBetween-"+id, dataQualitySummary)
    tempDataframe = tempDataframe.drop("index_check")
    passDataFrameToNextNodesAndExecute(jobContext,tempDataframe)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    inputSchema.addColumn("DataqualityStatus",FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema.addColumn("DataqualityReason",FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    inputSchema
  }
}
