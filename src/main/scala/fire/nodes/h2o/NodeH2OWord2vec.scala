/*
 * Builds an H2O Word2Vec estimator from the node's bean properties and either emits equivalent
 * PySpark code or trains it in-process. On execution it fits the model on the node's input
 * DataFrame and times the fit. It then prints the training metrics and passes the MOJO and binary
 * models to downstream nodes. It records a UI model summary and finally forwards the unchanged
 * input DataFrame. The same property values feed both the generated code and the direct execution
 * path.
 */
package fire.nodes.h2o

import java.util

import ai.h2o.sparkling.ml.features.H2OWord2Vec
import ai.h2o.sparkling.ml.models.H2OWord2VecMOJOModel
import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.mlmodels.FireMLModel
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.output.{OutputModel, OutputModelSummary, Visibility}
import fire.workflowengine.Workflow
import allara.util.StringString

import scala.beans.BeanProperty
import scala.collection.mutable.ListBuffer

class NodeH2OWord2vec() extends NodeH2OEstimator {

  /**
   * These bean properties are the only configuration source, read both by generatePysparkCode and
   * by execute.
   */
  @BeanProperty var vecSize: Int = 100
  @BeanProperty var windowSize: Int = 5
  @BeanProperty var sentSampleRate: Float = 0.001f
  @BeanProperty var normModel: String = "HSM"
  @BeanProperty var epochs: Int = 5
  @BeanProperty var minWordFreq: Int = 5
  @BeanProperty var initLearningRate: Float = 0.025f
  @BeanProperty var wordModel: String = "SkipGram"
  /**
   * These fields default to null. The generated Python maps null or empty to None, whereas execute
   * passes them to the setters unchanged.
   */
  @BeanProperty var modelId: String = _
  @BeanProperty var maxRuntimeSecs: Double = 0
  @BeanProperty var exportCheckpointsDir: String = _
  @BeanProperty var inputCol: String = _

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous(): Boolean = false

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {

    val firstInputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)

    CodeGenerationUtil.addCode(sb, "from ai.h2o.sparkling import H2OContext", numTabs)
    CodeGenerationUtil.addCode(sb, "from pysparkling.ml import H2OWord2Vec, H2OWord2VecMOJOModel", numTabs)
    CodeGenerationUtil.addCode(sb, "hc = H2OContext.getOrCreate()", numTabs)

    // Quoting turns modelId w2v into the Python string literal "w2v". The == checks are null-safe
    // in Scala, so a null modelId also yields None.
    var modelid = "\"" + modelId + "\""
    if (modelId == "" || modelId == null) {
      modelid = "None"
    }

    var exportcheckpointsdir = "\"" + exportCheckpointsDir + "\""
    if (exportCheckpointsDir == "" || exportCheckpointsDir == null) {
      exportcheckpointsdir = "None"
    }

    // Float.toString gives literals such as 0.001 and 0.025, which Python reads as floats.
    val sentSampleRate = this.sentSampleRate.toString
    val initLearningRate = this.initLearningRate.toString

    // String parameters are wrapped in double quotes and numbers are inlined. The Double
    // maxRuntimeSecs renders as 0.0 by default, and a null inputCol would appear as "null".
    var stmt: String = "estimator = H2OWord2Vec( normModel=\"" + normModel + "\"," +
      "wordModel=\"" + wordModel + "\"," +
      "exportCheckpointsDir=" + exportcheckpointsdir + "," +
      "vecSize=" + vecSize + "," +
      "windowSize=" + windowSize + "," +
      "sentSampleRate=" + sentSampleRate + "," +
      "epochs=" + epochs + "," +
      "minWordFreq=" + minWordFreq + "," +
      "initLearningRate=" + initLearningRate + "," +
      "modelId=" + modelid + "," +
      "inputCol=\"" + inputCol + "\"," +
      "maxRuntimeSecs=" + maxRuntimeSecs + ")"

