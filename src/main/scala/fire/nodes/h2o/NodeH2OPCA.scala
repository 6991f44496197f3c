/*
 * Trains an H2O principal component analysis model on the node's input DataFrame as a workflow
 * step. It first drops configured column names that the input doesn't have, passes the node's bean
 * properties to an H2OPCA estimator, and times the fit. It then publishes the results: an optional
 * metrics table, the fitted MOJO model for the next nodes, and an OutputModel that holds a summary
 * of the settings and the model. Last, it forwards the unchanged input DataFrame downstream, so
 * later nodes get the original rows and not PCA projections.
 */
package fire.nodes.h2o

import ai.h2o.sparkling.H2OContext
import ai.h2o.sparkling.ml.features.H2OPCA
import ai.h2o.sparkling.ml.models.H2OPCAMOJOModel
import fire.context.JobContext
import fire.mlmodels.FireMLModel
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.output.{OutputModel, OutputModelSummary, OutputTable, Visibility}
import allara.util.StringString

import java.util
import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

/**
 * The bean properties are copied one for one into the estimator in execute, and most of them are
 * also echoed as strings by getModelSummary.
 */
class NodeH2OPCA extends NodeH2OEstimator {
  @BeanProperty var transform: String = "NONE"
  @BeanProperty var pcaMethod: String = "GramSVD"
  @BeanProperty var pcaImpl: String = "MTJ_EVD_SYMMMATRIX"
  @BeanProperty var k: Int = 1
  @BeanProperty var maxIterations: Int = 1000
  @BeanProperty var seed: Long = -1
  @BeanProperty var useAllFactorLevels: Boolean = false
  @BeanProperty var computeMetrics: Boolean = true
  @BeanProperty var imputeMissing: Boolean = false
  @BeanProperty var modelId: String = _
  @BeanProperty var ignoreConstCols: Boolean = true
  @BeanProperty var ignoredCols: Array[String] = _
  @BeanProperty var scoreEachIteration: Boolean = false
  @BeanProperty var maxRuntimeSecs: Double = 0
  @BeanProperty var exportCheckpointsDir: String = _
  @BeanProperty var columnsToCategorical: Array[String] = _

  /**
   * Lets the caller set the inherited node id and name in one call; all settings keep their
   * defaults until set through the bean setters.
   */
  def this(i: Int, nme: String) = {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous(): Boolean = false

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // Starts or reuses the Sparkling Water context before any H2O estimator is built, since
    // fitting needs a running H2O cluster.
    H2OContext.getOrCreate()

    // keep only the ignored columns that exist in the input
    val finalIgnoreCols = new ArrayBuffer[String](0)
    if (ignoredCols != null) {
      for (ignoreCol <- ignoredCols) {
        val inputCols = dataFrame.columns
        if (inputCols.contains(ignoreCol) && inputCols != "") {
          finalIgnoreCols += ignoreCol
        }
      }
    }

    // Same filtering for categorical conversion, and empty names are also dropped; for example,
    // ["age", "", "zip"] against columns [age, city] keeps only ["age"].
    val columnsToCategoricalTmp = new ArrayBuffer[String](0)
    if (columnsToCategorical != null) {
      for (columnToCategorical <- columnsToCategorical) {
        val inputCols = dataFrame.columns
        if (inputCols.contains(columnToCategorical) && columnToCategorical != "") {
          columnsToCategoricalTmp += columnToCategorical
        }
      }
    }

    val estimator = new H2OPCA()
      .setTransform(transform)
      .setPcaMethod(pcaMethod)
      .setPcaImpl(pcaImpl)
      .setK(k)
      .setMaxIterations(maxIterations)
      .setSeed(seed)
      .setUseAllFactorLevels(useAllFactorLevels)
      .setComputeMetrics(computeMetrics)
      .setImputeMissing(imputeMissing)
      .setKeepBinaryModels(true)
      .setModelId(modelId)
      .setIgnoreConstCols(ignoreConstCols)
      .setScoreEachIteration(scoreEachIteration)
      .setMaxRuntimeSecs(maxRuntimeSecs)
      .setExportCheckpointsDir(exportCheckpointsDir)
      .setIgnoredCols(finalIgnoreCols.toArray)
      .setColumnsToCategorical(columnsToCategoricalTmp.toArray)

    // Start and end marks bracket only the fit call, so the reported training time excludes metric
    // and output work.
    val modelTrainTimeUtil = new ModelTrainingTimeUtil
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis)

