/*
 * Trains an H2O Sparkling Water XGBoost model on the node's input DataFrame, as a classifier when
 * isResponseIsCategorical is set and as a regressor otherwise. execute copies the bean properties
 * onto the estimator, times the fit, and passes the MOJO model and the unchanged input DataFrame
 * to downstream nodes. It also reports training metrics, feature importance, a parameter summary
 * and, for classification, optional ROC and confusion-matrix charts to the workflow context.
 * generatePysparkCode runs nothing; it writes equivalent PySpark source text into a StringBuffer.
 * execute stores its chart results in the fields cm_graph, graph and numClasses, and
 * getTrainMetrics reads them, so the charts must be generated before getTrainMetrics is called.
 */
package fire.nodes.h2o

import ai.h2o.sparkling.H2OContext
import ai.h2o.sparkling.ml.algos.classification.H2OXGBoostClassifier
import ai.h2o.sparkling.ml.algos.regression.H2OXGBoostRegressor
import ai.h2o.sparkling.ml.algos.H2OXGBoost
import ai.h2o.sparkling.ml.models.H2OXGBoostMOJOModel
import fire.codegeneration.CodeGenerationUtil._
import fire.context.JobContext
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.output.{OutputConfusionMatrixChart, OutputModel, OutputModelSummary, OutputRocCurve, OutputTable, Visibility}
import fire.workflowengine.Workflow
import allara.util.StringString
import org.apache.spark.sql.functions.col

import java.util
import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

/**
 * A node that trains a XGBoost model from H2O
 * It supports both regression and classification based on label column type
 *
 */

class NodeH2OXGBoost extends NodeH2OEstimator {

  /**
   * Chooses between H2OXGBoostClassifier and H2OXGBoostRegressor in both execute and
   * generatePysparkCode. It is also required for any chart to be produced or attached to the train
   * metrics.
   */
  @BeanProperty var isResponseIsCategorical: Boolean = false
  /**
   * Has an effect only on the classification path; when set, execute builds a confusion-matrix
   * chart from the grouped label/prediction counts.
   */
  @BeanProperty var output_confusion_matrix_chart: Boolean = false
  /**
   * Has an effect only on the classification path, and only when the label column has exactly two
   * distinct values after the training data is transformed.
   */
  @BeanProperty var output_roc_curve: Boolean = false
  @BeanProperty var cm_chart_title: String = "Confusion Matrix Chart"
  @BeanProperty var cm_chart_description: String = "Visual Representation of Predicted vs. Actual Classes"
  @BeanProperty var confusionMatrixTargetLegend: String = "Target Label"
  @BeanProperty var confusionMatrixPredictedLabelLegend: String = "Predicted Label"
  @BeanProperty var roc_title: String = "Output ROC Curve"
  @BeanProperty var roc_description: String = "Receiver operating characteristic (ROC) curve"
  @BeanProperty var xlabel: String = "False Positive Rate (specificity)"
  @BeanProperty var ylabel: String = "True Positive Rate (sensitivity)"
  /**
   * execute selects this column from the transformed training data to count label/prediction
   * pairs, so it must name the column the fitted model writes.
   */
  @BeanProperty var predictionCol: String = "prediction"
  @BeanProperty var detailedPredictionCol: String = "detailed_prediction"
  @BeanProperty var withContributions: Boolean = false
  @BeanProperty var withLeafNodeAssignments: Boolean = false
  @BeanProperty var withStageResults: Boolean = false
  /**
   * When null, execute uses every input column except labelCol as features. When set, labelCol is
   * still removed from the list if present.
   */
  @BeanProperty var featuresCols: Array[String] = _
  @BeanProperty var convertUnknownCategoricalLevelsToNa: Boolean = false
  @BeanProperty var ntrees: Int = 50
  @BeanProperty var maxDepth: Int = 6
  @BeanProperty var minRows: Double = 1.0
  @BeanProperty var minChildWeight: Double = 1.0
  @BeanProperty var learnRate: Double = 0.1
  @BeanProperty var eta: Double = 0.3
  @BeanProperty var sampleRate: Double = 1
  @BeanProperty var subsample: Double = 1
  @BeanProperty var colSampleRate: Double = 1
  @BeanProperty var colSampleByLevel: Double = 1
  @BeanProperty var colSampleRatePerTree: Double = 1
  @BeanProperty var colSampleByTree: Double = 1
  @BeanProperty var colSampleByNode: Double = 1
  @BeanProperty var maxAbsLeafnodePred: Float = 0
  @BeanProperty var maxDeltaStep: Float = 0
  @BeanProperty var scoreTreeInterval: Int = 0
  @BeanProperty var seed: Long = -1
  @BeanProperty var minSplitImprovement: Float = 0
  @BeanProperty var gamma: Float = 0
  @BeanProperty var nthreads: Int = -1
  @BeanProperty var buildTreeOneNode: Boolean = false
  @BeanProperty var saveMatrixDirectory: String = _
  @BeanProperty var calibrateModel: Boolean = false
  @BeanProperty var maxBins: Int = 256
  @BeanProperty var maxLeaves: Int = 0
  @BeanProperty var treeMethod: String = "auto"
  @BeanProperty var growPolicy: String = "depthwise"
  @BeanProperty var booster: String = "gbtree"
  @BeanProperty var regLambda: Float = 1
  @BeanProperty var regAlpha: Float = 0
  @BeanProperty var quietMode: Boolean = true
  @BeanProperty var sampleType: String = "uniform"
  @BeanProperty var normalizeType: String = "tree"
  @BeanProperty var rateDrop: Float = 0
  @BeanProperty var oneDrop: Boolean = false
  @BeanProperty var skipDrop: Float = 0
  @BeanProperty var dmatrixType: String = "auto"
  @BeanProperty var backend: String = "auto"
  @BeanProperty var scalePosWeight: Float = 1
  /**
   * Passed unchanged to setModelId in execute, including the null default; generatePysparkCode
   * does not emit it.
   */
  @BeanProperty var modelId: String = _
  /**
   * Passed to both the estimator and the generated call. Cross-validation metrics are printed only
   * when the model returns non-blank text for them.
   */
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
   * Only the empty string is treated as unset in execute. generatePysparkCode hands this field to
   * H2OHelper.addColumnSetters together with foldCol and offsetCol.
   */
  @BeanProperty var weightCol: String = _
  @BeanProperty var offsetCol: String = _
  @BeanProperty var foldCol: String = _
  @BeanProperty var foldAssignment: String = "AUTO"
  @BeanProperty var categoricalEncoding: String = "AUTO"
  @BeanProperty var ignoreConstCols: Boolean = true
  @BeanProperty var scoreEachIteration: Boolean = false
  @BeanProperty var stoppingRounds: Int = 0 // Early stopping based on convergence of stopping_metric
  @BeanProperty var maxRuntimeSecs: Double = 0.0
  @BeanProperty var stoppingMetric: String = "AUTO"
  @BeanProperty var stoppingTolerance: Double = 0.001
  @BeanProperty var gainsliftBins: Int = -1
  @BeanProperty var exportCheckpointsDir: String = _
  @BeanProperty var aucType: String = "AUTO"
  /**
   * execute keeps only names that are non-empty and exist in the input DataFrame.
   * generatePysparkCode emits the list as given, or "[]" when it is null or empty.
   */
  @BeanProperty var columnsToCategorical: Array[String] = _