    CodeGenerationUtil.addCode(sb, stmt, numTabs)
    CodeGenerationUtil.addCode(sb, "model: H2OWord2VecMOJOModel = estimator.fit(" + firstInputDF + ")", numTabs)
    CodeGenerationUtil.addCode(sb, "trainOutputDF = model.transform(" + firstInputDF + ")", numTabs)
    CodeGenerationUtil.addCode(sb, "trainMetricsMap = model.getTrainingMetrics()", numTabs)
    CodeGenerationUtil.addCode(sb, "print(trainMetricsMap)", numTabs)
    // The output DataFrame is the input itself, matching execute, which also passes the input on
    // rather than the transformed frame.
    CodeGenerationUtil.addCode(sb, outputDF + " = " + firstInputDF, numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    import ai.h2o.sparkling._

    val hc = H2OContext.getOrCreate()

    // setKeepBinaryModels(true) is what lets getBinaryModel return the H2O binary model after fit.
    // Without it that later call would have nothing retained.
    val estimator = new H2OWord2Vec()
      .setVecSize(vecSize)
      .setWindowSize(windowSize)
      .setSentSampleRate(sentSampleRate)
      .setNormModel(normModel)
      .setEpochs(epochs)
      .setMinWordFreq(minWordFreq)
      .setInitLearningRate(initLearningRate)
      .setWordModel(wordModel)
      .setModelId(modelId)
      .setMaxRuntimeSecs(maxRuntimeSecs)
      .setExportCheckpointsDir(exportCheckpointsDir)
      .setInputCol(inputCol)
      .setKeepBinaryModels(true)

    // train model and measure time
    val modelTrainTimeUtil: ModelTrainingTimeUtil = new ModelTrainingTimeUtil
    // The start and end timestamps bracket only the fit call, so metric extraction and model
    // passing are excluded from the reported training time.
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis)

    val model = estimator.fit(this.dataFrame)

    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis)

    val trainMetrics = model.getTrainingMetrics().toString()
    jobContext.workflowctx.out(this, "TrainMetrics : \n" + getTrainMetricsResult(model), 2)

    // The binary model is read from the estimator, not the MOJO model, so this must come after
    // fit.
    val binaryModel = estimator.getBinaryModel()
    // pass model and mojomodel to next node
    val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

    // save output model for UI
    val outputModel = new OutputModel
    outputModel.algorithm = "H2O Word2Vec"
    outputModel.model_path = ""
    outputModel.category = "Unsupervised"
    outputModel.features = ""
    outputModel.model_uuid = fireMLModel.uuid
    // The technology label is derived from the type of the wrapped model returned by
    // passH2OMojoModelToNextNodes.
    outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.train_metrics = getTrainMetrics(model)
    outputModel.title = "H2O Word2Vec Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime
    outputModel.description = "Add description"
    outputModel.visibility = Visibility.COLLAPSED
    jobContext.workflowctx.outModel(this, outputModel)

    // pass dataframe to next nodes
    passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame)
  }

  /**
   * Joins the input schema's column names with commas, so columns a and b give "a,b", and an empty
   * schema gives "".
   */
  def outputModelFeatures(): String = {
    val columns = this.dataFrame.schema.fields.map(field => field.name)
    val columnsLength = columns.length
    var features = new ListBuffer[String]()
    for (i <- 0 until columnsLength) {
      features += columns(i)
    }
    features.mkString(",")
  }

  /**
   * Each training-metric entry becomes one key/value row, with the value converted via toString.
   * The contentType of "array" pairs with the filled contentArray.
   */
  def getTrainMetrics(model: H2OWord2VecMOJOModel): OutputModelSummary = {
    var trainMetricsMap = model.getTrainingMetrics()
    var content = new util.ArrayList[StringString]
    for ((key, value) <- trainMetricsMap) {
      content.add(new StringString(key, value.toString))
    }

    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  /**
   * Appends one "key: value " line per metric, keeping the trailing space before the newline. An
   * empty metrics map yields an empty string.
   */
  def getTrainMetricsResult(model: H2OWord2VecMOJOModel): String = {
    var trainMetrics: String = ""
    var trainMetricsMap = model.getTrainingMetrics()
    for ((key, value) <- trainMetricsMap) {
      trainMetrics += key + ": " + value + " " + "\n"
    }
    trainMetrics
  }
}
