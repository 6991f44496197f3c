/*
 * Runs H2O Sparkling Water AutoML as a workflow node. execute trains a classifier or a regressor
 * on the node's incoming DataFrame, depending on isResponseIsCategorical, while
 * generatePysparkCode writes equivalent PySpark source into a buffer and trains nothing. Both
 * paths read the bean properties as their shared state; execute first turns the comma-separated
 * algorithm strings, categorical columns and feature list into arrays. After fitting, execute
 * reports a confusion matrix for classification and the leaderboard, builds an OutputModel from
 * the leader MOJO through the get helpers, saves every AutoML model under path, and passes the
 * unchanged input DataFrame to the next nodes.
 */
package fire.nodes.h2o

import java.util
import java.util.UUID

import ai.h2o.sparkling.H2OContext
import ai.h2o.sparkling.ml.algos.classification.H2OAutoMLClassifier
import ai.h2o.sparkling.ml.algos.regression.H2OAutoMLRegressor
import ai.h2o.sparkling.ml.algos.H2OAutoML
import ai.h2o.sparkling.ml.models.H2OMOJOModel
import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.mlmodels.FireMLModel
import fire.nodes.ml.ModelTrainingTimeUtil
import fire.util.mlmodel.MlModelUtil
import fire.workflowengine.Workflow
import allara.util.StringString
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty
import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.collection.mutable

class NodeH2OAutoML extends NodeH2OEstimator {

  /**
   * Picks the classifier when true and the regressor when false, in both execute and
   * generatePysparkCode; when true it also enables the confusion-matrix step in execute.
   */
  @BeanProperty var isResponseIsCategorical: Boolean = false
  /**
   * Output path for the confusion-matrix CSV; null or empty skips only the save, and the matrix is
   * still reported to the workflow context.
   */
  @BeanProperty var cmpath: String = ""
  @BeanProperty var predictionCol: String = "prediction"
  @BeanProperty var detailedPredictionCol: String = "detailed_prediction"
  @BeanProperty var withContributions: Boolean = false
  @BeanProperty var withLeafNodeAssignments: Boolean = false
  @BeanProperty var withStageResults: Boolean = false
  /**
   * Null means execute uses every input column except labelCol; labelCol is also removed from an
   * explicit list by exact name match.
   */
  @BeanProperty var featuresCols: Array[String] = _
  @BeanProperty var convertUnknownCategoricalLevelsToNa: Boolean = false
  @BeanProperty var projectName: String = _
  @BeanProperty var nfolds: Int = -1
  @BeanProperty var balanceClasses: Boolean = false
  @BeanProperty var maxAfterBalanceSize: Float = 5.0f
  @BeanProperty var keepCrossValidationPredictions: Boolean = false
  @BeanProperty var keepCrossValidationModels: Boolean = true
  @BeanProperty var keepCrossValidationFoldAssignment: Boolean = false
  @BeanProperty var exportCheckpointsDir: String = _
  @BeanProperty var distribution: String = "AUTO"
  @BeanProperty var tweediePower: Double = 1.5
  @BeanProperty var quantileAlpha: Double = 0.5
  @BeanProperty var huberAlpha: Double = 0.9
  /**
   * Comma-separated algorithm names, split without trimming, so "GBM, DRF" yields "GBM" and " DRF"
   * with its leading space.
   */
  @BeanProperty var excludeAlgos: String = _
  /**
   * Same format as excludeAlgos; null makes execute use GLM, DRF, GBM, DeepLearning,
   * StackedEnsemble and XGBoost. The generated PySpark always uses that fixed list and ignores
   * this value.
   */
  @BeanProperty var includeAlgos: String = _
  @BeanProperty var exploitationRatio: Double = -1.0
  @BeanProperty var labelCol: String = "label"
  @BeanProperty var foldCol: String = _
  @BeanProperty var weightCol: String = _
  @BeanProperty var sortMetric: String = "AUTO"
  @BeanProperty var seed: Long = -1
  @BeanProperty var maxModels: Int = 0
  @BeanProperty var maxRuntimeSecs: Double = 0.0
  @BeanProperty var maxRuntimeSecsPerModel: Double = 0.0
  @BeanProperty var stoppingRounds: Int = 3
  @BeanProperty var stoppingMetric: String = "AUTO"
  @BeanProperty var stoppingTolerance: Double = -1.0
  /**
   * execute passes on only names that exist in the input DataFrame and are non-empty; the
   * generated code passes the list exactly as set.
   */
  @BeanProperty var columnsToCategorical: Array[String] = _
  /**
   * Base directory for saved models; execute writes each AutoML model to its own subdirectory
   * named by a random UUID.
   */
  @BeanProperty var path: String = _

