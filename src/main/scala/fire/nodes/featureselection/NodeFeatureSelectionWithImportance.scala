/*
 * Ranks the feature columns by random-forest importance and forwards only the top-ranked ones,
 * plus the target, to the next nodes. execute assembles featureCols into a "features" vector and
 * fits a regressor or a classifier, chosen by mlType. It hands the fitted model and the vector's
 * index-to-name mapping to getFeaturesImportance, which returns a sorted importance table and the
 * columns to keep. The table goes to the workflow output and the narrowed frame runs the
 * downstream nodes.
 */
package fire.nodes.featureselection

import java.util

import fire.context.JobContext
import fire.output.OutputTable
import fire.schemautil.SchemaUtil
import fire.workflowengine.Node
import org.apache.spark.ml.classification.{RandomForestClassificationModel, RandomForestClassifier}
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.regression.{RandomForestRegressionModel, RandomForestRegressor}
import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.col

import scala.beans.BeanProperty
import scala.collection.mutable.ListBuffer

class NodeFeatureSelectionWithImportance extends Node with Serializable {

  @BeanProperty var featureCols: Array[String] = Array[String]("")
  @BeanProperty var targetCol: String = ""
  @BeanProperty var mlType: String = ""
  @BeanProperty var numfeatures:Int = 3;

  def this(i: Int, nm: String) {
    this()
    this.id = i
    this.name = nm
  }
  @Override
  override def execute(jobContext: JobContext): Unit = {
    val assembler = new VectorAssembler()
    assembler.setInputCols(featureCols);
    assembler.setOutputCol("features")
    // The assembled frame is used only for fitting and name lookup; the final select reads the
    // pre-assembly dataFrame, so the "features" vector is never forwarded.
    val newDataFrame = assembler.transform(dataFrame)
    // If mlType is neither "Regression" nor "Classification", these defaults survive: the table is
    // a single null cell and the select receives no columns, giving a frame with no columns.
    var values = Array.ofDim[String](1, 1)
    var selectedColumn = new ListBuffer[Column]()
    if (this.mlType == "Regression") {
      val rfr = new RandomForestRegressor()
      rfr.setLabelCol(this.targetCol)
      rfr.setFeaturesCol("features")
      val rfrModel = rfr.fit(newDataFrame)
      // The mapping is read from the assembled column's schema field; getFeaturesImportance turns
      // each importance slot index into a column name through it.
      val field = SchemaUtil.getStructField(newDataFrame, "features")
      val fieldMapping = SchemaUtil.getColumnMapping(field)
      val res = getFeaturesImportance(rfrModel, fieldMapping, jobContext)
      values = res._1
      selectedColumn = res._2
    }

    if (this.mlType == "Classification") {
      val rfc = new RandomForestClassifier()
      rfc.setLabelCol(this.targetCol)
      rfc.setFeaturesCol("features")
      val rfcModel = rfc.fit(newDataFrame)
      val field = SchemaUtil.getStructField(newDataFrame, "features")
      val fieldMapping = SchemaUtil.getColumnMapping(field)
      val res = getFeaturesImportance(rfcModel, fieldMapping, jobContext)
      values = res._1
      selectedColumn = res._2
    }


    //passing output
    val outputTable: OutputTable = new OutputTable
    outputTable.id = this.id
    outputTable.name = "Feature Importance"
    outputTable.title = "Feature Importance"
    outputTable.cellValues = values
    outputTable.resultType = 3
    outputTable.displayDataType = false
    jobContext.workflowctx.outTable(this, outputTable)

    //passing dataframe
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame.select(selectedColumn.toSeq: _*))
  }

  /**
   * Regression overload; the classification overload below differs only in its model parameter
   * type.
   */
  def getFeaturesImportance(model: RandomForestRegressionModel, fieldMapping: util.HashMap[Integer, String], jobContext: JobContext): (Array[Array[String]], ListBuffer[Column]) = {
    val array = model.featureImportances.toArray
    // One header row plus one row per mapped slot; rows stay null if fewer distinct names are
    // collected below.
    val values = Array.ofDim[String](fieldMapping.size() + 1, 2)
    values(0)(0) = "Feature"
    values(0)(1) = "Importance %"

    var featureImportanceValueMapping = scala.collection.mutable.Map[String, Double]()
    for (i <- 0 until array.length) {
      // Keys are names, so two slots with the same name collapse to one entry, and the later
      // index's importance wins.
      featureImportanceValueMapping += (fieldMapping.get(i) -> array(i))
    }

    val sqlContext = jobContext.session.sqlContext
    import sqlContext.implicits._
    // The pairs become a DataFrame only to sort by importance, highest first; collect then brings
    // every row to the driver.
    val sortedDF = featureImportanceValueMapping.toSeq.toDF("Name", "FeatureImportance").orderBy(col("FeatureImportance").desc)
    var index = 0
    for (row <- sortedDF.collect()) {
      values(index + 1)(0) = row.getString(0)
      // Importances are fractions, so 0.25 is shown as "25.0".
      values(index + 1)(1) = (row.getDouble(1) * 100).toString()
      index = index + 1
    }

    var selectedColumn = new ListBuffer[Column]()
    // Keeps the first numfeatures names in sorted order; with numfeatures 3 and five features, the
    // three largest are kept. The target column is appended after them so that it travels with the
    // selection.
    sortedDF.take(numfeatures).foreach { row =>
      selectedColumn += col(row.getString(0))
    }
    (values,selectedColumn += col(targetCol))
  }

  def getFeaturesImportance(model: RandomForestClassificationModel, fieldMapping: util.HashMap[Integer, String], jobContext: JobContext): (Array[Array[String]], ListBuffer[Column]) = {
    val array = model.featureImportances.toArray
    val values = Array.ofDim[String](fieldMapping.size() + 1, 2)
    values(0)(0) = "Feature"
    values(0)(1) = "Importance %"

    var featureImportanceValueMapping = scala.collection.mutable.Map[String, Double]()
    for (i <- 0 until array.length) {
      featureImportanceValueMapping += (fieldMapping.get(i) -> array(i))
    }

    val sqlContext = jobContext.session.sqlContext
    import sqlContext.implicits._
    val sortedDF = featureImportanceValueMapping.toSeq.toDF("Name", "FeatureImportance").orderBy(col("FeatureImportance").desc)
    var index = 0
    for (row <- sortedDF.collect()) {
      values(index + 1)(0) = row.getString(0)
      values(index + 1)(1) = (row.getDouble(1) * 100).toString()
      index = index + 1
    }

    var selectedColumn = new ListBuffer[Column]()
    sortedDF.take(numfeatures).foreach { row =>
      selectedColumn += col(row.getString(0))
    }
    (values,selectedColumn += col(targetCol))
  }
}