  /**
   * Auxiliary constructor that sets the inherited id and name after the default field values are
   * in place.
   */
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  /**
   * Reports false to the workflow engine for this node.
   */
  override def canRunSynchronous(): Boolean = false

  /**
   * Every parameter is turned into a Python literal. Booleans become True or False, string
   * parameters are wrapped in double quotes, and numbers use Scala's toString. The method then
   * emits imports, H2OContext creation, one estimator constructor call, column setters, fit,
   * transform, a metrics print, and finally binds the output name to the unchanged input
   * DataFrame.
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val firstInputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)

    // Wraps the output of generateCodeForArray in brackets so the generated code receives a Python
    // list literal.
    val featurescols = "[" + generateCodeForArray(featuresCols) + "]"

    // The default "[]" is kept when the array is null or empty, so the generated constructor
    // always gets a list.
    var columnstocategorical = "[]"
    if (columnsToCategorical != null && columnsToCategorical.length >= 1)
      columnstocategorical = "[" + generateCodeForArray(columnsToCategorical) + "]"

    addCode(sb, s"from ai.h2o.sparkling import H2OContext", numTabs)
    addCode(sb, s"from pysparkling.ml import H2OXGBoostMOJOModel, H2OXGBoostClassifier, H2OXGBoostRegressor", numTabs)

    addCode(sb, s"hc = H2OContext.getOrCreate()", numTabs)

    // These values are fixed and do not come from node properties. The generated code always
    // passes calibrationDataFrame=None, keepBinaryModels=False, quietMode=True and oneDrop=False,
    // whatever the corresponding fields hold.
    var calibrationdataframe = "None"
    var keepbinarymodels = "False"
    // Same pattern for each flag below: start from the Python literal "False" and switch to "True"
    // when the Scala Boolean is set.
    var withcontributions = "False"
    if (withContributions)
      withcontributions = "True"
    var quietmode = "True"
    var onedrop = "False"
    // Emitted inside double quotes, so the generated code receives the fully qualified class name
    // as a string.
    var dataFrameserializer = "ai.h2o.sparkling.utils.JSONDataFrameSerializer"
    var withleafnodeassignments = "False"
    if (withLeafNodeAssignments)
      withleafnodeassignments = "True"
    var namedmojooutputcolumns = "True"
    var convertinvalidnumberstona = "False"
    var detailedPredictionCol = this.detailedPredictionCol
    var predictionCol = this.predictionCol
    var validationDataFrame = "None"
    var convertUnknownCategoricalLevelsToNa = if (this.convertUnknownCategoricalLevelsToNa) "True" else "False"
    // Concatenates as "1.0". Like validationDataFrame=None, it is not configurable from the node.
    var splitRatio = 1.0
    var withstageresults = "False"
    if (withStageResults)
      withstageresults = "True"
    // Local copies shadow the fields; concatenation prints a Double, for example 1 becomes "1.0"
    // and 0.8 stays "0.8".
    var sampleRate = this.sampleRate
    var buildtreeonenode = "False"
    if (buildTreeOneNode)
      buildtreeonenode = "True"
    var calibratemodel = "False"
    if (calibrateModel)
      calibratemodel = "True"
    var keepcrossvalidationmodels = "False"
    if (keepCrossValidationModels)
      keepcrossvalidationmodels = "True"
    var keepcrossvalidationpredictions = "False"
    if (keepCrossValidationPredictions)
      keepcrossvalidationpredictions = "True"
    var keepcrossvalidationfoldassignment = "False"
    if (keepCrossValidationFoldAssignment)
      keepcrossvalidationfoldassignment = "True"
    var ignoreconstcols = "False"
    if (ignoreConstCols)
      ignoreconstcols = "True"
    var scoreeachiteration = "False"
    if (scoreEachIteration)
      scoreeachiteration = "True"
    var exportcheckpointsdir = "\"" + exportCheckpointsDir + "\""
    // A null or empty directory is emitted as Python None. Any other value is inserted into the
    // call as a double-quoted string.
    if (exportCheckpointsDir == "" || exportCheckpointsDir == null)
      exportcheckpointsdir = "None"
    var regalpha = regAlpha
    // interactionConstraints and saveMatrixDirectory are always emitted as Python None, whatever
    // saveMatrixDirectory holds.
    var interactionConstraints = "None"
    var savematrixdirectory = "None"

    // The classifier branch and the regressor branch below build the same keyword-argument list
    // and differ only in the class name, so a parameter added to one must be added to the other.
    if (isResponseIsCategorical) {
      // One long Python expression. Float fields such as gamma print as "0.0", and Long seed -1
      // prints as "-1". String-valued fields are quoted as they are, so the text of treeMethod,
      // booster and the other string fields lands verbatim between the quotes.
      var stmt =
        "estimator = H2OXGBoostClassifier(calibrationDataFrame=" + calibrationdataframe +
          ",columnsToCategorical=" + columnstocategorical +
          ",keepBinaryModels=" + keepbinarymodels +
          ",withContributions=" + withcontributions +
          ",dataFrameSerializer=" + "\"" + dataFrameserializer + "\"" +
          ",withLeafNodeAssignments=" + withleafnodeassignments +
          ",namedMojoOutputColumns=" + namedmojooutputcolumns +
          ",convertInvalidNumbersToNa=" + convertinvalidnumberstona +
          ",detailedPredictionCol=" + "\"" + detailedPredictionCol + "\"" +
          ",validationDataFrame=" + validationDataFrame +
          ",featuresCols=" + featurescols +
          ",predictionCol=" + "\"" + predictionCol + "\"" +
          ",convertUnknownCategoricalLevelsToNa=" + convertUnknownCategoricalLevelsToNa +
          ",splitRatio=" + splitRatio +
          ",withStageResults=" + withstageresults +
          ",sampleRate=" + sampleRate +
          ",ntrees=" + ntrees +
          ",maxDepth=" + maxDepth +
          ",minRows=" + minRows +
          ",seed=" + seed +
          ",minChildWeight=" + minChildWeight +
          ",learnRate=" + learnRate +
          ",eta=" + eta +
          ",subsample=" + subsample +
          ",colSampleByLevel=" + colSampleByLevel +
          ",colSampleByTree=" + colSampleByTree +
          ",colSampleByNode=" + colSampleByNode +
          ",maxAbsLeafnodePred=" + maxAbsLeafnodePred +
          ",maxDeltaStep=" + maxDeltaStep +
          ",gamma=" + gamma +
          ",saveMatrixDirectory=" + savematrixdirectory +
          ",maxBins=" + maxBins +
          ",maxLeaves=" + maxLeaves +
          ",treeMethod=" + "\"" + treeMethod + "\"" +
          ",growPolicy=" + "\"" + growPolicy + "\"" +
          ",booster=" + "\"" + booster + "\"" +
          ",regLambda=" + regLambda +
          ",regAlpha=" + regalpha +
          ",quietMode=" + quietmode +
          ",sampleType=" + "\"" + sampleType + "\"" +
          ",rateDrop=" + rateDrop +
          ",oneDrop=" + onedrop +
          ",skipDrop=" + skipDrop +
          ",dmatrixType=" + "\"" + dmatrixType + "\"" +
          ",backend=" + "\"" + backend + "\"" +
          ",interactionConstraints=" + interactionConstraints +
          ",scalePosWeight=" + scalePosWeight +
          ",buildTreeOneNode=" + buildtreeonenode +
          ",colSampleRatePerTree=" + colSampleRatePerTree +
          ",scoreTreeInterval=" + scoreTreeInterval +
          ",minSplitImprovement=" + minSplitImprovement +
          ",calibrateModel=" + calibratemodel +
          ",nfolds=" + nfolds +
          ",keepCrossValidationModels=" + keepcrossvalidationmodels +
          ",keepCrossValidationPredictions=" + keepcrossvalidationpredictions +
          ",keepCrossValidationFoldAssignment=" + keepcrossvalidationfoldassignment +
          ",distribution=" + "\"" + distribution + "\"" +
          ",labelCol=" + "\"" + labelCol + "\"" +
          ",foldAssignment=" + "\"" + foldAssignment + "\"" +
          ",categoricalEncoding=" + "\"" + categoricalEncoding + "\"" +
          ",ignoreConstCols=" + ignoreconstcols +
          ",scoreEachIteration=" + scoreeachiteration +
          ",stoppingRounds=" + stoppingRounds +
          ",maxRuntimeSecs=" + maxRuntimeSecs +
          ",stoppingMetric=" + "\"" + stoppingMetric + "\"" +
          ",stoppingTolerance=" + stoppingTolerance +
          ",gainsliftBins=" + gainsliftBins +
          ",exportCheckpointsDir=" + exportcheckpointsdir +
          ",aucType=" + "\"" + aucType + "\"" + ")"

      addCode(sb, stmt, numTabs)
    } else {
      // Regressor variant of the classifier statement above, with the same argument order and
      // literals.
      var stmt =
        "estimator = H2OXGBoostRegressor(calibrationDataFrame=" + calibrationdataframe +
          ",columnsToCategorical=" + columnstocategorical +
          ",keepBinaryModels=" + keepbinarymodels +
          ",withContributions=" + withcontributions +
          ",dataFrameSerializer=" + "\"" + dataFrameserializer + "\"" +
          ",withLeafNodeAssignments=" + withleafnodeassignments +
          ",namedMojoOutputColumns=" + namedmojooutputcolumns +
          ",convertInvalidNumbersToNa=" + convertinvalidnumberstona +
          ",detailedPredictionCol=" + "\"" + detailedPredictionCol + "\"" +
          ",validationDataFrame=" + validationDataFrame +
          ",featuresCols=" + featurescols +
          ",predictionCol=" + "\"" + predictionCol + "\"" +
          ",convertUnknownCategoricalLevelsToNa=" + convertUnknownCategoricalLevelsToNa +
          ",splitRatio=" + splitRatio +
          ",withStageResults=" + withstageresults +
          ",sampleRate=" + sampleRate +
          ",ntrees=" + ntrees +
          ",maxDepth=" + maxDepth +
          ",minRows=" + minRows +
          ",seed=" + seed +
          ",minChildWeight=" + minChildWeight +
          ",learnRate=" + learnRate +
          ",eta=" + eta +
          ",subsample=" + subsample +
          ",colSampleByLevel=" + colSampleByLevel +
          ",colSampleByTree=" + colSampleByTree +
          ",colSampleByNode=" + colSampleByNode +
          ",maxAbsLeafnodePred=" + maxAbsLeafnodePred +
          ",maxDeltaStep=" + maxDeltaStep +
          ",gamma=" + gamma +
          ",saveMatrixDirectory=" + savematrixdirectory +
          ",maxBins=" + maxBins +
          ",maxLeaves=" + maxLeaves +
          ",treeMethod=" + "\"" + treeMethod + "\"" +
          ",growPolicy=" + "\"" + growPolicy + "\"" +
          ",booster=" + "\"" + booster + "\"" +
          ",regLambda=" + regLambda +
          ",regAlpha=" + regalpha +
          ",quietMode=" + quietmode +
          ",sampleType=" + "\"" + sampleType + "\"" +
          ",rateDrop=" + rateDrop +
          ",oneDrop=" + onedrop +
          ",skipDrop=" + skipDrop +
          ",dmatrixType=" + "\"" + dmatrixType + "\"" +
          ",backend=" + "\"" + backend + "\"" +
          ",interactionConstraints=" + interactionConstraints +
          ",scalePosWeight=" + scalePosWeight +
          ",buildTreeOneNode=" + buildtreeonenode +
          ",colSampleRatePerTree=" + colSampleRatePerTree +
          ",scoreTreeInterval=" + scoreTreeInterval +
          ",minSplitImprovement=" + minSplitImprovement +
          ",calibrateModel=" + calibratemodel +
          ",nfolds=" + nfolds +
          ",keepCrossValidationModels=" + keepcrossvalidationmodels +
          ",keepCrossValidationPredictions=" + keepcrossvalidationpredictions +
          ",keepCrossValidationFoldAssignment=" + keepcrossvalidationfoldassignment +
          ",distribution=" + "\"" + distribution + "\"" +
          ",labelCol=" + "\"" + labelCol + "\"" +
          ",foldAssignment=" + "\"" + foldAssignment + "\"" +
          ",categoricalEncoding=" + "\"" + categoricalEncoding + "\"" +
          ",ignoreConstCols=" + ignoreconstcols +
          ",scoreEachIteration=" + scoreeachiteration +
          ",stoppingRounds=" + stoppingRounds +
          ",maxRuntimeSecs=" + maxRuntimeSecs +
          ",stoppingMetric=" + "\"" + stoppingMetric + "\"" +
          ",stoppingTolerance=" + stoppingTolerance +
          ",gainsliftBins=" + gainsliftBins +
          ",exportCheckpointsDir=" + exportcheckpointsdir +
          ",aucType=" + "\"" + aucType + "\"" + ")"

      addCode(sb, stmt, numTabs)
    }

    // Emits the optional fold, weight and offset setter calls. They must follow the estimator
    // assignment and precede the fit line so they affect training.
    H2OHelper.addColumnSetters(sb, numTabs, foldCol, weightCol, offsetCol)

    // Fits on the first input DataFrame; the type annotation in the generated line marks the
    // result as a MOJO model.
    addCode(sb, "model: H2OXGBoostMOJOModel = estimator.fit(" + firstInputDF + ")", numTabs)

    // The transformed frame and the printed metrics exist only inside the generated script; they
    // are not bound to the node's output.
    addCode(sb, s"trainOutputDF = model.transform(${firstInputDF})", numTabs)
    addCode(sb, s"trainMetricsMap = model.getTrainingMetrics()", numTabs)
    addCode(sb, s"print(trainMetricsMap)", numTabs)

    // The output DataFrame is the untransformed input, matching what execute passes downstream.
    addCode(sb, s"$outputDF = $firstInputDF", numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // Ensures an H2O context exists on this Spark session before the estimator is fitted.
    H2OContext.getOrCreate()

    // For example, columnsToCategorical ["city", "", "zip"] over input columns [city, age, label]
    // yields ["city"]. The empty name and the absent column are dropped.
    val columnsToCategoricalTmp = ArrayBuffer[String]()
    if (columnsToCategorical != null) {
      for (columnToCategorical <- columnsToCategorical) {
        var featureFound = false
        if (dataFrame.columns.contains(columnToCategorical))
          featureFound = true
        if (featureFound == true && columnToCategorical != "")
          columnsToCategoricalTmp += columnToCategorical

      }
    }
    // For example, input columns [label, a, b] with featuresCols null and labelCol "label" give
    // [a, b]. featuresCols [a, label] gives [a].
    val allFeatures = ArrayBuffer[String]()
    if (featuresCols == null) {
      val featuresCols = dataFrame.columns
      for (feature <- featuresCols) {
        if (feature != labelCol) allFeatures += feature
      }
    } else {
      val featuresColsSplit: Array[String] = featuresCols
      for (feature <- featuresColsSplit) {
        if (feature != labelCol) allFeatures += feature
      }
    }

    // Placeholder replaced in both branches. Typing the var as the H2OXGBoost base lets the shared
    // weight, fold and offset setters and getBinaryModel be called afterwards.
    var estimator = new H2OXGBoost
    if (isResponseIsCategorical) {
      // setKeepBinaryModels(true) is needed because estimator.getBinaryModel() is read after
      // fitting to hand the binary model on with the MOJO.
      estimator = new H2OXGBoostClassifier()
        .setPredictionCol(predictionCol)
        .setDetailedPredictionCol(detailedPredictionCol)
        .setWithContributions(withContributions)
        .setWithLeafNodeAssignments(withLeafNodeAssignments)
        .setWithStageResults(withStageResults)
        .setFeaturesCols(allFeatures.toArray)
        .setConvertUnknownCategoricalLevelsToNa(convertUnknownCategoricalLevelsToNa)
        .setNtrees(ntrees)
        .setMaxDepth(maxDepth)
        .setMinRows(minRows)
        .setMinChildWeight(minChildWeight)
        .setLearnRate(learnRate)
        .setEta(eta)
        .setKeepBinaryModels(true)
        .setSampleRate(sampleRate)
        .setSubsample(subsample)
        .setColSampleRate(colSampleRate)
        .setColSampleByLevel(colSampleByLevel)
        .setColSampleRatePerTree(colSampleRatePerTree)
        .setColSampleByNode(colSampleByNode)
        .setMaxAbsLeafnodePred(maxAbsLeafnodePred)
        .setMaxDeltaStep(maxDeltaStep)
        .setScoreTreeInterval(scoreTreeInterval)
        .setSeed(seed)
        .setMinSplitImprovement(minSplitImprovement)
        .setGamma(gamma)
        .setNthread(nthreads)
        .setBuildTreeOneNode(buildTreeOneNode)
        .setSaveMatrixDirectory(saveMatrixDirectory)
        .setCalibrateModel(calibrateModel)
        .setMaxBins(maxBins)
        .setMaxLeaves(maxLeaves)
        .setTreeMethod(treeMethod)
        .setGrowPolicy(growPolicy)
        .setBooster(booster)
        .setRegLambda(regLambda)
        .setRegAlpha(regAlpha)
        .setQuietMode(quietMode)
        .setSampleType(sampleType)
        .setNormalizeType(normalizeType)
        .setRateDrop(rateDrop)
        .setOneDrop(oneDrop)
        .setSkipDrop(skipDrop)
        .setDmatrixType(dmatrixType)
        .setBackend(backend)
        .setScalePosWeight(scalePosWeight)
        .setModelId(modelId)
        .setNfolds(nfolds)
        .setKeepCrossValidationModels(keepCrossValidationModels)
        .setKeepCrossValidationPredictions(keepCrossValidationPredictions)
        .setKeepCrossValidationFoldAssignment(keepCrossValidationFoldAssignment)
        .setDistribution(distribution)
        .setTweediePower(tweediePower)
        .setLabelCol(labelCol)
        .setFoldAssignment(foldAssignment)
        .setCategoricalEncoding(categoricalEncoding)
        .setIgnoreConstCols(ignoreConstCols)
        .setScoreEachIteration(scoreEachIteration)
        .setStoppingRounds(stoppingRounds)
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setStoppingMetric(stoppingMetric)
        .setStoppingTolerance(stoppingTolerance)
        .setGainsliftBins(gainsliftBins)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setAucType(aucType)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray)

      // The column setters are called only when the field is not the empty string.
      if (weightCol != "")
        estimator.setWeightCol(weightCol)

      if (foldCol != "")
        estimator.setFoldCol(foldCol)

      if (offsetCol != "")
        estimator.setOffsetCol(offsetCol)

    }
    else {
      // Regressor configured with the same setters and values as the classifier branch, including
      // keepBinaryModels true.
      estimator = new H2OXGBoostRegressor()
        .setPredictionCol(predictionCol)
        .setDetailedPredictionCol(detailedPredictionCol)
        .setWithContributions(withContributions)
        .setWithLeafNodeAssignments(withLeafNodeAssignments)
        .setWithStageResults(withStageResults)
        .setFeaturesCols(allFeatures.toArray)
        .setConvertUnknownCategoricalLevelsToNa(convertUnknownCategoricalLevelsToNa)
        .setNtrees(ntrees)
        .setMaxDepth(maxDepth)
        .setMinRows(minRows)
        .setMinChildWeight(minChildWeight)
        .setLearnRate(learnRate)
        .setEta(eta)
        .setKeepBinaryModels(true)
        .setSampleRate(sampleRate).
        setSubsample(subsample)
        .setColSampleRate(colSampleRate)
        .setColSampleByLevel(colSampleByLevel)
        .setColSampleRatePerTree(colSampleRatePerTree)
        .setColSampleByNode(colSampleByNode)
        .setMaxAbsLeafnodePred(maxAbsLeafnodePred)
        .setMaxDeltaStep(maxDeltaStep)
        .setScoreTreeInterval(scoreTreeInterval)
        .setSeed(seed)
        .setMinSplitImprovement(minSplitImprovement)
        .setGamma(gamma)
        .setNthread(nthreads)
        .setBuildTreeOneNode(buildTreeOneNode)
        .setSaveMatrixDirectory(saveMatrixDirectory)
        .setCalibrateModel(calibrateModel)
        .setMaxBins(maxBins)
        .setMaxLeaves(maxLeaves)
        .setTreeMethod(treeMethod)
        .setGrowPolicy(growPolicy)
        .setBooster(booster)
        .setRegLambda(regLambda)
        .setRegAlpha(regAlpha)
        .setQuietMode(quietMode)
        .setSampleType(sampleType)
        .setNormalizeType(normalizeType)
        .setRateDrop(rateDrop)
        .setOneDrop(oneDrop)
        .setSkipDrop(skipDrop)
        .setDmatrixType(dmatrixType)
        .setBackend(backend)
        .setScalePosWeight(scalePosWeight)
        .setModelId(modelId)
        .setNfolds(nfolds)
        .setKeepCrossValidationModels(keepCrossValidationModels)
        .setKeepCrossValidationPredictions(keepCrossValidationPredictions)
        .setKeepCrossValidationFoldAssignment(keepCrossValidationFoldAssignment)
        .setDistribution(distribution)
        .setTweediePower(tweediePower)
        .setLabelCol(labelCol)
        .setFoldAssignment(foldAssignment)
        .setCategoricalEncoding(categoricalEncoding)
        .setIgnoreConstCols(ignoreConstCols)
        .setScoreEachIteration(scoreEachIteration)
        .setStoppingRounds(stoppingRounds)
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setStoppingMetric(stoppingMetric)
        .setStoppingTolerance(stoppingTolerance)
        .setGainsliftBins(gainsliftBins)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setAucType(aucType)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray)

      if (weightCol != "")
        estimator.setWeightCol(weightCol)

      if (foldCol != "")
        estimator.setFoldCol(foldCol)

      if (offsetCol != "")
        estimator.setOffsetCol(offsetCol)

    }

    // Only the fit call is timed; later scoring and chart work is excluded from modelTraningTime.
    val modelTrainTimeUtil = new ModelTrainingTimeUtil
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis)
    val model = estimator.fit(dataFrame)
    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis)

    val trainMetrics = model.getTrainingMetrics().toString()

    val modelTrainingMetrics = model.getTrainingMetrics()

    // Emits the "Training Metrics" table for this node; its returned text is discarded here.
    getTrainMetricsResult(model, this, jobContext)

    // Read from the estimator rather than the model; this depends on setKeepBinaryModels(true)
    // above.
    val binaryModel = estimator.getBinaryModel()
    // The returned wrapper provides the uuid and type recorded in the OutputModel below.
    val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

    var category = ""
    if (isResponseIsCategorical) {
      category = "Classification"

      // Scores the training data itself. Both the class count and the confusion-matrix counts come
      // from this frame.
      val transformedDf = model.transform(dataFrame)
      // Counts distinct label values with a Spark job; for example, labels {yes, no} give 2. The
      // result is stored in the field so getTrainMetrics can apply the same two-class check.
      numClasses = transformedDf.select(col(labelCol)).distinct().count().toInt
      val predictionsAndLabels = transformedDf.select(transformedDf(predictionCol), transformedDf(labelCol))

      if (output_roc_curve && numClasses == 2) { //for now only for 2 classes
        val graphGenerator = new GraphGenerator
        // Stored in the field so getTrainMetrics can attach its JSON to the train metrics summary.
        graph = graphGenerator
          .generateROC(model, dataFrame, labelCol, predictionCol, detailedPredictionCol,
            roc_title, xlabel, ylabel, roc_description)

        jobContext.workflowctx.outGraph(this, graph)
      }

      // One row per (label, prediction) pair with its count. A two-class problem yields at most
      // four rows, collected to the driver even when no chart is requested.
      val rows = predictionsAndLabels.groupBy(col(labelCol), col(predictionCol)).agg(org.apache.spark.sql.functions.count("*")).collect()
      if (output_confusion_matrix_chart) {
        val graphGenerator = new GraphGenerator
        // Stored in the field for getTrainMetrics, as with the ROC graph.
        cm_graph = graphGenerator
          .generateConfusionMatrix(rows, cm_chart_title, confusionMatrixPredictedLabelLegend,
            confusionMatrixTargetLegend, cm_chart_description)

        jobContext.workflowctx.outGraph(this, cm_graph)
      }
    } else {
      category = "Regression"
    }

    // Must be built after the charts. getFeatureImportance emits its own table while being called,
    // and getTrainMetrics reads graph, cm_graph and numClasses set above.
    val outputModel = new OutputModel
    outputModel.algorithm = "H2O XGBoost"
    outputModel.model_path = ""
    outputModel.category = category
    outputModel.features = outputModelFeatures(model)
    outputModel.model_uuid = fireMLModel.uuid
    outputModel.ml_technology = fire.mlmodels.FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.features_importance = getFeatureImportance(model, jobContext)
    outputModel.model_summary = getModelSummary(model)
    outputModel.train_metrics = getTrainMetrics(model)
    outputModel.title = "H2O XGBoost Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime
    outputModel.description = "Add description"
    outputModel.visibility = Visibility.COLLAPSED

    jobContext.workflowctx.outModel(this, outputModel)

    // Emits the "Training Metrics" table a second time, now after the model output.
    getTrainMetricsResult(model, this, jobContext)
    // Joined with newlines; the block is written to the workflow output only when this text is
    // non-blank after trimming.
    val crossValidationMetrics = model.getCrossValidationMetrics().mkString("\n")

    if (!crossValidationMetrics.trim.isEmpty) {
      jobContext.workflowctx.out(this, s"CrossValidationMetrics : \n${model.getCrossValidationMetrics().mkString("\n")}", 2)
    }

    // Downstream nodes receive the original input DataFrame, not the scored one.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
   * Reads the model's feature-importance rows, using column 0 as the name and column 3 as a
   * fraction that is scaled to a percentage. It emits a table with one row per encoded feature and
   * returns text that totals each source column. For example, rows color.red 0.2, color.blue 0.1
   * and age 0.7 give table values of about 20, 10 and 70, and returned lines for color (about 30)
   * and age (about 70).
   */
  def getFeatureImportance(model: H2OXGBoostMOJOModel, jobContext: JobContext): String = {

    val featureImportanceRaw: Array[org.apache.spark.sql.Row] = model.getFeatureImportances().collect()
    var featureImportance = ""
    val length = featureImportanceRaw.length
    // One extra row holds the header, so row i of the raw data lands at result(i + 1).
    val result = Array.ofDim[String](length + 1, 2)
    result(0)(0) = "Features"
    result(0)(1) = "Feature Importance %"
    var hashMapFeatureImportance = new scala.collection.mutable.HashMap[String, String]
    for (i <- 0 until length) {
      var featureName = featureImportanceRaw(i)(0).toString
      val featureImportanceNotUsed = featureImportanceRaw(i)(1)
      val featureImportanceScaled = featureImportanceRaw(i)(2)
      // The cast requires column 3 to hold a Double; columns 1 and 2 are read but not used.
      val featureImportancePercentage = featureImportanceRaw(i)(3).asInstanceOf[Double]
      var fi = 0.0
      result(i + 1)(0) = String.valueOf(featureName)
      result(i + 1)(1) = String.valueOf(featureImportancePercentage * 100)
      // encoded columns ("name.level") are summed up under their source column
      if (featureName.contains(".")) {
        // Keeps only the text before the first dot, so "a.b.c" is totalled under "a".
        featureName = featureName.split("\\.")(0)
      }
      // Totals are kept as strings, so each addition parses the stored value back to Double before
      // adding.
      if (hashMapFeatureImportance.contains(featureName)) {
        fi = hashMapFeatureImportance(featureName).toDouble
        hashMapFeatureImportance += (featureName -> String.valueOf(fi + (featureImportancePercentage * 100)))
      } else {
        hashMapFeatureImportance += (featureName -> String.valueOf(featureImportancePercentage * 100))
      }
    }

    // HashMap iteration order is not insertion order, so the returned lines may not follow the
    // table's order.
    for ((featureName, featureImportanceTmp) <- hashMapFeatureImportance) {
      featureImportance += featureName + ", " + featureImportanceTmp + " \n"
    }

    val outputTable = new OutputTable
    outputTable.id = id
    outputTable.name = name
    outputTable.title = "Feature Importance"
    outputTable.cellValues = result
    outputTable.resultType = 3
    jobContext.workflowctx.outTable(this, outputTable)

    featureImportance
  }