  /**
   * Sets the id and name fields declared outside this class after running the no-argument
   * constructor.
   */
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def canRunSynchronous() = false

  /**
   * Writes a PySpark fragment into sb at numTabs indentation. The fragment imports Sparkling
   * Water, builds the estimator in one constructor call with every option, fits it on the first
   * input DataFrame, prints the training metrics and assigns the output name. Unlike execute, it
   * sets keepBinaryModels to False, hard-codes includeAlgos, and leaves out excludeAlgos and
   * projectName.
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {

    val firstInputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)

    // featuresCols goes into the script as given; the label is not filtered out here as it is in
    // execute.
    val featurescols = "[" + CodeGenerationUtil.generateCodeForArray(featuresCols) + "]"
    var columnstocategorical = "[]"
    if (columnsToCategorical != null && columnsToCategorical.length >= 1) {
      columnstocategorical = "[" + CodeGenerationUtil.generateCodeForArray(columnsToCategorical) + "]"
    }

    val includealgos = "[\"GLM\",\"DRF\",\"GBM\",\"DeepLearning\",\"StackedEnsemble\",\"XGBoost\"]"

    CodeGenerationUtil.addCode(sb, s"from ai.h2o.sparkling import H2OContext", numTabs)
    CodeGenerationUtil.addCode(sb, s"from pysparkling.ml import H2OMOJOModel, H2OAutoMLClassifier, H2OAutoMLRegressor", numTabs)
    CodeGenerationUtil.addCode(sb, s"hc = H2OContext.getOrCreate()", numTabs)

    // The script never reads a binary model back, so none is requested.
    val keepbinarymodels = "False"

    // Scala booleans are written out as the Python literals True and False. The literal true would
    // not be valid Python.
    var withcontributions = "False"
    if (this.withContributions) {
      withcontributions = "True"
    }

    val dataFrameserializer = "ai.h2o.sparkling.utils.JSONDataFrameSerializer"

    var withleafnodeassignments = "False"
    if (this.withLeafNodeAssignments) {
      withleafnodeassignments = "True"
    }

    val namedmojooutputcolumns = "True"
    val convertinvalidnumberstona = "False"
    val detailedPredictionCol = this.detailedPredictionCol
    val predictionCol = this.predictionCol
    val validationDataFrame = "None"
    val convertUnknownCategoricalLevelsToNa = if (this.convertUnknownCategoricalLevelsToNa) "True" else "False"
    val splitRatio = 1.0

    var withstageresults = "False"
    if (this.withStageResults) {
      withstageresults = "True"
    }

    val seed = this.seed
    val sampleRate = 0.632
    val maxAfterBalanceSize = this.maxAfterBalanceSize
    var balanceclasses = "False"
    if (this.balanceClasses) {
      balanceclasses = "True"
    }

    var keepcrossvalidationmodels = "False"
    if (this.keepCrossValidationModels) {
      keepcrossvalidationmodels = "True"
    }

    var keepcrossvalidationpredictions = "False"
    if (this.keepCrossValidationPredictions) {
      keepcrossvalidationpredictions = "True"
    }

    var keepcrossvalidationfoldassignment = "False"
    if (this.keepCrossValidationFoldAssignment) {
      keepcrossvalidationfoldassignment = "True"
    }

    // The quoted path is built first and then replaced with Python None when the property is null
    // or empty, so the script never receives a quoted "null" or "".
    var exportcheckpointsdir = "\"" + exportCheckpointsDir + "\""
    if (this.exportCheckpointsDir == "" || this.exportCheckpointsDir == null) {
      exportcheckpointsdir = "None"
    }

    if(isResponseIsCategorical) {
      // keepBinaryModels and includeAlgos come from the fixed local values above, not from the
      // node's properties. Seed, the prediction columns, convertUnknownCategoricalLevelsToNa,
      // maxAfterBalanceSize, nfolds, distribution, the stopping settings and the runtime limits do
      // come from the properties.
      val stmt = s"""estimator = H2OAutoMLClassifier(columnsToCategorical=$columnstocategorical,keepBinaryModels=$keepbinarymodels,includeAlgos=$includealgos,withContributions=$withcontributions,dataFrameSerializer="$dataFrameserializer",withLeafNodeAssignments=$withleafnodeassignments,namedMojoOutputColumns=$namedmojooutputcolumns,convertInvalidNumbersToNa=$convertinvalidnumberstona,detailedPredictionCol="$detailedPredictionCol",validationDataFrame=$validationDataFrame,featuresCols=$featurescols,predictionCol="$predictionCol",convertUnknownCategoricalLevelsToNa=$convertUnknownCategoricalLevelsToNa,splitRatio=$splitRatio,exploitationRatio=$exploitationRatio,maxModels=$maxModels,withStageResults=$withstageresults,balanceClasses=$balanceclasses,maxAfterBalanceSize=$maxAfterBalanceSize,tweediePower=$tweediePower,quantileAlpha=$quantileAlpha,huberAlpha=$huberAlpha,seed=$seed,nfolds=$nfolds,keepCrossValidationModels=$keepcrossvalidationmodels,keepCrossValidationPredictions=$keepcrossvalidationpredictions,keepCrossValidationFoldAssignment=$keepcrossvalidationfoldassignment,distribution="$distribution",labelCol="$labelCol",stoppingRounds=$stoppingRounds,sortMetric="$sortMetric",maxRuntimeSecs=$maxRuntimeSecs,maxRuntimeSecsPerModel=$maxRuntimeSecsPerModel,stoppingMetric="$stoppingMetric",stoppingTolerance=$stoppingTolerance,exportCheckpointsDir=$exportcheckpointsdir)"""
      CodeGenerationUtil.addCode(sb, stmt, numTabs)
    } else {
      // Takes the same arguments as the classifier branch; only the estimator class differs.
      val stmt = s"""estimator = H2OAutoMLRegressor(columnsToCategorical=$columnstocategorical,keepBinaryModels=$keepbinarymodels,includeAlgos=$includealgos,withContributions=$withcontributions,dataFrameSerializer="$dataFrameserializer",withLeafNodeAssignments=$withleafnodeassignments,namedMojoOutputColumns=$namedmojooutputcolumns,convertInvalidNumbersToNa=$convertinvalidnumberstona,detailedPredictionCol="$detailedPredictionCol",validationDataFrame=$validationDataFrame,featuresCols=$featurescols,predictionCol="$predictionCol",convertUnknownCategoricalLevelsToNa=$convertUnknownCategoricalLevelsToNa,splitRatio=$splitRatio,exploitationRatio=$exploitationRatio,maxModels=$maxModels,withStageResults=$withstageresults,balanceClasses=$balanceclasses,maxAfterBalanceSize=$maxAfterBalanceSize,tweediePower=$tweediePower,quantileAlpha=$quantileAlpha,huberAlpha=$huberAlpha,seed=$seed,nfolds=$nfolds,keepCrossValidationModels=$keepcrossvalidationmodels,keepCrossValidationPredictions=$keepcrossvalidationpredictions,keepCrossValidationFoldAssignment=$keepcrossvalidationfoldassignment,distribution="$distribution",labelCol="$labelCol",stoppingRounds=$stoppingRounds,sortMetric="$sortMetric",maxRuntimeSecs=$maxRuntimeSecs,maxRuntimeSecsPerModel=$maxRuntimeSecsPerModel,stoppingMetric="$stoppingMetric",stoppingTolerance=$stoppingTolerance,exportCheckpointsDir=$exportcheckpointsdir)"""
      CodeGenerationUtil.addCode(sb, stmt, numTabs)
    }

    // Fold and weight columns are set after construction, and only when the property is neither
    // null nor empty.
    if (this.foldCol != null && this.foldCol != "") {
      CodeGenerationUtil.addCode(sb, "estimator.setFoldCol(\"" + this.foldCol + "\")", numTabs)
    }

    if (this.weightCol != null && this.weightCol != "") {
      CodeGenerationUtil.addCode(sb, "estimator.setWeightCol(\"" + this.weightCol + "\")", numTabs)
    }

    // The script fits on the first input DataFrame and scores that same DataFrame.
    CodeGenerationUtil.addCode(sb, s"model: H2OMOJOModel = estimator.fit($firstInputDF)", numTabs)
    CodeGenerationUtil.addCode(sb, s"trainOutputDF = model.transform($firstInputDF)", numTabs)
    CodeGenerationUtil.addCode(sb, s"trainMetricsMap = model.getTrainingMetrics()", numTabs)
    CodeGenerationUtil.addCode(sb, s"print(trainMetricsMap)", numTabs)
    // The output name is bound to the input DataFrame, not to trainOutputDF, so the predictions
    // stay local to the script.
    val outputDataframeCode = outputDF + " = " + firstInputDF
    CodeGenerationUtil.addCode(sb, outputDataframeCode, numTabs)
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // Starts or reuses the H2O context before any Sparkling Water estimator is created or fitted.
    H2OContext.getOrCreate()

    // Keeps only names present in the input and non-empty; for example, ["city","","zzz"] checked
    // against columns city and age gives ["city"].
    val columnsToCategoricalTmp = new ArrayBuffer[String](0)
    if (columnsToCategorical != null) {
      for (columnToCategorical <- columnsToCategorical) {
        val inputCols = dataFrame.columns
        if (inputCols.contains(columnToCategorical)) {
          if (columnToCategorical != "") {
            columnsToCategoricalTmp += columnToCategorical
          }
        }
      }
    }

    // Whichever source the features come from, labelCol is dropped by exact match, so the response
    // column is never among its own features.
    val allFeatures: mutable.ArrayBuffer[String] = new ArrayBuffer[String](0)
    if (featuresCols == null) {
      val featuresCols = dataFrame.columns
      for (feature <- featuresCols) {
        if (feature != labelCol) {
          allFeatures += feature
        }
      }
    } else {
      val featuresColsSplit = featuresCols
      for (feature <- featuresColsSplit) {
        if (feature != labelCol) {
          allFeatures += feature
        }
      }
    }

    // A name with commas is split, and a single name becomes a one-element array, which is the
    // same result a plain split gives. A null property leaves finalExcludeAlgos null.
    val excludeAlgosTemp = new ArrayBuffer[String]()
    var finalExcludeAlgos: Array[String] = Array[String]()
    if (excludeAlgos != null) {
      if (excludeAlgos.contains(",")) {
        val excludeAlgosTempSplit: Array[String] = excludeAlgos.split(",")
        for (algo <- excludeAlgosTempSplit) {
          excludeAlgosTemp += algo
        }
        finalExcludeAlgos = excludeAlgosTemp.toArray
      } else {
        finalExcludeAlgos = Array[String](excludeAlgos)
      }
    } else {
      finalExcludeAlgos = null
    }

    val includeAlgosTemp = new ArrayBuffer[String]()
    var finalIncludeAlgos: Array[String] = Array[String]()
    if (includeAlgos != null) {
      if (includeAlgos.contains(",")) {
        val includeAlgosTempSplit: Array[String] = includeAlgos.split(",")
        for (algo <- includeAlgosTempSplit) {
          includeAlgosTemp += algo
        }
        finalIncludeAlgos = includeAlgosTemp.toArray
      } else {
        finalIncludeAlgos = Array[String](includeAlgos)
      }
    } else {
      // The default search covers these six algorithm families when includeAlgos is null.
      finalIncludeAlgos = Array[String]("GLM","DRF","GBM","DeepLearning","StackedEnsemble","XGBoost")
    }
    // This is a placeholder that both branches replace. The concrete estimator is cast to
    // H2OAutoML so that the calls below and getAllModelMetrics work on the shared base type.
    var autoML = new H2OAutoML()
    if (isResponseIsCategorical) {
      // setKeepBinaryModels(true) is needed because getBinaryModel is called after fitting.
      autoML = new H2OAutoMLClassifier()
        .setPredictionCol(predictionCol)
        .setDetailedPredictionCol(detailedPredictionCol)
        .setWithContributions(withContributions)
        .setWithLeafNodeAssignments(withLeafNodeAssignments)
        .setKeepBinaryModels(true)
        .setWithStageResults(withStageResults)
        .setFeaturesCols(allFeatures.toArray)
        .setConvertUnknownCategoricalLevelsToNa(convertUnknownCategoricalLevelsToNa)
        .setProjectName(projectName)
        .setNfolds(nfolds)
        .setBalanceClasses(balanceClasses)
        .setMaxAfterBalanceSize(maxAfterBalanceSize)
        .setKeepCrossValidationPredictions(keepCrossValidationPredictions)
        .setKeepCrossValidationModels(keepCrossValidationModels)
        .setKeepCrossValidationFoldAssignment(keepCrossValidationFoldAssignment)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setDistribution(distribution)
        .setTweediePower(tweediePower)
        .setQuantileAlpha(quantileAlpha)
        .setHuberAlpha(huberAlpha)
        .setIncludeAlgos(finalIncludeAlgos)
        .setExploitationRatio(exploitationRatio)
        .setLabelCol(labelCol)
        .setSortMetric(sortMetric)
        .setSeed(seed)
        .setMaxModels(maxModels)
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setMaxRuntimeSecsPerModel(maxRuntimeSecsPerModel)
        .setStoppingRounds(stoppingRounds)
        .setStoppingMetric(stoppingMetric)
        .setStoppingTolerance(stoppingTolerance)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray)
        .asInstanceOf[H2OAutoML]
      // The weight, fold and exclusion settings are applied only when the property differs from
      // the empty string.
      if (weightCol != "") {
        autoML.setWeightCol(weightCol)
      }
      if (foldCol != "") {
        autoML.setFoldCol(foldCol)
      }
      if (excludeAlgos != "") {
        autoML.setExcludeAlgos(finalExcludeAlgos)
      }
    } else {
      // The regressor gets the same settings as the classifier branch, so a property change has to
      // be made in both chains.
      autoML = new H2OAutoMLRegressor()
        .setPredictionCol(predictionCol)
        .setDetailedPredictionCol(detailedPredictionCol)
        .setWithContributions(withContributions)
        .setWithLeafNodeAssignments(withLeafNodeAssignments)
        .setKeepBinaryModels(true)
        .setWithStageResults(withStageResults)
        .setFeaturesCols(allFeatures.toArray)
        .setConvertUnknownCategoricalLevelsToNa(convertUnknownCategoricalLevelsToNa)
        .setProjectName(projectName)
        .setNfolds(nfolds)
        .setBalanceClasses(balanceClasses)
        .setMaxAfterBalanceSize(maxAfterBalanceSize)
        .setKeepCrossValidationPredictions(keepCrossValidationPredictions)
        .setKeepCrossValidationModels(keepCrossValidationModels)
        .setKeepCrossValidationFoldAssignment(keepCrossValidationFoldAssignment)
        .setExportCheckpointsDir(exportCheckpointsDir)
        .setDistribution(distribution)
        .setTweediePower(tweediePower)
        .setQuantileAlpha(quantileAlpha)
        .setHuberAlpha(huberAlpha)
        .setIncludeAlgos(finalIncludeAlgos)
        .setExploitationRatio(exploitationRatio)
        .setLabelCol(labelCol)
        .setSortMetric(sortMetric)
        .setSeed(seed)
        .setMaxModels(maxModels)
        .setMaxRuntimeSecs(maxRuntimeSecs)
        .setMaxRuntimeSecsPerModel(maxRuntimeSecsPerModel)
        .setStoppingRounds(stoppingRounds)
        .setStoppingMetric(stoppingMetric)
        .setStoppingTolerance(stoppingTolerance)
        .setColumnsToCategorical(columnsToCategoricalTmp.toArray)
        .asInstanceOf[H2OAutoML]
      if (weightCol != "") {
        autoML.setWeightCol(weightCol)
      }
      if (foldCol != "") {
        autoML.setFoldCol(foldCol)
      }
      if (excludeAlgos != "") {
        autoML.setExcludeAlgos(finalExcludeAlgos)
      }
    }

    // The timestamps wrap only the fit, so the reported training time excludes scoring, the
    // leaderboard and model saving.
    val modelTrainTimeUtil = new ModelTrainingTimeUtil()
    modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())
    // fit returns the leader as a MOJO model. The estimator keeps the leaderboard, the binary
    // model and all models, which are read further down.
    val model : H2OMOJOModel = autoML.fit(dataFrame)
    modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())

    //show confusion matrix if classification-----------------------------------------------------------------------
    if (isResponseIsCategorical) {

      // Scores the training data itself, so the matrix shows fit on the training rows. Each
      // collected row is (label, prediction, count); for example, labels yes and no give up to
      // four rows, such as (yes, no, 12).
      val predictionsAndLabels = model.transform(dataFrame).select(predictionCol, labelCol)
      val rows = predictionsAndLabels.groupBy(col(labelCol), col(predictionCol)).agg(count("*")).collect()
      if (cmpath != null && !cmpath.isEmpty) {
        MlModelUtil.saveRowsAsCSV(cmpath, rows, jobContext)
        jobContext.workflowctx.out(this, "Saved Confusion Matrix to Path :"+cmpath)
      }
      jobContext.workflowctx.confusionMatrix(this, rows)
    }
    //--------------------------------------------------------------------------------------------------------------

    val (modelMetrics, leaderboardListOfList) = getAllModelMetrics(autoML)
    // Sends the pipe-separated leaderboard string from getAllModelMetrics to the workflow context.
    jobContext.workflowctx.leaderBoard(this, leaderboardListOfList)

    // The MOJO and the binary model are handed on together. The returned FireMLModel supplies the
    // uuid and type recorded in the output model below.
    val binaryModel = autoML.getBinaryModel()
    val fireMLModel = passH2OMojoModelToNextNodes(jobContext, model, binaryModel)

    val category = if (isResponseIsCategorical){
      "Classification"
    } else {
      "Regression"
    }

    // Each model gets a fresh random UUID directory under path, so models from the same run or
    // from repeated runs are written to separate places.
    val allModels = autoML.getAllModels()
    for (modelToSave <- allModels) {
      val uuid = UUID.randomUUID.toString
      val newPath = this.path.concat("/").concat(uuid)
      modelToSave.write.save(newPath)
      jobContext.workflowctx.out(this, "H2O AutoML Model Saved to:  " + newPath)
    }

    import fire.output._
    // Summary sent to outModel. features is a comma-joined list of names, and the importances,
    // summary and metrics all come from the leader MOJO.
    val outputModel = new OutputModel()
    outputModel.algorithm = "H2O AutoML"
    outputModel.model_path = ""
    outputModel.category = category
    outputModel.features = outputModelFeatures()
    outputModel.model_uuid = fireMLModel.uuid
    outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
    outputModel.features_importance = getFeatureImportance(model)
    outputModel.model_summary = getModelSummary(model)
    outputModel.train_metrics = getTrainMetrics(model)
    outputModel.title = "H2O AutoML Model"
    outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
    outputModel.description = "Add description"
    outputModel.visibility = Visibility.COLLAPSED
    jobContext.workflowctx.outModel(this, outputModel)

    // Downstream nodes receive the original input DataFrame, not the predictions.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
   * Reads each feature-importance row as name, relative, scaled and percentage importance and
   * appends it as one comma-separated line, for example "age, 120.0, 1.0, 0.4 \n". Any Throwable
   * is caught, and the lines built before it are returned; if the collect itself fails, the result
   * is the empty string.
   */
  def getFeatureImportance(model: H2OMOJOModel) : String = {
    var featureImportance = ""
    try {
      val featureImportanceRaw = model.getFeatureImportances().collect()

      val length = featureImportanceRaw.length
      for (i <- 0 until length) {
        val featureName = featureImportanceRaw(i)(0)
        val relativeImportance = featureImportanceRaw(i)(1)
        val scaledImportance = featureImportanceRaw(i)(2)
        val percentageImportance = featureImportanceRaw(i)(3)

        featureImportance += "" + featureName + ", " + relativeImportance + ", " + scaledImportance + ", " +percentageImportance + " \n"
      }

    }
    catch {
      case e: Throwable => None
    }

    featureImportance
  }

