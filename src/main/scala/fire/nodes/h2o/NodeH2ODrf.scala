/*
 * Trains an H2O distributed random forest inside a Spark workflow node, or emits equivalent
 * PySpark code for the same configuration. The bean fields hold every tuning option; execute reads
 * them, picks a classifier or regressor estimator according to isResponseIsCategorical, fits it on
 * the node's input DataFrame, and reports metrics, charts and a model summary through the job
 * context. Classification runs also compute a confusion matrix and, when exactly two label values
 * exist, a ROC curve; these are stored in the graph, cm_graph and numClasses fields so that
 * getTrainMetrics can later embed them. generatePysparkCode writes an estimator call whose
 * arguments are built from the same fields, turning Scala booleans into Python True/False literals
 * and null or empty strings into None. Both paths finish by handing the unchanged input DataFrame
 * to the following nodes.
 */
package fire.nodes.h2o

import java.util

import ai.h2o.sparkling.H2OContext
import ai.h2o.sparkling.ml.algos.H2ODRF
import ai.h2o.sparkling.ml.algos.classification.H2ODRFClassifier
import ai.h2o.sparkling.ml.algos.regression.H2ODRFRegressor
import ai.h2o.sparkling.ml.models.H2ODRFMOJOModel
import fire.codegeneration.CodeGenerationUtil
import fire.codegeneration.CodeGenerationUtil._
import fire.context.JobContext
import fire.mlmodels.FireMLModel
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.output._
import fire.util.mlmodel.MlModelUtil
import fire.workflowengine.Workflow
import allara.util.StringString
import org.apache.spark.sql.Row
import org.apache.spark.sql.functions.col

import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

class NodeH2ODrf extends NodeH2OEstimator
{
  @BeanProperty var isResponseIsCategorical : Boolean = false	 	// Whether response is categorical or numerical. Used to decide between classifier or regressor
  /**
   * Destination for the confusion-matrix rows as CSV in execute; a null or empty value skips the
   * save, and only classification runs ever read it.
   */
  @BeanProperty var path : String = ""
  /**
   * Read in execute to decide whether the confusion-matrix chart is built, and again in
   * getTrainMetrics to decide whether its JSON is attached to the training metrics.
   */
  @BeanProperty var output_confusion_matrix_chart : Boolean = false
  /**
   * A ROC chart is produced only when this is true, the response is categorical and the training
   * data holds exactly two distinct label values.
   */
  @BeanProperty var output_roc_curve: Boolean = false
  @BeanProperty var cm_chart_title: String = "Confusion Matrix Chart"
  @BeanProperty var cm_chart_description: String = "Visual Representation of Predicted vs. Actual Classes"
  @BeanProperty var confusionMatrixTargetLegend: String = "Target Label"
  @BeanProperty var confusionMatrixPredictedLabelLegend: String  = "Predicted Label"
  @BeanProperty var roc_title: String  = "Output ROC Curve"
  @BeanProperty var roc_description: String  = "Receiver operating characteristic (ROC) curve"
  @BeanProperty var xlabel: String  = "False Positive Rate (specificity)"
  @BeanProperty var ylabel = "True Positive Rate (sensitivity)"

