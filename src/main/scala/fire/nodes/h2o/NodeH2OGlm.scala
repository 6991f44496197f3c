package fire.nodes.h2o

/**
  * Options:
  * predictionCol = Prediction column name
  * detailedPredictionCol = Column containing additional details in case of multinomial classification
  * withContributions = If true, Output Prediction Contributions (Shapley Values) to Column "contributions"
  * withLeafNodeAssignments = If true, Output Leaf Node Assignment (only for tree-based models), default false
  * featuresCols = Name of feature columns
  * convertUnknownCategoricalLevelsToNa = If true, convert unknown categorical levels to NA during predictions, default false
  * withStageResults = If true, output stage results such as validation frame predictions, default false.
  * seed = Seed for pseudo random number generator (if applicable)
  * family = Family. Use binomial for classification with logistic regression, others are for regression problems. (default "AUTO")
  * tweedieVariancePower = Tweedie variance power (default 0.0)
  * tweedieLinkPower = Tweedie link power (default 1.0)
  * theta = Theta (default 1.0E-10)
  * solver = The solver to use (default "AUTO")
  * lambdaSearch = Use lambda search starting at lambda max, given lambda is then interpreted as lambda min.
  * earlyStopping = Stop early when there is no more relative improvement on train or validation (if provided).
  * nlambdas = Number of lambdas to be used in a search (default -1)
  * scoreIterationInterval = Perform scoring for every score_iteration_interval iterations. (default -1)
  * standardize = Standardize numeric columns to have zero mean and unit variance (default true).
  * coldStart = Only applicable if a user-points is specified. (default false)
  * missingValuesHandling = Handling of missing values: Values can be "Skip" or "MeanImputation" (default "MeanImputation").
  *                          "Skip" will exclude the rows with missing values, while "MeanImputation" will replace
  *                          the missing with the mean of the respective column.
  * nonNegative = Restrict coefficients (not intercept) to be non-negative
  * maxIterations = Maximum number of iterations
  * betaEpsilon = Converge if beta changes less (using L-infinity norm) than
  *               beta esilon, ONLY applies to L-BFGS solver. If lambda_search=True, this value
  *                will be used to check convergence for sub-models on the lambda search regularization path
  * objectiveEpsilon = Converge if  objective value changes less (using L-infinity norm) than this,
  *                    ONLY applies to L-BFGS solver.
  *                     For pyunit testing: set this to 1e-10 and compare KKT at funny lambda value
  *                     disables objective based convergence, models continue iterating until gradient
  *                      based convergence implied by betaEpsilon is reached.
  * gradientEpsilon = Converge if objective changes less (using L-infinity norm) than this,
  *                   ONLY applies to L-BFGS solver. If lambda_search=True, this value will be used for
  *                   the sub-models on the lambda search regularization path.
  * objReg = Likelihood divider in objective value computation, default is 1/numRows
  * link = The link function to use.
  * calcLike = if true, will return likelihood function value
  * intercept = Include constant term in the model (default true).
  * HGLM = If set to true, will return HGLM model. Otherwise, normal GLM model will be returned (default false)
  * prior = Prior probability for y==1. To be used only for logistic regression iff the data has been sampled and
  *         the mean of response does not reflect reality. (default -1.0)
  * lambdaMinRatio = Minimum lambda used in lambda search, specified as a ratio of lambda_max.
  *                  (the smallest lambda that drives all coefficients to zero). Default is 0.0001, enforced if
  *                  num_obs > num_predictors and 1e-8 otherwise. If a list of lambda is provided, will no longer be used to
  *                  build the list of lambda.
  * maxActivePredictors = Maximum number of active predictors during computation. Use as a stopping criterion
  *                      to prevent expensive model building with many predictors.
  * balanceClasses = Balance training data class counts via over/under-sampling (for imbalanced data)
  * maxAfterBalanceSize = Maximum relative size of the training data after balancing class counts (can be less
  *                      than 1.0)
  * maxConfusionMatrixSize = [Deprecated] Maximum size (# classes) for confusion matrices to be printed in the
  *                         Logs
  * computePValues = request p-values computation, p-values work only with IRLSM solver and no regularization
  * removeCollinearCols = In case of linearly dependent columns, remove some of the dependent columns
  * generateScoringHistory = produce scoring history, used by GLM and GAM
  * modelId = Destination id for this model; auto-generated if not specified.
  * nfolds = Number of folds for K-fold cross-validation (0 to disable or >= 2).
  * keepCrossValidationModels = Whether to keep the cross-validation models.
  * keepCrossValidationPredictions = Whether to keep the predictions of the cross-validation models.
  * keepCrossValidationFoldAssignment = Whether to keep the cross-validation fold assignment.
  * labelCol = Response variable column
  * weightCol = Column with observation weights (now shown for GLM)
  * offsetCol = Offset column. This will be added to the combination of columns before applying the link function.
  * foldCol = Column with cross-validation fold index assignment per observation.
  * foldAssignment = Cross-validation fold assignment scheme, if fold_column is not specified.
  *  The "Stratified" option will stratify the folds based on the response variable,
  *  for classification problems. (default "AUTO")
  * ignoreConstCols = Ignore constant columns (default true).
  * scoreEachIteration = Whether to score during each iteration of model training (default false).
  * checkpoint = Model checkpoint to resume training with.
  * stoppingRounds = Early stopping based on convergence of stopping_metric.
  *                  Stop if simple moving average of length k of the stopping_metric does not improve
  *                   for k:=stopping_rounds scoring events (0 to disable)
  * maxRuntimeSecs = Maximum allowed runtime in seconds for model training. Use 0 to disable. (default 0)
  * stoppingMetric = Metric to use for early stopping (AUTO: logloss for classification, deviance for regression)
  * stoppingTolerance = Relative tolerance for metric-based stopping criterion
  *                   (stop if relative improvement is not at least this much)
  * customMetricFunc = Reference to custom evaluation function,
  *                    format: `language:keyName=funcName`
  * exportCheckpointsDir = Automatically export generated models to this directory.
  * aucType = Set default multinomial AUC type. (default "AUTO")
  */

