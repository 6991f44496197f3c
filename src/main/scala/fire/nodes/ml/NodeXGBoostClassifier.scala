/*
 * Trains an XGBoost classification model on the incoming DataFrame, using node settings held as
 * bean fields, and then publishes the results. execute copies the tuning fields onto a fresh
 * XGBoostClassifier. It can hold back part of the rows for validation, fits on the rest, and
 * writes a text dump of the trees. It then builds an OutputModel with a parameter summary,
 * gain-based feature importance and training and validation metrics, filled in by getModelSummary
 * and getFeaturesImportance. Downstream nodes receive the fitted model and the full input
 * DataFrame, and executeNextNodes runs whether or not input was present.
 */
package fire.nodes.ml

import java.util

import fire.context.JobContext
import fire.output.{OutputModel, OutputModelSummary, Visibility}
import fire.util.mlmodel.{MlModelUtil, SparkXGBoostTrainMetrics}
import fire.schemautil.SchemaUtil
import allara.util.StringString
import ml.dmlc.xgboost4j.scala.spark.{XGBoostClassificationModel, XGBoostClassifier}
import fire.mlmodels.FireMLModel
import scala.beans.BeanProperty

/**
 * Xgboost Classifier Node
 * Multi-class classification with XGboost
 */
class NodeXGBoostClassifier extends NodePredictor with Serializable {

  /**
   * numClass reaches the classifier only when objective starts with "multi", but the model summary
   * always lists it.
   */
  @BeanProperty var numClass: Int = 2
  @BeanProperty var maxDepth: Int = 6
  @BeanProperty var maxBins: Int = 256
  @BeanProperty var maxLeaves: Int = 0
  @BeanProperty var numRound: Int = 100
  @BeanProperty var numWorkers: Int = 2
  /**
   * The prefix of this value decides in execute whether numClass is passed to the classifier.
   */
  @BeanProperty var objective: String = "multi:softprob"
  @BeanProperty var eta: Double = 0.3
  @BeanProperty var regLambda: Double = 1
  @BeanProperty var regAlpha: Double = 0
  @BeanProperty var subsample: Double = 1.0
  @BeanProperty var sampleType: String = "uniform"
  @BeanProperty var treeMethod: String = "auto"
  @BeanProperty var useExternalMemory: Boolean = false
  @BeanProperty var seed: Long = 0
  // Advance Params
  @BeanProperty var baseScore: Double = 0.5
  @BeanProperty var minChildWeight: Double = 1
  @BeanProperty var colsampleBylevel: Double = 1
  @BeanProperty var colsampleBytree: Double = 1
  @BeanProperty var minSplitLoss: Double = 0
  @BeanProperty var maxDeltaStep: Double = 0.0
  @BeanProperty var sketchEps: Double = 0.03
  @BeanProperty var scalePosWeight: Double = 1
  /**
   * The bean accessors follow this field's spelling, so the property is exposed as growPlicy and
   * the summary key is "GrowPlicy".
   */
  @BeanProperty var growPlicy: String = "depthwise"
  @BeanProperty var normalizeType: String = "tree"
  @BeanProperty var skipDrop: Double = 0.0
  @BeanProperty var rateDrop: Double = 0.0
  @BeanProperty var missing: Float = 0
  @BeanProperty var allowNonZeroForMissing: Boolean = true

  /**
   * Only a value strictly between 0 and 1 creates a validation split. For example, 0.8 trains on
   * about 80% of the rows and validates on the other 20%. The default 1.0, like 0 or any value
   * outside that range, trains on the whole frame and produces no validation metrics.
   */
  @BeanProperty var splitRatio: Double = 1.0

  /**
   * These legends, and the chart texts below, are passed unchanged to both the training and the
   * validation metric calls.
   */
  @BeanProperty var confusionMatrixTargetLegend: String = "Target"
  @BeanProperty var confusionMatrixPredictedLabelLegend: String = "PredictedLabel"
  @BeanProperty var confusionMatrixCountLegend: String = "Count"

  @BeanProperty var cmChartTitle: String = ""
  @BeanProperty var cmChartDescription: String = ""
  @BeanProperty var confusionMatrixRowDescription: String = ""

