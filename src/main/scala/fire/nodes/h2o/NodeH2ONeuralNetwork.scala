/*
 * Trains an H2O deep learning model on the node's input DataFrame and publishes the results. It is
 * configured by many bean properties, and isResponseIsCategorical picks a classifier or a
 * regressor. execute cleans the ignored and categorical column lists against the DataFrame's
 * columns and parses the hidden-layer and dropout strings. It then builds and fits the estimator,
 * shows a training-metrics table, sends the MOJO and binary models downstream, and publishes an
 * OutputModel filled by the helper methods. It finishes by passing the unchanged input DataFrame
 * to the next nodes.
 */
package fire.nodes.h2o

import java.util

import ai.h2o.sparkling.H2OContext
import ai.h2o.sparkling.ml.algos.classification.H2ODeepLearningClassifier
import ai.h2o.sparkling.ml.algos.regression.H2ODeepLearningRegressor
import ai.h2o.sparkling.ml.algos.H2ODeepLearning
import ai.h2o.sparkling.ml.models.H2ODeepLearningMOJOModel
import fire.context.JobContext
import fire.mlmodels.FireMLModel
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.output.{OutputModel, OutputModelSummary, OutputTable, Visibility}
import allara.util.StringString

import scala.collection.mutable.ArrayBuffer
import scala.beans.BeanProperty

class NodeH2ONeuralNetwork extends NodeH2OEstimator {
  /**
   * Chooses the estimator in execute (classifier when true, regressor when false) and the
   * "Classification" or "Regression" category on the output model.
   */
  @BeanProperty var isResponseIsCategorical: Boolean = false
  @BeanProperty var balanceClasses: Boolean = false
  @BeanProperty var maxAfterBalanceSize: Float = 5.0f
  @BeanProperty var activation: String = "Rectifier"
  /**
   * Comma-separated layer sizes. execute trims only the whole string before splitting, so each
   * piece must parse with toInt on its own: "200,200" becomes Array(200, 200), while "200, 200"
   * throws on " 200". A null or empty value gives an empty array.
   */
  @BeanProperty var hidden: String = "200,200"
  @BeanProperty var epochs: Double = 10
  @BeanProperty var trainSamplesPerIteration: Long = -2
  @BeanProperty var targetRatioCommToComp: Double = 0.05
  @BeanProperty var seed: Long = -1
  @BeanProperty var adaptiveRate: Boolean = true
  @BeanProperty var rho: Double = 0.99
  /**
   * No type is written here, so the Double literal makes this a Double like the other numeric
   * rates.
   */
  @BeanProperty var epsilon = 1.0e-8
  @BeanProperty var rate: Double = 0.005
  @BeanProperty var rateAnnealing: Double = 1.0e-6
  @BeanProperty var rateDecay: Double = 1.0
  @BeanProperty var momentumStart: Double = 0
  @BeanProperty var momentumRamp: Double = 1e6
  @BeanProperty var momentumStable: Double = 0
  @BeanProperty var nesterovAcceleratedGradient: Boolean = true
  @BeanProperty var inputDropoutRatio: Double = 0
  /**
   * Comma-separated doubles parsed the same way as hidden. The default is null, and a null or
   * empty value reaches the estimator as null rather than as an empty array.
   */
  @BeanProperty var hiddenDropoutRatios: String = _
  @BeanProperty var l1: Double = 0
  @BeanProperty var l2: Double = 0
  @BeanProperty var maxW2: Float = 3.402823e+38f
  @BeanProperty var initialWeightDistribution: String = "UniformAdaptive"
  @BeanProperty var initialWeightScale: Double = 1.0
  @BeanProperty var loss: String = "Automatic"
  @BeanProperty var scoreInterval: Double = 5
  @BeanProperty var scoreTrainingSamples: Long = 10000
  @BeanProperty var scoreValidationSamples: Long = 0
  @BeanProperty var scoreDutyCycle: Double = 0.1
  @BeanProperty var classificationStop: Double = 0
  @BeanProperty var regressionStop: Double = 1.0e-6
  @BeanProperty var quietMode: Boolean = false
  @BeanProperty var scoreValidationSampling: String = "Uniform"
  @BeanProperty var overwriteWithBestModel: Boolean = true
  @BeanProperty var useAllFactorLevels: Boolean = true
  @BeanProperty var standardize: Boolean = true
  @BeanProperty var diagnostics: Boolean = true
  @BeanProperty var calculateFeatureImportances: Boolean = true
  @BeanProperty var fastMode: Boolean = true
  @BeanProperty var forceLoadBalance: Boolean = true
  @BeanProperty var replicateTrainingData: Boolean = true
  @BeanProperty var singleNodeMode: Boolean = false
  @BeanProperty var shuffleTrainingData: Boolean = false
  @BeanProperty var missingValuesHandling: String = "MeanImputation"
  @BeanProperty var sparse: Boolean = false
  @BeanProperty var averageActivation: Double = 0
  @BeanProperty var sparsityBeta: Double = 0
  /**
   * Defaults to Int.MaxValue, the largest value the field can hold.
   */
  @BeanProperty var maxCategoricalFeatures: Int = Int.MaxValue
  @BeanProperty var reproducible: Boolean = false
  @BeanProperty var exportWeightsAndBiases: Boolean = false
  @BeanProperty var miniBatchSize: Int = 1
  @BeanProperty var elasticAveraging: Boolean = false
  @BeanProperty var elasticAveragingMovingRate: Double = 0.9
  @BeanProperty var elasticAveragingRegularization: Double  = 0.001
  /**
   * Null unless set, and passed to setModelId as it stands; getModelSummary also records it as a
   * null value.
   */
  @BeanProperty var modelId: String = _
  @BeanProperty var nfolds: Int = 0
  @BeanProperty var keepCrossValidationModels: Boolean = true
  @BeanProperty var keepCrossValidationPredictions: Boolean = false
  @BeanProperty var keepCrossValidationFoldAssignment: Boolean = false
  @BeanProperty var distribution: String = "AUTO"
  @BeanProperty var tweediePower: Double = 1.5
  @BeanProperty var quantileAlpha: Double = 0.5
  @BeanProperty var huberAlpha: Double = 0.9
  /**
   * Name of the response column, given to the estimator.
   */
  @BeanProperty var labelCol: String = "label"
  /**
   * weightCol, offsetCol and foldCol default to null. execute compares them only against "", so a
   * null value passes that check and is handed to the matching setter.
   */
  @BeanProperty var weightCol: String = _
  @BeanProperty var offsetCol: String = _
  @BeanProperty var foldCol: String = _
  @BeanProperty var foldAssignment: String = "AUTO"
  @BeanProperty var categoricalEncoding: String = "AUTO"
  @BeanProperty var ignoreConstCols: Boolean = true
  @BeanProperty var scoreEachIteration: Boolean = false
  @BeanProperty var stoppingRounds: Int = 5
  @BeanProperty var maxRuntimeSecs: Double = 0
  @BeanProperty var stoppingMetric: String = "AUTO"
  @BeanProperty var stoppingTolerance: Double = 0
  @BeanProperty var exportCheckpointsDir: String = _
  @BeanProperty var aucType: String = "AUTO"