    val model = estimator.fit(dataFrame)

    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis)

    // When computeMetrics is false, the metrics table is skipped, but getTrainMetrics is still
    // called below for the OutputModel.
    if (computeMetrics == true)
      getTrainMetricsResult(model, jobContext)

    val binaryModel = estimator.getBinaryModel()

    // The returned wrapper supplies the uuid and type that link the OutputModel below to the model
    // handed to the next nodes.
    val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

    //save model into output
    val outputModel = new OutputModel
    outputModel.algorithm = "H2O PCA"
    outputModel.model_path = ""
    outputModel.category = "Unsupervised"
    outputModel.features = outputModelFeatures(model)
    outputModel.model_uuid = fireMLModel.uuid
    outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.model_summary = getModelSummary(model)
    outputModel.train_metrics = getTrainMetrics(model)
    outputModel.title = "H2O PCA Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
    outputModel.description = "Add description"
    outputModel.visibility = Visibility.COLLAPSED

    jobContext.workflowctx.outModel(this, outputModel)

    // Runs after outModel, so the model output is recorded before downstream nodes execute.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
   * Joins the model's input column names with commas and no spaces, for example "a,b,c".
   */
  def outputModelFeatures(model: H2OPCAMOJOModel): String = {
    val features = model.getInputCols()
    return features.mkString(",")
  }

  /**
   * Lists the node's settings first, then appends every field of the first row of the model
   * summary; head throws if the summary has no rows.
   */
  def getModelSummary(model: H2OPCAMOJOModel): OutputModelSummary = {
    val modelSummary = model.getModelSummary().collect()
    val first = modelSummary.head
    val modelSummaryMap = first.getValuesMap[AnyVal](first.schema.fieldNames)

    val content: util.ArrayList[StringString] = new util.ArrayList[StringString]()
    content.add(new StringString("transform", transform))
    content.add(new StringString("pcaMethod", pcaMethod))
    content.add(new StringString("pcaImpl", pcaImpl))
    content.add(new StringString("k", String.valueOf(k)))
    content.add(new StringString("maxIterations", String.valueOf(maxIterations)))
    content.add(new StringString("seed", String.valueOf(seed)))
    content.add(new StringString("useAllFactorLevels", String.valueOf(useAllFactorLevels)))
    content.add(new StringString("computeMetrics", String.valueOf(computeMetrics)))
    content.add(new StringString("imputeMissing", String.valueOf(imputeMissing)))
    content.add(new StringString("modelId", modelId))
    content.add(new StringString("ignoreConstCols", String.valueOf(ignoreConstCols)))
    content.add(new StringString("scoreEachIteration", String.valueOf(scoreEachIteration)))
    content.add(new StringString("maxRuntimeSecs", String.valueOf(maxRuntimeSecs)))
    content.add(new StringString("exportCheckpointsDir", exportCheckpointsDir))

    for (elem <- modelSummaryMap) {
      content.add(new StringString(elem._1, elem._2.toString))
    }
    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  /**
   * Turns each training metric into a key and value pair, in the map's iteration order.
   */
  def getTrainMetrics(model: H2OPCAMOJOModel): OutputModelSummary = {
    val trainMetricsMap = model.getTrainingMetrics()

    val content: util.ArrayList[StringString] = new util.ArrayList[StringString]()
    for ((key, value) <- trainMetricsMap) {
      content.add(new StringString(key, String.valueOf(value)))
    }
    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  /**
   * Builds a two-column table with a header row; the data rows follow the map's iteration order.
   */
  def getTrainMetricsResult(model: H2OPCAMOJOModel, jobContext: JobContext): Unit = {
    val trainMetricsMap = model.getTrainingMetrics()

    // One extra row holds the header: three metrics give a 4 by 2 array, and the metric at zip
    // index 0 fills row 1.
    val result = Array.ofDim[String](trainMetricsMap.size + 1, 2)
    result(0)(0) = "Metrics"
    result(0)(1) = "Value"

    for (((key, value), index) <- trainMetricsMap.zipWithIndex) {
      result(index + 1)(0) = key
      result(index + 1)(1) = String.valueOf(value)
    }

    val outputTable = new OutputTable()
    // Tags the table with this node's id and name so the workflow context can tie it to this node.
    outputTable.id = id
    outputTable.name = name
    outputTable.title = "PCA Metrics"
    outputTable.cellValues = result
    outputTable.displayDataType = false
    outputTable.resultType = 3

    jobContext.workflowctx.outTable(this, outputTable)
  }

}