  @BeanProperty var outputConfusionMatrixChart: Boolean = false

  /**
   * The ROC flag and its title, description and axis labels are used only in the binary branch of
   * the metrics.
   */
  @BeanProperty var outputRocChart: Boolean = false

  @BeanProperty var rocTitle: String = "ROC Curve"
  @BeanProperty var rocDescription: String = "Receiver operating characteristic (ROC) curve"
  @BeanProperty var xlabel: String = "False Positive Rate (specificity)"
  @BeanProperty var ylabel: String = "True Positive Rate (sensitivity)"

  /**
   * Stored as the model_path of the output model and also handed to each metric helper.
   */
  @BeanProperty var path: String = ""

  /**
   * Sets the id and name fields that the node inherits; all other settings keep the defaults
   * above.
   */
  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  /**
   * main method that does the work for the node
   */
  @Override
  override def execute(jobContext: JobContext): Unit = {
    // A new classifier is built on each call, so changes to the fields take effect on the next
    // execute.
    val xGBoostClassifier = new XGBoostClassifier()

    xGBoostClassifier.setFeaturesCol(featuresCol)
    xGBoostClassifier.setLabelCol(labelCol)
    // num_class goes with the multi: objectives only; binary:logistic fails with it, and multi:softprob
    // with two classes yields inverted predictions in xgboost4j-spark 2.1.
    if (objective.startsWith("multi")) xGBoostClassifier.setNumClass(numClass)
    xGBoostClassifier.setMaxDepth(maxDepth)
    xGBoostClassifier.setMaxBins(maxBins)
    xGBoostClassifier.setMaxLeaves(maxLeaves)
    xGBoostClassifier.setNumRound(numRound)
    xGBoostClassifier.setNumWorkers(numWorkers)
    xGBoostClassifier.setObjective(objective)
    xGBoostClassifier.setEta(eta)
    xGBoostClassifier.setLambda(regLambda)
    xGBoostClassifier.setAlpha(regAlpha)
    xGBoostClassifier.setSampleType(sampleType)

    xGBoostClassifier.setSubsample(subsample)
    xGBoostClassifier.setTreeMethod(treeMethod)
    xGBoostClassifier.setUseExternalMemory(useExternalMemory)
    xGBoostClassifier.setSeed(seed)
    //Advance Params
    xGBoostClassifier.setBaseScore(baseScore)
    xGBoostClassifier.setMinChildWeight(minChildWeight)
    xGBoostClassifier.setColsampleBylevel(colsampleBylevel)
    xGBoostClassifier.setColsampleBytree(colsampleBytree)
    xGBoostClassifier.setGamma(minSplitLoss)
    xGBoostClassifier.setMaxDeltaStep(maxDeltaStep)

    xGBoostClassifier.setScalePosWeight(scalePosWeight)
    xGBoostClassifier.setGrowPolicy(growPlicy)
    xGBoostClassifier.setNormalizeType(normalizeType)
    xGBoostClassifier.setSkipDrop(skipDrop)
    xGBoostClassifier.setRateDrop(rateDrop)
    xGBoostClassifier.setMissing(missing)
    xGBoostClassifier.setAllowNonZeroForMissing(allowNonZeroForMissing)

    // Dumps each tree in text format with the stats flag off. For example, the first tree is
    // labelled "==== Tree 0 ====", and the labelled trees are joined with a blank line between
    // them.
    def getXGBoostDebugString(model: XGBoostClassificationModel): String = {
      model.nativeBooster
        .getModelDump("", false, "text")
        .zipWithIndex
        .map {
          case (tree, idx) => s"==== Tree ${idx} ====\n${tree}"
        }
        .mkString("\n\n")
    }

    // With no input frame, training and every report are skipped, but executeNextNodes below still
    // runs with the null frame.
    if (dataFrame != null)// Data Input
    {
      val (trainDF1, valDF1) = if(splitRatio > 0.0 && splitRatio < 1.0)  {
        // The split uses a fixed seed of 42, not the seed field, so the same data always splits
        // the same way. A ratio of 0.7 gives weights 0.7 and 0.3.
        val splits = dataFrame.randomSplit(Array(splitRatio, 1.0 - splitRatio), seed = 42)
        val trainingData = splits(0)
        // The fallback is an empty frame with the input schema, which the count() > 0 check later
        // turns into "no validation metrics".
        val valData = if (splits.length > 1) splits(1) else dataFrame.limit(0)
        (trainingData, valData)
      }else {
        (dataFrame, null)
      }

      // The timer brackets only the fit call, so modelTraningTime excludes the split, the tree
      // dump and the metric work.
      val modelTrainTimeUtil = new ModelTrainingTimeUtil
      modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())

      // Only the training portion is fitted; the held-back rows are seen only by the validation
      // metrics.
      val xgbClassifierModel = xGBoostClassifier.fit(trainDF1)

      modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())