  /**
   * Candidate column names. execute keeps only the ones present in the input DataFrame and not
   * empty before passing them on.
   */
  @BeanProperty var columnsToCategorical: Array[String] = _
  /**
   * Filtered in execute the same way as columnsToCategorical. Null means no columns are ignored.
   */
  @BeanProperty var ignoredCols: Array[String] = _

  /**
   * Auxiliary constructor that sets the inherited id and name fields after the primary constructor
   * has run.
   */
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous(): Boolean = false
  /**
   * Order matters here: the column lists are cleaned first, then the H2O context is created before
   * fitting, and getBinaryModel is called only after fit. The input DataFrame is passed on last,
   * after the model outputs have been emitted.
   */
  @Override override def execute(jobContext: JobContext): Unit = {
    // Keeps ignoredCols entries that are non-empty and exist in dataFrame.columns, preserving
    // their order and any duplicates. For example, Array("a", "", "zz") over columns a and b
    // yields Array("a").
    val finalIgnoreCols = ArrayBuffer[String]()
    if(ignoredCols != null) {
      for (ignoreCol <- ignoredCols) {
        // The column array is read again for each entry. Membership is an exact, case-sensitive
        // string match.
        val inputCols = dataFrame.columns
        if (inputCols.contains(ignoreCol) && ignoreCol != "") {
          finalIgnoreCols += ignoreCol
        }
      }
    }
    // Same filtering as for ignored columns, applied to columnsToCategorical; a null input leaves
    // this buffer empty.
    val columnsToCategoricalTmp = ArrayBuffer[String]()
    if(columnsToCategorical != null) {
      for (columnToCategorical <- columnsToCategorical) {
        val inputCols = dataFrame.columns
        if (inputCols.contains(columnToCategorical) && columnToCategorical != "") {
          columnsToCategoricalTmp += columnToCategorical
        }
      }
    }
    // Starts as an empty array, so a null or empty hidden string gives setHidden an empty array
    // instead of failing.
    var tmpHidden: Array[Int] = Array.empty[Int]
    if (hidden != null && hidden.nonEmpty) {
      tmpHidden = hidden.trim.split(",").map(_.toInt)
    }
    // Unlike tmpHidden, the absent case is set to null on purpose in the else branch, so setHidden
    // and setHiddenDropoutRatios receive different kinds of "no value".
    var tmpHiddenDropoutRatios: Array[Double] = Array.empty[Double]
    if (hiddenDropoutRatios != null && hiddenDropoutRatios.nonEmpty) {
      tmpHiddenDropoutRatios = hiddenDropoutRatios.trim.split(",").map(_.toDouble)
    } else {
      tmpHiddenDropoutRatios = null
    }

    //Start Building H2O based on parameters.
    H2OContext.getOrCreate()
    // The H2O context has just been obtained or created, which must happen before fit. This plain
    // instance is always replaced in one of the two branches; the var is typed as H2ODeepLearning
    // so that either the classifier or the regressor can be assigned to it.
    var estimator = new H2ODeepLearning
    // Both branches set the same parameters in the same order. A change to one chain must be
    // copied to the other, or the classifier and regressor will train differently.
    if (isResponseIsCategorical) {
      // keepBinaryModels is always set to true because getBinaryModel is called on this estimator
      // after fitting. Where a setter appears twice in the chain, the later call wins, with the
      // same value here.
      estimator = new H2ODeepLearningClassifier()
        .setLabelCol(labelCol)
        .setDistribution(distribution)
        .setBalanceClasses(balanceClasses)
        .setMaxAfterBalanceSize(maxAfterBalanceSize)
        .setActivation(activation)
        .setHidden(tmpHidden)
        .setEpochs(epochs)
        .setTrainSamplesPerIteration(trainSamplesPerIteration)
        .setTrainSamplesPerIteration(trainSamplesPerIteration)
        .setTargetRatioCommToComp(targetRatioCommToComp)
        .setSeed(seed)
        .setAdaptiveRate(adaptiveRate)
        .setRho(rho)
        .setEpsilon(epsilon)
        .setRate(rate)
        .setRateAnnealing(rateAnnealing)
        .setRateDecay(rateDecay)
        .setMomentumStart(momentumStart)
        .setMomentumRamp(momentumRamp)
        .setMomentumStable(momentumStable)
        .setNesterovAcceleratedGradient(nesterovAcceleratedGradient)
        .setInputDropoutRatio(inputDropoutRatio)
        .setHiddenDropoutRatios(tmpHiddenDropoutRatios)
        .setL1(l1)
        .setL2(l2)
        .setKeepBinaryModels(true)
        .setMaxW2(maxW2)
        .setInitialWeightDistribution(initialWeightDistribution)
        .setInitialWeightScale(initialWeightScale)
        .setLoss(loss)
        .setScoreInterval(scoreInterval)
        .setScoreTrainingSamples(scoreTrainingSamples)
        .setScoreValidationSamples(scoreValidationSamples)
        .setScoreDutyCycle(scoreDutyCycle)
        .setClassificationStop(classificationStop)
        .setRegressionStop(regressionStop)
        .setQuietMode(quietMode)
        .setScoreValidationSampling(scoreValidationSampling)
        .setOverwriteWithBestModel(overwriteWithBestModel)
        .setUseAllFactorLevels(useAllFactorLevels)
        .setStandardize(standardize)
        .setDiagnostics(diagnostics)
        .setCalculateFeatureImportances(calculateFeatureImportances)
        .setFastMode(fastMode)
        .setForceLoadBalance(forceLoadBalance)
        .setReplicateTrainingData(replicateTrainingData)
        .setSingleNodeMode(singleNodeMode)
        .setShuffleTrainingData(shuffleTrainingData)
        .setMissingValuesHandling(missingValuesHandling)
        .setSparse(sparse)
        .setAverageActivation(averageActivation)
        .setSparsityBeta(sparsityBeta)
        .setMaxCategoricalFeatures(maxCategoricalFeatures)
        .setReproducible(reproducible)
        .setExportWeightsAndBiases(exportWeightsAndBiases)
        .setMiniBatchSize(miniBatchSize)
        .setElasticAveraging(elasticAveraging)
        .setElasticAveragingMovingRate(elasticAveragingMovingRate)
        .setElasticAveragingRegularization(elasticAveragingRegularization)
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
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setStoppingMetric(stoppingMetric)
        .setStoppingTolerance(stoppingTolerance)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setAucType(aucType)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray)
        .setIgnoredCols(finalIgnoreCols.toArray)

      // Optional columns are set only when the field is not the empty string. An empty string
      // leaves the estimator's default in place.
      if (weightCol != "")
        estimator.setWeightCol(weightCol)
      if (foldCol != "")
        estimator.setFoldCol(foldCol)
      if (offsetCol != "")
        estimator.setOffsetCol(offsetCol)

    } else {
      // The regressor receives the same chain, including class-balancing and classification-stop
      // settings, so both model types see one consistent parameter set.
      estimator = new H2ODeepLearningRegressor()
        .setLabelCol(labelCol)
        .setDistribution(distribution)
        .setBalanceClasses(balanceClasses)
        .setMaxAfterBalanceSize(maxAfterBalanceSize)
        .setActivation(activation)
        .setHidden(tmpHidden)
        .setEpochs(epochs)
        .setTrainSamplesPerIteration(trainSamplesPerIteration)
        .setTrainSamplesPerIteration(trainSamplesPerIteration)
        .setTargetRatioCommToComp(targetRatioCommToComp)
        .setSeed(seed)
        .setAdaptiveRate(adaptiveRate)
        .setRho(rho)
        .setEpsilon(epsilon)
        .setRate(rate)
        .setRateAnnealing(rateAnnealing)
        .setRateDecay(rateDecay)
        .setMomentumStart(momentumStart)
        .setMomentumRamp(momentumRamp)
        .setMomentumStable(momentumStable)
        .setNesterovAcceleratedGradient(nesterovAcceleratedGradient)
        .setInputDropoutRatio(inputDropoutRatio)
        .setHiddenDropoutRatios(tmpHiddenDropoutRatios)
        .setL1(l1)
        .setL2(l2)
        .setKeepBinaryModels(true)
        .setMaxW2(maxW2)
        .setInitialWeightDistribution(initialWeightDistribution)
        .setInitialWeightScale(initialWeightScale)
        .setLoss(loss)
        .setScoreInterval(scoreInterval)
        .setScoreTrainingSamples(scoreTrainingSamples)
        .setScoreValidationSamples(scoreValidationSamples)
        .setScoreDutyCycle(scoreDutyCycle)
        .setClassificationStop(classificationStop)
        .setRegressionStop(regressionStop)
        .setQuietMode(quietMode)
        .setScoreValidationSampling(scoreValidationSampling)
        .setOverwriteWithBestModel(overwriteWithBestModel)
        .setUseAllFactorLevels(useAllFactorLevels)
        .setStandardize(standardize)
        .setDiagnostics(diagnostics)
        .setCalculateFeatureImportances(calculateFeatureImportances)
        .setFastMode(fastMode)
        .setForceLoadBalance(forceLoadBalance)
        .setReplicateTrainingData(replicateTrainingData)
        .setSingleNodeMode(singleNodeMode)
        .setShuffleTrainingData(shuffleTrainingData)
        .setMissingValuesHandling(missingValuesHandling)
        .setSparse(sparse)
        .setAverageActivation(averageActivation)
        .setSparsityBeta(sparsityBeta)
        .setMaxCategoricalFeatures(maxCategoricalFeatures)
        .setReproducible(reproducible)
        .setExportWeightsAndBiases(exportWeightsAndBiases)
        .setMiniBatchSize(miniBatchSize)
        .setElasticAveraging(elasticAveraging)
        .setElasticAveragingMovingRate(elasticAveragingMovingRate)
        .setElasticAveragingRegularization(elasticAveragingRegularization)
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
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setStoppingMetric(stoppingMetric)
        .setStoppingTolerance(stoppingTolerance)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setAucType(aucType)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray)
        .setIgnoredCols(finalIgnoreCols.toArray)