  /**
   * Joins the model's feature columns with commas and no spaces, for example "a,b".
   */
  def outputModelFeatures(model: H2OXGBoostMOJOModel): String = {
    val features = model.getFeaturesCols()
    features.mkString(",")
  }

  /**
   * Builds name/value pairs from the node's own parameter fields; only LabelCol is taken from the
   * fitted model. The model summary rows are fetched, and head requires at least one row.
   */
  def getModelSummary(model: H2OXGBoostMOJOModel): OutputModelSummary = {
    val modelSummary = model.getModelSummary().collect()
    val summaryRow = modelSummary.head
    val modelSummaryMap = summaryRow.getValuesMap(summaryRow.schema.fieldNames)

    val content = new util.ArrayList[StringString]()
    content.add(new StringString("isResponseIsCategorical", String.valueOf(isResponseIsCategorical)))
    content.add(new StringString("predictionCol", predictionCol))
    content.add(new StringString("detailedPredictionCol", detailedPredictionCol))
    content.add(new StringString("withContributions", String.valueOf(withContributions)))
    content.add(new StringString("withLeafNodeAssignments", String.valueOf(withLeafNodeAssignments)))
    content.add(new StringString("ntrees", String.valueOf(ntrees)))
    content.add(new StringString("maxDepth", String.valueOf(maxDepth)))
    content.add(new StringString("minRows", String.valueOf(minRows)))
    content.add(new StringString("minChildWeight", String.valueOf(minChildWeight)))
    content.add(new StringString("learnRate", String.valueOf(learnRate)))
    content.add(new StringString("eta", String.valueOf(eta)))
    content.add(new StringString("sampleRate", String.valueOf(sampleRate)))
    content.add(new StringString("subsample", String.valueOf(subsample)))
    content.add(new StringString("colSampleRate", String.valueOf(colSampleRate)))
    content.add(new StringString("colSampleByLevel", String.valueOf(colSampleByLevel)))
    content.add(new StringString("colSampleRatePerTree", String.valueOf(colSampleRatePerTree)))
    content.add(new StringString("colSampleByTree", String.valueOf(colSampleByTree)))
    content.add(new StringString("colSampleByNode", String.valueOf(colSampleByNode)))
    content.add(new StringString("maxAbsLeafnodePred", String.valueOf(maxAbsLeafnodePred)))
    content.add(new StringString("maxDeltaStep", String.valueOf(maxDeltaStep)))
    content.add(new StringString("scoreTreeInterval", String.valueOf(scoreTreeInterval)))
    content.add(new StringString("seed", String.valueOf(seed)))
    content.add(new StringString("minSplitImprovement", String.valueOf(minSplitImprovement)))
    content.add(new StringString("gamma", String.valueOf(gamma)))
    content.add(new StringString("nthreads", String.valueOf(nthreads)))
    content.add(new StringString("buildTreeOneNode", String.valueOf(buildTreeOneNode)))
    content.add(new StringString("saveMatrixDirectory", saveMatrixDirectory))
    content.add(new StringString("calibrateModel", String.valueOf(calibrateModel)))
    content.add(new StringString("maxBins", String.valueOf(maxBins)))
    content.add(new StringString("treeMethod", treeMethod))
    content.add(new StringString("growPolicy", growPolicy))
    content.add(new StringString("booster", booster))
    content.add(new StringString("regLambda", String.valueOf(regLambda)))
    content.add(new StringString("regAlpha", String.valueOf(regAlpha)))
    content.add(new StringString("quietMode", String.valueOf(quietMode)))
    content.add(new StringString("sampleType", sampleType))
    content.add(new StringString("normalizeType", normalizeType))
    content.add(new StringString("rateDrop", String.valueOf(rateDrop)))
    content.add(new StringString("oneDrop", String.valueOf(oneDrop)))
    content.add(new StringString("skipDrop", String.valueOf(skipDrop)))
    content.add(new StringString("dmatrixType", dmatrixType))
    content.add(new StringString("backend", backend))
    content.add(new StringString("scalePosWeight", String.valueOf(scalePosWeight)))
    content.add(new StringString("modelId", modelId))
    content.add(new StringString("nfolds", String.valueOf(nfolds)))
    content.add(new StringString("keepCrossValidationModels", String.valueOf(keepCrossValidationModels)))
    content.add(new StringString("keepCrossValidationPredictions", String.valueOf(keepCrossValidationPredictions)))
    content.add(new StringString("keepCrossValidationFoldAssignment", String.valueOf(keepCrossValidationFoldAssignment)))
    content.add(new StringString("distribution", distribution))
    content.add(new StringString("nfolds", String.valueOf(nfolds)))
    content.add(new StringString("tweediePower", String.valueOf(tweediePower)))
    content.add(new StringString("quantileAlpha", String.valueOf(quantileAlpha)))
    content.add(new StringString("huberAlpha", String.valueOf(huberAlpha)))
    content.add(new StringString("labelCol", labelCol))
    content.add(new StringString("weightCol", weightCol))
    content.add(new StringString("offsetCol", String.valueOf(offsetCol)))
    content.add(new StringString("foldCol", String.valueOf(foldCol)))
    content.add(new StringString("foldAssignment", foldAssignment))
    content.add(new StringString("categoricalEncoding", categoricalEncoding))
    content.add(new StringString("ignoreConstCols", String.valueOf(ignoreConstCols)))
    content.add(new StringString("scoreEachIteration", String.valueOf(scoreEachIteration)))
    content.add(new StringString("stoppingRounds", String.valueOf(stoppingRounds)))
    content.add(new StringString("stoppingMetric", String.valueOf(stoppingMetric)))
    content.add(new StringString("stoppingTolerance", String.valueOf(stoppingTolerance)))
    content.add(new StringString("gainsliftBins", String.valueOf(gainsliftBins)))
    content.add(new StringString("exportCheckpointsDir", exportCheckpointsDir))
    content.add(new StringString("aucType", aucType))

    // Marks the content as an array of name/value pairs for the summary output.
    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    // Appended last and read from the model, so it shows the label column the model was actually
    // trained with.
    content.add(new StringString("LabelCol", model.getLabelCol()))
    outputModelSummary.contentArray = content

    outputModelSummary
  }

