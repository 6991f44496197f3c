/*
 * Flags outliers in each listed column with the interquartile-range rule, using a lower and an
 * upper quantile probability given per column. For each column it adds a YES/NO flag column to a
 * running DataFrame, then counts and samples the flagged rows. Columns with at least one outlier
 * are gathered into three bracketed lists that form a recommendation for a CheckOutliers node,
 * sent only for "Data Profiling" jobs. A per-column summary then goes to the workflow context, and
 * the flagged DataFrame goes to the next nodes.
 */
package fire.nodes.ml

import fire.context.JobContext
import fire.output._
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.{col, when}
import org.apache.spark.sql.DataFrame

import scala.beans.BeanProperty
/**
  * Multi column outlier detection
  */
class NodeMultiFlagOutliers extends Node with Serializable {

  /**
   * Names of the columns to check; getOutputSchema adds one flag column for each entry.
   */
  @BeanProperty var inputCols : Array[String] = Array()
  @BeanProperty var lowerQuantiles : Array[String] = Array()
  @BeanProperty var upperQuantiles : Array[String] = Array()
  val logger: Logger = Logger.getLogger(this.getClass())

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  // Outlier detection algorithm

  @Override
  override def execute(jobContext: JobContext): Unit = {
    var columnNames = scala.collection.mutable.ListBuffer.empty[String]
    var resultStatusMessage = scala.collection.mutable.ListBuffer.empty[String]
    var outliersArray = scala.collection.mutable.ListBuffer.empty[String]
    val sqlContext = jobContext.sqlctx
    import sqlContext.implicits._
    // Reassigned for each column, so every flag column added in the loop stays in the DataFrame
    // that is passed on.
    var updatedDF:DataFrame = dataFrame

    var outputNodeRecommendation=new OutputNodeRecommendation()
    outputNodeRecommendation.id="11"
    outputNodeRecommendation.name="CheckOutliers"
    outputNodeRecommendation.`type`="transform"
    outputNodeRecommendation.nodeClass="fire.nodes.quality.NodeCheckOutliers"


    var outputField=new OutputField()
    outputField.name="inputCols"
    outputField.widget="variables"
    var value:String="["
    var outputField1=new OutputField()
    outputField1.name="lowerQuantiles"
    outputField1.widget="variables_list_textfield"
    var value1:String="["

    var outputField2=new OutputField()
    outputField2.name="upperQuantiles"
    outputField2.widget="variables_list_textfield"
    var value2:String="["

    for(i <- inputCols.indices) {
      val colName = inputCols(i)
      val lowerQuantile = lowerQuantiles(i).toDouble
      val upperQuantile = upperQuantiles(i).toDouble
      // A relative error of 0.0 asks for exact quantiles rather than approximate ones.
      val quantiles = updatedDF.stat.approxQuantile(colName, Array(lowerQuantile, upperQuantile), 0.0)
      val Q1: Double = quantiles(0)
      val Q3: Double = quantiles(1)
      val IQR: Double = Q3 - Q1
      // Fences lie 1.5 times the spread beyond the two quantiles: Q1 = 10 and Q3 = 20 give IQR =
      // 10, lowerRange = -5 and upperRange = 35.
      val lowerRange: Double = Q1 - 1.5 * IQR
      val upperRange: Double = Q3 + 1.5 * IQR
      val outlierColname = "is_"+colName+"_outlier"
      // A null value makes the comparison null, so the row falls through to "NO".
      updatedDF = updatedDF.withColumn(outlierColname, when((col(colName) < lowerRange) || (col(colName) > upperRange), "YES").otherwise("NO"))
      val outliersCount = updatedDF.filter(col(outlierColname) === "YES").count()
      val rowCount = updatedDF.count()
      // Takes at most 50 outlier values, joined as text for display.
      val outliers=updatedDF.filter(col(outlierColname) === "YES").select(col(colName)).limit(50).map(r => String.valueOf(r.get(0))).collect().mkString(",")
      columnNames.append(colName)
      resultStatusMessage.append("Column Name is "+colName+", Number of Rows: " + rowCount + ", Number of Outlier Rows: " + outliersCount +". Lower Quartile : "+lowerRange+" and Upper Quartile : "+upperRange+".")
      outliersArray.append(outliers)

      // Only columns with outliers go into the recommendation; the first entry has no leading
      // comma, so a and b give ["a","b"].
      if(outliersCount != 0){
        if(value.equals("[")){
          value=value+"\"" + colName + "\""
          value1=value1+"\"" + lowerRange + "\""
          value2=value2+"\"" + upperRange + "\""
        }
        else{
          value=value+",\"" + colName + "\""
          value1=value1+",\"" + lowerRange + "\""
          value2=value2+",\"" + upperRange + "\""
        }

      }
    }
    value=value+"]"
    outputField.value = value
    value1=value1+"]"
    outputField1.value = value1
    value2=value2+"]"
    outputField2.value = value2
    var fields=Array(outputField,outputField1,outputField2)
    outputNodeRecommendation.fields = fields
    var recommendationStr = outputNodeRecommendation.toJSON()
    // An unchanged "[]" means no column had outliers, so no recommendation is sent.
    if(jobContext.category.equals("Data Profiling") && (!value.equals("[]"))){

      var outputDataQualityRecommendations = new OutputDataQualityRecommendations()
      outputDataQualityRecommendations.recommendedJson = recommendationStr
      jobContext.workflowctx.outputDataQualityRecommendations(this, outputDataQualityRecommendations)

    }
    // Save result
    var outputFlagOutlier = new OutputFlagOutlier()
    outputFlagOutlier.name="Outlier Detection"
    outputFlagOutlier.colNames = columnNames.toArray
    outputFlagOutlier.resultStatusMessage = resultStatusMessage.toArray
    outputFlagOutlier.outliers = outliersArray.toArray
    jobContext.workflowctx.outputFlagOutlier(this, outputFlagOutlier)
    println(outputFlagOutlier.toJSON())

    passDataFrameToNextNodesAndExecute(jobContext, updatedDF)

  }

  /**
   * Flag column names must match the "is_<col>_outlier" pattern built in execute.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    inputCols.foreach(colName => {
      inputSchema.addColumn("is_"+colName+"_outlier", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    })

    inputSchema
  }

}
