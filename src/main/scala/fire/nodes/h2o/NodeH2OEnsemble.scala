/*
 * Trains an H2O stacked ensemble on the node's input DataFrame inside a Spark workflow and reports
 * the result as an output model. The bean properties hold the node's settings, and execute copies
 * them onto an H2OStackedEnsemble estimator, keeping only ignored columns that exist and building
 * base learners from a name list. It then fits the estimator while timing the fit, and hands the
 * fitted MOJO model to later nodes. The fitted model's feature importances, first summary row and
 * training metrics are turned into text and summaries on an OutputModel. The unchanged input
 * DataFrame is then passed on.
 */
package fire.nodes.h2o

import java.util

import ai.h2o.sparkling.H2OContext
import ai.h2o.sparkling.ml.algos.{H2ODRF, H2ODeepLearning, H2OGBM, H2OGLM, H2OStackedEnsemble, H2OXGBoost}
import ai.h2o.sparkling.ml.models.H2OStackedEnsembleMOJOModel
import fire.context.JobContext
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.output.{OutputModel, OutputModelSummary, Visibility}
import org.apache.spark.sql.Row
import allara.util.StringString

import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

class NodeH2OEnsemble extends NodeH2OEstimator {

  /**
   * Read only to pick the output model's category label; the response type is never detected from
   * the data.
   */
  @BeanProperty var isResponseIsCategorical: Boolean = false
  @BeanProperty var metalearnerAlgorithm: String = "AUTO"
  @BeanProperty var metalearnerNfolds: Int = 0
  @BeanProperty var metalearnerFoldAssignment: String = "AUTO"
  @BeanProperty var metalearnerFoldCol: String = "prediction"
  @BeanProperty var metalearnerTransform: String = "NONE"
  @BeanProperty var keepLeveloneFrame: Boolean = false
  @BeanProperty var metalearnerParams: String = ""
  @BeanProperty var seed: Long = -1
  @BeanProperty var scoreTrainingSamples: Long = 10000
  @BeanProperty var modelId: String = _
  @BeanProperty var nfolds: Int = 0 //DEFAULT  0
  @BeanProperty var keepCrossValidationModels: Boolean = true
  @BeanProperty var keepCrossValidationPredictions: Boolean = false
  @BeanProperty var keepCrossValidationFoldAssignment: Boolean = false
  @BeanProperty var parallelizeCrossValidation: Boolean = true
  @BeanProperty var distribution: String = "AUTO"
  @BeanProperty var tweediePower: Double = 1.5
  @BeanProperty var quantileAlpha: Double = 0.5
  @BeanProperty var huberAlpha: Double = 0.9
  @BeanProperty var labelCol: String = "label"
  @BeanProperty var weightCol: String = _
  @BeanProperty var offsetCol: String = _
  @BeanProperty var foldCol: String = _
  @BeanProperty var foldAssignment: String = "AUTO"
  @BeanProperty var categoricalEncoding: String = "AUTO"
  @BeanProperty var maxCategoricalLevels: Int = 10 //DEFAULT 10
  /**
   * Names may include columns absent from the input; execute drops those before passing the list
   * to the estimator.
   */
  @BeanProperty var ignoredCols: Array[String] = _
  @BeanProperty var ignoreConstCols: Boolean = true
  @BeanProperty var scoreEachIteration: Boolean = false
  @BeanProperty var checkpoint: String = _
  @BeanProperty var stoppingRounds: Int = 0
  @BeanProperty var maxRuntimeSecs: Double = 0
  @BeanProperty var stoppingMetric: String = "AUTO"
  @BeanProperty var stoppingTolerance: Double = 1.0E-3
  @BeanProperty var gainsliftBins: Int = -1
  @BeanProperty var customMetricFunc: String = _
  @BeanProperty var customDistributionFunc: String = _
  @BeanProperty var exportCheckpointsDir: String = _
  @BeanProperty var aucType: String = "AUTO"
  /**
   * Comma separated names; each trimmed entry must be one of GBM, DRF, GLM, XGBoost or
   * DeepLearning, or execute throws before training.
   */
  @BeanProperty var baseAlgorithms: String = _

