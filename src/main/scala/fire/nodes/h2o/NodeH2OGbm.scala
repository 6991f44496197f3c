/*
 * Trains an H2O Sparkling Water gradient boosting model inside a workflow node, either as a
 * classifier or as a regressor depending on isResponseIsCategorical. execute checks the configured
 * feature and categorical columns against the input DataFrame and copies every bean property onto
 * the estimator before fitting it. For classification it then builds confusion-matrix rows and,
 * optionally, ROC and confusion-matrix charts. After that it publishes a training-metrics table,
 * hands the fitted and binary models to passH2OMojoModelToNextNodes, emits a model card assembled
 * by the get* helpers, and forwards the unchanged input DataFrame. generatePysparkCode writes a
 * matching Python script from the same properties, and getTrainMetrics reads the chart fields and
 * numClasses that execute fills in earlier.
 */
package fire.nodes.h2o

import java.util

import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.mlmodels.FireMLModel
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.util.mlmodel.MlModelUtil
import fire.workflowengine.Workflow
import scala.beans.BeanProperty
import ai.h2o.sparkling._
import ai.h2o.sparkling.ml.algos._
import ai.h2o.sparkling.ml.models.{H2OBinaryModel, H2OGBMMOJOModel}
import fire.output._
import allara.util.StringString

import scala.collection.mutable.ArrayBuffer
import ai.h2o.sparkling.ml.algos.classification.H2OGBMClassifier
import ai.h2o.sparkling.ml.algos.regression.H2OGBMRegressor
import org.apache.spark.sql.functions.col

/**
 * Every bean property is read in two places: execute sets it on the estimator, and
 * generatePysparkCode writes it into the script. Each of those methods has a classifier branch and
 * a regressor branch, so a new setting has to be added in four places to keep them consistent.
 */