import java.util

import ai.h2o.sparkling.H2OContext
import ai.h2o.sparkling.ml.algos._
import ai.h2o.sparkling.ml.algos.classification.H2OGLMClassifier
import ai.h2o.sparkling.ml.algos.regression.H2OGLMRegressor
import ai.h2o.sparkling.ml.models.H2OGLMMOJOModel
import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.output.{OutputTable, _}
import fire.util.mlmodel.MlModelUtil
import fire.workflowengine.Workflow
import allara.util.StringString
import org.apache.spark.sql.functions.{col, count}

import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

/**
 * Trains an H2O GLM through Sparkling Water. It builds a classifier when isResponseIsCategorical
 * is true and a regressor otherwise. It reports the model, training metrics and, for
 * classification, confusion matrix output, and it can also write an equivalent PySpark script. The
 * classifier and regressor setter chains in execute carry the same settings, so a change to one
 * must be made to the other.
 */
class NodeH2OGlm extends NodeH2OEstimator {
  /**
   * Selects the classifier branch in both execute and the generated script. It also controls
   * whether confusion matrix and ROC output are produced.
   */
  @BeanProperty var isResponseIsCategorical: Boolean = false

  /**
   * When non-empty, the collected confusion matrix rows are saved as CSV at this path after
   * training.
   */
  @BeanProperty var path: String = ""
  @BeanProperty var output_confusion_matrix_chart: Boolean = false
  @BeanProperty var output_roc_curve: Boolean = false
  @BeanProperty var cm_chart_title: String = "Confusion Matrix Chart"
  @BeanProperty var cm_chart_description: String = "Visual Representation of Predicted vs. Actual Classes"
  @BeanProperty var confusionMatrixTargetLegend: String = "Target Label"
  @BeanProperty var confusionMatrixPredictedLabelLegend: String = "Predicted Label"
  @BeanProperty var roc_title: String = "Output ROC Curve"
  @BeanProperty var roc_description: String = "Receiver operating characteristic (ROC) curve"
  @BeanProperty var xlabel: String = "False Positive Rate (specificity)"
  @BeanProperty var ylabel: String = "True Positive Rate (sensitivity)"

    @BeanProperty var predictionCol: String = "prediction"
    @BeanProperty var detailedPredictionCol: String = "detailed_prediction"
    @BeanProperty var withContributions: Boolean = false
    @BeanProperty var withLeafNodeAssignments: Boolean = false
    @BeanProperty var withStageResults: Boolean = false

    // Null means every input column except the label is used as a feature.
    @BeanProperty var featuresCols: Array[String] = _
    @BeanProperty var convertUnknownCategoricalLevelsToNa: Boolean = false
    @BeanProperty var seed: Long = -1
    @BeanProperty var family: String = "AUTO"
    @BeanProperty var tweedieVariancePower: Double = 0.0
    @BeanProperty var tweedieLinkPower: Double = 1.0
    @BeanProperty var theta: Double = 1E-10
    @BeanProperty var solver: String = "AUTO"
    @BeanProperty var lambdaSearch: Boolean = false
    @BeanProperty var earlyStopping: Boolean = true
    @BeanProperty var nlambdas: Int = -1
    @BeanProperty var scoreIterationInterval: Int = -1
    @BeanProperty var standardize: Boolean = true
    @BeanProperty var coldStart: Boolean = false
    @BeanProperty var missingValuesHandling: String = "MeanImputation"
    @BeanProperty var nonNegative: Boolean = false
    @BeanProperty var maxIterations: Int = -1
    @BeanProperty var betaEpsilon: Double = 1E-4
    @BeanProperty var objectiveEpsilon: Double = -1.0
    @BeanProperty var gradientEpsilon: Double = -1.0
    @BeanProperty var objReg: Double = -1.0
    @BeanProperty var link: String = "family_default"
    @BeanProperty var calcLike: Boolean = false
    @BeanProperty var intercept: Boolean = true
    @BeanProperty var HGLM: Boolean = false
    @BeanProperty var prior: Double = -1.0
    @BeanProperty var lambdaMinRatio: Double = -1.0
    @BeanProperty var maxActivePredictors: Int = -1
    @BeanProperty var balanceClasses: Boolean = false
    @BeanProperty var maxAfterBalanceSize: Float = 5.0f
    @BeanProperty var maxConfusionMatrixSize: Int = 20
    @BeanProperty var computePValues: Boolean = false
    @BeanProperty var removeCollinearCols: Boolean = false
    @BeanProperty var generateScoringHistory: Boolean = false
    @BeanProperty var modelId: String = _
    @BeanProperty var nfolds: Int = 0
    @BeanProperty var keepCrossValidationModels: Boolean = true
    @BeanProperty var keepCrossValidationPredictions: Boolean = false
    @BeanProperty var keepCrossValidationFoldAssignment: Boolean = false
    @BeanProperty var labelCol: String = "label"
    @BeanProperty var weightCol: String = _
    @BeanProperty var offsetCol: String = _
    @BeanProperty var foldCol: String = _
    @BeanProperty var foldAssignment: String = "AUTO"
    @BeanProperty var ignoreConstCols: Boolean = true
    @BeanProperty var scoreEachIteration: Boolean = false
    @BeanProperty var checkpoint: String = _
    @BeanProperty var stoppingRounds: Int = 0
    @BeanProperty var maxRuntimeSecs: Double = 0.0
    @BeanProperty var stoppingMetric: String = "AUTO"
    @BeanProperty var stoppingTolerance: Double = 1E-3
    @BeanProperty var customMetricFunc: String = _
    @BeanProperty var exportCheckpointsDir: String = _
    @BeanProperty var aucType: String = "AUTO"
  /**
   * Entries that are empty or missing from the input are dropped before training. The generated
   * script passes the list as given.
   */
  @BeanProperty var columnsToCategorical: Array[String] = _