  @BeanProperty var predictionCol: String = "prediction" // Prediction column name
  @BeanProperty var detailedPredictionCol: String = "detailed_prediction" // Column containing detailed prediction, it contains more information than the label column
  @BeanProperty var withContributions: Boolean = false // If true, each sample prediction will contain an additional detail feature contribution information
  @BeanProperty var withLeafNodeAssignments: Boolean = false // If true, the prediction will contain a feature with leaf node assignment
  @BeanProperty var withStageResults: Boolean = false  // If true, the model's internal stage probabilities for each inputs are available in prediction
  /**
   * When null, execute uses every input column except labelCol; when set, the label column is
   * still removed, so listing it here has no effect.
   */
  @BeanProperty var featuresCols: Array[String] = null // Features column names
  @BeanProperty var convertUnknownCategoricalLevelsToNa: Boolean = false // If true, it converts unknown categorical levels to NA during making predictions
  @BeanProperty var mtries: Int = -1 // If set to -1, defaults to sqrt {p} for classification and p/3 for regression(where p = # of predictors)
  @BeanProperty var binomialDoubleTrees: Boolean = false // only for binary classification. if enable, 2x trees (one per class) will be built which takes longer but increases model accuracy
  @BeanProperty var sampleRate: Double = 0.632 // Row sample rate per tree (from 0.0 to 1.0)
  @BeanProperty var balanceClasses: Boolean = false // over/under samples the data to balance the classes. This is particularly useful when the data is imbalance.
  @BeanProperty var maxAfterBalanceSize: Float = 5.0F // Maximum relative size of the training data after balancing class counts (can be less than 1.0)
  @BeanProperty var maxConfusionMatrixSize: Int = 20  // Maximum size of the confusion matrix for it to be printed
  @BeanProperty var ntrees: Int = 50 // Number of trees
  @BeanProperty var maxDepth: Int = 5 // Maximum tree depth
  @BeanProperty var minRows: Double = 10.0 // Fewest allowed (weighted) observations in a leaf
  @BeanProperty var nbins: Int = 20 // For numerical columns (real/int), build a histogram of this many bins, then split at the best point
  @BeanProperty var nbinsTopLevel: Int = 1024 // For numerical columns (real/int), on top level, build a histogram of (at least) this many bins, then split at the best point
  @BeanProperty var nbinsCats: Int = 1024 // For categorical columns (enum), build a histogram of this many bins, then split at the best point. Higher values can lead to more overfitting
  @BeanProperty var seed: Long = -1 //  Seed for pseudo random number generator (if applicable)
  @BeanProperty var buildTreeOneNode: Boolean = false // Run on one node only; no network overhead but fewer cpus used. Suitable for small datasets.
  @BeanProperty var colSampleRatePerTree: Double = 1.0 // Column sample rate per tree (from 0.0 to 1.0)
  @BeanProperty var colSampleRateChangePerLevel: Double = 1.0 // Relative change of the column sampling rate for every level (from 0.0 to 2.0)
  @BeanProperty var scoreTreeInterval: Int = 0 // Score the model after every so many trees. Disabled if set to 0.
  @BeanProperty var minSplitImprovement: Double = 1e-5 // Minimum relative improvement in squared error reduction for a split to happen
  @BeanProperty var histogramType: String = "AUTO" // What type of histogram to use for finding optimal split points: AUTO, UniformAdaptive, Random, QuantilesGlobal, RoundRobin
  @BeanProperty var calibrateModel: Boolean = false // Use Platt Scaling to calculate calibrated class probabilities. Calibration can provide more accurate estimates of class probabilities.
  @BeanProperty var checkConstantResponse: Boolean = true // If true, check if the response column is a constant value. If so, throw an error since there is nothing to model.
  @BeanProperty var modelId: String = null // Destination id for this model; auto-generated if not specified
  @BeanProperty var nfolds: Int = 0 // Number of folds for cross-validation (0 to disable or >= 2)
  @BeanProperty var keepCrossValidationModels: Boolean = true // Keep Cross-Validation Models
  @BeanProperty var keepCrossValidationPredictions: Boolean = false // Keep Cross-Validation Predictions
  @BeanProperty var keepCrossValidationFoldAssignment: Boolean = false // Keep Cross-Validation Fold Assignment
  @BeanProperty var distribution: String = "AUTO" // Distribution function: AUTO, bernoulli, multinomial, gaussian, poisson, gamma, tweedie, laplace, quantile, huber
  @BeanProperty var labelCol: String = "label"  // Label column name
  @BeanProperty var weightCol: String = null  // Column with observation weights. Giving some observation a weight of zero is equivalent to excluding it from the dataset; giving an observation a relative weight of 2 is equivalent to repeating that row twice. Negative weights are not allowed.
  @BeanProperty var offsetCol: String = null // Offset column. This will be added to the combination of columns before applying the link function
  @BeanProperty var foldCol: String = null // Column with cross-validation fold index assignment per observation
  @BeanProperty var foldAssignment: String = "AUTO" // Cross-validation fold assignment scheme, if fold_column is not specified: AUTO, Random, Modulo, Stratified
  @BeanProperty var categoricalEncoding: String = "AUTO" // Encoding scheme for categorical features: AUTO, OneHotInternal, OneHotExplicit, Binary, Eigen, LabelEncoder, SortByResponse, EnumLimited
  @BeanProperty var ignoreConstCols: Boolean = true // If true, ignore constant training columns, since no information can be gained from them.
  @BeanProperty var scoreEachIteration: Boolean = false // Whether to score during each iteration of model training.
  @BeanProperty var stoppingRounds: Int = 0 // Early stopping based on convergence of stopping_metric. Stop if simple moving average of length k of the stopping_metric does not improve for k:=stopping_rounds scoring events (0 to disable)
  @BeanProperty var maxRuntimeSecs: Double = 0.0 // Maximum allowed runtime in seconds for model training. Use 0 to disable.
  @BeanProperty var stoppingMetric: String = "AUTO" // Metric to use for early stopping (AUTO: logloss for classification, deviance for regression)
  @BeanProperty var stoppingTolerance: Double = 1e-3 // Relative tolerance for metric-based stopping criterion (stop if relative improvement is not at least this much)
  @BeanProperty var gainsliftBins: Int = -1 // Gains/Lift table number of bins. 0 means disabled.
  @BeanProperty var customMetricFunc: String = null // Reference to custom evaluation function, format: `language:keyName=funcName`
  @BeanProperty var exportCheckpointsDir: String = null // Automatically export generated models to this directory.
  @BeanProperty var aucType: String = "AUTO" // Set default multinomial AUC type.
  /**
   * Filtered in execute against the input columns: names missing from the DataFrame and empty
   * strings are silently dropped before reaching the estimator.
   */
  @BeanProperty var columnsToCategorical: Array[String] = null

