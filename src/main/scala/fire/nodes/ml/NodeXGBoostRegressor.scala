/*
 * Trains an XGBoost regression model as a workflow node and reports the results to the workflow
 * console. execute copies most of the node's bean properties onto an XGBoostRegressor. It then
 * optionally splits the incoming DataFrame into training and validation rows by splitRatio and
 * fits on the training rows. After fitting it emits a tree dump, an OutputModel (built with
 * getModelSummary and getFeaturesImportance) and, when validation rows exist, a validation-metrics
 * table. The full input DataFrame, not the training subset, is passed on, and next nodes are
 * executed even when no DataFrame arrived.
 */
package fire.nodes.ml

import java.util

import fire.context.JobContext
import fire.mlmodels.FireMLModel
import fire.output.{OutputModel, OutputModelSummary, OutputTable, Visibility}
import fire.schemautil.SchemaUtil
import fire.util.mlmodel.{MlModelUtil, SparkXGBoostTrainMetrics}
import allara.util.StringString
import ml.dmlc.xgboost4j.scala.spark.{XGBoostRegressionModel, XGBoostRegressor}
import org.apache.spark.ml.evaluation.RegressionEvaluator

import scala.beans.BeanProperty

/**
  * Wrapper over XGBoostRegressor
  */

class NodeXGBoostRegressor extends NodePredictor with Serializable {

  /**
   * These defaults are replaced by the node's configuration through the bean setters; execute
   * copies most of them onto the regressor, and getModelSummary reads them back as displayed
   * settings.
   */
  @BeanProperty var maxDepth: Int = 6
  @BeanProperty var maxBins : Int = 256
  @BeanProperty var maxLeaves : Int = 0
  @BeanProperty var numRound : Int = 100
  @BeanProperty var numWorkers : Int = 2
  @BeanProperty var objective : String = "reg:linear"
  @BeanProperty var eta : Double = 0.3
  @BeanProperty var regLambda : Double = 1.0
  @BeanProperty var regAlpha : Double = 0.0
  @BeanProperty var subsample : Double = 1.0
  @BeanProperty var sampleType : String = "uniform"
  @BeanProperty var treeMethod : String = "auto"
  @BeanProperty var useExternalMemory : Boolean = false
  @BeanProperty var seed : Long = 0
  @BeanProperty var baseScore : Double = 0.5
  @BeanProperty var minChildWeight : Double = 1.0
  @BeanProperty var colsampleBylevel : Double = 1.0
  @BeanProperty var colsampleBytree : Double = 1.0
  @BeanProperty var minSplitLoss : Double = 0.0
  @BeanProperty var maxDeltaStep : Double = 0.0
  @BeanProperty var sketchEps : Double = 0.03
  @BeanProperty var scalePosWeight : Double = 1.0
  @BeanProperty var growPlicy : String = "depthwise"
  @BeanProperty var normalizeType : String = "tree"
  @BeanProperty var skipDrop : Double = 0.0
  @BeanProperty var rateDrop : Double = 0.0
  @BeanProperty var missing : Float = 0.0f
  @BeanProperty var allowNonZeroForMissing : Boolean = true
  /**
   * Fraction of rows used for training. Only values strictly between 0 and 1 cause a split; 0, 1
   * or anything outside that range trains on every row and skips validation.
   */
  @BeanProperty var splitRatio : Double = 0.8

  /**
   * Secondary constructor that also sets the id and name fields inherited from NodePredictor.
   */
  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    // dumps every tree of the booster as text
    def getXGBoostDebugString(model : XGBoostRegressionModel): String = {
      // The booster returns one text dump per tree; zipWithIndex numbers them from 0, each gets a
      // header line, and the trees are joined with blank lines.
      model.nativeBooster.getModelDump("", withStats = false, "text")
        .zipWithIndex.map { case (tree, idx) =>
        s"==== Tree $idx ====\n$tree"
      }.mkString("\n\n")
    }

    // The regressor is configured even if dataFrame is null; fit runs only inside the null check
    // below.
    val xGBoostRegressor = new XGBoostRegressor()

    /** setting feature & label cols */
    xGBoostRegressor.setFeaturesCol(featuresCol)
    xGBoostRegressor.setLabelCol(labelCol)