      val debugString = getXGBoostDebugString(xgbClassifierModel)
      jobContext.workflowctx.out(this, "Tree Structure:\n\n" + debugString + "\n", 99, Visibility.COLLAPSED)

      val fireMLModel = passSparkMLModelToNextNodes(jobContext, xgbClassifierModel)

      // Column names come from the full frame's feature vector. Their order is what
      // getFeaturesImportance indexes with the "fN" keys.
      val colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol)

      // The feature scores are printed to standard output only; this map is not used in the output
      // model.
      val featureScore = xgbClassifierModel.nativeBooster.getFeatureScore()
      for ((k,v) <-featureScore)
        {
          println(k + " === " + v )
        }

      // get unique label count
      val uniqueLabels = trainDF1.select(labelCol).distinct().count()

      jobContext.workflowctx.out("Number of Unique Labels:" + uniqueLabels)

      val outputModel = new OutputModel
      outputModel.algorithm = "XGBoostClassifier"
      outputModel.model_path = this.path
      outputModel.category = "Classifier"
      outputModel.features = MlModelUtil.outputModelFeatures(colNames)
      outputModel.model_summary = getModelSummary()
      outputModel.features_importance = getFeaturesImportance(xgbClassifierModel, colNames)
      outputModel.model_uuid = fireMLModel.uuid
      // The ML technology is derived from the type of the model that was just passed downstream.
      outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)

      if(uniqueLabels <= 2) {
        outputModel.train_metrics = SparkXGBoostTrainMetrics.getTrainMetricsXgboostBinaryClassification(xgbClassifierModel, jobContext, trainDF1, this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend, confusionMatrixRowDescription, outputConfusionMatrixChart, cmChartTitle, cmChartDescription, outputRocChart, rocTitle, rocDescription, xlabel, ylabel, "Training Metrics")
      }else {
        outputModel.train_metrics = SparkXGBoostTrainMetrics.getTrainMetricsXgboostMulticlassClassification(xgbClassifierModel, jobContext, trainDF1, this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend, confusionMatrixRowDescription, outputConfusionMatrixChart, cmChartTitle, cmChartDescription, "Training Metrics")
      }

      // valDF1 is null when no split was made. count() runs a Spark job over the validation rows
      // before any metrics are computed.
      if(valDF1 != null && valDF1.count() > 0) {
        if (uniqueLabels <= 2) {
          outputModel.validation_metrics = SparkXGBoostTrainMetrics.getTrainMetricsXgboostBinaryClassification(xgbClassifierModel, jobContext, valDF1, this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend, confusionMatrixRowDescription, outputConfusionMatrixChart, cmChartTitle, cmChartDescription, outputRocChart, rocTitle, rocDescription, xlabel, ylabel, "Validation Metrics")
        } else {
          outputModel.validation_metrics = SparkXGBoostTrainMetrics.getTrainMetricsXgboostMulticlassClassification(xgbClassifierModel, jobContext, valDF1, this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend, confusionMatrixRowDescription, outputConfusionMatrixChart, cmChartTitle, cmChartDescription, "Validation Metrics")
        }
      }

      // Read after both metric passes, but it reflects only the fit duration recorded above.
      outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()

      outputModel.title = "XGBoostClassificationModel"
      outputModel.description = "Add description"

      // The model record is published before the textual training summary below.
      jobContext.workflowctx.outModel(this, outputModel)

      // Output Data
      jobContext.workflowctx.out(this, "Train Metrics \n" + xgbClassifierModel.summary.toString)

      // Downstream nodes get the original frame, including the validation rows, not trainDF1.
      passDataFrameToNextNodes(jobContext, dataFrame)
    }

    executeNextNodes(jobContext, dataFrame)

  }

  /**
   * Builds an ordered list of name/value pairs from the node's fields, not from the fitted
   * classifier. The values therefore show what was configured, for example numClass even when the
   * objective was binary.
   */
  def getModelSummary(): OutputModelSummary = {
    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    val content = new util.ArrayList[StringString]
    content.add(new StringString("NumClass", String.valueOf(numClass)))
    content.add(new StringString("MaxDepth", String.valueOf(maxDepth)))
    content.add(new StringString("MaxBins", String.valueOf(maxBins)))
    content.add(new StringString("MaxLeaves", String.valueOf(maxLeaves)))
    content.add(new StringString("NumRound", String.valueOf(numRound)))
    content.add(new StringString("NumWorkers", String.valueOf(numWorkers)))
    content.add(new StringString("Objective", objective))
    content.add(new StringString("Eta", String.valueOf(eta)))
    content.add(new StringString("RegLambda", String.valueOf(regLambda)))
    content.add(new StringString("RegAlpha", String.valueOf(regAlpha)))
    content.add(new StringString("Subsample", String.valueOf(subsample)))
    content.add(new StringString("SampleType", sampleType))
    content.add(new StringString("TreeMethod", treeMethod))
    content.add(new StringString("UseExternalMemory", String.valueOf(useExternalMemory)))
    content.add(new StringString("Seed", String.valueOf(seed)))

    //Advance Params
    content.add(new StringString("BaseScore", String.valueOf(baseScore)))
    content.add(new StringString("MinChildWeight", String.valueOf(minChildWeight)))
    content.add(new StringString("ColsampleBylevel", String.valueOf(colsampleBylevel)))
    content.add(new StringString("ColsampleBytree", String.valueOf(colsampleBytree)))
    content.add(new StringString("MinSplitLoss", String.valueOf(minSplitLoss)))
    content.add(new StringString("MaxDeltaStep", String.valueOf(maxDeltaStep)))
    content.add(new StringString("SketchEps", String.valueOf(sketchEps)))
    content.add(new StringString("ScalePosWeight", String.valueOf(scalePosWeight)))
    content.add(new StringString("GrowPlicy", growPlicy))
    content.add(new StringString("NormalizeType", normalizeType))
    content.add(new StringString("SkipDrop", String.valueOf(skipDrop)))
    content.add(new StringString("RateDrop", String.valueOf(rateDrop)))

    // contentType "array" matches the list assigned here as contentArray.
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  /**
   * Each feature's share is its gain as a percentage of total gain. For example, gains of 2 and 6
   * give 25 and 75. Each score entry is labelled with the column name at the index in its key,
   * so "f2" names the third column. An empty score map returns an empty string.
   */
  def getFeaturesImportance(model: XGBoostClassificationModel, colNames: Array[String] ): String = {
    // Gain scores are keyed by feature index strings such as "f0", and only features that appear
    // in the trees have an entry.
    val featureScoreMap = model.nativeBooster.getScore(featureMap = "", importanceType = "gain")
    val features = MlModelUtil.outputModelFeatures(colNames).split(",")
    // The first pass totals all gains, so the second pass can express each gain as a share of that
    // total.
    var sum: Double = 0
    for(f <- featureScoreMap.toSeq) {
      sum += f._2
    }
    var feature_importance = ""
    var i = 0
    for(f <- featureScoreMap.toSeq) {
      // The "f" prefix is removed and the rest is parsed as an index into the feature names. Each
      // entry becomes a line of the form "name, percent \n", for example "colC, 75.0 \n" for a
      // gain of 6 out of a total of 8.
      feature_importance += features(f._1.stripPrefix("f").toInt) + ", " + String.valueOf(f._2/sum * 100) + " \n"
      i = i +1
    }
    feature_importance
  }
}