  var cm_graph: OutputConfusionMatrixChart = null
  var graph: OutputRocCurve = null
  var numClasses: Int = 0

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous(): Boolean = false

  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val firstInputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)
    val featurescols = "[" + CodeGenerationUtil.generateCodeForArray(featuresCols) + "]"
    var columnstocategorical = "[]"
    // A null or empty array is written as the Python list [].
    if(columnsToCategorical != null && columnsToCategorical.length >= 1)
      columnstocategorical = "[" + CodeGenerationUtil.generateCodeForArray(columnsToCategorical) + "]"
    val keepbinarymodels = "False"

    CodeGenerationUtil.addCode(sb, "from ai.h2o.sparkling import H2OContext", numTabs)
    CodeGenerationUtil.addCode(sb, "from pysparkling.ml import H2OGLMMOJOModel, H2OGLMClassifier, H2OGLMRegressor", numTabs)
    CodeGenerationUtil.addCode(sb, "hc = H2OContext.getOrCreate()", numTabs)

    // Scala booleans print as "true" or "false", which Python does not accept. Each flag is
    // therefore mapped to the literal True or False before it is put into the generated script.
    var withcontributions = "False"
    if(withContributions == true )
      withcontributions = "True"

    val dataFrameserializer = "ai.h2o.sparkling.utils.JSONDataFrameSerializer"

    var withleafnodeassignments = "False"
    if(withLeafNodeAssignments == true)
      withleafnodeassignments = "True"

    val namedmojooutputcolumns = "True"
    val convertinvalidnumberstona = "False"
    val detailedPredictionCol = this.detailedPredictionCol
    val predictionCol = this.predictionCol
    val validationDataFrame = "None"
    val convertUnknownCategoricalLevelsToNa = if (this.convertUnknownCategoricalLevelsToNa) "True" else "False"
    val splitRatio = 1.0
    val maxiterations = maxIterations
    var withstageresults = "False"
    if(withStageResults==true)
      withstageresults = "True"

    var earlystopping = "False"
    if(earlyStopping == true)
      earlystopping = "True"

    var balanceclasses = "False"
    if(balanceClasses == true)
      balanceclasses = "True"

    var coldstart = "False"
    if(coldStart == true)
      coldstart = "True"

    var standardise = "False"
    if(standardize == true)
      standardise = "True"

    var intercpt = "False"
    if(intercept == true)
      intercpt = "True"

    var lambdasearch = "False"
    if(lambdaSearch == true)
      lambdasearch = "True"

    var removecollinearcols = "False"
    if(removeCollinearCols == true)
      removecollinearcols = "True"

    var keepcrossvalidationmodels = "False"
    if(keepCrossValidationModels == true)
      keepcrossvalidationmodels = "True"

    var keepcrossvalidationpredictions = "False"
    if(keepCrossValidationPredictions == true )
      keepcrossvalidationpredictions = "True"

    var keepcrossvalidationfoldassignment = "False"
    if(keepCrossValidationFoldAssignment == true)
      keepcrossvalidationfoldassignment = "True"

    var ignoreconstcols = "False"
    if(ignoreConstCols == true)
      ignoreconstcols = "True"

    var scoreeachiteration = "False"
    if(scoreEachIteration==true)
      scoreeachiteration = "True"

    var hglm = "False"
    if(HGLM == true)
      hglm = "True"

    var computepvalues = "False"
    if(computePValues == true)
      computepvalues = "True"

    // A null or empty directory is written as Python None, so the generated call does not receive
    // an empty path.
    var exportcheckpointsdir = "\"" + exportCheckpointsDir + "\""
    if(exportCheckpointsDir == "" || exportCheckpointsDir == null)
      exportcheckpointsdir = "None"

    // Numbers are inlined with Scala's toString. For example, a theta of 1E-10 becomes 1.0E-10,
    // which Python parses as the same float. String options are wrapped in double quotes. Option
    // values are inserted as they stand, so any double quote inside them changes the generated
    // code.
    if(isResponseIsCategorical == true) {
      val stmt = "estimator = H2OGLMClassifier(" + "columnsToCategorical=" + columnstocategorical +
        ",keepBinaryModels=" + keepbinarymodels + ",balanceClasses=" + balanceclasses +
        ",maxIterations=" + maxiterations + ",missingValuesHandling=\"" + missingValuesHandling +
        "\",theta=" + theta + ",betaEpsilon=" + betaEpsilon + ",objectiveEpsilon=" + objectiveEpsilon +
        ",gradientEpsilon=" + gradientEpsilon + ",link=\"" + link + "\",objReg=" + objReg +
        ",prior=" + prior + ",lambdaMinRatio=" + lambdaMinRatio + ",computePValues=" + computepvalues +
        ",earlyStopping=" + earlystopping + ",removeCollinearCols=" + removecollinearcols +
        ",standardize=" + standardise + ",intercept=" + intercpt + ",coldStart=" + coldstart +
        ",HGLM=" + hglm + ",tweedieVariancePower=" + tweedieVariancePower + ",tweedieLinkPower=" + tweedieLinkPower +
        ",lambdaSearch=" + lambdasearch + ",withContributions=" + withcontributions + ",dataFrameSerializer=\"" + dataFrameserializer +
        "\",withLeafNodeAssignments=" + withleafnodeassignments + ",namedMojoOutputColumns=" + namedmojooutputcolumns +
        ",convertInvalidNumbersToNa=" + convertinvalidnumberstona + ",detailedPredictionCol=\"" +
        detailedPredictionCol + "\",validationDataFrame=" + validationDataFrame + ",featuresCols=" +
        featurescols + ",predictionCol=\"" + predictionCol + "\",convertUnknownCategoricalLevelsToNa=" +
        convertUnknownCategoricalLevelsToNa + ",splitRatio=" + splitRatio + ",withStageResults=" +
        withstageresults + ",seed=" + seed + ",solver=\"" + solver + "\",family=\"" + family +
        "\",nfolds=" + nfolds + ",keepCrossValidationModels=" + keepcrossvalidationmodels +
        ",keepCrossValidationPredictions=" + keepcrossvalidationpredictions +
        ",keepCrossValidationFoldAssignment=" + keepcrossvalidationfoldassignment + ",labelCol=\"" +
        labelCol + "\",foldAssignment=\"" + foldAssignment + "\",ignoreConstCols=" + ignoreconstcols +
        ",scoreEachIteration=" + scoreeachiteration + ",stoppingRounds=" + stoppingRounds +
        ",maxRuntimeSecs=" + maxRuntimeSecs + ",stoppingMetric=\"" + stoppingMetric + "\",stoppingTolerance=" +
        stoppingTolerance + ",exportCheckpointsDir=" + exportcheckpointsdir + ",aucType=\"" + aucType + "\")"

      CodeGenerationUtil.addCode(sb, stmt, numTabs)
    }
    else {
      val stmt = "estimator = H2OGLMRegressor(" + "columnsToCategorical=" + columnstocategorical +
        ",keepBinaryModels=" + keepbinarymodels + ",balanceClasses=" + balanceclasses +
        ",maxIterations=" + maxiterations + ",missingValuesHandling=\"" + missingValuesHandling +
        "\",theta=" + theta + ",betaEpsilon=" + betaEpsilon + ",objectiveEpsilon=" + objectiveEpsilon +
        ",gradientEpsilon=" + gradientEpsilon + ",link=\"" + link + "\",objReg=" + objReg +
        ",prior=" + prior + ",lambdaMinRatio=" + lambdaMinRatio + ",computePValues=" + computepvalues +
        ",earlyStopping=" + earlystopping + ",removeCollinearCols=" + removecollinearcols +
        ",standardize=" + standardise + ",intercept=" + intercpt + ",coldStart=" + coldstart +
        ",HGLM=" + hglm + ",tweedieVariancePower=" + tweedieVariancePower + ",tweedieLinkPower=" + tweedieLinkPower +
        ",lambdaSearch=" + lambdasearch + ",withContributions=" + withcontributions + ",dataFrameSerializer=\"" + dataFrameserializer +
        "\",withLeafNodeAssignments=" + withleafnodeassignments + ",namedMojoOutputColumns=" + namedmojooutputcolumns +
        ",convertInvalidNumbersToNa=" + convertinvalidnumberstona + ",detailedPredictionCol=\"" +
        detailedPredictionCol + "\",validationDataFrame=" + validationDataFrame + ",featuresCols=" +
        featurescols + ",predictionCol=\"" + predictionCol + "\",convertUnknownCategoricalLevelsToNa=" +
        convertUnknownCategoricalLevelsToNa + ",splitRatio=" + splitRatio + ",withStageResults=" +
        withstageresults + ",seed=" + seed + ",solver=\"" + solver + "\",family=\"" + family +
        "\",nfolds=" + nfolds + ",keepCrossValidationModels=" + keepcrossvalidationmodels +
        ",keepCrossValidationPredictions=" + keepcrossvalidationpredictions +
        ",keepCrossValidationFoldAssignment=" + keepcrossvalidationfoldassignment + ",labelCol=\"" +
        labelCol + "\",foldAssignment=\"" + foldAssignment + "\",ignoreConstCols=" + ignoreconstcols +
        ",scoreEachIteration=" + scoreeachiteration + ",stoppingRounds=" + stoppingRounds +
        ",maxRuntimeSecs=" + maxRuntimeSecs + ",stoppingMetric=\"" + stoppingMetric + "\",stoppingTolerance=" +
        stoppingTolerance + ",exportCheckpointsDir=" + exportcheckpointsdir + ",aucType=\"" + aucType + "\")"
      CodeGenerationUtil.addCode(sb, stmt, numTabs)
    }

    // Fold, weight and offset columns are appended after the estimator line, as setter
    // calls on the generated estimator.
    H2OHelper.addColumnSetters(sb, numTabs, foldCol, weightCol, offsetCol)
    // The generated script fits and transforms on the first input frame and prints the training
    // metrics map. It then assigns the input frame to the output variable so that later steps in
    // the script can use it.
    CodeGenerationUtil.addCode(sb, "model: H2OGLMMOJOModel = estimator.fit(" + firstInputDF + ")", numTabs)
    CodeGenerationUtil.addCode(sb, "trainOutputDF = model.transform(" + firstInputDF + ")", numTabs)
    CodeGenerationUtil.addCode(sb, "trainMetricsMap = model.getTrainingMetrics()", numTabs)
    CodeGenerationUtil.addCode(sb, "print(trainMetricsMap)", numTabs)
    CodeGenerationUtil.addCode(sb, outputDF + " = " + firstInputDF, numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    // Sparkling Water needs a running H2O context before any estimator is fitted. getOrCreate
    // reuses a context that already exists.
    H2OContext.getOrCreate()

    val columnsToCategoricalTmp = new ArrayBuffer[String](0)

    // Only names that exist in the input and are non-empty are made categorical. Unknown names are
    // dropped silently rather than passed to H2O. A null array gives an empty list.
    if(columnsToCategorical != null) {
      for(columnToCategorical <- columnsToCategorical) {
        val inputCols = dataFrame.columns
        if(inputCols.contains(columnToCategorical))
          if(columnToCategorical != "")
            columnsToCategoricalTmp += columnToCategorical
      }
    }

    val allFeatures = new ArrayBuffer[String](0)

    // With no feature list, every input column except the label becomes a feature. The label is
    // also dropped from an explicit list in the else branch, so it is never trained on as a
    // feature. Names in an explicit list are not checked against the input columns.
    if(featuresCols == null) {
      val featuresCols = dataFrame.columns
      for (feature <- featuresCols) {
        if (feature != labelCol) {
          allFeatures += feature
        }
      }
    }
    else {
      val featuresColsSplit = featuresCols
      for (feature <- featuresColsSplit) {
        if (feature != labelCol) {
          allFeatures += feature
        }
      }
    }
    // This estimator is a placeholder. Both branches below replace it, so its own settings are
    // never used.
    var estimator: H2OGLM = new H2OGLM()

    if(isResponseIsCategorical == true) {
      estimator = new H2OGLMClassifier()
          .setPredictionCol(predictionCol)
          .setDetailedPredictionCol(detailedPredictionCol)
          .setWithContributions(withContributions)
          .setWithLeafNodeAssignments(withLeafNodeAssignments)
        .setKeepBinaryModels(true)
        .setWithStageResults(withStageResults)
        .setFeaturesCols(allFeatures.toArray)
        .setConvertUnknownCategoricalLevelsToNa(convertUnknownCategoricalLevelsToNa)
        .setSeed(seed)
        .setFamily(family)
        .setTweedieVariancePower(tweedieVariancePower)
        .setTweedieLinkPower(tweedieLinkPower)
        .setTheta(theta)
        .setSolver(solver)
        .setLambdaSearch(lambdaSearch)
        .setEarlyStopping(earlyStopping)
        .setNlambdas(nlambdas)
        .setScoreIterationInterval(scoreIterationInterval)
        .setStandardize(standardize)
        .setColdStart(coldStart)
        .setMissingValuesHandling(missingValuesHandling)
        .setNonNegative(nonNegative)
        .setMaxIterations(maxIterations)
        .setBetaEpsilon(betaEpsilon)
        .setObjectiveEpsilon(objectiveEpsilon)
        .setGradientEpsilon(gradientEpsilon)
        .setObjReg(objReg)
        .setLink(link)
        .setCalcLike(calcLike)
        .setIntercept(intercept)
        .setHGLM(HGLM)
        .setPrior(prior)
        .setLambdaMinRatio(lambdaMinRatio)
        .setMaxActivePredictors(maxActivePredictors)
        .setBalanceClasses(balanceClasses)
        .setMaxAfterBalanceSize(maxAfterBalanceSize)
        .setMaxConfusionMatrixSize(maxConfusionMatrixSize)
        .setComputePValues(computePValues)
        .setRemoveCollinearCols(removeCollinearCols)
        .setGenerateScoringHistory(generateScoringHistory)
        .setModelId(modelId)
        .setNfolds(nfolds)
        .setKeepCrossValidationModels(keepCrossValidationModels)
        .setKeepCrossValidationPredictions(keepCrossValidationPredictions)
        .setKeepCrossValidationFoldAssignment(keepCrossValidationFoldAssignment)
        .setLabelCol(labelCol)
        .setFoldAssignment(foldAssignment)
        .setIgnoreConstCols(ignoreConstCols)
        .setScoreEachIteration(scoreEachIteration)
        .setCheckpoint(checkpoint)
        .setStoppingRounds(stoppingRounds)
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setStoppingMetric(stoppingMetric)
        .setStoppingTolerance(stoppingTolerance)
        .setCustomMetricFunc(customMetricFunc)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setAucType(aucType)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray)

      // An empty string leaves the weight, fold and offset columns unset on the estimator.
      if (weightCol != "") {
        estimator.setWeightCol(weightCol)
      }
      if (foldCol != "") {
        estimator.setFoldCol(foldCol)
      }
      if (offsetCol != "") {
        estimator.setOffsetCol(offsetCol)
      }
    }
    else {
      estimator = new H2OGLMRegressor()
        .setPredictionCol(predictionCol)
        .setDetailedPredictionCol(detailedPredictionCol)
          .setWithContributions(withContributions)
          .setWithLeafNodeAssignments(withLeafNodeAssignments)
        .setKeepBinaryModels(true)
        .setWithStageResults(withStageResults)
        .setFeaturesCols(allFeatures.toArray)
        .setConvertUnknownCategoricalLevelsToNa(convertUnknownCategoricalLevelsToNa)
        .setSeed(seed)
        .setFamily(family)
        .setTweedieVariancePower(tweedieVariancePower)
        .setTweedieLinkPower(tweedieLinkPower)
        .setTheta(theta)
        .setSolver(solver)
        .setLambdaSearch(lambdaSearch)
        .setEarlyStopping(earlyStopping)
        .setNlambdas(nlambdas)
        .setScoreIterationInterval(scoreIterationInterval)
        .setStandardize(standardize)
        .setColdStart(coldStart)
        .setMissingValuesHandling(missingValuesHandling)
        .setNonNegative(nonNegative)
        .setMaxIterations(maxIterations)
        .setBetaEpsilon(betaEpsilon)
        .setObjectiveEpsilon(objectiveEpsilon)
        .setGradientEpsilon(gradientEpsilon)
        .setObjReg(objReg)
        .setLink(link)
        .setCalcLike(calcLike)
        .setIntercept(intercept)
        .setHGLM(HGLM)
        .setPrior(prior)
        .setLambdaMinRatio(lambdaMinRatio)
        .setMaxActivePredictors(maxActivePredictors)
        .setBalanceClasses(balanceClasses)
        .setMaxAfterBalanceSize(maxAfterBalanceSize)
        .setMaxConfusionMatrixSize(maxConfusionMatrixSize)
        .setComputePValues(computePValues)
        .setRemoveCollinearCols(removeCollinearCols)
        .setGenerateScoringHistory(generateScoringHistory)
        .setModelId(modelId)
        .setNfolds(nfolds)
        .setKeepCrossValidationModels(keepCrossValidationModels)
        .setKeepCrossValidationPredictions(keepCrossValidationPredictions)
        .setKeepCrossValidationFoldAssignment(keepCrossValidationFoldAssignment)
        .setLabelCol(labelCol)
        .setFoldAssignment(foldAssignment)
        .setIgnoreConstCols(ignoreConstCols)
        .setScoreEachIteration(scoreEachIteration)
        .setCheckpoint(checkpoint)
        .setStoppingRounds(stoppingRounds)
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setStoppingMetric(stoppingMetric)
        .setStoppingTolerance(stoppingTolerance)
        .setCustomMetricFunc(customMetricFunc)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setAucType(aucType)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray)

      if (weightCol != "") {
        estimator.setWeightCol(weightCol)
      }
      if (foldCol != "") {
        estimator.setFoldCol(foldCol)
      }
      if (offsetCol != "") {
        estimator.setOffsetCol(offsetCol)
      }
    }

    // The timer covers only fit. Transform, metric collection and chart building are not counted
    // in the reported training time.
    val modelTrainTimeUtil: ModelTrainingTimeUtil = new ModelTrainingTimeUtil
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())

    val model = estimator.fit(dataFrame)

    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())

    if (isResponseIsCategorical == true) {
        val transformedDf = model.transform(dataFrame)

      // Counts distinct labels to decide whether a ROC curve applies. This starts a Spark job over
      // the transformed data. Nulls in the label column count as one extra value, so labels {0, 1}
      // plus some nulls give 3 and no ROC curve is drawn.
      numClasses = transformedDf.select(col(labelCol)).distinct().count().toInt

      // The prediction column is read under the same name that was set on the estimator, so
      // predictionCol must name a column that transform actually produces.
      val predictionsAndLabels = transformedDf.select(transformedDf(predictionCol), transformedDf(labelCol))
      // A ROC curve is drawn only when it is requested and there are exactly two distinct labels.
      // Multiclass responses never get one.
      if (output_roc_curve && numClasses == 2) {
        val graphGenerator = new GraphGenerator()
        graph = graphGenerator.generateROC(model, dataFrame, labelCol, predictionCol, detailedPredictionCol, roc_title, xlabel, ylabel, roc_description)
        jobContext.workflowctx.outGraph(this, graph)
      }

      // Each collected row holds (label, prediction, count). For example, ten rows with label 1
      // that were predicted as 1 give one row (1, 1, 10). The number of rows is at most the number
      // of classes squared, so collecting them to the driver stays small. The same rows feed the
      // chart, the CSV file and the workflow confusion matrix.
      val rows: Array[org.apache.spark.sql.Row] = predictionsAndLabels.groupBy(col(labelCol), col(predictionCol)).agg(count("*")).collect()
      if (output_confusion_matrix_chart) {
        val graphGenerator = new GraphGenerator()
        cm_graph = graphGenerator.generateConfusionMatrix(rows, cm_chart_title, confusionMatrixPredictedLabelLegend, confusionMatrixTargetLegend, cm_chart_description)
        jobContext.workflowctx.outGraph(this, cm_graph)
      }
      // The confusion matrix rows are written as CSV only when a path is set. Both null and ""
      // skip the save.
      if (path != null && !path.isEmpty) {
        MlModelUtil.saveRowsAsCSV(path, rows, jobContext)
        jobContext.workflowctx.out(this, "Saved Confusion Matrix to Path :" + path)
      }

      jobContext.workflowctx.confusionMatrix(this, rows)
    }
    model.getTrainingMetrics().toString()

    getTrainMetricsResult(model, jobContext)

    // Reads the binary model from the estimator after fit. This relies on keepBinaryModels being
    // true, which both branches set. Without it, the estimator keeps no binary model to hand to
    // the next nodes.
    val binaryModel = estimator.getBinaryModel()
    val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

    // The category label follows the same flag that chose the estimator type.
    var category = ""
    if (isResponseIsCategorical == true)
      category = "Classification"
    else
      category = "Regression"

    val outputModel = new OutputModel
    outputModel.algorithm = "H2O GLM"
    // The model is not stored at a path here. It reaches later nodes through fireMLModel, whose
    // uuid is recorded below.
    outputModel.model_path = ""

    outputModel.category = category
    outputModel.features = outputModelFeatures(model)

    outputModel.model_uuid = fireMLModel.uuid
    outputModel.ml_technology = fire.mlmodels.FireMLModel.getFireModel(fireMLModel.`type`)

    outputModel.features_importance = getFeatureImportance(model)

    outputModel.model_summary = getModelSummary(model)
    outputModel.train_metrics = getTrainMetrics(model)

    outputModel.title = "H2O GLM Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
    outputModel.description = "Add description"
    outputModel.visibility = Visibility.COLLAPSED

    // With no cross-validation folds the metrics map is empty, so mkString yields "" and nothing
    // is printed.
    val crossValidationMetrics = model.getCrossValidationMetrics().mkString("\n")
    if (!crossValidationMetrics.trim().isEmpty()) {
      jobContext.workflowctx.out(this, "CrossValidationMetrics : \n" + model.getCrossValidationMetrics().mkString("\n"), 2)
    }

    jobContext.workflowctx.outModel(this, outputModel)

    // The input rows go downstream unchanged. The predictions from transform are used only for the
    // classification output above. The generated script does the same by assigning the input frame
    // to the output frame.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
   * Builds one line per feature in the form "name, percent \n". Entries are read by position:
   * column 0 is the name and column 3 is the share, scaled by 100. For example, a share of 0.25
   * gives "age, 25.0 \n". An empty importance table yields "".
   */
  def getFeatureImportance(model: H2OGLMMOJOModel): String = {
    val featureImportanceRaw = model.getFeatureImportances().collect()
    var featureImportance = ""

    val length = featureImportanceRaw.length
    for(i <- 0 until length) {
      val featureName = featureImportanceRaw(i)(0)
      val coefficient = featureImportanceRaw(i)(1)
      val normalizedCoefficient = featureImportanceRaw(i)(2)
      val percentageImportance = featureImportanceRaw(i)(3)
      // Column 3 must hold a Double for this cast. Columns 1 and 2 are read but do not appear in
      // the output.
      featureImportance = featureImportance + featureName + ", " + (percentageImportance.asInstanceOf[Double]*100.0).toString + " \n"
    }

    featureImportance
  }
  def outputModelFeatures(model: H2OGLMMOJOModel): String = {
    val features: Array[String] = model.getFeaturesCols()
    return features.mkString(",")
  }
  /**
   * Lists the node's own settings in display order rather than values read back from the model.
   * Only the label column is taken from the model. The summary table must have at least one row,
   * because head throws on an empty array.
   */
  def getModelSummary(model: H2OGLMMOJOModel): OutputModelSummary = {
    val modelSummary = model.getModelSummary().collect()
    val head = modelSummary.head
    head.getValuesMap[AnyRef](head.schema.fieldNames)
    val content = new util.ArrayList[StringString]
    content.add(new StringString("isResponseIsCategorical", String.valueOf(isResponseIsCategorical)))
    content.add(new StringString("predictionCol", predictionCol))
    content.add(new StringString("detailedPredictionCol", detailedPredictionCol))
    content.add(new StringString("withContributions", String.valueOf(withContributions)))
    content.add(new StringString("withLeafNodeAssignments", String.valueOf(withLeafNodeAssignments)))
    content.add(new StringString("withStageResults", String.valueOf(withStageResults)))
    content.add(new StringString("seed", String.valueOf(seed)))
    content.add(new StringString("family", family))
    content.add(new StringString("tweedieVariancePower", String.valueOf(tweedieVariancePower)))
    content.add(new StringString("tweedieLinkPower", String.valueOf(tweedieLinkPower)))
    content.add(new StringString("theta", String.valueOf(theta)))
    content.add(new StringString("solver", solver))
    content.add(new StringString("lambdaSearch", String.valueOf(lambdaSearch)))
    content.add(new StringString("earlyStopping", String.valueOf(earlyStopping)))
    content.add(new StringString("nlambdas", String.valueOf(nlambdas)))
    content.add(new StringString("scoreIterationInterval", String.valueOf(scoreIterationInterval)))
    content.add(new StringString("standardize", String.valueOf(standardize)))
    content.add(new StringString("coldStart", String.valueOf(coldStart)))
    content.add(new StringString("missingValuesHandling", String.valueOf(missingValuesHandling)))
    content.add(new StringString("nonNegative", String.valueOf(nonNegative)))
    content.add(new StringString("maxIterations", String.valueOf(maxIterations)))
    content.add(new StringString("betaEpsilon", String.valueOf(betaEpsilon)))
    content.add(new StringString("objectiveEpsilon", String.valueOf(objectiveEpsilon)))
    content.add(new StringString("gradientEpsilon", String.valueOf(gradientEpsilon)))
    content.add(new StringString("objReg", String.valueOf(objReg)))
    content.add(new StringString("link", link))
    content.add(new StringString("calcLike", String.valueOf(calcLike)))
    content.add(new StringString("intercept", String.valueOf(intercept)))
    content.add(new StringString("HGLM", String.valueOf(HGLM)))
    content.add(new StringString("prior", String.valueOf(prior)))
    content.add(new StringString("lambdaMinRatio", String.valueOf(lambdaMinRatio)))
    content.add(new StringString("maxActivePredictors", String.valueOf(maxActivePredictors)))
    content.add(new StringString("balanceClasses", String.valueOf(balanceClasses)))
    content.add(new StringString("maxAfterBalanceSize", String.valueOf(maxAfterBalanceSize)))
    content.add(new StringString("maxConfusionMatrixSize", String.valueOf(maxConfusionMatrixSize)))
    content.add(new StringString("computePValues", String.valueOf(computePValues)))
    content.add(new StringString("removeCollinearCols", String.valueOf(removeCollinearCols)))
    content.add(new StringString("generateScoringHistory", String.valueOf(generateScoringHistory)))
    // String settings that were never given, such as modelId, weightCol and checkpoint, are added
    // here as null values.
    content.add(new StringString("modelId", modelId))
    content.add(new StringString("nfolds", String.valueOf(nfolds)))
    content.add(new StringString("keepCrossValidationModels", String.valueOf(keepCrossValidationModels)))
    content.add(new StringString("keepCrossValidationPredictions", String.valueOf(keepCrossValidationPredictions)))
    content.add(new StringString("keepCrossValidationFoldAssignment", String.valueOf(keepCrossValidationFoldAssignment)))
    content.add(new StringString("labelCol", labelCol))
    content.add(new StringString("weightCol", weightCol))
    content.add(new StringString("offsetCol", offsetCol))
    content.add(new StringString("foldCol", foldCol))
    content.add(new StringString("foldAssignment", foldAssignment))
    content.add(new StringString("ignoreConstCols", String.valueOf(ignoreConstCols)))
    content.add(new StringString("scoreEachIteration", String.valueOf(scoreEachIteration)))
    content.add(new StringString("checkpoint", checkpoint))
    content.add(new StringString("stoppingRounds", String.valueOf(stoppingRounds)))
    content.add(new StringString("maxRuntimeSecs", String.valueOf(maxRuntimeSecs)))
    content.add(new StringString("stoppingMetric", stoppingMetric))
    content.add(new StringString("stoppingTolerance", String.valueOf(stoppingTolerance)))
    content.add(new StringString("customMetricFunc", customMetricFunc))
    content.add(new StringString("exportCheckpointsDir", exportCheckpointsDir))
    content.add(new StringString("aucType", aucType))

    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    // This entry is added after all the settings, so the model's label column appears last, next
    // to the node's own labelCol entry above.
    content.add(new StringString("LabelCol", model.getLabelCol))
    outputModelSummary.contentArray = content
    outputModelSummary
  }
  /**
   * One entry per training metric, in the map's iteration order, with each value rendered through
   * Double.toString.
   */
  def getTrainMetrics(model: H2OGLMMOJOModel): OutputModelSummary = {
    val trainMetricsMap: Map[String, Double] = model.getTrainingMetrics()
    val content = new util.ArrayList[StringString]
    for ((key, value) <- trainMetricsMap) {
      content.add(new StringString(key, value.toString))
    }
    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content

    if (output_roc_curve && numClasses == 2 && graph != null && isResponseIsCategorical == true) {
      outputModelSummary.rocChart = graph.toJSON()
    }

    if (output_confusion_matrix_chart && cm_graph != null && isResponseIsCategorical == true) {
      outputModelSummary.confusionMatrixChart = cm_graph.toJSON
    }

    outputModelSummary
  }

  /**
   * Publishes the training metrics as a two-column table. Row 0 is the header and each metric
   * takes one row after it. For example, three metrics give a 4 x 2 array.
   */
  def getTrainMetricsResult(model: H2OGLMMOJOModel, jobContext: JobContext) {
    val trainMetricsMap: Map[String, Double] = model.getTrainingMetrics()
    val result = Array.ofDim[String](trainMetricsMap.size + 1, 2)

    result(0)(0) = "Metrics"
    result(0)(1) = "Value"

    // zipWithIndex numbers the entries from 0, so index + 1 skips the header row. Every row from 1
    // to size is filled exactly once.
    trainMetricsMap.zipWithIndex.foreach { case ((key, value), index) =>
      result(index+1)(0) = key
      result(index+1)(1) = value.toString
    }

    val outputTable = new OutputTable
    outputTable.id = id
    outputTable.name = name
    outputTable.title = "Training Metrics"
    outputTable.cellValues = result
    outputTable.resultType = 3
    outputTable.displayDataType = false
    jobContext.workflowctx.outTable(this, outputTable)
  }
}