  /**
   * Auxiliary constructor that runs the default one and then sets the inherited id and name.
   */
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous(): Boolean = {
    false
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    // Gets the running H2O context or starts one, so one exists before the estimator fits.
    H2OContext.getOrCreate()

    // keep only the ignored columns that exist in the input dataframe; null ignores none
    val finalIgnoreCols: ArrayBuffer[String] = ArrayBuffer()
    if (ignoredCols != null) ignoredCols.foreach(ignoreCol => {
      val inputCols = dataFrame.columns
      if (inputCols.contains(ignoreCol) && (inputCols ne "")) {
        finalIgnoreCols += ignoreCol
      }
    })

    // Settings that are always applied are chained here; weight, fold and offset columns and base
    // learners are added below only under their conditions.
    val estimator = new H2OStackedEnsemble()
      .setMetalearnerAlgorithm(metalearnerAlgorithm)
      .setMetalearnerNfolds(metalearnerNfolds)
      .setMetalearnerFoldAssignment(metalearnerFoldAssignment)
      .setMetalearnerFoldCol(metalearnerFoldCol)
      .setMetalearnerTransform(metalearnerTransform)
      .setKeepLeveloneFrame(keepLeveloneFrame)
      .setMetalearnerParams(metalearnerParams)
      .setSeed(seed)
      .setScoreTrainingSamples(scoreTrainingSamples)
      .setModelId(modelId)
      .setNfolds(nfolds)
      .setKeepCrossValidationModels(keepCrossValidationModels)
      .setKeepCrossValidationPredictions(keepCrossValidationPredictions)
      .setKeepCrossValidationFoldAssignment(keepCrossValidationFoldAssignment)
      .setParallelizeCrossValidation(parallelizeCrossValidation)
      .setDistribution(distribution)
      .setTweediePower(tweediePower)
      .setQuantileAlpha(quantileAlpha)
      .setHuberAlpha(huberAlpha)
      .setLabelCol(labelCol)
      .setFoldAssignment(foldAssignment)
      .setCategoricalEncoding(categoricalEncoding)
      .setIgnoredCols(finalIgnoreCols.toArray)
      .setIgnoreConstCols(ignoreConstCols)
      .setScoreEachIteration(scoreEachIteration)
      .setCheckpoint(checkpoint)
      .setStoppingRounds(stoppingRounds)
      .setMaxRuntimeSecs(maxRuntimeSecs)
      .setStoppingMetric(stoppingMetric)
      .setStoppingTolerance(stoppingTolerance)
      .setGainsliftBins(gainsliftBins)
      .setCustomMetricFunc(customMetricFunc)

      .setCustomDistributionFunc(customDistributionFunc)
      .setExportCheckpointsDir(exportCheckpointsDir)
      .setAucType(aucType)

    // Each of these three columns is set only when its property differs from the empty string;
    // otherwise the estimator keeps its own default.
    if(weightCol != ""){
      estimator.setWeightCol(weightCol)
    }
    if(foldCol != ""){
      estimator.setFoldCol(foldCol)
    }
    if(offsetCol != ""){
      estimator.setOffsetCol(offsetCol)
    }
    // comma separated names, as in the AutoML node's includeAlgos: "GBM,DRF,GLM"
    if(baseAlgorithms != null && baseAlgorithms != ""){
      // Each entry is trimmed before matching, so "GBM, DRF" gives "GBM" and "DRF" and two
      // learners, in the given order.
      estimator.setBaseAlgorithms(baseAlgorithms.split(",").map(_.trim match {
        case "GBM" => new H2OGBM()
        case "DRF" => new H2ODRF()
        case "GLM" => new H2OGLM()
        case "XGBoost" => new H2OXGBoost()
        case "DeepLearning" => new H2ODeepLearning()
        case other => throw new IllegalArgumentException("Unknown base algorithm: " + other)
      }))
    }

    // The start and end stamps bracket only the fit, so the reported training time excludes setup
    // and reporting.
    val modelTrainTimeUtil = new ModelTrainingTimeUtil
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())