class NodeH2OGbm
 extends NodeH2OEstimator
{
  /**
   * When true, the classifier is used in both execute and the generated script, and
   * confusion-matrix rows and charts are computed. When false, the regressor is used and that
   * classification block is skipped entirely.
   */
  @BeanProperty var isResponseIsCategorical: Boolean = false
  /**
   * Target file for the confusion-matrix rows written as CSV; null or empty skips the save, and it
   * is only consulted in the classification branch.
   */
  @BeanProperty var path: String = ""

  @BeanProperty var output_confusion_matrix_chart: Boolean = false
  /**
   * The ROC chart is produced only when this is true and the label column of the training data has
   * exactly two distinct values.
   */
  @BeanProperty var output_roc_curve: Boolean = false
  @BeanProperty var cm_chart_title: String = "Confusion Matrix Chart"
  @BeanProperty var cm_chart_description: String = "Visual Representation of Predicted vs. Actual Classes"
  @BeanProperty var confusionMatrixTargetLegend: String = "Target Label"
  @BeanProperty var confusionMatrixPredictedLabelLegend: String = "Predicted Label"
  @BeanProperty var roc_title: String = "Output ROC Curve"
  @BeanProperty var roc_description: String = "Receiver operating characteristic (ROC) curve"
  @BeanProperty var xlabel:String = "False Positive Rate (specificity)"
  @BeanProperty var ylabel:String = "True Positive Rate (sensitivity)"

  @BeanProperty var predictionCol: String = "prediction"
  @BeanProperty var detailedPredictionCol: String = "detailed_prediction"
  @BeanProperty var withContributions: Boolean = false
  @BeanProperty var withLeafNodeAssignments: Boolean = false
  @BeanProperty var withStageResults:Boolean = false
  /**
   * Null means every input column except labelCol. When a list is given, execute still removes
   * labelCol from it, but generatePysparkCode writes the list exactly as given.
   */
  @BeanProperty var featuresCols: Array[String] = _
  @BeanProperty var convertUnknownCategoricalLevelsToNa: Boolean = false
  @BeanProperty var learnRate: Double = 0.1
  @BeanProperty var learnRateAnnealing: Double = 1
  @BeanProperty var sampleRate: Double = 1.0
  @BeanProperty var colSampleRate: Double = 1.0
  @BeanProperty var maxAbsLeafnodePred: Double = Double.MaxValue
  @BeanProperty var predNoiseBandwidth: Double = 0.0
  @BeanProperty var balanceClasses: Boolean = false
  @BeanProperty var maxAfterBalanceSize: Float = 5.0f
  @BeanProperty var maxConfusionMatrixSize: Int = 20
  @BeanProperty var ntrees: Int = 50
  @BeanProperty var maxDepth: Int = 5
  @BeanProperty var minRows: Double = 10
  @BeanProperty var nbins: Int = 20
  @BeanProperty var nbinsTopLevel: Int = 1024
  @BeanProperty var nbinsCats: Int = 1024
  @BeanProperty var seed: Long = -1
  @BeanProperty var buildTreeOneNode: Boolean = false
  @BeanProperty var colSampleRatePerTree: Double = 1.0
  @BeanProperty var colSampleRateChangePerLevel: Double = 1.0
  @BeanProperty var scoreTreeInterval: Int = 0
  @BeanProperty var minSplitImprovement: Double = 1e-5
  @BeanProperty var histogramType: String = "AUTO"
  @BeanProperty var calibrateModel: Boolean = false
  @BeanProperty var checkConstantResponse: Boolean = true
  @BeanProperty var modelId: String = _
  @BeanProperty var nfolds: Int = 0
  @BeanProperty var keepCrossValidationModels: Boolean = true
  @BeanProperty var keepCrossValidationPredictions: Boolean = false
  @BeanProperty var keepCrossValidationFoldAssignment: Boolean = false
  @BeanProperty var distribution: String = "AUTO"
  @BeanProperty var tweediePower: Double = 1.5
  @BeanProperty var quantileAlpha: Double = 0.5
  @BeanProperty var huberAlpha: Double = 0.9
  @BeanProperty var labelCol: String = "label"
  /**
   * The three optional columns default to null. execute sets each one on the estimator only when
   * it differs from the empty string, while generatePysparkCode passes them to
   * H2OHelper.addColumnSetters.
   */
  @BeanProperty var weightCol: String = _
  @BeanProperty var offsetCol: String = _
  @BeanProperty var foldCol: String = _
  @BeanProperty var foldAssignment: String = "AUTO"
  @BeanProperty var categoricalEncoding : String = "AUTO"
  @BeanProperty var ignoreConstCols: Boolean = true
  @BeanProperty var scoreEachIteration : Boolean = false
  @BeanProperty var stoppingRounds: Int = 0
  @BeanProperty var maxRuntimeSecs: Double = 0
  @BeanProperty var stoppingMetric: String = "AUTO"
  @BeanProperty var stoppingTolerance: Double = 0.001
  @BeanProperty var gainsliftBins: Int = -1
  @BeanProperty var customMetricFunc: String = _
  @BeanProperty var customDistributionFunc: String = _
  @BeanProperty var exportCheckpointsDir: String = _
  @BeanProperty var aucType: String = "AUTO"
  /**
   * In execute, entries that are empty or not present among the input DataFrame's columns are
   * dropped before the estimator sees them; the generated script uses the array unfiltered.
   */
  @BeanProperty var columnsToCategorical: Array[String] = _
  /**
   * These three fields are state shared across methods: execute fills them during the
   * classification block and getTrainMetrics reads them later in the same run. On a fresh instance
   * they remain null and 0 when the response is not categorical or the chart options are off.
   */
  var cm_graph: OutputConfusionMatrixChart = null
  var graph : OutputRocCurve = null
  var numClasses = 0

  /**
   * Sets the inherited id and name after the primary constructor has already applied every
   * property default above.
   */
  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme

  }

  override def canRunSynchronous(): Boolean = false

  /**
   * Appends to sb a Python script that creates an H2OContext, builds the estimator with every
   * setting as a keyword argument, adds the optional column setters, fits and transforms the first
   * input DataFrame, prints training metrics and assigns the output variable. Booleans become the
   * Python literals True/False, and numbers use Scala's string form, e.g. learnRate 0.1 gives
   * learnRate=0.1 and seed -1 gives seed=-1.
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val firstInputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)
    // featuresCols goes into the script as configured, so unlike execute the label column is not
    // removed from it.
    val featurescols = "[" + CodeGenerationUtil.generateCodeForArray(featuresCols) + "]"
    var columnstocategorical: String = "[]"
    // A null or empty array leaves the literal [], which is what the script receives; no check
    // against the input columns is made here.
    if (columnsToCategorical != null && columnsToCategorical.length >= 1) {
      columnstocategorical = "[" +  CodeGenerationUtil.generateCodeForArray(columnsToCategorical) + "]"
    }
    CodeGenerationUtil.addCode(sb,"from ai.h2o.sparkling import H2OContext",numTabs)
    CodeGenerationUtil.addCode(sb,"from pysparkling.ml import H2OGBMMOJOModel, H2OGBMClassifier, H2OGBMRegressor",numTabs)
    CodeGenerationUtil.addCode(sb,"hc = H2OContext.getOrCreate()",numTabs)

    // The values below are fixed in the generated script and do not follow the bean properties.
    // Only the values set from a property reflect the node settings.
    val calibrationdataframe = "None"
    val keepbinarymodels = "False"
    var withcontributions = "False"
    if (withContributions) withcontributions = "True"
    val dataFrameserializer = "ai.h2o.sparkling.utils.JSONDataFrameSerializer"
    var withleafnodeassignments = "False"
    if (withLeafNodeAssignments) withleafnodeassignments = "True"
    val namedmojooutputcolumns = "True"
    val convertinvalidnumberstona = "False"
    val validationDataFrame = "None"
    val convertUnknownCategoricalLevelsToNa = if (this.convertUnknownCategoricalLevelsToNa) "True" else "False"
    val splitRatio = 1.0
    val interactionConstraints = "None"
    var balanceclasses = "False"
    if(balanceClasses) balanceclasses = "True"
    val classSamplingFactors = "None"
    var buildtreeonenode = "False"
    if (buildTreeOneNode) buildtreeonenode = "True"
    var calibratemodel = "False"
    if (calibrateModel) calibratemodel = "True"
    var checkconstantresponse = "False"
    if (checkConstantResponse) checkconstantresponse = "True"
    var keepcrossvalidationmodels = "False"
    if (keepCrossValidationModels) keepcrossvalidationmodels = "True"
    var keepcrossvalidationpredictions = "False"
    if (keepCrossValidationPredictions) keepcrossvalidationpredictions = "True"
    var keepcrossvalidationfoldassignment = "False"
    if (keepCrossValidationFoldAssignment) keepcrossvalidationfoldassignment = "True"
    var ignoreconstcols = "False"
    if (ignoreConstCols) ignoreconstcols = "True"
    var scoreeachiteration = "False"
    if(scoreEachIteration) scoreeachiteration = "True"
    var custommetricfunc = "\"" + customMetricFunc + "\""
    // Null or empty becomes the Python literal None; any other text is emitted as a quoted string.
    if(customMetricFunc == "" || customMetricFunc == null) custommetricfunc = "None"
    var customdistributionfunc : String = "\"" + customDistributionFunc + "\""
    if(customDistributionFunc == "" || customDistributionFunc == null) customdistributionfunc = "None"
    var exportcheckpointsdir : String = "\"" + exportCheckpointsDir + "\""
    // Same rule as above: an empty or null directory becomes None.
    if(exportCheckpointsDir == "" || exportCheckpointsDir == null) exportcheckpointsdir = "None"
    val sampleRateperclass = "None"
    var withstageresults = "False"
    if (withStageResults) withstageresults = "True"

    // Both branches concatenate the same argument list in the same order and differ only in the
    // constructor name, so any parameter change has to be mirrored in the regressor string below.
    if(isResponseIsCategorical){
      val stmt = "estimator = H2OGBMClassifier(" + "calibrationDataFrame=" + calibrationdataframe + "," +
        "columnsToCategorical=" + columnstocategorical + "," +
        "keepBinaryModels=" + keepbinarymodels + "," +
        "withContributions=" + withcontributions + "," +
        "dataFrameSerializer=" + "\"" + dataFrameserializer + "\"" + "," +
        "withLeafNodeAssignments=" + withleafnodeassignments + "," +
        "namedMojoOutputColumns=" + namedmojooutputcolumns + "," +
        "convertInvalidNumbersToNa=" + convertinvalidnumberstona + "," +
        "detailedPredictionCol=" + "\"" + detailedPredictionCol + "\"" + "," +
        "validationDataFrame=" + validationDataFrame + "," +
        "featuresCols=" + featurescols + "," +
        "predictionCol=\"" + predictionCol + "\"" + "," +
        "convertUnknownCategoricalLevelsToNa=" + convertUnknownCategoricalLevelsToNa + "," +
        "splitRatio=" + splitRatio + "," +
        "withStageResults=" + withstageresults + "," +
        "learnRate=" + learnRate + "," +
        "learnRateAnnealing=" + learnRateAnnealing + "," +
        "sampleRate=" + sampleRate + "," +
        "colSampleRate=" + colSampleRate + "," +
        "maxAbsLeafnodePred=" + maxAbsLeafnodePred + "," +
        "predNoiseBandwidth=" + predNoiseBandwidth + "," +
        "interactionConstraints=" + interactionConstraints + "," +
        "balanceClasses=" + balanceclasses + "," +
        "classSamplingFactors=" + classSamplingFactors + "," +
        "maxAfterBalanceSize=" + maxAfterBalanceSize + "," +
        "maxConfusionMatrixSize=" + maxConfusionMatrixSize + "," +
        "ntrees=" + ntrees + "," +
        "maxDepth=" + maxDepth + "," +
        "minRows=" + minRows + "," +
        "nbins=" + nbins + "," +
        "nbinsTopLevel=" + nbinsTopLevel + "," +
        "nbinsCats=" + nbinsCats + "," +
        "seed=" + seed + "," +
        "buildTreeOneNode=" + buildtreeonenode + "," +
        "sampleRatePerClass=" + sampleRateperclass + "," +
        "colSampleRatePerTree=" + colSampleRatePerTree + "," +
        "colSampleRateChangePerLevel=" + colSampleRateChangePerLevel + "," +
        "scoreTreeInterval=" + scoreTreeInterval + "," +
        "minSplitImprovement=" + minSplitImprovement + "," +
        "histogramType=" + "\"" + histogramType + "\"" + "," +
        "calibrateModel=" + calibratemodel + "," +
        "checkConstantResponse=" + checkconstantresponse + "," +
        "nfolds=" + nfolds + "," +
        "keepCrossValidationModels=" + keepcrossvalidationmodels + "," +
        "keepCrossValidationPredictions=" + keepcrossvalidationpredictions + "," +
        "keepCrossValidationFoldAssignment=" + keepcrossvalidationfoldassignment + "," +
        "distribution=" + "\"" + distribution + "\"" + "," +
        "tweediePower=" + tweediePower + "," +
        "quantileAlpha=" + quantileAlpha + "," +
        "huberAlpha=" + huberAlpha + "," +
        "labelCol=" + "\"" + labelCol + "\"" + "," +
        "foldAssignment=" + "\"" + foldAssignment + "\"" + "," +
        "categoricalEncoding=" + "\"" + categoricalEncoding + "\"" + "," +
        "ignoreConstCols=" + ignoreconstcols + "," +
        "scoreEachIteration=" + scoreeachiteration + "," +
        "stoppingRounds=" + stoppingRounds + "," +
        "maxRuntimeSecs=" + maxRuntimeSecs + "," +
        "stoppingMetric=" + "\"" + stoppingMetric + "\"" + "," +
        "stoppingTolerance=" + stoppingTolerance + "," +
        "gainsliftBins=" + gainsliftBins + "," +
        "customMetricFunc=" + custommetricfunc + "," +
        "customDistributionFunc=" + customdistributionfunc + "," +
        "exportCheckpointsDir=" + exportcheckpointsdir + "," +
        "aucType=" + "\"" + aucType + "\"" + ")"
      CodeGenerationUtil.addCode(sb, stmt, numTabs)
    }
    else {
      val stmt = "estimator = H2OGBMRegressor(" + "calibrationDataFrame=" + calibrationdataframe + "," +
        "columnsToCategorical=" + columnstocategorical + "," +
        "keepBinaryModels=" + keepbinarymodels + "," +
        "withContributions=" + withcontributions + "," +
        "dataFrameSerializer=" + "\"" + dataFrameserializer + "\"" + "," +
        "withLeafNodeAssignments=" + withleafnodeassignments + "," +
        "namedMojoOutputColumns=" + namedmojooutputcolumns + "," +
        "convertInvalidNumbersToNa=" + convertinvalidnumberstona + "," +
        "detailedPredictionCol=" + "\"" + detailedPredictionCol + "\"" + "," +
        "validationDataFrame=" + validationDataFrame + "," +
        "featuresCols=" + featurescols + "," +
        "predictionCol=" + "\"" + predictionCol + "\"" + "," +
        "convertUnknownCategoricalLevelsToNa=" + convertUnknownCategoricalLevelsToNa + "," +
        "splitRatio=" + splitRatio + "," +
        "withStageResults=" + withstageresults + "," +
        "learnRate=" + learnRate + "," +
        "learnRateAnnealing=" + learnRateAnnealing + "," +
        "sampleRate=" + sampleRate + "," +
        "colSampleRate=" + colSampleRate + "," +
        "maxAbsLeafnodePred=" + maxAbsLeafnodePred + "," +
        "predNoiseBandwidth=" + predNoiseBandwidth + "," +
        "interactionConstraints=" + interactionConstraints + "," +
        "balanceClasses=" + balanceclasses + "," +
        "classSamplingFactors=" + classSamplingFactors + "," +
        "maxAfterBalanceSize=" + maxAfterBalanceSize + "," +
        "maxConfusionMatrixSize=" + maxConfusionMatrixSize + "," +
        "ntrees=" + ntrees + "," +
        "maxDepth=" + maxDepth + "," +
        "minRows=" + minRows + "," +
        "nbins=" + nbins + "," +
        "nbinsTopLevel=" + nbinsTopLevel + "," +
        "nbinsCats=" + nbinsCats + "," +
        "seed=" + seed + "," +
        "buildTreeOneNode=" + buildtreeonenode + "," +
        "sampleRatePerClass=" + sampleRateperclass + "," +
        "colSampleRatePerTree=" + colSampleRatePerTree + "," +
        "colSampleRateChangePerLevel=" + colSampleRateChangePerLevel + "," +
        "scoreTreeInterval=" + scoreTreeInterval + "," +
        "minSplitImprovement=" + minSplitImprovement + "," +
        "histogramType=" + "\"" + histogramType + "\"" + "," +
        "calibrateModel=" + calibratemodel + "," +
        "checkConstantResponse=" + checkconstantresponse + "," +
        "nfolds=" + nfolds + "," +
        "keepCrossValidationModels=" + keepcrossvalidationmodels + "," +
        "keepCrossValidationPredictions=" + keepcrossvalidationpredictions + "," +
        "keepCrossValidationFoldAssignment=" + keepcrossvalidationfoldassignment + "," +
        "distribution=" + "\"" + distribution + "\"" + "," +
        "tweediePower=" + tweediePower + "," +
        "quantileAlpha=" + quantileAlpha + "," +
        "huberAlpha=" + huberAlpha + "," +
        "labelCol=" + "\"" + labelCol + "\"" + "," +
        "foldAssignment=" + "\"" + foldAssignment + "\"" + "," +
        "categoricalEncoding=" + "\"" + categoricalEncoding + "\"" + "," +
        "ignoreConstCols=" + ignoreconstcols + "," +
        "scoreEachIteration=" + scoreeachiteration + "," +
        "stoppingRounds=" + stoppingRounds + "," +
        "maxRuntimeSecs=" + maxRuntimeSecs + "," +
        "stoppingMetric=" + "\"" + stoppingMetric + "\"" + "," +
        "stoppingTolerance=" + stoppingTolerance + "," +
        "gainsliftBins=" + gainsliftBins + "," +
        "customMetricFunc=" + custommetricfunc + "," +
        "customDistributionFunc=" + customdistributionfunc + "," +
        "exportCheckpointsDir=" + exportcheckpointsdir + "," +
        "aucType=" + "\"" + aucType + "\"" + ")"
      CodeGenerationUtil.addCode(sb, stmt, numTabs)
    }

    // Fold, weight and offset columns are left out of the constructor string and passed to the
    // helper, whose emitted lines follow the estimator line.
    H2OHelper.addColumnSetters(sb, numTabs, foldCol, weightCol, offsetCol)

    // fit and transform both run on the first input DataFrame; trainOutputDF is only printed about
    // through metrics and never becomes the node output.
    CodeGenerationUtil.addCode(sb,"model: H2OGBMMOJOModel = estimator.fit("+ firstInputDF + ")",numTabs)
    CodeGenerationUtil.addCode(sb,"trainOutputDF = model.transform("+ firstInputDF + ")",numTabs)
    CodeGenerationUtil.addCode(sb,"trainMetricsMap = model.getTrainingMetrics()",numTabs)
    CodeGenerationUtil.addCode(sb,"print(trainMetricsMap)",numTabs)
    // The output variable receives the unchanged input, matching execute, which also forwards
    // dataFrame rather than predictions.
    CodeGenerationUtil.addCode(sb, outputDF + " = " + firstInputDF, numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // Obtains or starts the H2O context before any estimator is constructed or fitted.
    H2OContext.getOrCreate()
    // Example: columnsToCategorical ["city", "", "zip"] on input columns [city, age, label] leaves
    // ["city"], because empty names and absent columns are skipped.
    val columnsToCategoricalTmp = new ArrayBuffer[String](0)
    if(columnsToCategorical != null) {
      for (columnToCategorical <- columnsToCategorical) {
        val inputCols = dataFrame.columns
        if (inputCols.contains(columnToCategorical)) {
          if (columnToCategorical != ""){
            columnsToCategoricalTmp += columnToCategorical
          }
        }
      }
    }

    // Example: with featuresCols null, input columns [a, b, label] and labelCol "label",
    // allFeatures becomes [a, b]; with featuresCols [a, label] it becomes [a]. Duplicates in a
    // given list are kept.
    val allFeatures =  new ArrayBuffer[String](0)
    if(featuresCols == null){
      val featuresCols = dataFrame.columns
      for(feature <- featuresCols){
        if(feature != labelCol){
          allFeatures += feature
        }
      }
    }
    else{
      val featuresColsSplit = featuresCols
      for(feature <- featuresColsSplit){
        if(feature != labelCol ){
          allFeatures += feature
        }
      }
    }

    // The plain H2OGBM only fixes the variable's type so that either subclass can be assigned to
    // it; both branches replace it before fit.
    var estimator = new H2OGBM()

    if(isResponseIsCategorical ){
      // Both builder chains apply the same settings, always with keepBinaryModels true, which
      // getBinaryModel relies on after fit; keep the regressor chain in step when editing this
      // one.
      estimator = new H2OGBMClassifier()
        .setPredictionCol(predictionCol)
        .setDetailedPredictionCol(detailedPredictionCol)
        .setWithContributions(withContributions)
        .setWithLeafNodeAssignments(withLeafNodeAssignments)
        .setKeepBinaryModels(true)
        .setWithStageResults(withStageResults)
        .setFeaturesCols(allFeatures.toArray)
        .setConvertUnknownCategoricalLevelsToNa(convertUnknownCategoricalLevelsToNa)
        .setLearnRate(learnRate)
        .setLearnRateAnnealing(learnRateAnnealing)
        .setSampleRate(sampleRate)
        .setColSampleRate(colSampleRate)
        .setMaxAbsLeafnodePred(maxAbsLeafnodePred)
        .setPredNoiseBandwidth(predNoiseBandwidth)
        .setBalanceClasses(balanceClasses)
        .setMaxAfterBalanceSize(maxAfterBalanceSize)
        .setMaxConfusionMatrixSize(maxConfusionMatrixSize)
        .setNtrees(ntrees)
        .setMaxDepth(maxDepth)
        .setMinRows(minRows)
        .setNbins(nbins)
        .setNbinsTopLevel(nbinsTopLevel)
        .setSeed(seed)
        .setBuildTreeOneNode(buildTreeOneNode)
        .setColSampleRatePerTree(colSampleRatePerTree)
        .setColSampleRateChangePerLevel(colSampleRateChangePerLevel)
        .setScoreTreeInterval(scoreTreeInterval)
        .setMinSplitImprovement(minSplitImprovement)
        .setHistogramType(histogramType)
        .setCalibrateModel(calibrateModel)
        .setCheckConstantResponse(checkConstantResponse)
        .setModelId(modelId)
        .setNfolds(nfolds)
        .setKeepCrossValidationModels(keepCrossValidationModels)
        .setKeepCrossValidationPredictions(keepCrossValidationPredictions)
        .setKeepCrossValidationFoldAssignment(keepCrossValidationFoldAssignment)
        .setDistribution(distribution)
        .setTweediePower(tweediePower)
        .setQuantileAlpha(quantileAlpha)
        .setHuberAlpha(huberAlpha)
        .setLabelCol(labelCol)
        .setFoldAssignment(foldAssignment)
        .setCategoricalEncoding(categoricalEncoding)
        .setIgnoreConstCols(ignoreConstCols)
        .setScoreEachIteration(scoreEachIteration)
        .setStoppingRounds(stoppingRounds)
        .setStoppingTolerance(stoppingTolerance)
        .setGainsliftBins(gainsliftBins)
        .setCustomMetricFunc(customMetricFunc)
        .setCustomDistributionFunc(customDistributionFunc)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setAucType(aucType)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray)
        .setNbinsCats(nbinsCats)
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setStoppingMetric(stoppingMetric)
      // Each optional column is set only when it is not the empty string.
      if (weightCol != ""){
        estimator.setWeightCol(weightCol)
      }
      if(foldCol != ""){
        estimator.setFoldCol(foldCol)
      }
      if(offsetCol != ""){
        estimator.setOffsetCol(offsetCol)
      }
    }
    else{
      estimator = new H2OGBMRegressor()
        .setPredictionCol(predictionCol)
        .setDetailedPredictionCol(detailedPredictionCol)
        .setWithContributions(withContributions)
        .setWithLeafNodeAssignments(withLeafNodeAssignments)
        .setKeepBinaryModels(true)
        .setWithStageResults(withStageResults)
        .setFeaturesCols(allFeatures.toArray)
        .setConvertUnknownCategoricalLevelsToNa(convertUnknownCategoricalLevelsToNa)
        .setLearnRate(learnRate)
        .setLearnRateAnnealing(learnRateAnnealing)
        .setSampleRate(sampleRate)
        .setColSampleRate(colSampleRate)
        .setMaxAbsLeafnodePred(maxAbsLeafnodePred)
        .setPredNoiseBandwidth(predNoiseBandwidth)
        .setBalanceClasses(balanceClasses)
        .setMaxAfterBalanceSize(maxAfterBalanceSize)
        .setMaxConfusionMatrixSize(maxConfusionMatrixSize)
        .setNtrees(ntrees)
        .setMaxDepth(maxDepth)
        .setMinRows(minRows)
        .setNbins(nbins)
        .setNbinsTopLevel(nbinsTopLevel)
        .setSeed(seed)
        .setBuildTreeOneNode(buildTreeOneNode)
        .setColSampleRatePerTree(colSampleRatePerTree)
        .setColSampleRateChangePerLevel(colSampleRateChangePerLevel)
        .setScoreTreeInterval(scoreTreeInterval)
        .setMinSplitImprovement(minSplitImprovement)
        .setHistogramType(histogramType)
        .setCalibrateModel(calibrateModel)
        .setCheckConstantResponse(checkConstantResponse)
        .setModelId(modelId)
        .setNfolds(nfolds)
        .setKeepCrossValidationModels(keepCrossValidationModels)
        .setKeepCrossValidationPredictions(keepCrossValidationPredictions)
        .setKeepCrossValidationFoldAssignment(keepCrossValidationFoldAssignment)
        .setDistribution(distribution)
        .setTweediePower(tweediePower)
        .setQuantileAlpha(quantileAlpha)
        .setHuberAlpha(huberAlpha)
        .setLabelCol(labelCol)
        .setFoldAssignment(foldAssignment)
        .setCategoricalEncoding(categoricalEncoding)
        .setIgnoreConstCols(ignoreConstCols)
        .setScoreEachIteration(scoreEachIteration)
        .setStoppingRounds(stoppingRounds)
        .setStoppingTolerance(stoppingTolerance)
        .setGainsliftBins(gainsliftBins)
        .setCustomMetricFunc(customMetricFunc)
        .setCustomDistributionFunc(customDistributionFunc)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setAucType(aucType)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray)
        .setNbinsCats(nbinsCats)
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setStoppingMetric(stoppingMetric)
      if (weightCol != ""){
        estimator.setWeightCol(weightCol)
      }
      if(foldCol != ""){
        estimator.setFoldCol(foldCol)
      }
      if(offsetCol != ""){
        estimator.setOffsetCol(offsetCol)
      }
    }

    // The timer brackets fit alone, so the transform, counting and chart work below does not count
    // toward modelTraningTime.
    val modelTrainTimeUtil = new ModelTrainingTimeUtil()
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())
    val model = estimator.fit(dataFrame)
    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())

      // The model scores its own training data here, so the confusion matrix and ROC describe fit
      // on the training set.
      if(isResponseIsCategorical){
        val transformedDf = model.transform(dataFrame)
        // numClasses counts distinct values of the label column, not of the predictions. For
        // example, labels {0, 1} give 2, which is what enables the ROC chart.
        numClasses = transformedDf.select(col(labelCol)).distinct().count.toInt
        val predictionsAndLabels = transformedDf.select(transformedDf(predictionCol), transformedDf(labelCol))
        if(output_roc_curve && numClasses == 2) {
          val graphGenerator = new GraphGenerator()
          graph = graphGenerator.generateROC(model, dataFrame,labelCol,predictionCol,detailedPredictionCol,roc_title,xlabel,ylabel,roc_description)
          jobContext.workflowctx.outGraph(this, graph)
        }

        // Each collected row is (label, prediction, count). For example, (1, 0, 7) means seven
        // training rows with label 1 were predicted as 0. The number of rows is bounded by the
        // distinct label-by-prediction pairs, not by the size of the data.
        val rows = predictionsAndLabels.groupBy(col(labelCol), col(predictionCol)).agg(org.apache.spark.sql.functions.count("*")).collect()
        if(output_confusion_matrix_chart) {
          val graphGenerator = new GraphGenerator()
          cm_graph = graphGenerator.generateConfusionMatrix(rows,cm_chart_title,confusionMatrixPredictedLabelLegend,confusionMatrixTargetLegend,cm_chart_description)
          jobContext.workflowctx.outGraph(this, cm_graph)
        }
        // The CSV write uses the same collected rows as the chart; a null or empty path skips it.
        if(path!= null && !path.isEmpty){
          MlModelUtil.saveRowsAsCSV(path,rows,jobContext)
          jobContext.workflowctx.out(this, "Saved Confusion Matrix to Path :" + path)
        }
        // The raw confusion matrix is emitted for every classification run, independent of
        // output_confusion_matrix_chart.
        jobContext.workflowctx.confusionMatrix(this, rows)
      }

    model.getTrainingMetrics().toString()
    // Publishes the metrics table before the model card; getTrainMetrics later reads the same
    // metrics map again for the card.
    getTrainMetricsResult(model,jobContext)
    // Reads the binary model retained by fit; this works because keepBinaryModels was set to true
    // in both builder chains.
    val binaryModel: H2OBinaryModel = estimator.getBinaryModel()
    // The returned model supplies the uuid and type used in the model card below.
    var fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

    val category = if (isResponseIsCategorical) "Classification" else "Regression"
    val outputModel: OutputModel = new OutputModel()
    outputModel.algorithm = "H2O GBM"
    outputModel.model_path = ""
    outputModel.category = category
    outputModel.features = outputModelFeatures(model)
    outputModel.model_uuid = fireMLModel.uuid
    outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.features_importance = getFeatureImportance(model)
    outputModel.model_summary = getModelSummary(model)
    // This must run after the classification block because it embeds graph and cm_graph when they
    // were produced.
    outputModel.train_metrics = getTrainMetrics(model)
    outputModel.title = "H2O GBM Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime

    outputModel.description = "Add description"
    outputModel.visibility = Visibility.COLLAPSED
    // When the model returns no cross-validation entries, the joined string is empty and nothing
    // is printed.
    val crossValidationMetrics = model.getCrossValidationMetrics().mkString("\n")
    if(!crossValidationMetrics.trim.isEmpty){
      jobContext.workflowctx.out(this, "CrossValidationMetrics : " + "\n" + model.getCrossValidationMetrics().mkString("\n"),2)
    }

    jobContext.workflowctx.outModel(this,outputModel)
    // Downstream nodes get the original input DataFrame, not the scored one.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
   * Builds one text line per feature from the model's feature-importance table, using column 0 as
   * the name and column 3 as a fraction multiplied by 100. An empty table returns "".
   */
  def getFeatureImportance(model:H2OGBMMOJOModel): String = {
    val featureImportanceRaw = model.getFeatureImportances().collect
    var featureImportance: String = ""
    val length = featureImportanceRaw.length
    for( i <- 0 to (length - 1)){
      val featureName = featureImportanceRaw(i)(0)
      val importance = featureImportanceRaw(i)(1)
      val scaledImportance = featureImportanceRaw(i)(2)
      // Example: a fraction of 0.25 produces the line "age, 25.0 \n"; the cast assumes column 3
      // holds a Double.
      val percentageImportance:Double = featureImportanceRaw(i)(3).asInstanceOf[Double]
      featureImportance += featureName + ", " +  String.valueOf(percentageImportance*100) + " \n"
    }
    featureImportance
  }

  /**
   * Comma-joins the model's feature columns, e.g. [a, b] gives "a,b", so the list reflects the
   * label filtering done in execute.
   */
  def outputModelFeatures(model:H2OGBMMOJOModel): String = {
    val features = model.getFeaturesCols()
    features.mkString(",")
  }

  /**
   * Builds the model card summary in a fixed order: node settings first, then every column of the
   * model-summary table's first row, then LabelCol as reported by the model. head throws if the
   * summary table has no rows.
   */
  def getModelSummary(model:H2OGBMMOJOModel): OutputModelSummary = {
    val modelSummary = model.getModelSummary().collect
    val first = modelSummary.head
    // Maps each summary column name to its value in the first row; each value is stringified when
    // added below.
    val modelSummaryMap = first.getValuesMap[AnyVal](first.schema.fieldNames)
    val content = new util.ArrayList[StringString]
    content.add(new StringString("isResponseIsCategorical", String.valueOf(isResponseIsCategorical)))
    content.add(new StringString("detailedPredictionCol", detailedPredictionCol))
    content.add(new StringString("withContributions", String.valueOf(withContributions)))
    content.add(new StringString("withLeafNodeAssignments", String.valueOf(withLeafNodeAssignments)))
    content.add(new StringString("withStageResults", String.valueOf(withStageResults)))
    content.add(new StringString("learnRate", String.valueOf(learnRate)))
    content.add(new StringString("learnRateAnnealing", String.valueOf(learnRateAnnealing)))
    content.add(new StringString("sampleRate", String.valueOf(sampleRate)))
    content.add(new StringString("colSampleRate", String.valueOf(colSampleRate)))
    content.add(new StringString("maxAbsLeafnodePred", String.valueOf(maxAbsLeafnodePred)))
    content.add(new StringString("predNoiseBandwidth", String.valueOf(predNoiseBandwidth)))
    content.add(new StringString("balanceClasses", String.valueOf(balanceClasses)))
    content.add(new StringString("maxAfterBalanceSize", String.valueOf(maxAfterBalanceSize)))
    content.add(new StringString("maxConfusionMatrixSize", String.valueOf(maxConfusionMatrixSize)))
    content.add(new StringString("ntrees", String.valueOf(ntrees)))
    content.add(new StringString("maxDepth", String.valueOf(maxDepth)))
    content.add(new StringString("minRows", String.valueOf(minRows)))
    content.add(new StringString("nbins", String.valueOf(nbins)))
    content.add(new StringString("nbinsTopLevel", String.valueOf(nbinsTopLevel)))
    content.add(new StringString("nbinsCats", String.valueOf(nbinsCats)))
    content.add(new StringString("seed", String.valueOf(seed)))
    content.add(new StringString("buildTreeOneNode", String.valueOf(buildTreeOneNode)))
    content.add(new StringString("colSampleRatePerTree", String.valueOf(colSampleRatePerTree)))
    content.add(new StringString("colSampleRateChangePerLevel", String.valueOf(colSampleRateChangePerLevel)))
    content.add(new StringString("scoreTreeInterval", String.valueOf(scoreTreeInterval)))
    content.add(new StringString("minSplitImprovement", String.valueOf(minSplitImprovement)))
    content.add(new StringString("histogramType", histogramType))
    content.add(new StringString("calibrateModel", String.valueOf(calibrateModel)))
    content.add(new StringString("checkConstantResponse", String.valueOf(checkConstantResponse)))
    content.add(new StringString("modelId", modelId))
    content.add(new StringString("nfolds", String.valueOf(nfolds)))
    content.add(new StringString("keepCrossValidationModels", String.valueOf(keepCrossValidationModels)))
    content.add(new StringString("keepCrossValidationPredictions", String.valueOf(keepCrossValidationPredictions)))
    content.add(new StringString("keepCrossValidationFoldAssignment", String.valueOf(keepCrossValidationFoldAssignment)))
    content.add(new StringString("distribution", distribution))
    content.add(new StringString("tweediePower", String.valueOf(tweediePower)))
    content.add(new StringString("quantileAlpha", String.valueOf(quantileAlpha)))
    content.add(new StringString("huberAlpha", String.valueOf(huberAlpha)))
    content.add(new StringString("labelCol", labelCol))
    content.add(new StringString("weightCol", weightCol))
    content.add(new StringString("offsetCol", offsetCol))
    content.add(new StringString("foldCol", foldCol))
    content.add(new StringString("foldAssignment", foldAssignment))
    content.add(new StringString("categoricalEncoding", categoricalEncoding))
    content.add(new StringString("ignoreConstCols", String.valueOf(ignoreConstCols)))
    content.add(new StringString("scoreEachIteration", String.valueOf(scoreEachIteration)))
    content.add(new StringString("stoppingRounds", String.valueOf(stoppingRounds)))
    content.add(new StringString("maxRuntimeSecs", String.valueOf(maxRuntimeSecs)))
    content.add(new StringString("stoppingMetric", stoppingMetric))
    content.add(new StringString("stoppingTolerance", String.valueOf(stoppingTolerance)))
    content.add(new StringString("gainsliftBins", String.valueOf(gainsliftBins)))
    content.add(new StringString("customDistributionFunc", customDistributionFunc))
    content.add(new StringString("exportCheckpointsDir", exportCheckpointsDir))
    content.add(new StringString("aucType", aucType))
    // Summary entries follow the node settings, so a summary column whose name matches a setting
    // appears twice with both values.
    modelSummaryMap.foreach(x => {
      content.add( new StringString( x._1 , x._2.toString))
    })
    val outputModelSummary: OutputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    // LabelCol comes from the fitted model rather than the labelCol property, and it is added
    // after every other entry.
    content.add( new StringString( "LabelCol" , model.getLabelCol()))
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  /**
   * Turns the training-metrics map into key/value pairs for the card and attaches the chart JSON
   * that execute stored in graph and cm_graph.
   */
  def getTrainMetrics(model:H2OGBMMOJOModel): OutputModelSummary = {
    val trainMetricsMap = model.getTrainingMetrics()
    val content = new util.ArrayList[StringString]
    for ((key, value) <- trainMetricsMap) {
      content.add(new StringString(key,value.toString))
    }
    val outputModelSummary: OutputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    // The ROC chart is attached only for a categorical response with exactly two classes when the
    // chart was requested and actually built; each guard matches a condition used when the chart
    // was created in execute.
    if(output_roc_curve && numClasses == 2 && graph != null && isResponseIsCategorical) {
      outputModelSummary.rocChart = graph.toJSON()
    }
    if(output_confusion_matrix_chart && cm_graph != null && isResponseIsCategorical) {
      outputModelSummary.confusionMatrixChart = cm_graph.toJSON()
    }
    outputModelSummary
  }

  /**
   * Publishes the training metrics as a two-column table whose first row is the "Metrics"/"Value"
   * header.
   */
  def getTrainMetricsResult(model:H2OGBMMOJOModel, jobContext: JobContext): Unit = {
    val trainMetricsMap = model.getTrainingMetrics()
    // There is one extra row for the header; for example, 3 metrics produce a 4 by 2 array.
    val result = Array.ofDim[String](trainMetricsMap.size+1,2)
    result(0)(0) = "Metrics"
    result(0)(1) = "Value"

    // Indexes are shifted by one so that metric rows start just below the header at row 0.
    trainMetricsMap.zipWithIndex.foreach(x => {
      result(x._2 + 1)(0) = x._1._1
      result(x._2 + 1)(1) = x._1._2.toString
    })

    val outputTable = new OutputTable
    outputTable.id = id
    outputTable.name = name
    outputTable.title = "Training Metrics"
    outputTable.cellValues = result
    outputTable.displayDataType = false
    outputTable.resultType = 3
    jobContext.workflowctx.outTable(this, outputTable)
  }
}