  /**
   * Read by getTrainMetrics to decide whether chart JSON is attached. The chart and class-count
   * values computed in execute are stored in these fields.
   */
  var cm_graph: OutputConfusionMatrixChart = null
  /**
   * ROC chart from the most recent classification run; stays null unless a binary ROC chart was
   * generated.
   */
  var graph: OutputRocCurve = null
  /**
   * Set only on the classification path of execute, so a regression run leaves whatever value an
   * earlier run on the same instance stored.
   */
  var numClasses: Int = 0

  /**
   * Turns each training-metric entry into a name/value pair using value.toString. Chart JSON is
   * attached only when the matching flag is set, the chart was built and the node is classifying.
   * The ROC chart additionally needs numClasses 2, so three classes give no ROC even with
   * output_roc_curve set.
   */
  def getTrainMetrics(model: H2OXGBoostMOJOModel): OutputModelSummary = {

    val trainMetricsMap = model.getTrainingMetrics()

    val content = new util.ArrayList[StringString]()
    for ((key, value) <- trainMetricsMap) {
      content.add(new StringString(key, value.toString))
    }

    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content

    if (output_roc_curve && numClasses == 2 && graph != null && isResponseIsCategorical)
      outputModelSummary.rocChart = graph.toJSON()

    if (output_confusion_matrix_chart && cm_graph != null && isResponseIsCategorical)
      outputModelSummary.confusionMatrixChart = cm_graph.toJSON()

    outputModelSummary
  }

