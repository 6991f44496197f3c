/*
 * Trains an H2O generalized low-rank model on the node's incoming DataFrame and reports the result
 * to the workflow. execute first reduces the configured column lists to names present in the
 * frame, then starts the H2O context and configures H2OGLRM from the bean properties. It fits the
 * model while timing the fit, emits a training-metrics table and an OutputModel, and passes the
 * MOJO model and the unchanged DataFrame on to the next nodes. getModelSummary reads the same bean
 * properties again, so they should not change between fitting and reporting.
 */
package fire.nodes.h2o

import java.util

import ai.h2o.sparkling.H2OContext
import ai.h2o.sparkling.ml.features.H2OGLRM
import ai.h2o.sparkling.ml.models.H2OGLRMMOJOModel
import fire.context.JobContext
import fire.mlmodels.FireMLModel
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.output.{OutputModel, OutputModelSummary, OutputTable, Visibility}
import allara.util.StringString
import org.apache.spark.sql.Row

import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

/**
  * h2o Glrm model
  *
  */

class NodeH2OGlrm extends NodeH2OEstimator {

  /**
   * Returns false, so this node reports that it cannot run synchronously.
   */
  override def canRunSynchronous(): Boolean = false

  /**
   * Node configuration. execute passes each property to the H2OGLRM setter of the same name
   * without validation, so string values such as transform, loss and init reach H2O exactly as
   * given.
   */
  @BeanProperty var transform: String = "NONE"
  @BeanProperty var k: Int = 1
  @BeanProperty var loss: String = "Quadratic"
  @BeanProperty var multiLoss: String = "Categorical"
  @BeanProperty var period: Int = 1
  @BeanProperty var regularizationX: String = "None"
  @BeanProperty var regularizationY: String = "None"
  @BeanProperty var gammaX: Double = 0
  @BeanProperty var gammaY: Double = 0
  @BeanProperty var maxIterations: Int = 1000
  @BeanProperty var maxUpdates: Int = 2000
  @BeanProperty var initStepSize: Double = 1.0
  @BeanProperty var minStepSize: Double = 0.0001
  /**
   * A seed of -1 is passed to setSeed unchanged.
   */
  @BeanProperty var seed: Long = -1
  @BeanProperty var init: String = "PlusPlus"
  @BeanProperty var svdMethod: String = "Randomized"
  /**
   * loadingName and representationName may stay null; getModelSummary renders a null one as the
   * text "null" through String.valueOf.
   */
  @BeanProperty var loadingName: String = null
  @BeanProperty var representationName: String = null
  @BeanProperty var expandUserY: Boolean = true
  @BeanProperty var imputeOriginal: Boolean = false
  @BeanProperty var recoverSvd: Boolean = false
  @BeanProperty var modelId: String = null
  @BeanProperty var ignoreConstCols: Boolean = true
  @BeanProperty var scoreEachIteration: Boolean = false
  @BeanProperty var maxRuntimeSecs: Double = 0.0
  @BeanProperty var exportCheckpointsDir: String = null
  /**
   * Filtered in execute before use; a null array becomes an empty array for setInputCols.
   */
  @BeanProperty var inputCols: Array[String] = null
  @BeanProperty var reconstructedCol: String = "reconstructed_col"
  @BeanProperty var withReconstructedCol: Boolean = false
  @BeanProperty var maxScoringIterations: Int = 100
  /**
   * ignoredCols and columnsToCategorical are filtered the same way as inputCols before reaching
   * the estimator.
   */
  @BeanProperty var ignoredCols: Array[String] = null
  @BeanProperty var columnsToCategorical: Array[String] = null

