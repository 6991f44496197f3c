/*
 * Trains an H2O isolation forest on the node's inherited input DataFrame, using bean properties
 * set from the UI as its hyperparameters. execute first keeps only those ignored and
 * to-categorical column names that exist in the input and are not empty. It then starts the H2O
 * context and times the fit. Next it publishes a training-metrics table, hands the MOJO and binary
 * model to downstream nodes, and emits an OutputModel record. The helper methods read the fitted
 * MOJO model and turn its summary, metrics and features into strings or StringString lists for the
 * UI. The unchanged input DataFrame is passed on last.
 */
package fire.nodes.h2o

import ai.h2o.sparkling._
import ai.h2o.sparkling.ml.algos._
import ai.h2o.sparkling.ml.models._
import fire.context.JobContext
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.output.{OutputModel, OutputModelSummary, OutputTable, Visibility}

import scala.beans.BeanProperty
import allara.util.StringString

import scala.collection.mutable.ArrayBuffer

class NodeH2OIsolationForest extends NodeH2OEstimator {
  /** Node Properties / Output to UI */
  @BeanProperty var sampleSize: Long = 256
  /**
   * Negative defaults such as -1 here and in mtries, contamination and seed are passed to the
   * estimator unchanged.
   */
  @BeanProperty var sampleRate: Double = -1.0
  @BeanProperty var mtries: Int = -1
  @BeanProperty var contamination: Double = -1.0
  @BeanProperty var ntrees: Int = 50
  @BeanProperty var maxDepth: Int = 8
  @BeanProperty var minRows: Double = 1.0
  @BeanProperty var seed: Long = -1
  @BeanProperty var buildTreeOneNode: Boolean = false
  @BeanProperty var colSampleRatePerTree: Double = 1.0
  @BeanProperty var colSampleRateChangePerLevel: Double = 1.0
  @BeanProperty var scoreTreeInterval: Int = 0
  /**
   * Null unless set; it goes to setModelId as is and appears as the modelId entry in the model
   * summary.
   */
  @BeanProperty var modelId: String = _
  @BeanProperty var categoricalEncoding: String = "AUTO"
  @BeanProperty var ignoredCols: Array[String] = _
  @BeanProperty var ignoreConstCols: Boolean = true
  @BeanProperty var scoreEachIteration: Boolean = false
  @BeanProperty var stoppingRounds: Int = 0
  @BeanProperty var maxRuntimeSecs: Double = 0.0
  @BeanProperty var stoppingMetric: String = "AUTO"
  @BeanProperty var stoppingTolerance: Double = 0.01
  @BeanProperty var exportCheckpointsDir: String = _
  @BeanProperty var columnsToCategorical: Array[String] = _


  /**
   * Auxiliary constructor that assigns the inherited id and name after default construction.
   */
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous(): Boolean = false

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // Null ignoredCols gives an empty list, and duplicate names are kept; e.g. ["age", "", "zz"]
    // against columns [age, income] keeps only "age".
    val finalIgnoreCols = new ArrayBuffer[String](0)
    if (ignoredCols != null) {
      for (ignoreCol <- ignoredCols) {
        val inputCols = dataFrame.columns
        if (inputCols.contains(ignoreCol) && ignoreCol != "") {
          finalIgnoreCols += ignoreCol
        }
      }
    }

    // Same filtering as the ignored columns, so the estimator never receives a name absent from
    // the input.
    val columnsToCategoricalTmp = new ArrayBuffer[String](0)
    if (columnsToCategorical != null) {
      for (columnToCategorical <- columnsToCategorical) {
        val inputCols = dataFrame.columns
        if (inputCols.contains(columnToCategorical) && columnToCategorical != "") {
          columnsToCategoricalTmp += columnToCategorical
        }
      }
    }

    // The H2O context has to exist before fit runs; getOrCreate reuses one already started.
    H2OContext.getOrCreate()
    /** train an H2O machine learning model */
    val estimator = new H2OIsolationForest()
      .setSampleSize(sampleSize)
      .setSampleRate(sampleRate)
      .setMtries(mtries)
      .setContamination(contamination)
      .setNtrees(ntrees)
      .setMaxDepth(maxDepth)
      .setMinRows(minRows)
      .setSeed(seed)
      .setKeepBinaryModels(true)
      .setBuildTreeOneNode(buildTreeOneNode)
      .setColSampleRatePerTree(colSampleRatePerTree)
      .setColSampleRateChangePerLevel(colSampleRateChangePerLevel)
      .setScoreTreeInterval(scoreTreeInterval)
      .setModelId(modelId)
      .setCategoricalEncoding(categoricalEncoding)
      .setIgnoreConstCols(ignoreConstCols)
      .setScoreEachIteration(scoreEachIteration)
      .setStoppingRounds(stoppingRounds)
      .setMaxRuntimeSecs(maxRuntimeSecs)
      .setStoppingMetric(stoppingMetric)
      .setStoppingTolerance(stoppingTolerance)
      .setExportCheckpointsDir(exportCheckpointsDir)
      .setIgnoredCols(finalIgnoreCols.toArray)
      .setColumnsToCategorical(columnsToCategoricalTmp.toArray)