  /**
   * Keeps columns whose names do not contain labelCol as a substring. With labelCol "label", both
   * label and label_id are dropped, which differs from the exact match execute uses for training
   * features.
   */
  def outputModelFeatures(): String = {
    val columns = dataFrame.schema.fields.map(_.name)
    val columnsLength = columns.length
    val features = new ListBuffer[String]()
    for (i <- 0 until columnsLength) {
      if (!columns(i).contains(labelCol)) {
        features += columns(i)
      }
    }
    features.mkString(",")
  }

  /**
   * Turns the first row of the model summary into name/value pairs keyed by that row's own field
   * names. Later rows are ignored, and at least one row is required because head throws on an
   * empty array.
   */
  def getModelSummary(model: H2OMOJOModel): fire.output.OutputModelSummary = {
    val modelSummary = model.getModelSummary().collect()
    val first = modelSummary.head
    val modelSummaryMap = first.getValuesMap[Any](first.schema.fieldNames)
    val content = new util.ArrayList[StringString]()
    for (x <- modelSummaryMap){
      content.add(new StringString(x._1, x._2.toString))
    }
    import fire.output._
    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  /**
   * Copies each training metric into a name/value pair, with the value converted to text, in the
   * map's iteration order.
   */
  def getTrainMetrics(model: H2OMOJOModel): fire.output.OutputModelSummary = {
    val trainMetricsMap = model.getTrainingMetrics()
    val content = new util.ArrayList[StringString]()
    for ((key,value) <- trainMetricsMap){
      content.add(new StringString(key, value.toString))
    }
    import fire.output._
    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  /**
   * Builds two renderings of the leaderboard, and both drop the first column. The first is
   * comma-space text with a header line and one line per model. The second is the header joined by
   * commas, then one "|"-prefixed comma-joined group per model; columns model_id, auc and logloss
   * give "auc,logloss|0.91,0.30|0.88,0.35". Reading row 0 for the schema requires a non-empty
   * leaderboard.
   */
  def getAllModelMetrics(autoML: H2OAutoML) : (String, String) ={
    val allModelLeaderboard  = autoML.getLeaderboard().collect()

    var modelMetrics = ""
    val length = allModelLeaderboard.length
    val schema = allModelLeaderboard(0).schema.names
    // new String starts empty, and every name after the first is followed by ", ", which leaves a
    // trailing separator.
    var columnNames = new String
    for (i <- 1 until schema.length) {
      columnNames += schema(i) + ", "
    }

    // The header of the pipe-separated form comes from a second getLeaderboard call, using its
    // column names minus the first.
    var leaderboardListOfList: String = autoML.getLeaderboard().columns.drop(1).toList.map(x => x).mkString(",")
    modelMetrics += columnNames + "\n"

    for (i <- 0 until length) {
      val modelLength = allModelLeaderboard(i).length
      var fieldName : Any= ""
      var sublist = new ListBuffer[String]()
      for (j <- 0 until modelLength) {
        fieldName = allModelLeaderboard(i)(j)
        // Column 0 is skipped in both renderings so that the values line up with the headers built
        // above.
        if (j !=0) {
          modelMetrics += "" + fieldName + ", "
          sublist += fieldName.toString
        }
      }
      modelMetrics += " \n"
      leaderboardListOfList += "|" + sublist.toList.map(x => x).mkString(",")
    }

    (modelMetrics, leaderboardListOfList)
  }

}
