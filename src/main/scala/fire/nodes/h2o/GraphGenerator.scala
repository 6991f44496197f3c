package fire.nodes.h2o

import org.apache.spark.sql.Row
import fire.output._
import org.apache.spark.ml.Model
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, when}
import org.apache.spark.sql.types.{StringType, StructType}

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.ListBuffer

/**
  * A Generator that Generates the Graphs needed for the Different Nodes
  */
class GraphGenerator() {

  /**
   * This Function generates the Receiver Operating Characteristic (ROC) Curve
   *
   * @param model Trained Classification Model
   * @param dataFrame Test-Split of the input Dataset on which the Predictions are made
   * @param labelCol The Name of the Target/Label Column in the Dataset
   * @param predictionCol The name of output column which stores the predictions made by the Model
   * @param detailedPredictionCol The name of output column which stores the prediction probabilities for individual classes
   * @param roc_title The Title of the generated ROC Curve Graph specified by the user
   * @param xlabel the name of the x-axis
   * @param ylabel the name of the y-axis
   * @param roc_description The Description or Explanation of the generated ROC Curve Graph specified by the user
   * @return a OutputRocCurve element
   */
  def generateROC(model: Model[_], dataFrame: DataFrame, labelCol: String, predictionCol: String, detailedPredictionCol: String, roc_title: String, xlabel: String, ylabel: String, roc_description: String): OutputRocCurve = {

    // Calculate the Predictions
    val transformedDf = model.transform(dataFrame)
    // Get the Probabilities for the positive class
    val positivePredictionArray = transformedDf.select(col(detailedPredictionCol))
      .rdd
      .map {case Row(struct: Row) => struct.getStruct(1).getDouble(1)}
      .collect()

    // Get the array of actual labels (0 or 1)
    // Check the type of the labelCol
    val isStringType = dataFrame.schema(labelCol).dataType == StringType
    val arrayOfLabels = if (isStringType) {
      // String labels are mapped to 0/1 by comparing them with the field names of the
      // probabilities struct.
      val nested_struct = transformedDf.select(col(detailedPredictionCol).getField("probabilities")).schema.head.dataType.asInstanceOf[StructType]
      val struct_fields = nested_struct.fields
      val column_names = struct_fields.map(field => field.name)

      // Only a label equal to the first probability field name becomes 0. Every other value,
      // including null, becomes 1.
      val numeric_labels_col = (when(col(labelCol) === column_names(0), 0) otherwise 1).as("numeric_labels")
      val resultDf = transformedDf.withColumn("numeric_labels", numeric_labels_col)

      // Labels and probabilities are both collected from transformedDf, and the zip below relies
      // on both collects returning rows in the same order.
      resultDf.select(col("numeric_labels").cast("double")).collect.map(_.getDouble(0))
    } else {
      // The labelCol is not a string type; cast it to double
      transformedDf.select(col(labelCol).cast("double").as(labelCol)).collect.map(_.getDouble(0))
    }

    // Combine Predicted Probabilities and labels into array of pairs
    val combinedArray = positivePredictionArray.zip(arrayOfLabels)

    // Sort combined array by descending order of probabilities
    val sortedPredictions = combinedArray.sortBy(-_._1)

    // Initialize variables
    val totalPositives = arrayOfLabels.count(_ == 1.0)
    // Any label other than 1.0 counts as a negative, which matches how the loop counts them.
    val totalNegatives = arrayOfLabels.length - totalPositives
    var tp = 0
    var fp = 0
    // NaN never equals any probability, so the first iteration always emits the (0, 0) start
    // point.
    var lastProb = Double.NaN
    val rocPoints = ArrayBuffer[(Double, Double)]()

    // Calculate ROC points by varying the Threshold for positive class probability
    // i.e. for every distinct probability, Consider all datapoints with probability higher than current probability as class 1 (Positive) and all other points as class 0 (Negative)
    // Then, Calculate True Positive Rate (TPR) = (Number of Positives correctly identified) / (Total Actual Positives)
    // and False Positive Rate (FPR) = (Number of Negatives incorrectly identified as Positive) / (Total Actual Negatives)
    for ((prob, label) <- sortedPredictions) {
      // The point is emitted before the current row is counted, so tied probabilities move the
      // curve in a single step. Example: probabilities 0.9, 0.9, 0.4 with labels 1, 0, 1 give (0,
      // 0), then (1, 0.5), then (1, 1).
      if (prob != lastProb) {
        val fpr = fp.toDouble / totalNegatives
        val tpr = tp.toDouble / totalPositives
        rocPoints += ((fpr, tpr))
        lastProb = prob
      }
      if (label == 1.0) tp += 1 else fp += 1
    }

    // Calculate the final ROC point FPR and TPR, where all datapoints are considered as Positive
    val finalFpr = fp.toDouble / totalNegatives
    val finalTpr = tp.toDouble / totalPositives
    // When both classes are present, this closing point is always (1, 1).
    rocPoints += ((finalFpr, finalTpr))

    // Separate the ROC points into two arrays (for plotting)
    val (fprArray, tprArray) = rocPoints.toArray.unzip

    // Prepare the Receiver Operating Characteristic Curve for output
    val graph = new OutputRocCurve
    graph.id = 2
    graph.title = roc_title
    graph.name = "roc curve"
    graph.xlabel = xlabel
    graph.ylabel = ylabel

    graph.x = fprArray
    // y holds a list of series, and the ROC curve is its only series.
    graph.y = Array(tprArray)
    graph.ylabels = Array(ylabel)
    graph.graphTypes = Array(GraphType.CURVELINECHART)
    graph.description = roc_description
    graph.resultType = 3

    graph
  }