  /**
   * Makes two passes over the metrics map, skipping the "Nobs" entry in both. The first pass
   * counts rows and builds the returned text of "key: value" lines; the second fills the table
   * rows. For example, {AUC, Nobs, RMSE} gives i = 2 and a three-row table including the header.
   */
  def getTrainMetricsResult(model: H2OXGBoostMOJOModel, node: NodeH2OXGBoost, jobContext: JobContext): String = {

    var trainMetrics = ""
    val trainMetricsMap = model.getTrainingMetrics()
    var i = 0;
    for ((key, value) <- trainMetricsMap) {
      if (key != "Nobs") {
        trainMetrics += key + ": " + value + " \n"
        i += 1
      }
    }
    // Sized by the first-pass count. The second pass visits the same map, so it fills exactly
    // these rows in the same order.
    var metricRows = Array.ofDim[String](i, 2)
    i = 0
    for ((key, value) <- trainMetricsMap) {
      if (key != "Nobs") {
        metricRows(i)(0) = key
        metricRows(i)(1) = value.toString
        i += 1
      }
    }

    // After the second pass i again equals the number of non-Nobs metrics; one extra row holds the
    // header.
    val result = Array.ofDim[String](i + 1, 2)

    result(0)(0) = "Metrics"
    result(0)(1) = "Value"

    // Shifts each metric row down by one to make room for the header at row 0.
    for (j <- 1 to i) {
      result(j)(0) = metricRows(j - 1)(0)
      result(j)(1) = metricRows(j - 1)(1)
    }

    val outputTable = new OutputTable
    // Identity and output target come from the node argument, not this, so a caller can attribute
    // the table to another node instance.
    outputTable.id = node.id
    outputTable.name = node.name
    outputTable.title = "Training Metrics"
    outputTable.cellValues = result
    outputTable.resultType = 3
    outputTable.displayDataType = false
    jobContext.workflowctx.outTable(node, outputTable)

    trainMetrics
  }
}
