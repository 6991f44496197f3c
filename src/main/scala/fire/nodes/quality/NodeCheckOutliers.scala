/*
 * Flags outliers in each configured numeric column. For each column it computes the quantiles at
 * the configured lower and upper probabilities, then sets fences at Q1 − 1.5·IQR and Q3 + 1.5·IQR,
 * counts the rows outside them, and reports Success or Failure per column to the workflow context.
 * A second pass uses those fences to fold each out-of-range value into the DataqualityStatus and
 * DataqualityReason columns and to record a per-node summary. The fences are kept in buffers in
 * the same order as inputCols, so the second pass needs the first to have finished.
 */
package fire.nodes.quality

import fire.context.JobContext
import fire.workflowengine.Node
import fire.workflowengine.Workflow
import fire.workflowengine.FireSchema
import fire.output.OutputDataQuality
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.functions.when
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.functions.udf

import scala.collection.mutable.ListBuffer
import scala.beans.BeanProperty

/**
 * Node that checks the given numeric columns for outliers using the interquartile range
 * and marks the rows lying outside it
 */
class NodeCheckOutliers() extends Node with Serializable {

  /**
   * Sets the node id and name through the no-argument constructor.
   */
  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }
  
  @BeanProperty var inputCols:Array[String] = Array()
  /**
   * Read by the same index as inputCols, so this array and upperQuantiles need at least as many
   * entries as inputCols, each a probability that parses as a Double.
   */
  @BeanProperty var lowerQuantiles = Array[String]()
  @BeanProperty var upperQuantiles:Array[String] = Array[String]()
  /**
   * Carried unchanged into the DataQualitySummary for this node.
   */
  @BeanProperty var weightage:Double = 1.0

  val logger = Logger.getLogger(getClass)

  @Override
  override def execute(jobContext: JobContext) = {
    var columnNames=new ListBuffer[String]()
    var resultStatus=new ListBuffer[String]()
    var resultStatusMessage=new ListBuffer[String]()
    var lowerQuantilesValues= new ListBuffer[Double]()
    var upperQuantilesValues= new ListBuffer[Double]()
    val sqlctx=jobContext.sqlctx
    for(i<-0 to inputCols.length-1) {
      val colName=inputCols(i)
      val lowerQuantile=lowerQuantiles(i).toDouble
      val upperQuantile=upperQuantiles(i).toDouble

      // A relative error of 0.0 makes Spark compute exact quantiles rather than approximate ones.
      val quantiles = dataFrame.stat.approxQuantile(colName, Array(lowerQuantile, upperQuantile), 0.0)
      val Q1 = quantiles(0)
      val Q3 = quantiles(1)
      val IQR = Q3 - Q1

      // With Q1 = 10 and Q3 = 20, IQR is 10, so values below -5.0 or above 35.0 count as outliers.
      val lowerRange = Q1 - 1.5 * IQR
      val upperRange = Q3 + 1.5 * IQR
      val outlierColname="is_" + colName + "_outlier"
      // A null value makes the comparison null, which `when` treats as false, so null rows get
      // "NO". This frame is used only for counting and is not passed on.
      val resultDF =dataFrame.withColumn(outlierColname, when(col(colName) < lowerRange || col(colName) > upperRange, "YES").otherwise("NO"))
      val outliersCount = resultDF.filter(outlierColname+" == \"YES\"").count()
      val rowCount=resultDF.count()
      val rowCountInRange=rowCount-outliersCount
      columnNames.append(colName)
      lowerQuantilesValues.append(lowerRange)
      upperQuantilesValues.append(upperRange)
      if (outliersCount == 0) {
        resultStatus.append("Success")
        resultStatusMessage.append("No outliers found in "+colName+".")
      } else {
        resultStatus.append("Failure")
        resultStatusMessage.append("Outlier Detected for "+colName+". And number of rows: "+rowCount+
          ",number of outlier rows: "+outliersCount+". "+"lower quartile is "
          +lowerRange+" and upper quartile is "+upperRange+".")
      }
    }
    val outputDataQuality=new OutputDataQuality()
    outputDataQuality.ruleId="1"
    outputDataQuality.ruleName="CheckOutliers"
    outputDataQuality.colNames=columnNames.toArray
    outputDataQuality.resultStatus=resultStatus.toArray
    outputDataQuality.resultStatusMessage=resultStatusMessage.toArray
    // The per-column report is sent before any monitoring columns are added.
    jobContext.workflowctx.outputDataQuality(this,outputDataQuality)
    
    /**
     * Data Quality Monitoring
     */
     val dataframeCols = dataFrame.columns
     // Missing values keep the current status; values outside the range mark the row as "False"
     val status_check = udf((x: String, currentStatus:String,lowerQuantilesValue: Double,upperQuantilesValue: Double) => {
        // Null or empty values leave the incoming status untouched, so missing data is never
        // marked as an outlier.
        if (x == null || ""==x) {
            currentStatus
        }else if((x.toDouble < lowerQuantilesValue)||(x.toDouble > upperQuantilesValue)){
            "False"
        }else{
            currentStatus
        }
      })
     val status_check_reason = udf((colName:String,x: String, dataqualityReason:String,lowerQuantilesValue: Double,upperQuantilesValue: Double) => {
        if (x == null || "" == x) {
            dataqualityReason
        }else if((x.toDouble < lowerQuantilesValue)||(x.toDouble > upperQuantilesValue)){
            // Appends this failure after a comma, so one row can hold the reasons from several
            // columns and nodes.
            if(dataqualityReason.length != 0){
                dataqualityReason+","+"CheckOutliers: " + colName + " value is not between " + lowerQuantilesValue + " and " + upperQuantilesValue
            }else{
                "CheckOutliers: " + colName + " value is not between " + lowerQuantilesValue + " and " + upperQuantilesValue
            }
        }else{
            dataqualityReason
        }
      })
     
     var tempDataframe = dataFrame
     // If DataqualityStatus already exists, it is kept, so a "False" set by an earlier node
     // carries through. DataqualityReason is assumed to come along with it.
     if(!dataframeCols.contains("DataqualityStatus")){
       tempDataframe = dataFrame.withColumn("DataqualityStatus",lit(""))
                            .withColumn("DataqualityReason",lit(""))
     }
     // Starts empty on every run, so it only records outliers found by this node, unlike
     // DataqualityStatus.
     tempDataframe = tempDataframe.withColumn("index_check",lit(""))
     for(i<-0 to inputCols.length-1) {
        val colName=inputCols(i)
        val lowerQuantilesValue = lowerQuantilesValues(i)
        val upperQuantilesValue = upperQuantilesValues(i)
       
        // Writing to "temp" and then renaming lets each pass read the old column value while it
        // replaces it.
        tempDataframe = tempDataframe.withColumn("temp", status_check(col(colName),col("DataqualityStatus"),lit(lowerQuantilesValue),lit(upperQuantilesValue)))
                                   .drop("DataqualityStatus")
                                   .withColumnRenamed("temp", "DataqualityStatus")
        tempDataframe = tempDataframe.withColumn("temp", status_check_reason(lit(colName),col(colName),col("DataqualityReason"),lit(lowerQuantilesValue),lit(upperQuantilesValue)))
                                   .drop("DataqualityReason")
                                   .withColumnRenamed("temp", "DataqualityReason")
        tempDataframe = tempDataframe.withColumn("temp", status_check(col(colName), col("index_check"),lit(lowerQuantilesValue),lit(upperQuantilesValue)))
                                     .drop("index_check")
                                     .withColumnRenamed("temp", "index_check")
     }
     val totalCount = tempDataframe.count()
     // Counts the rows that at least one checked column marked as out of range.
     val isCheckCount = tempDataframe.where("index_check == False").count()
     // For example, 100 rows with 5 flagged gives "0.95".
     val score = ((totalCount - isCheckCount).toDouble/totalCount).toString()
     val dataQualitySummary = new DataQualitySummary(totalCount,totalCount-isCheckCount,isCheckCount,"CheckOutliers",weightage,inputCols.mkString(","))
     // Keyed by node id, so each outlier node keeps its own entry.
     jobContext.dataQualitySummary.put("NodeCheckOutliers-"+id, dataQualitySummary)
     
    tempDataframe = tempDataframe.drop("index_check")
    passDataFrameToNextNodesAndExecute(jobContext,tempDataframe)
  }

  /**
   * Declares only the two monitoring columns, because index_check is dropped before the frame is
   * passed on.
   */
  override def getOutputSchema(workflow: Workflow,inputSchema:FireSchema):FireSchema={
    inputSchema.addColumn("DataqualityStatus",FireSchema.Type.STRING,FireSchema.MLType.TEXT)
    inputSchema.addColumn("DataqualityReason",FireSchema.Type.STRING,FireSchema.MLType.TEXT)
    return inputSchema
  }
}