  /**
   *  This Function generates the Confusion Matrix Chart
   *
   * @param rows The Test predictions on the Test split of dataset generated by the Model
   * @param cm_chart_title The Title of the generated Confusion Matrix Chart Graph specified by the user
   * @param confusionMatrixPredictedLabelLegend the name of the x-axis
   * @param confusionMatrixTargetLegend the name of the y-axis
   * @param cm_chart_description The Description or Explanation of the generated Confusion Matrix Chart Graph specified by the user
   * @return a OutputConfusionMatrixChart element
   */
  def generateConfusionMatrix(rows: Array[Row], cm_chart_title: String, confusionMatrixPredictedLabelLegend: String, confusionMatrixTargetLegend: String, cm_chart_description: String): OutputConfusionMatrixChart = {

    // Find unique labels from both columns
    val actualList = rows.map(row => row(0).toString).distinct.toList
    val predictedList = rows.map(row => row(1).toString).distinct.toList

    // Create a list of unique labels present in the dataset
    val uniqueLabels = (actualList ++ predictedList).distinct.sorted

    // Create label combinations
    val labelCombinations = for {
      // Actual is the outer loop, so cells are laid out row by row. Labels a and b give (a,a),
      // (a,b), (b,a), (b,b).
      actual <- uniqueLabels
      predicted <- uniqueLabels
    } yield (actual, predicted)

    // Create final lists including all label combinations
    val finalActualList = ListBuffer[String]()
    val finalPredictedList = ListBuffer[String]()
    val finalCountList = ListBuffer[Int]()

    // Initialize counts to 0 for all label combinations
    for ((actual, predicted) <- labelCombinations) {
      finalActualList += actual
      finalPredictedList += predicted
      finalCountList += 0
    }

    // Update counts for label combinations that exist in the data
    for (row <- rows) {
      val actual = row(0).toString
      val predicted = row(1).toString
      // The third column must be a Long. toInt keeps only the low 32 bits of larger counts.
      val count = row.getLong(2).toInt

      // Both values are always in uniqueLabels, so the index is found. A repeated pair overwrites
      // the earlier count rather than adding to it.
      val index = labelCombinations.indexOf((actual, predicted))
      if (index != -1) {
        finalCountList(index) = count
      }
    }

    // Convert ListBuffers to Arrays for final output
    val actualArray = finalActualList.toArray
    val predictedArray = finalPredictedList.toArray
    val countArray = finalCountList.toArray

    // Prepare the Confusion Matrix Chart
    val cm_graph = new OutputConfusionMatrixChart
    cm_graph.id = 2
    cm_graph.title = cm_chart_title
    cm_graph.name = "confusion matrix chart"
    cm_graph.xlabel = confusionMatrixPredictedLabelLegend
    cm_graph.ylabel = confusionMatrixTargetLegend

    cm_graph.actual = actualArray
    cm_graph.predicted = predictedArray
    cm_graph.count = countArray

    cm_graph.graphTypes = Array(GraphType.CONFUSIONMATRIXCHART)
    cm_graph.visibility = Visibility.EXPANDED
    cm_graph.description = cm_chart_description

    cm_graph
  }

}