    /** setting model hyper parameters */
    xGBoostRegressor.setMaxDepth(maxDepth)
    xGBoostRegressor.setMaxBins(maxBins)
    xGBoostRegressor.setMaxLeaves(maxLeaves)
    xGBoostRegressor.setNumRound(numRound)
    xGBoostRegressor.setNumWorkers(numWorkers)
    xGBoostRegressor.setObjective(objective)
    xGBoostRegressor.setEta(eta)
    xGBoostRegressor.setLambda(regLambda)
    xGBoostRegressor.setAlpha(regAlpha)
    xGBoostRegressor.setSampleType(sampleType)
    xGBoostRegressor.setSubsample(subsample)
    xGBoostRegressor.setTreeMethod(treeMethod)
    xGBoostRegressor.setUseExternalMemory(useExternalMemory)
    xGBoostRegressor.setSeed(seed)
    xGBoostRegressor.setBaseScore(baseScore)
    xGBoostRegressor.setMinChildWeight(minChildWeight)
    xGBoostRegressor.setColsampleBylevel(colsampleBylevel)
    xGBoostRegressor.setColsampleBytree(colsampleBytree)
    xGBoostRegressor.setGamma(minSplitLoss)
    xGBoostRegressor.setMaxDeltaStep(maxDeltaStep)
    xGBoostRegressor.setScalePosWeight(scalePosWeight)
    xGBoostRegressor.setGrowPolicy(growPlicy)
    xGBoostRegressor.setNormalizeType(normalizeType)
    xGBoostRegressor.setSkipDrop(skipDrop)
    xGBoostRegressor.setRateDrop(rateDrop)
    xGBoostRegressor.setMissing(missing)
    xGBoostRegressor.setAllowNonZeroForMissing(allowNonZeroForMissing)

    // Without input data, training and every output are skipped, but executeNextNodes at the end
    // still runs.
    if(dataFrame != null) {

      /** start model training */
      val modelTrainTimeUtil: ModelTrainingTimeUtil = new ModelTrainingTimeUtil()
      modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis())

      val (trainDF, valDF) = if (splitRatio > 0.0 && splitRatio < 1.0) {
        val seedSplit = 42L
        // The fixed seed makes the split repeatable for the same data and partitioning.
        // randomSplit samples rows by weight, so 0.8 gives roughly 80/20, not exact counts.
        val splits = dataFrame.randomSplit(Array(splitRatio, 1.0 - splitRatio), seedSplit)
        val tr = splits(0)
        // Guards the index access; an empty DataFrame built with limit(0) keeps the schema while
        // holding no rows.
        val vd = if (splits.length > 1) splits(1) else dataFrame.limit(0)
        (tr, vd)
      } else {
        (dataFrame, null)
      }

      // Only the training rows are fitted; the timing recorded around this call covers the fit
      // alone.
      val xgbRegressionModel = xGBoostRegressor.fit(trainDF)

      modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis())

      // model debug string
      val debugString = getXGBoostDebugString(xgbRegressionModel)
      // The tree dump is sent as collapsed console output so it does not crowd the node's other
      // messages.
      jobContext.workflowctx.out(this, "Tree Structure:\n\n" + debugString + "\n", 99, Visibility.COLLAPSED)
      /** training completed */

      /** passing model to next nodes */
      val fireMLModel = passSparkMLModelToNextNodes(jobContext, xgbRegressionModel)

      /** output model */
      val colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol)
      // These feature scores are only printed to standard output; the reported importance comes
      // from getFeaturesImportance instead.
      val featureScore = xgbRegressionModel.nativeBooster.getFeatureScore()
      featureScore.foreach(item => {
        println(item._1 + " === " + item._2)
      })
      val outputModel = new OutputModel()
      outputModel.algorithm = "XGBoostRegressor"
      outputModel.model_path = ""
      outputModel.category = "Regression"
      outputModel.features = MlModelUtil.outputModelFeatures(colNames)
      outputModel.model_summary = getModelSummary()
      outputModel.features_importance = getFeaturesImportance(xgbRegressionModel, colNames)
      outputModel.model_uuid = fireMLModel.uuid
      outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
      // Training metrics are computed on trainDF, so with a split they exclude the validation
      // rows.
      outputModel.train_metrics = SparkXGBoostTrainMetrics.getTrainMetricsXgboostRegression(xgbRegressionModel, jobContext, this, trainDF)
      outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime()
      outputModel.title = "XGBoostRegressionModel"
      outputModel.description = "Add description"

      // count() runs a Spark job. Validation is skipped when splitRatio gave no split (valDF is
      // null) or the split came out empty.
      if(valDF != null && valDF.count() > 0) {

        // Predictions on the held-out rows; the evaluator below reads the model's own prediction
        // and label column names, so they match this frame.
        val pdf = xgbRegressionModel.transform(valDF)
        val validationSummary = new OutputModelSummary
        validationSummary.contentType = "array"

        val content = new util.ArrayList[StringString]()

        val evaluator = new RegressionEvaluator()
          .setPredictionCol(xgbRegressionModel.getPredictionCol)
          .setLabelCol(xgbRegressionModel.getLabelCol)

        // Header row plus five metric rows in fixed order: rmse, mse, mae, r2, var. The same
        // values also go into content for validation_metrics, so both outputs list identical
        // numbers.
        val values = Array.ofDim[String](6,2)
        values(0)(0) = "Metrics"
        values(0)(1) = "Value"

        evaluator.setMetricName("rmse")
        val rmse = evaluator.evaluate(pdf)

        content.add(new StringString("RootMeanSquaredError", rmse.toString))
        values(1)(0) = "RootMeanSquaredError"
        values(1)(1) = rmse.toString

        evaluator.setMetricName("mse")
        val mse = evaluator.evaluate(pdf)
        content.add(new StringString("MeanSquaredError", mse.toString))
        values(2)(0) = "MeanSquaredError"
        values(2)(1) = mse.toString

        evaluator.setMetricName("mae")
        val mae = evaluator.evaluate(pdf)
        content.add(new StringString("MeanAbsoluteError", mae.toString))
        values(3)(0) = "MeanAbsoluteError"
        values(3)(1) = mae.toString

        evaluator.setMetricName("r2")
        val r2 = evaluator.evaluate(pdf)
        content.add(new StringString("R2", r2.toString))
        values(4)(0) = "R2"
        values(4)(1) = r2.toString

        evaluator.setMetricName("var")
        val ev = evaluator.evaluate(pdf)
        content.add(new StringString("ExplainedVariance", ev.toString))
        values(5)(0) = "ExplainedVariance"
        values(5)(1) = ev.toString

        validationSummary.contentArray = content
        outputModel.validation_metrics = validationSummary

        val outputTable = new OutputTable
        outputTable.resultType = 3
        outputTable.id = id
        outputTable.name = name
        outputTable.title = "Validation Metrics"
        outputTable.cellValues = values
        outputTable.displayDataType = false

        jobContext.workflowctx.outTable(this, outputTable)

      }else{
        outputModel.validation_metrics = null
      }

      // Emitted after validation_metrics is set (or nulled), so the published model carries
      // whichever case applied.
      jobContext.workflowctx.outModel(this, outputModel)

      /** logging to workflow console */
      jobContext.workflowctx.out(this, "Train Metrics \n" + xgbRegressionModel.summary.toString)

      /** passing dataframe to next nodes */
      passDataFrameToNextNodes(jobContext, dataFrame)
    }

    // Receives the original dataFrame, which may be null when nothing was trained.
    executeNextNodes(jobContext, dataFrame)
  }

  /**
   * Lists the configured property values in a fixed order rather than anything read from the
   * trained booster, so it works whether or not training ran.
   */
  def getModelSummary(): OutputModelSummary = {
    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"

    val content = new util.ArrayList[StringString]()

    content.add(new StringString("MaxDepth",maxDepth.toString))
    content.add(new StringString("MaxBins",maxBins.toString))
    content.add(new StringString("MaxLeaves",maxLeaves.toString))
    content.add(new StringString("NumRound",numRound.toString))
    content.add(new StringString("NumWorkers",numWorkers.toString))
    content.add(new StringString("Objective",objective))
    content.add(new StringString("Eta",eta.toString))
    content.add(new StringString("RegLambda",regLambda.toString))
    content.add(new StringString("RegAlpha",regAlpha.toString))
    content.add(new StringString("Subsample",subsample.toString))
    content.add(new StringString("SampleType",sampleType))
    content.add(new StringString("TreeMethod",treeMethod))
    content.add(new StringString("UseExternalMemory",useExternalMemory.toString))
    content.add(new StringString("Seed",seed.toString))
    content.add(new StringString("BaseScore",baseScore.toString))
    content.add(new StringString("MinChildWeight",minChildWeight.toString))
    content.add(new StringString("ColsampleBylevel",colsampleBylevel.toString))
    content.add(new StringString("ColsampleBytree",colsampleBytree.toString))
    content.add(new StringString("MinSplitLoss",minSplitLoss.toString))
    content.add(new StringString("MaxDeltaStep",maxDeltaStep.toString))
    content.add(new StringString("SketchEps",sketchEps.toString))
    content.add(new StringString("ScalePosWeight",scalePosWeight.toString))
    content.add(new StringString("GrowPlicy",growPlicy))
    content.add(new StringString("NormalizeType",normalizeType))
    content.add(new StringString("SkipDrop",skipDrop.toString))
    content.add(new StringString("RateDrop",rateDrop.toString))

    outputModelSummary.contentArray = content

    outputModelSummary
  }

  /**
   * Builds one "name, percent" line per entry in the booster's gain map. Names are taken from
   * the feature list at the index given in each map key.
   */
  def getFeaturesImportance(model : XGBoostRegressionModel, colNames : Array[String]): String = {
    // Keys look like "f0", "f2" and map to that feature's gain; a feature never used in a split
    // has no entry and so gets no line.
    val featureScoreMap = model.nativeBooster.getScore("","gain")
    // Positions in this array must line up with positions in the feature vector, because map keys
    // are turned into indexes into it.
    val features = MlModelUtil.outputModelFeatures(colNames).split(",")
    // The total gain is the denominator for each percentage. For example, gains f0=3.0 and f2=1.0
    // give a sum of 4.0 and shares of 75.0 and 25.0.
    var sum = 0.0
    for ( f <- featureScoreMap.toSeq) {
      sum = sum + f._2
    }
    var feature_importance = ""
    var i = 0

    for ( f <- featureScoreMap.toSeq) {
      // stripPrefix("f").toInt turns "f2" into index 2. Lines follow the map's iteration order,
      // not sorted by importance. An empty map yields an empty string.
      feature_importance = feature_importance + features(f._1.stripPrefix("f").toInt) + ", " + ((f._2/sum)*100) + " \n"
      i = i + 1
    }
    feature_importance
  }
}