      // Same optional-column handling as in the classifier branch.
      if (weightCol != "")
        estimator.setWeightCol(weightCol)
      if (foldCol != "")
        estimator.setFoldCol(foldCol)
      if (offsetCol != "")
        estimator.setOffsetCol(offsetCol)

    }

    // Fit the dataFrame to the model and record model training time
    val modelTrainTimeUtil = new ModelTrainingTimeUtil()
    // The timestamps bracket only the fit call, so the reported training time excludes building
    // the estimator and the output steps that follow.
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())
    // Fitting returns the MOJO model. Every later output step reads from this model.
    val model = estimator.fit(dataFrame)
    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())
    val trainMetrics = model.getTrainingMetrics().toString()

    // Display the result of training for the user to see
    getTrainMetricsResult(model, jobContext)

    // Pass the model on to the next nodes
    val binaryModel = estimator.getBinaryModel()

    // Sends the MOJO model together with the binary model downstream. The returned FireMLModel
    // supplies the uuid and type that the output model records below.
    val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

    //Output model
    val category = if(isResponseIsCategorical==true) "Classification" else "Regression"

    // Collects the display record for the model. Features, importances, summary and training
    // metrics each come from a helper method further down.
    val outputModel = new OutputModel
    outputModel.algorithm = "H2O DL"
    // No file path is recorded, so downstream nodes identify the model by model_uuid.
    outputModel.model_path = ""
    outputModel.category = category
    outputModel.features = outputModelFeatures(model)
    outputModel.model_uuid = fireMLModel.uuid
    // The technology label is looked up from the type of the FireMLModel produced above.
    outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.features_importance = getFeatureImportance(model)
    outputModel.model_summary = getModelSummary(model)
    outputModel.train_metrics = getTrainMetrics(model)
    outputModel.title = "H2O Deep Learning Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
    outputModel.description = "Add description"
    outputModel.visibility = Visibility.COLLAPSED
    // The cross-validation map is joined one entry per line. The text is printed to the workflow
    // only when it contains more than whitespace, before outModel publishes the model record.
    val crossValidationMetrics = model.getCrossValidationMetrics.mkString("\n")
    if(crossValidationMetrics.trim.isEmpty == false)
      jobContext.workflowctx.out(this, "CrossValidationMetrics : \n"+ model.getCrossValidationMetrics.mkString("\n"), 2)
    jobContext.workflowctx.outModel(this, outputModel)

    // Pass the dataframe to the next node
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)

  }

  /**
   * Collects the feature-importance table to the driver and returns one line per row, in the form
   * "name, percent \n". The name is taken from column 0, and the fraction in column 3 is
   * multiplied by 100, so 0.25 becomes "x, 25.0 \n". An empty table returns "".
   */
  def getFeatureImportance(model: H2ODeepLearningMOJOModel): String = {
    val featureImportanceRaw = model.getFeatureImportances().collect()
    var featureImportance = ""
    for (i <- 0 until featureImportanceRaw.length) {
      val featureName = featureImportanceRaw.apply(i).apply(0)
      val relativeImportance = featureImportanceRaw.apply(i).apply(1)
      val scaledImportance = featureImportanceRaw.apply(i).apply(2)
      val percentageImportance = featureImportanceRaw.apply(i).apply(3)
      // Each iteration builds a new string by concatenation, so the lines come out in the same
      // order as the collected rows.
      featureImportance = featureImportance + (s"$featureName, ${(percentageImportance.asInstanceOf[Double] * 100).toString} \n")
    }
    featureImportance
  }

  /**
    * Get features columns as string separated ","
    *
    * @param model: H2ODeepLearningMOJOModel - model generated from train process
    */
  def outputModelFeatures(model: H2ODeepLearningMOJOModel):String = {
    // Joins the model's feature column names with "," and no spaces: features a and b give "a,b",
    // and no features give "".
    val features = model.getFeaturesCols()
    var featuresString:String = ""
    featuresString = features.mkString(",")
    featuresString
  }

  /**
    * Get model summary
    * @return OutputModelSummary
    */
  def getModelSummary(model: H2ODeepLearningMOJOModel):OutputModelSummary = {
    // The summary is collected to the driver, and only its first row is used.
    val modelSummary = model.getModelSummary().collect()

    // head throws NoSuchElementException if the summary has no rows, so this method expects at
    // least one row.
    val first = modelSummary.head
    // Turns that row into a map from each schema field name to its value.
    val modelSummaryMap = first.getValuesMap[Any](first.schema.fieldNames)

    // Entries are added in a fixed order: the node's parameters in declaration order, then the
    // model-summary fields, then LabelCol. String parameters that are still null are stored with a
    // null value.
    val content : util.ArrayList[StringString] = new util.ArrayList[StringString]()

    content.add(new StringString("isResponseIsCategorical", isResponseIsCategorical.toString))
    content.add(new StringString("balanceClasses", balanceClasses.toString))
    content.add(new StringString("maxAfterBalanceSize", maxAfterBalanceSize.toString))
    content.add(new StringString("activation", activation))
    content.add(new StringString("hidden", hidden))
    content.add(new StringString("epochs", epochs.toString))
    content.add(new StringString("trainSamplesPerIteration", trainSamplesPerIteration.toString))
    content.add(new StringString("targetRatioCommToComp", targetRatioCommToComp.toString))
    content.add(new StringString("seed", seed.toString))
    content.add(new StringString("adaptiveRate", adaptiveRate.toString))
    content.add(new StringString("rho", rho.toString))
    content.add(new StringString("epsilon", epsilon.toString))
    content.add(new StringString("rate", rate.toString))
    content.add(new StringString("rateAnnealing", rateAnnealing.toString))
    content.add(new StringString("rateDecay", rateDecay.toString))
    content.add(new StringString("momentumStart", momentumStart.toString))
    content.add(new StringString("momentumRamp", momentumRamp.toString))
    content.add(new StringString("momentumStable", momentumStable.toString))
    content.add(new StringString("nesterovAcceleratedGradient", nesterovAcceleratedGradient.toString))
    content.add(new StringString("inputDropoutRatio", inputDropoutRatio.toString))
    content.add(new StringString("hiddenDropoutRatios", hiddenDropoutRatios))
    content.add(new StringString("l1", l1.toString))
    content.add(new StringString("l2", l2.toString))
    content.add(new StringString("maxW2", maxW2.toString))
    content.add(new StringString("initialWeightDistribution", initialWeightDistribution))
    content.add(new StringString("initialWeightScale", initialWeightScale.toString))
    content.add(new StringString("loss", loss))
    content.add(new StringString("scoreInterval", scoreInterval.toString))
    content.add(new StringString("scoreTrainingSamples", scoreTrainingSamples.toString))
    content.add(new StringString("scoreValidationSamples", scoreValidationSamples.toString))
    content.add(new StringString("scoreDutyCycle", scoreDutyCycle.toString))
    content.add(new StringString("classificationStop", classificationStop.toString))
    content.add(new StringString("regressionStop", regressionStop.toString))
    content.add(new StringString("quietMode", quietMode.toString))
    content.add(new StringString("scoreValidationSampling", scoreValidationSampling))
    content.add(new StringString("overwriteWithBestModel", overwriteWithBestModel.toString))
    content.add(new StringString("useAllFactorLevels", useAllFactorLevels.toString))
    content.add(new StringString("standardize", standardize.toString))
    content.add(new StringString("diagnostics", diagnostics.toString))
    content.add(new StringString("calculateFeatureImportances", calculateFeatureImportances.toString))
    content.add(new StringString("fastMode", fastMode.toString))
    content.add(new StringString("forceLoadBalance", forceLoadBalance.toString))
    content.add(new StringString("replicateTrainingData", replicateTrainingData.toString))
    content.add(new StringString("singleNodeMode", singleNodeMode.toString))
    content.add(new StringString("shuffleTrainingData", shuffleTrainingData.toString))
    content.add(new StringString("missingValuesHandling", missingValuesHandling))
    content.add(new StringString("sparse", sparse.toString))
    content.add(new StringString("averageActivation", averageActivation.toString))
    content.add(new StringString("sparsityBeta", sparsityBeta.toString))
    content.add(new StringString("maxCategoricalFeatures", maxCategoricalFeatures.toString))
    content.add(new StringString("reproducible", reproducible.toString))
    content.add(new StringString("exportWeightsAndBiases", exportWeightsAndBiases.toString))
    content.add(new StringString("miniBatchSize", miniBatchSize.toString))
    content.add(new StringString("elasticAveraging", elasticAveraging.toString))
    content.add(new StringString("elasticAveragingMovingRate", elasticAveragingMovingRate.toString))
    content.add(new StringString("elasticAveragingRegularization", elasticAveragingRegularization.toString))
    content.add(new StringString("modelId", modelId))
    content.add(new StringString("nfolds", nfolds.toString))
    content.add(new StringString("keepCrossValidationModels", keepCrossValidationModels.toString))
    content.add(new StringString("keepCrossValidationPredictions", keepCrossValidationPredictions.toString))
    content.add(new StringString("keepCrossValidationFoldAssignment", keepCrossValidationFoldAssignment.toString))
    content.add(new StringString("distribution", distribution))
    content.add(new StringString("tweediePower", tweediePower.toString))
    content.add(new StringString("quantileAlpha", quantileAlpha.toString))
    content.add(new StringString("huberAlpha", huberAlpha.toString))
    content.add(new StringString("labelCol", labelCol))
    content.add(new StringString("weightCol", weightCol))
    content.add(new StringString("offsetCol", offsetCol))
    content.add(new StringString("foldCol", foldCol))
    content.add(new StringString("foldAssignment", foldAssignment))
    content.add(new StringString("categoricalEncoding", categoricalEncoding))
    content.add(new StringString("ignoreConstCols", ignoreConstCols.toString))
    content.add(new StringString("scoreEachIteration", scoreEachIteration.toString))
    content.add(new StringString("stoppingRounds", stoppingRounds.toString))
    content.add(new StringString("maxRuntimeSecs", maxRuntimeSecs.toString))
    content.add(new StringString("stoppingMetric", stoppingMetric))
    content.add(new StringString("stoppingTolerance", stoppingTolerance.toString))
    content.add(new StringString("exportCheckpointsDir", exportCheckpointsDir))
    content.add(new StringString("aucType", aucType))

    // Summary fields follow the Map's iteration order, which need not match the schema order.
    // Fields with null values are left out, and the rest are shown as strings through toString.
    modelSummaryMap.foreach( vv => {
      if (vv._2 != null)
        content.add(new StringString(vv._1, vv._2.toString))
    })

    val outputModelSummary = new OutputModelSummary
    // Marks the summary as an array of key/value pairs, which matches the contentArray set below.
    outputModelSummary.contentType = "array"

    // Added after the summary fields. The key "LabelCol" differs in case from the "labelCol"
    // parameter entry, so both entries appear, one from the node and one from the model.
    content.add(new StringString("LabelCol", model.getLabelCol()))

    outputModelSummary.contentArray = content

    outputModelSummary
  }

  /**
    * Get training metrics as a model summary
    *
    * @param model: H2ODeepLearningMOJOModel - model generated from train process
    */
  def getTrainMetrics(model: H2ODeepLearningMOJOModel):OutputModelSummary = {
    // Each training metric becomes one key/value pair in the map's iteration order, with the value
    // turned into a string.
    val trainMetricsMap = model.getTrainingMetrics()

    val content : util.ArrayList[StringString] = new util.ArrayList[StringString]()
    for ((key,value) <- trainMetricsMap) {

      content.add(new StringString(key, value.toString))
    }

    val outputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  /**
    * Output training metrics as a table
    *
    * @param model: H2ODeepLearningMOJOModel - model generated from train process
    */
  def getTrainMetricsResult(model: H2ODeepLearningMOJOModel, jobContext: JobContext): Unit = {
    // The same training-metrics map as in getTrainMetrics, laid out here as a two-column table.
    val trainMetricsMap = model.getTrainingMetrics()

    // One extra row holds the header. For example, three metrics give a 4 by 2 array in which row
    // 0 is "Metrics", "Value".
    val result = Array.ofDim[String](trainMetricsMap.size+1, 2)

    result(0)(0) = "Metrics"
    result(0)(1) = "Value"
    // zipWithIndex counts from 0, so index + 1 places the metrics below the header row and fills
    // every remaining row of the array.
    for(((key,value),index) <- trainMetricsMap.zipWithIndex) {
      result(index+1)(0) = key
      result(index+1)(1) = value.toString
    }

    //Output table
    val outputTable = new OutputTable
    // The table carries this node's id and name, so the workflow shows it under this node.
    outputTable.id = id
    outputTable.name = name
    outputTable.title = "Training Metrics"
    outputTable.cellValues = result
    outputTable.resultType = 3
    outputTable.displayDataType = false
    // Emitted during execute before the model is passed on, so the metrics table appears ahead of
    // the model record.
    jobContext.workflowctx.outTable(this, outputTable)

  }
}