    val model = estimator.fit(dataFrame)
    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())

    // The text form of the metrics is both logged here and stored as the output model's train
    // metrics.
    val trainMetrics = model.getTrainingMetrics().toString()
    jobContext.workflowctx.out(this,"TrainMetrics : " + trainMetrics, 2)

    // The returned model's uuid and type identify the model in the output below.
    val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model)

    // output model
    val category = if(isResponseIsCategorical) "Classification" else "Regression"

    // Model path and features are left as empty strings.
    val outputModel = new OutputModel
    outputModel.algorithm = "H2O Stacked model"
    outputModel.model_path = ""
    outputModel.category = category
    outputModel.features = ""
    outputModel.model_uuid = fireMLModel.uuid
    outputModel.ml_technology = fire.mlmodels.FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.features_importance =  getFeatureImportance(model)

    outputModel.model_summary = getModelSummary(model)
    outputModel.train_metrics = getTrainMetrics(trainMetrics)

    outputModel.title = "H2O Stacked Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
    outputModel.description = "Add description"
    outputModel.visibility = Visibility.COLLAPSED

    // The model is reported before the DataFrame, which goes to the next nodes unchanged.
    jobContext.workflowctx.outModel(this, outputModel)
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
   * Collects the importance table to the driver. Each row adds one line made of its first four
   * columns, read as name, relative, scaled and percentage importance. For example, a row ("age",
   * 12.0, 1.0, 0.4) adds "age, 12.0, 1.0, 0.4 \n". An empty table gives an empty string.
   */
  def getFeatureImportance(model: H2OStackedEnsembleMOJOModel):String = {
    val featureImportanceRaw = model.getFeatureImportances().collect()
    var featureImportance = ""
    for(i <- 0 to featureImportanceRaw.length-1) {
       val featureName = featureImportanceRaw(i)(0)
       val relativeImportance = featureImportanceRaw(i)(1)
       val scaledImportance = featureImportanceRaw(i)(2)
       val percentageImportance = featureImportanceRaw(i)(3)

      featureImportance = featureImportance + featureName + ", " + relativeImportance + ", " + scaledImportance + ", " + percentageImportance + " \n"

    }

    return featureImportance
  }

  /**
   * Keeps every column whose name does not contain labelCol as a substring. With labelCol "label",
   * columns "label" and "label_idx" are both dropped, and the rest are joined with commas.
   */
  def outputModelFeatures(): String ={
    val columns: Array[String] = dataFrame.schema.fields.map(_.name)
    var features =  new  scala.collection.mutable.ListBuffer[String]()
    for(i <- 0 to (columns.length -1)){
      if (!columns(i).contains(labelCol)){
        features += columns(i)
      }
    }
    return features.mkString(",")
  }

  /**
   * Only the first summary row is used, and head throws if the summary has no rows. Each field
   * becomes a name and value-text pair, and a LabelCol entry from the model is appended last.
   */
  def getModelSummary(model: H2OStackedEnsembleMOJOModel): OutputModelSummary = {
    val modelSummary = model.getModelSummary().collect()
    val first = modelSummary.head
    val modelSummaryMap: scala.collection.immutable.Map[String, Any] = first.getValuesMap(first.schema.fieldNames)

    val content = new util.ArrayList[StringString]
    modelSummaryMap.foreach(x => content.add(new StringString(x._1, x._2.toString)))

    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"

    content.add(new StringString("LabelCol",model.getLabelCol()))

    outputModelSummary.contentArray = content

    return outputModelSummary
  }

  /**
   * Wraps already formatted metrics text as a string-type summary, with no parsing.
   */
  def getTrainMetrics(trainMetrics: String): OutputModelSummary = {
    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "string"
    outputModelSummary.contentString = trainMetrics
    return outputModelSummary
  }
}