  @Override
  override def execute(jobContext: JobContext) {

    // Keeps only names that are columns of dataFrame and are not empty, in the configured order,
    // with duplicates kept. For example, ["a", "zz", "a"] on a frame with columns a and b gives
    // ["a", "a"]. Unknown names are dropped without any message.
    val finalIgnoreCols = ArrayBuffer[String]()
    if (ignoredCols != null) {
      for (ignoreCol <- ignoredCols) {
        if (dataFrame.columns.contains(ignoreCol)) {
          if (!ignoreCol.equals(""))
            finalIgnoreCols += ignoreCol
        }
      }
    }

    val columnsToCategoricalTmp = ArrayBuffer[String]()
    if (columnsToCategorical != null) {
      for (columnToCategorical <- columnsToCategorical) {
        if (dataFrame.columns.contains(columnToCategorical)) {
          if (!columnToCategorical.equals(""))
            columnsToCategoricalTmp += columnToCategorical
        }
      }
    }

    val allInputCols = ArrayBuffer[String]()
    if (inputCols != null) {
      for (inputCol <- inputCols) {
        if (dataFrame.columns.contains(inputCol)) {
          if (!inputCol.equals(""))
            allInputCols += inputCol
        }
      }
    }

    // Start H2O Context
    H2OContext.getOrCreate()

    // H2OContext.getOrCreate must run before this estimator is fitted, which is why it comes
    // first.
    val estimator = new H2OGLRM()

    // setKeepBinaryModels(true) makes the estimator keep the binary model, which getBinaryModel
    // reads after fit.
    estimator.setTransform(transform)
      .setK(k)
      .setLoss(loss)
      .setMultiLoss(multiLoss)
      .setPeriod(period)
      .setKeepBinaryModels(true)
      .setRegularizationX(regularizationX)
      .setRegularizationY(regularizationY)
      .setGammaX(gammaX)
      .setGammaY(gammaY)
      .setMaxIterations(maxIterations)
      .setMaxUpdates(maxUpdates)
      .setInitStepSize(initStepSize)
      .setMinStepSize(minStepSize)
      .setSeed(seed)
      .setInit(init)
      .setSvdMethod(svdMethod)
      .setLoadingName(loadingName)
      .setRepresentationName(representationName)
      .setExpandUserY(expandUserY)
      .setImputeOriginal(imputeOriginal)
      .setRecoverSvd(recoverSvd)
      .setModelId(modelId)
      .setIgnoreConstCols(ignoreConstCols)
      .setScoreEachIteration(scoreEachIteration)
      .setMaxRuntimeSecs(maxRuntimeSecs)
      .setExportCheckpointsDir(exportCheckpointsDir)
      .setInputCols(allInputCols.toArray)
      .setReconstructedCol(reconstructedCol)
      .setWithReconstructedCol(withReconstructedCol)
      .setMaxScoringIterations(maxScoringIterations)
      .setIgnoredCols(finalIgnoreCols.toArray)
      .setColumnsToCategorical(columnsToCategoricalTmp.toArray)

    // Only the wall-clock time of estimator.fit lies between the start and end marks; column
    // filtering and reporting are excluded.
    val modelTrainTimeUtil = new ModelTrainingTimeUtil()

    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis)