    // The timer brackets only the fit call, so the reported training time excludes the metric and
    // output steps that follow.
    val modelTrainTimeUtil: ModelTrainingTimeUtil = new ModelTrainingTimeUtil()
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())
    val model = estimator.fit(dataFrame)
    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())

    model.getTrainingMetrics.toString
    getTrainMetricsResult(model, jobContext)
    // Available because setKeepBinaryModels(true) was applied to this same estimator before
    // fitting.
    val binaryModel = estimator.getBinaryModel()
    // The returned FireMLModel supplies the uuid and type that the OutputModel record below refers
    // to.
    val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

    /** output node model for Models & Plots */
    val outputModel = new OutputModel()
    outputModel.algorithm = "H2O IsolationForest"
    outputModel.model_path = ""
    outputModel.category = "Isolation Forest - Unsupervised"
    outputModel.features = outputModelFeatures(model)
    outputModel.model_uuid = fireMLModel.uuid
    outputModel.ml_technology = fire.mlmodels.FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.model_summary = getModelSummary(model)
    outputModel.train_metrics = getTrainMetrics(model)
    outputModel.title = "H2O Isolation Forest Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
    outputModel.description = "Add description"
    outputModel.visibility = Visibility.COLLAPSED
    jobContext.workflowctx.outModel(this, outputModel)
    // Runs after the model and tables are published, forwarding the training input unchanged.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
   * Builds one line per feature row from the first and fourth columns; the fourth must hold a
   * Double. E.g. a row ("x", …, …, 0.25) adds "x, 25.0 \n".
   */
  def getFeatureImportance(model: H2OIsolationForestMOJOModel): String = {
    val featureImportanceRaw = model.getFeatureImportances().collect()
    var featureImportance = ""
    for (i <- featureImportanceRaw.indices) {
      val featureName = featureImportanceRaw(i).get(0)
      val relativeImportance = featureImportanceRaw(i).get(1)
      val scaledImportance = featureImportanceRaw(i).get(2)
      val percentageImportance = featureImportanceRaw(i).get(3)
      featureImportance = featureImportance + featureName + ", " + (percentageImportance.asInstanceOf[Double] * 100) + " \n"
    }

    featureImportance
  }

  /**
   * Joins the model's feature column names with commas and no spaces, e.g. "a,b,c".
   */
  def outputModelFeatures(model: H2OIsolationForestMOJOModel): String = {
    val features = model.getFeaturesCols()
    features.mkString(",")
  }

  /** model summary for Models & Plots: node parameters followed by the H2O model summary */
  def getModelSummary(model: H2OIsolationForestMOJOModel): OutputModelSummary = {
    // Only the first summary row is read; its field names become keys, and head fails if the
    // summary has no rows.
    val modelSummary = model.getModelSummary().collect()
    val modelSummaryMap = modelSummary.head.getValuesMap[AnyVal](modelSummary.head.schema.fieldNames)
    val content = new java.util.ArrayList[StringString]()
    content.add(new StringString("sampleSize", String.valueOf(sampleSize)))
    content.add(new StringString("sampleRate", String.valueOf(sampleRate)))
    content.add(new StringString("mtries", String.valueOf(mtries)))
    content.add(new StringString("contamination", String.valueOf(contamination)))
    content.add(new StringString("ntrees", String.valueOf(ntrees)))
    content.add(new StringString("maxDepth", String.valueOf(maxDepth)))
    content.add(new StringString("minRows", String.valueOf(minRows)))
    content.add(new StringString("seed", String.valueOf(seed)))
    content.add(new StringString("buildTreeOneNode", String.valueOf(buildTreeOneNode)))
    content.add(new StringString("colSampleRatePerTree", String.valueOf(colSampleRatePerTree)))
    content.add(new StringString("colSampleRateChangePerLevel", String.valueOf(colSampleRateChangePerLevel)))
    content.add(new StringString("scoreTreeInterval", String.valueOf(scoreTreeInterval)))
    // String properties are added without String.valueOf, so an unset modelId or
    // exportCheckpointsDir enters the list as null.
    content.add(new StringString("modelId", modelId))
    content.add(new StringString("categoricalEncoding", categoricalEncoding))
    content.add(new StringString("ignoreConstCols", String.valueOf(ignoreConstCols)))
    content.add(new StringString("scoreEachIteration", String.valueOf(scoreEachIteration)))
    content.add(new StringString("stoppingRounds", String.valueOf(stoppingRounds)))
    content.add(new StringString("maxRuntimeSecs", String.valueOf(maxRuntimeSecs)))
    content.add(new StringString("stoppingMetric", stoppingMetric))
    content.add(new StringString("stoppingTolerance", String.valueOf(stoppingTolerance)))
    content.add(new StringString("exportCheckpointsDir", exportCheckpointsDir))

    // Model summary fields are appended after the node's parameters, so the UI shows inputs first,
    // then H2O's figures.
    modelSummaryMap.foreach(x => {
      content.add(new StringString(x._1, x._2.toString))
    })

    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  def getTrainMetrics(model: H2OIsolationForestMOJOModel): OutputModelSummary = {
    // Each metric name and value becomes one pair, in the map's own iteration order.
    val trainMetricsMap = model.getTrainingMetrics()
    val content = new java.util.ArrayList[StringString]()
    for ((key, value) <- trainMetricsMap) {
      content.add(new StringString(key, value.toString))
    }

    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  def getTrainMetricsResult(model: H2OIsolationForestMOJOModel, jobContext: JobContext): Unit = {
    val trainMetricsMap = model.getTrainingMetrics()
    // One header row plus one row per metric, two columns each; three metrics give a 4×2 array.
    val result = Array.ofDim[String](trainMetricsMap.size + 1, 2)
    // header
    result(0)(0) = "Metrics"
    result(0)(1) = "Value"
    // The index is shifted by one so row 0 keeps the header.
    for (((key, value), index) <- trainMetricsMap.zipWithIndex) {
      result(index + 1)(0) = key
      result(index + 1)(1) = value.toString
    }

    // output table
    val outputTable = new OutputTable()
    outputTable.id = id
    outputTable.name = name
    outputTable.title = "Training Metrics"
    outputTable.cellValues = result
    outputTable.displayDataType = false
    outputTable.resultType = 3
    jobContext.workflowctx.outTable(this, outputTable)
  }
}