  /**
   * Set by execute only when a categorical response and output_confusion_matrix_chart are both
   * true; getTrainMetrics reads it through its parameter and embeds its JSON.
   */
  var cm_graph : OutputConfusionMatrixChart = null
  /**
   * Set by execute only for two-class categorical runs with output_roc_curve on; stays null
   * otherwise, which getTrainMetrics checks before attaching the ROC JSON.
   */
  var graph : OutputRocCurve = null

  /**
   * Count of distinct label values seen in the last classification run; execute writes it before
   * getTrainMetrics is called, which relies on it equalling 2 for the ROC chart.
   */
  var numClasses: Int = 0

  /**
   * Auxiliary constructor that runs the default one first, so all bean defaults apply, and then
   * assigns the node id and display name.
   */
  def this(i : Int, nme : String) {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous() : Boolean =
  {
    return false
  }

  /**
   * Appends Python lines to sb, each indented by numTabs, that build an H2ODRFClassifier or
   * H2ODRFRegressor with the current field values, fit it on the first input DataFrame, transform
   * it and print the training metrics. Only the source text is produced here; nothing is trained
   * or validated.
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {

    val firstInputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)

    // Array fields become Python list literals by wrapping the helper's element code in brackets.
    val featurescols = "[" + CodeGenerationUtil.generateCodeForArray(featuresCols) + "]"
    // Stays as an empty Python list unless at least one categorical column is configured; unlike
    // execute, no check against the DataFrame's columns is made here.
    var columnstocategorical = "[]"
    if (columnsToCategorical != null && columnsToCategorical.length >= 1) {
      columnstocategorical = "[" + CodeGenerationUtil.generateCodeForArray(columnsToCategorical) + "]"
    }

    // The import and context lines come before the estimator statement because the generated
    // script needs H2OContext and the estimator classes defined before use.
    addCode(sb, "from ai.h2o.sparkling import H2OContext", numTabs)
    addCode(sb, "from pysparkling.ml import H2ODRFMOJOModel, H2ODRFClassifier, H2ODRFRegressor", numTabs)
    addCode(sb, "hc = H2OContext.getOrCreate()", numTabs)

    // Arguments fixed in the generated call rather than read from fields: no calibration or
    // validation frame, keepBinaryModels False, named MOJO output columns and a split ratio of
    // 1.0.
    val calibrationdataframe: String = "None"
    val keepbinarymodels: String = "False"
    var withcontributions: String = "False"

    // Each Scala boolean is mapped to the Python literal "True" or "False" by starting from
    // "False" and switching when the field is set; the same pattern repeats for every flag below.
    if (withContributions) {
      withcontributions = "True"
    }

    val dataFrameserializer: String = "ai.h2o.sparkling.utils.JSONDataFrameSerializer"
    var withleafnodeassignments: String = "False"

    if (withLeafNodeAssignments) {
      withleafnodeassignments = "True"
    }

    val namedmojooutputcolumns: String = "True"
    val convertinvalidnumberstona: String = "False"
    // Local copies shadow the fields of the same name; only their values are spliced into the
    // generated string, quoted where Python expects a string.
    val detailedPredictionCol: String = this.detailedPredictionCol
    val predictionCol: String = this.predictionCol

    val validationDataFrame: String = "None"

    // Done inline with an if expression, giving the same True/False literal as the var-and-if
    // pattern used for the other flags.
    val convertUnknownCategoricalLevelsToNa: String = if (this.convertUnknownCategoricalLevelsToNa) "True" else "False"
    val splitRatio: Double = 1.0
    var withstageresults: String = "False"

    if (withStageResults) {
      withstageresults = "True"
    }

    val mtries: Int = this.mtries
    val sampleRate: Double = this.sampleRate
    val maxAfterBalanceSize: Double = this.maxAfterBalanceSize
    var binomialdoubletrees: String = "False"

    if (binomialDoubleTrees) {
      binomialdoubletrees = "True"
    }

    var balanceclasses: String = "False"

    if (balanceClasses) {
      balanceclasses = "True"
    }

    val classSamplingFactors: String = "None"
    var buildtreeonenode: String = "False"

    if (buildTreeOneNode) {
      buildtreeonenode = "True"
    }

    var calibratemodel: String = "False"

    if (calibrateModel) {
      calibratemodel = "True"
    }

    var checkconstantresponse: String = "False"

    if (checkConstantResponse) {
      checkconstantresponse = "True"
    }

    var keepcrossvalidationmodels: String = "False"

    if (keepCrossValidationModels) {
      keepcrossvalidationmodels = "True"
    }

    var keepcrossvalidationpredictions: String = "False"

    if (keepCrossValidationPredictions) {
      keepcrossvalidationpredictions = "True"
    }

    var keepcrossvalidationfoldassignment: String = "False"

    if (keepCrossValidationFoldAssignment) {
      keepcrossvalidationfoldassignment = "True"
    }

    var ignoreconstcols: String = "False"

    if (ignoreConstCols) {
      ignoreconstcols = "True"
    }

    var scoreeachiteration: String = "False"

    if (scoreEachIteration) {
      scoreeachiteration = "True"
    }

    // Wrapped in double quotes, so "python:key=f" becomes "\"python:key=f\"" in the code; null or
    // empty is replaced by the Python None literal instead.
    var custommetricfunc: String = "\"" + customMetricFunc + "\""

    if (customMetricFunc == "" || customMetricFunc == null) {
      custommetricfunc = "None"
    }

    // Same rule as customMetricFunc: a quoted path when set, None when the field is null or empty.
    var exportcheckpointsdir: String = "\"" + exportCheckpointsDir + "\""

    if (exportCheckpointsDir == "" || exportCheckpointsDir == null) {
      exportcheckpointsdir = "None"
    }

    // Per-class sample rates are always emitted as None, so no per-class sampling is configured
    // through generated code.
    val sampleRateperclass: String = "None"

    // The classifier and regressor statements are identical apart from the class name; any
    // argument added to one string must be added to the other or the two paths will diverge.
    if (isResponseIsCategorical) {
      // Numeric fields are concatenated with their Scala toString, so seed -1 becomes seed=-1 and
      // minSplitImprovement 1e-5 becomes 1.0E-5, which Python also parses as a float.
      val stmt = "estimator = H2ODRFClassifier(" + "calibrationDataFrame=" + calibrationdataframe + "," +
        "columnsToCategorical=" + columnstocategorical + "," + "keepBinaryModels=" + keepbinarymodels + "," +
        "withContributions=" + withcontributions + "," + "dataFrameSerializer=" + "\"" + dataFrameserializer + "\"" + "," +
        "withLeafNodeAssignments=" + withleafnodeassignments + "," + "namedMojoOutputColumns=" + namedmojooutputcolumns + "," +
        "convertInvalidNumbersToNa=" + convertinvalidnumberstona + "," + "detailedPredictionCol=" + "\"" + detailedPredictionCol + "\"" + "," +
        "validationDataFrame=" + validationDataFrame + "," + "featuresCols=" + featurescols + "," + "predictionCol=" + "\"" + predictionCol + "\"" + "," +
        "convertUnknownCategoricalLevelsToNa=" + convertUnknownCategoricalLevelsToNa + "," + "splitRatio=" + splitRatio + "," + "mtries=" + mtries + "," +
        "withStageResults=" + withstageresults + "," + "sampleRate=" + sampleRate + "," + "balanceClasses=" + balanceclasses + "," +
        "classSamplingFactors=" + classSamplingFactors + "," + "maxAfterBalanceSize=" + maxAfterBalanceSize + "," + "maxConfusionMatrixSize=" + maxConfusionMatrixSize + "," +
        "ntrees=" + ntrees + "," + "maxDepth=" + maxDepth + "," + "minRows=" + minRows + "," + "nbins=" + nbins + "," + "nbinsTopLevel=" + nbinsTopLevel + "," +
        "nbinsCats=" + nbinsCats + "," + "seed=" + seed + "," + "buildTreeOneNode=" + buildtreeonenode + "," + "sampleRatePerClass=" + sampleRateperclass + "," +
        "colSampleRatePerTree=" + colSampleRatePerTree + "," + "colSampleRateChangePerLevel=" + colSampleRateChangePerLevel + "," + "scoreTreeInterval=" + scoreTreeInterval + "," +
        "minSplitImprovement=" + minSplitImprovement + "," + "histogramType=" + "\"" + histogramType + "\"" + "," + "calibrateModel=" + calibratemodel + "," +
        "checkConstantResponse=" + checkconstantresponse + "," + "nfolds=" + nfolds + "," + "keepCrossValidationModels=" + keepcrossvalidationmodels + "," +
        "keepCrossValidationPredictions=" + keepcrossvalidationpredictions + "," + "keepCrossValidationFoldAssignment=" + keepcrossvalidationfoldassignment + "," +
        "distribution=" + "\"" + distribution + "\"" + "," + "labelCol=" + "\"" + labelCol + "\"" + "," +
        "foldAssignment=" + "\"" + foldAssignment + "\"" + "," + "categoricalEncoding=" + "\"" + categoricalEncoding + "\"" + "," +
        "ignoreConstCols=" + ignoreconstcols + "," + "scoreEachIteration=" + scoreeachiteration + "," + "stoppingRounds=" + stoppingRounds + "," +
        "maxRuntimeSecs=" + maxRuntimeSecs + "," + "stoppingMetric=" + "\"" + stoppingMetric + "\"" + "," + "stoppingTolerance=" + stoppingTolerance + "," +
        "gainsliftBins=" + gainsliftBins + "," + "customMetricFunc=" + custommetricfunc + "," + "exportCheckpointsDir=" + exportcheckpointsdir +
        "," + "aucType=" + "\"" + aucType + "\"" + ")"

      addCode(sb, stmt, numTabs)
    }
    else {
      val stmt = "estimator = H2ODRFRegressor(" + "calibrationDataFrame=" + calibrationdataframe + "," +
        "columnsToCategorical=" + columnstocategorical + "," + "keepBinaryModels=" + keepbinarymodels + "," +
        "withContributions=" + withcontributions + "," + "dataFrameSerializer=" + "\"" + dataFrameserializer + "\"" + "," +
        "withLeafNodeAssignments=" + withleafnodeassignments + "," + "namedMojoOutputColumns=" + namedmojooutputcolumns + "," +
        "convertInvalidNumbersToNa=" + convertinvalidnumberstona + "," + "detailedPredictionCol=" + "\"" + detailedPredictionCol + "\"" + "," +
        "validationDataFrame=" + validationDataFrame + "," + "featuresCols=" + featurescols + "," + "predictionCol=" + "\"" + predictionCol + "\"" + "," +
        "convertUnknownCategoricalLevelsToNa=" + convertUnknownCategoricalLevelsToNa + "," + "splitRatio=" + splitRatio + "," + "mtries=" + mtries + "," +
        "withStageResults=" + withstageresults + "," + "sampleRate=" + sampleRate + "," + "balanceClasses=" + balanceclasses + "," +
        "classSamplingFactors=" + classSamplingFactors + "," + "maxAfterBalanceSize=" + maxAfterBalanceSize + "," + "maxConfusionMatrixSize=" + maxConfusionMatrixSize + "," +
        "ntrees=" + ntrees + "," + "maxDepth=" + maxDepth + "," + "minRows=" + minRows + "," + "nbins=" + nbins + "," + "nbinsTopLevel=" + nbinsTopLevel + "," +
        "nbinsCats=" + nbinsCats + "," + "seed=" + seed + "," + "buildTreeOneNode=" + buildtreeonenode + "," + "sampleRatePerClass=" + sampleRateperclass + "," +
        "colSampleRatePerTree=" + colSampleRatePerTree + "," + "colSampleRateChangePerLevel=" + colSampleRateChangePerLevel + "," + "scoreTreeInterval=" + scoreTreeInterval + "," +
        "minSplitImprovement=" + minSplitImprovement + "," + "histogramType=" + "\"" + histogramType + "\"" + "," + "calibrateModel=" + calibratemodel + "," +
        "checkConstantResponse=" + checkconstantresponse + "," + "nfolds=" + nfolds + "," + "keepCrossValidationModels=" + keepcrossvalidationmodels + "," +
        "keepCrossValidationPredictions=" + keepcrossvalidationpredictions + "," + "keepCrossValidationFoldAssignment=" + keepcrossvalidationfoldassignment + "," +
        "distribution=" + "\"" + distribution + "\"" + "," + "labelCol=" + "\"" + labelCol + "\"" + "," +
        "foldAssignment=" + "\"" + foldAssignment + "\"" + "," + "categoricalEncoding=" + "\"" + categoricalEncoding + "\"" + "," +
        "ignoreConstCols=" + ignoreconstcols + "," + "scoreEachIteration=" + scoreeachiteration + "," + "stoppingRounds=" + stoppingRounds + "," +
        "maxRuntimeSecs=" + maxRuntimeSecs + "," + "stoppingMetric=" + "\"" + stoppingMetric + "\"" + "," + "stoppingTolerance=" + stoppingTolerance + "," +
        "gainsliftBins=" + gainsliftBins + "," + "customMetricFunc=" + custommetricfunc + "," + "exportCheckpointsDir=" + exportcheckpointsdir +
        "," + "aucType=" + "\"" + aucType + "\"" + ")"

      addCode(sb, stmt, numTabs)
    }

    // Fold, weight and offset columns are handed to the helper after the estimator statement is
    // written, instead of being placed inside the constructor string.
    H2OHelper.addColumnSetters(sb, numTabs, foldCol, weightCol, offsetCol)

    // Fitting and transforming both use the first input DataFrame; trainOutputDF is produced only
    // so the transformation runs in the generated script.
    addCode(sb, "model: H2ODRFMOJOModel = estimator.fit(" + firstInputDF + ")", numTabs)
    addCode(sb, "trainOutputDF = model.transform(" + firstInputDF + ")", numTabs)

    addCode(sb, "trainMetricsMap = model.getTrainingMetrics()", numTabs)
    addCode(sb, "print(trainMetricsMap)", numTabs)

    // The node's output variable is bound to the untransformed input, matching execute, which also
    // passes the original DataFrame on.
    addCode(sb, outputDF + " = " + firstInputDF, numTabs)

  }

  @Override
  override def execute(jobContext: JobContext): Unit =
  {
    // The H2O context must exist before any H2O estimator is created or fitted, so it is obtained
    // or started first.
    H2OContext.getOrCreate()
    val columnsToCategoricalTmp = ArrayBuffer[String]()

    // Keeps only names present in dataFrame and non-empty; for columns [a, b, label] and a setting
    // of [a, "", zz], the list passed on is [a].
    if(columnsToCategorical != null) {
      for (columnToCategorical <- columnsToCategorical) {
        // Reads the input columns on each loop pass; the result is the same every time, so this
        // only matters for cost on wide frames.
        val inputCols = dataFrame.columns

        if (inputCols.contains(columnToCategorical)) {
          if (columnToCategorical != "") {
            columnsToCategoricalTmp += columnToCategorical
          }
        }
      }
    }

    // Builds the feature list with labelCol removed: input columns [a, b, label] and a null
    // featuresCols give [a, b].
    var allFeatures = ArrayBuffer[String]()

    if (featuresCols == null) {

      // This local shadows the null field only inside this branch, so the field itself stays null
      // for later runs and for generatePysparkCode.
      val featuresCols = dataFrame.columns

      for (feature <- featuresCols) {
        if (feature != labelCol) {
          allFeatures += feature
        }
      }

    }
    else {
      for (feature <- featuresCols) {
        if (feature != labelCol) {
          allFeatures += feature
        }
      }
    }

    // A plain H2ODRF placeholder that is always replaced by the classifier or regressor below; the
    // var's declared type lets either subtype be assigned.
    var estimator : H2ODRF = new H2ODRF()

    if (isResponseIsCategorical) {
      // keepBinaryModels is forced to true here regardless of configuration, and
      // estimator.getBinaryModel() is read after fitting.
      estimator  = (new H2ODRFClassifier()
        .setPredictionCol(predictionCol)
        .setDetailedPredictionCol(detailedPredictionCol)
        .setWithContributions(withContributions)
        .setWithLeafNodeAssignments(withLeafNodeAssignments)
        .setKeepBinaryModels(true)
        .setWithStageResults(withStageResults)
        .setFeaturesCols(allFeatures.toArray)
        .setConvertUnknownCategoricalLevelsToNa(convertUnknownCategoricalLevelsToNa)
        .setMtries(mtries)
        .setBinomialDoubleTrees(binomialDoubleTrees)
        .setSampleRate(sampleRate)
        .setBalanceClasses(balanceClasses)
        .setMaxAfterBalanceSize(maxAfterBalanceSize)
        .setMaxConfusionMatrixSize(maxConfusionMatrixSize)
        .setNtrees(ntrees)
        .setMaxDepth(maxDepth)
        .setMinRows(minRows)
        .setNbins(nbins)
        .setNbinsTopLevel(nbinsTopLevel)
        .setNbinsCats(nbinsCats)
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
        .setLabelCol(labelCol)
        .setFoldAssignment(foldAssignment)
        .setCategoricalEncoding(categoricalEncoding)
        .setIgnoreConstCols(ignoreConstCols)
        .setScoreEachIteration(scoreEachIteration)
        .setStoppingRounds(stoppingRounds)
        .setStoppingTolerance(stoppingTolerance)
        .setGainsliftBins(gainsliftBins)
        .setCustomMetricFunc(customMetricFunc)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setAucType(aucType)
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setStoppingMetric(stoppingMetric)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray))

      // Only the empty string skips these setters; null, the default for all three fields, is not
      // filtered and is passed through to them.
      if (weightCol != "") {
        estimator.setWeightCol(weightCol)
      }

      if (foldCol != "") {
        estimator.setFoldCol(foldCol)
      }

      if (offsetCol != ""){
        estimator.setOffsetCol(offsetCol)
      }
    }
    else {
      // Same setter chain as the classifier branch, so the classification-only options such as
      // binomialDoubleTrees and balanceClasses also reach the regressor.
      estimator = (new H2ODRFRegressor()
        .setPredictionCol(predictionCol)
        .setDetailedPredictionCol(detailedPredictionCol)
        .setWithContributions(withContributions)
        .setWithLeafNodeAssignments(withLeafNodeAssignments)
        .setKeepBinaryModels(true)
        .setWithStageResults(withStageResults)
        .setFeaturesCols(allFeatures.toArray)
        .setConvertUnknownCategoricalLevelsToNa(convertUnknownCategoricalLevelsToNa)
        .setMtries(mtries)
        .setBinomialDoubleTrees(binomialDoubleTrees)
        .setSampleRate(sampleRate)
        .setBalanceClasses(balanceClasses)
        .setMaxAfterBalanceSize(maxAfterBalanceSize)
        .setMaxConfusionMatrixSize(maxConfusionMatrixSize)
        .setNtrees(ntrees)
        .setMaxDepth(maxDepth)
        .setMinRows(minRows)
        .setNbins(nbins)
        .setNbinsTopLevel(nbinsTopLevel)
        .setNbinsCats(nbinsCats)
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
        .setLabelCol(labelCol)
        .setFoldAssignment(foldAssignment)
        .setCategoricalEncoding(categoricalEncoding)
        .setIgnoreConstCols(ignoreConstCols)
        .setScoreEachIteration(scoreEachIteration)
        .setStoppingRounds(stoppingRounds)
        .setStoppingTolerance(stoppingTolerance)
        .setGainsliftBins(gainsliftBins)
        .setCustomMetricFunc(customMetricFunc)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setAucType(aucType)
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setStoppingMetric(stoppingMetric)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray))

      if (weightCol != "") {
        estimator.setWeightCol(weightCol)
      }

      if (foldCol != "") {
        estimator.setFoldCol(foldCol)
      }

      if (offsetCol != ""){
        estimator.setOffsetCol(offsetCol)
      }

    }

    // Start and end times bracket only estimator.fit, so the reported training time excludes the
    // metric and chart work that follows.
    val modelTrainTimeUtil = new ModelTrainingTimeUtil()
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())
    val model = estimator.fit(dataFrame)
    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())

    if (isResponseIsCategorical) {

      // Predictions are made on the same data used for training, so the confusion matrix and ROC
      // curve describe training-set fit.
      val transformedDf = model.transform(dataFrame)
      // Counts distinct label values in the transformed frame; the Long count is cast to Int and
      // stored in the field for getTrainMetrics.
      numClasses = transformedDf.select(col(labelCol)).distinct().count().toInt
      val predictionsAndLabels = transformedDf.select(transformedDf(predictionCol), transformedDf(labelCol))

      // A ROC curve is only built for binary problems: three label values give numClasses 3 and no
      // ROC chart even when output_roc_curve is on.
      if (output_roc_curve && numClasses == 2L) {
        val graphGenerator = new GraphGenerator()
        graph =graphGenerator.generateROC(model, dataFrame, labelCol, predictionCol, detailedPredictionCol, roc_title, xlabel,
          ylabel, roc_description)
        jobContext.workflowctx.outGraph(this, graph)
      }

      // One row per (label, prediction) pair with its count; for labels 0 and 1 this gives up to
      // four rows such as (0,0,40), (0,1,5), (1,0,3), (1,1,52). The same collected rows feed the
      // chart, the CSV and the workflow's confusion-matrix output.
      val rows: Array[Row] = predictionsAndLabels
        .groupBy(col(labelCol), col(predictionCol))
        .agg(org.apache.spark.sql.functions.count("*"))
        .collect()

      if (output_confusion_matrix_chart) {
        val graphGenerator = new GraphGenerator()
        cm_graph = graphGenerator.generateConfusionMatrix(rows, cm_chart_title, confusionMatrixPredictedLabelLegend,
          confusionMatrixTargetLegend, cm_chart_description)
        jobContext.workflowctx.outGraph(this, cm_graph)
      }

      // The CSV is written only when a non-empty path is configured; a message naming the path
      // follows the save.
      if (path != null && !path.isEmpty) {
        MlModelUtil.saveRowsAsCSV(path,rows, jobContext)
        jobContext.workflowctx.out(this, "Saved Confusion Matrix to Path :" + path)
      }

      jobContext.workflowctx.confusionMatrix(this, rows)

    }

    model.getTrainingMetrics().toString()
    // Emits the training metrics as a table before the model summary, using the fitted MOJO model.
    getTrainMetricsResult(model,jobContext)
    val binaryModel = estimator.getBinaryModel()
    // The returned wrapper supplies the uuid and model type that identify this model in the
    // OutputModel below.
    val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

    // The category string follows the same flag that chose the estimator subtype.
    var category = if (isResponseIsCategorical) "Classification" else "Regression"

    val outputModel = new OutputModel()
    outputModel.algorithm = "H2O DRF"
    outputModel.model_path = ""
    outputModel.category = category
    outputModel.features = outputModelFeatures(model)
    outputModel.model_uuid = fireMLModel.uuid
    outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.features_importance = getFeatureImportance(model)
    outputModel.model_summary = getModelSummary(model)
    // Passes the chart fields explicitly; they are still null when their outputs were not
    // requested or the response is numerical.
    outputModel.train_metrics = getTrainMetrics(model, graph, cm_graph)
    outputModel.title = "H2O DRF Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
    outputModel.description= "Add description"
    outputModel.visibility = Visibility.COLLAPSED

    // Cross-validation metrics are joined one per line and printed only when the joined text has
    // non-whitespace content.
    val crossValidationMetricsToStr = model.getCrossValidationMetrics().mkString("\n")

    if(!crossValidationMetricsToStr.trim.isEmpty){
      jobContext.workflowctx.out(this, "CrossValidationMetrics : \n" + model.getCrossValidationMetrics().mkString("\n"), 2)
    }

    // The model description is output before the DataFrame is passed on, and the frame passed is
    // the original input rather than the transformed predictions.
    jobContext.workflowctx.outModel(this, outputModel)
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)

  }

  /**
   * Builds one text line per feature from the model's importance table, reading column 0 as the
   * name and column 3 as a fraction scaled to percent: a row (x, 12.0, 1.0, 0.4) becomes "x, 40.0
   * \n". Lines keep the table's row order; an empty table yields an empty string.
   */
  def getFeatureImportance(model: H2ODRFMOJOModel):String = {

    val featureImportanceRaw = model.getFeatureImportances().collect()
    var featureImportance = ""

    for(i <- featureImportanceRaw.indices){
      val featureName = featureImportanceRaw(i)(0)
      val relativeImportance = featureImportanceRaw(i)(1)
      val scaledImportance = featureImportanceRaw(i)(2)
      // The cast assumes the fourth column holds a Double; any other type throws a
      // ClassCastException here.
      val percentageImportance = featureImportanceRaw(i)(3).asInstanceOf[Double]
      featureImportance = featureImportance + featureName + ", " +  percentageImportance * 100 + " \n"
    }
    return featureImportance
  }

  /**
   * Reports the model's own feature columns joined by commas, which reflects the label-filtered
   * list set in execute rather than the featuresCols field.
   */
  def outputModelFeatures(model:H2ODRFMOJOModel):String = {

    val features = model.getFeaturesCols()
    return features.mkString(",")
  }

  /**
   * Returns an array-style summary of the node's configured parameters as name/value string pairs,
   * followed by the label column the fitted model reports. Null-valued string fields such as
   * modelId or weightCol are added as null values.
   */
  def getModelSummary(model: H2ODRFMOJOModel):OutputModelSummary = {
    // head throws on an empty collection, so a model with no summary rows fails here before any
    // content is built.
    val modelSummary = model.getModelSummary().collect()
    val first = modelSummary.head
    first.getValuesMap(first.schema.fieldNames)

    val content = new util.ArrayList[StringString]

    content.add(new StringString("isResponseIsCategorical", String.valueOf(isResponseIsCategorical)))
    content.add(new StringString("predictionCol", predictionCol))
    content.add(new StringString("detailedPredictionCol", detailedPredictionCol))
    content.add(new StringString("withContributions", String.valueOf(withContributions)))
    content.add(new StringString("withLeafNodeAssignments", String.valueOf(withLeafNodeAssignments)))
    content.add(new StringString("withStageResults", String.valueOf(withStageResults)))
    content.add(new StringString("mtries", String.valueOf(mtries)))
    content.add(new StringString("binomialDoubleTrees", String.valueOf(binomialDoubleTrees)))
    content.add(new StringString("sampleRate", String.valueOf(sampleRate)))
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
    content.add(new StringString("customMetricFunc", customMetricFunc))
    content.add(new StringString("exportCheckpointsDir", exportCheckpointsDir))
    content.add(new StringString("aucType", aucType))

    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"

    // Appended last, after all configured values, so consumers see the model's label column
    // alongside the configured labelCol entry.
    content.add(new StringString("LabelCol", model.getLabelCol()))

    outputModelSummary.contentArray = content

    return outputModelSummary
  }

  /**
   * Turns each training metric into a name/value pair and attaches chart JSON only when the
   * matching chart was both requested and actually produced.
   */
  def getTrainMetrics(model: H2ODRFMOJOModel, graph: OutputRocCurve, cm_graph: OutputConfusionMatrixChart): OutputModelSummary = {
    val trainMetricsMap = model.getTrainingMetrics()

    val content = new util.ArrayList[StringString]

    // Entries follow the map's iteration order, and every value is rendered with toString.
    for ((key, value) <- trainMetricsMap) {
      content.add(new StringString(key,value.toString))
    }

    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content

    // All four conditions are needed because graph keeps its value from earlier executions;
    // numClasses and isResponseIsCategorical confirm the current run is binary classification.
    if(output_roc_curve && numClasses == 2 && graph != null && isResponseIsCategorical){
      outputModelSummary.rocChart = graph.toJSON
    }

    if(output_confusion_matrix_chart && cm_graph != null && isResponseIsCategorical){
      outputModelSummary.confusionMatrixChart = cm_graph.toJSON
    }

    return outputModelSummary
  }

  /**
   * Builds a two-column table with a header row and one row per training metric, then outputs it
   * under this node's id and name.
   */
  def getTrainMetricsResult(model: H2ODRFMOJOModel, jobContext: JobContext): Unit = {
    val trainMetricsMap = model.getTrainingMetrics()
    // One extra row is reserved for the header: a map with AUC and RMSE gives a 3 x 2 array.
    val result = Array.ofDim[String](trainMetricsMap.size+1, 2)

    result(0)(0) = "Metrics"
    result(0)(1) = "Value"

    // zipWithIndex starts at 0, so each metric is written one row below its index to leave row 0
    // for the header.
    for (((key, value), index) <- trainMetricsMap.zipWithIndex) {
      result(index+1)(0) = key
      result(index+1)(1) = value.toString
    }

    val outputTable = new OutputTable
    outputTable.id = id
    outputTable.name = name
    outputTable.title = "Training Metrics"
    outputTable.cellValues = result
    outputTable.displayDataType = false
    outputTable.resultType = 3

    jobContext.workflowctx.outTable(this,outputTable)
  }

}