    // Start Model Training
    val model = estimator.fit(dataFrame)

    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis)

    val trainMetrics = model.getTrainingMetrics.toString()

    // Emits the training metrics as a table before the OutputModel is built.
    getTrainMetricsResult(model, jobContext)

    val binaryModel = estimator.getBinaryModel()

    // The returned FireMLModel supplies the uuid and type that fill model_uuid and ml_technology
    // below.
    val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

    val outputModel = new OutputModel()

    outputModel.algorithm = "H2O GLRM"
    // Left empty, so this OutputModel carries no file path; the model itself goes downstream
    // through passH2OMojoModelToNextNodes.
    outputModel.model_path = ""
    outputModel.category = "Unsupervised"
    outputModel.features = outputModelFeatures(model)
    outputModel.model_uuid = fireMLModel.uuid
    outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.model_summary = getModelSummary(model)
    outputModel.train_metrics = getTrainMetrics(model)
    outputModel.title = "H2O GLRM Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
    outputModel.description = "Add description"

    outputModel.visibility = Visibility.COLLAPSED

    // Cross-validation metrics are written out only when their joined text is not blank.
    val crossValidationMetrics = model.getCrossValidationMetrics.mkString("\n")
    if (!crossValidationMetrics.trim.isEmpty)
      jobContext.workflowctx
        .out(this, "CrossValidationMetrics : \n" + model.getCrossValidationMetrics.mkString("\n"), 2)

    jobContext.workflowctx.outModel(this, outputModel)

    // Passes the input DataFrame on unchanged; this node adds no reconstructed or transformed
    // columns to it.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
   * Reads the input columns stored in the fitted model, not the inputCols property, and joins them
   * with commas.
   */
  def outputModelFeatures(model: H2OGLRMMOJOModel): String = {
    val features = model.getInputCols()
    features.mkString(",")
  }

  def getModelSummary(model: H2OGLRMMOJOModel): OutputModelSummary = {
    // Only the first row of the collected summary is used. head throws NoSuchElementException if
    // the summary has no rows.
    val modelSummary: Array[Row] = model.getModelSummary().collect()

    val modelSummaryMap = modelSummary.head.getValuesMap[AnyVal](modelSummary.head.schema.fieldNames)

    val content = new util.ArrayList[StringString]()

    // The configured parameters come first in a fixed order, followed by the model-summary fields.
    // modelId is added as is and may be null, while other nullable strings go through
    // String.valueOf.
    content.add(new StringString("transform", transform))
    content.add(new StringString("k", k + ""))
    content.add(new StringString("loss", loss))
    content.add(new StringString("multiLoss", multiLoss))
    content.add(new StringString("period", period + ""))
    content.add(new StringString("regularizationX", regularizationX))
    content.add(new StringString("regularizationY", regularizationY))
    content.add(new StringString("gammaX", gammaX + ""))
    content.add(new StringString("gammaY", gammaY + ""))
    content.add(new StringString("maxIterations", maxIterations + ""))
    content.add(new StringString("maxUpdates", maxUpdates + ""))
    content.add(new StringString("initStepSize", initStepSize + ""))
    content.add(new StringString("minStepSize", minStepSize + ""))
    content.add(new StringString("seed", seed + ""))
    content.add(new StringString("init", String.valueOf(init)))
    content.add(new StringString("svdMethod", String.valueOf(svdMethod)))
    content.add(new StringString("loadingName", String.valueOf(loadingName)))
    content.add(new StringString("representationName", String.valueOf(representationName)))
    content.add(new StringString("expandUserY", expandUserY.toString))
    content.add(new StringString("imputeOriginal", imputeOriginal.toString))
    content.add(new StringString("recoverSvd", recoverSvd.toString))
    content.add(new StringString("modelId", modelId))
    content.add(new StringString("ignoreConstCols", ignoreConstCols.toString))
    content.add(new StringString("scoreEachIteration", scoreEachIteration + ""))
    content.add(new StringString("exportCheckpointsDir", String.valueOf(exportCheckpointsDir)))
    content.add(new StringString("reconstructedCol", reconstructedCol))
    content.add(new StringString("withReconstructedCol", withReconstructedCol.toString))
    content.add(new StringString("maxScoringIterations", maxScoringIterations + ""))

    // Each summary field becomes a name and value pair by calling toString on its value, in the
    // map's iteration order.
    for (x <- modelSummaryMap)
      content.add(new StringString(x._1, x._2.toString))

    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  def getTrainMetrics(model: H2OGLRMMOJOModel): OutputModelSummary = {
    val trainMetricsMap = model.getTrainingMetrics()
    val content = new util.ArrayList[StringString]()

    // Each metric becomes a key and value pair, and the numeric value is turned into text by
    // string concatenation.
    for ((key, value) <- trainMetricsMap) {
      content.add(new StringString(key, value + ""))
    }

    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  def getTrainMetricsResult(model: H2OGLRMMOJOModel, jobContext: JobContext): Unit = {

    val trainMetricsMap = model.getTrainingMetrics()
    // One row is reserved for the header. For example, 3 metrics give a 4-by-2 array where row 0
    // holds "Metrics" and "Value" and metric i goes in row i+1.
    val result = Array.ofDim[String](trainMetricsMap.size + 1, 2)

    result(0)(0) = "Metrics"
    result(0)(1) = "Value"
    // zipWithIndex numbers the entries in the map's iteration order, and that order fixes the row
    // order of the table.
    trainMetricsMap.zipWithIndex foreach {
      case ((key, value), i) =>
        result(i + 1)(0) = key
        result(i + 1)(1) = value + ""
    }

    val outputTable = new OutputTable()

    // The table is tagged with this node's id and name so the workflow can link it to the node.
    outputTable.id = id
    outputTable.name = name
    outputTable.title = "Training Metrics"
    outputTable.cellValues = result
    outputTable.displayDataType = false
    outputTable.resultType = 3

    jobContext.workflowctx.outTable(this, outputTable)
  }

  /**
   * Auxiliary constructor that builds the node with default configuration and then sets the
   * inherited id and name.
   */
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

}
