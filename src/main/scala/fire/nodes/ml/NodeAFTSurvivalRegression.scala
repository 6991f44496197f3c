/*
 * Fits a Spark accelerated failure time survival regression model on the node's input frame and
 * reports it. Field values equal to their defaults (empty strings, maxIter -1, tol 1e-6) leave the
 * estimator's own defaults in place. When splitRatio lies strictly between 0 and 1, a seeded
 * random split gives a training part and a validation part. Otherwise the whole frame is used for
 * training. The fitted model goes to downstream nodes, and a training metrics table, an optional
 * validation metrics table and a model description are emitted in that order. The unchanged input
 * frame is then passed on and the next nodes run.
 */
package fire.nodes.ml

import java.util

import fire.context.JobContext
import fire.mlmodels.FireMLModel
import fire.output._
import fire.schemautil.SchemaUtil

import scala.beans.BeanProperty
import org.apache.spark.ml.regression.{ AFTSurvivalRegression, AFTSurvivalRegressionModel }
import org.apache.spark.ml.evaluation.RegressionEvaluator

import allara.util.StringString

/**
 * Node to perform Survival/Failure analysis.
 */
class NodeAFTSurvivalRegression extends NodeEstimator with Serializable {

  /**
   * Field for labelCol
   */
  @BeanProperty var labelCol: String = ""
  /**
   * Field for featuresCol
   */
  @BeanProperty var featuresCol: String = ""
  /**
   * Field for censorCol
   */
  @BeanProperty var censorCol: String = ""
  /**
   * Field for fitIntercep
   */
  @BeanProperty var fitIntercep: Boolean = true
  /**
   * Field for maxIter
   */
  @BeanProperty var maxIter: Int = -1
  /**
   * Field for tol
   */
  @BeanProperty var tol: Double = 1E-6
  /**
   * Field for quantileProbabilities
   */
  @BeanProperty var quantileProbabilities: String = ""
  /**
   * Field for quantilesCol
   */
  @BeanProperty var quantilesCol: String = "quantiles"

  /**
   * An empty or null value falls back to "prediction" when the estimator is configured.
   */
  @BeanProperty var predictionCol: String = "prediction"
  /**
   * field for split ratio
   */
  @BeanProperty var splitRatio: Double = .80

  /**
   * Sets the id and name kept by the node base type; every other field keeps its default.
   */
  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  /**
   * Execute AFTSurvivalRegression node.
   * @param jobContext Current job context at runtime.
   */
  @Override
  override def execute(jobContext: JobContext): Unit = {

    // create Estimator
    val aft = new AFTSurvivalRegression()

    // A null or empty column name leaves Spark's default column name in place; the same rule
    // applies to features and censor.
    if (labelCol != null && !labelCol.isEmpty) {
      aft.setLabelCol(labelCol)
    }
    if (featuresCol != null && !featuresCol.isEmpty) {
      aft.setFeaturesCol(featuresCol)
    }
    if (censorCol != null && !censorCol.isEmpty) {
      aft.setCensorCol(censorCol)
    }
    // Always applied, so the default true is passed explicitly.
    aft.setFitIntercept(fitIntercep)

    // -1 means keep Spark's default iteration count; any other value, including 0, is passed
    // through unchecked.
    if (maxIter != -1) {
      aft.setMaxIter(maxIter)
    }
    // Exact floating-point comparison: only a tol of exactly 1e-6 is skipped, leaving the
    // estimator default.
    if (tol != 1e-6) {
      aft.setTol(tol)
    }
    if (quantileProbabilities != null && !quantileProbabilities.isEmpty) {
      // Comma-separated numbers, e.g. "0.1,0.5,0.9" becomes Array(0.1, 0.5, 0.9); a token that
      // does not parse, including an empty one from ",,", throws NumberFormatException.
      val quantiles = quantileProbabilities.split(",").map { _.toDouble }
      aft.setQuantileProbabilities(quantiles)
    }
    // Always set, so an empty field cannot clear the column name; quantilesCol follows the same
    // rule.
    aft.setPredictionCol(if (predictionCol != null && !predictionCol.isEmpty) predictionCol else "prediction")
    aft.setQuantilesCol(if (quantilesCol != null && !quantilesCol.isEmpty) quantilesCol else "quantiles")

    // With no input frame, nothing is fitted or emitted, but the next nodes still run.
    if (dataFrame != null) {
      val (trainDF, valDF) =
        // For example, 0.8 gives split weights 0.8 and 0.2, so about 80% of rows go to training.
        // The fixed seed repeats the split for the same input. Values of 0, 1 or outside that
        // range train on everything and skip validation.
        if (splitRatio > 0.0 && splitRatio < 1.0) {
          val seedSplit = 42L
          val splits = dataFrame.randomSplit(Array(splitRatio, 1 - splitRatio), seedSplit)
          val tr = splits(0)
          // A two-weight split returns two frames; the fallback is an empty frame with the same
          // schema.
          val vd = if (splits.length > 1) splits(1) else dataFrame.limit(0)
          (tr, vd)
        } else (dataFrame, null)

      // fit model with training data
      val model = aft.fit(trainDF)

      // The wrapped model's uuid and type fill the model description below.
      val fireMLModel = passSparkMLModelToNextNodes(jobContext, model)

      // Model Output
      val outputModel = new OutputModel
      outputModel.algorithm = "Spark AFTSurvivalRegression"
      outputModel.model_path = ""
      outputModel.category = "Regression"
      // Feature names come from the input frame's schema for featuresCol; a null result becomes an
      // empty string.
      val colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol)
      outputModel.features = if (colNames != null) colNames.mkString(", ") else ""

      // Read back from the fitted model, so the summary shows the parameter values it actually
      // used, Spark defaults included.
      outputModel.model_summary = getModelSummary(model)

      outputModel.model_uuid = fireMLModel.uuid
      outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.`type`)
      outputModel.title = "AFT Survival Regression Model"
      outputModel.description = "Add description"

      // generate predictions for training data set
      val trainPdf = model.transform(trainDF)
      // add model metrics for training data
      val trainSummary = new OutputModelSummary
      trainSummary.contentType = "array"
      val trainContent = new util.ArrayList[StringString]()

      // Uses the model's own prediction and label columns, which match the columns that transform
      // writes.
      val trainEvaluator = new RegressionEvaluator()
        .setPredictionCol(model.getPredictionCol)
        .setLabelCol(model.getLabelCol)

      // One header row plus five metric rows; row i must match the metric added in step i below.
      val trainValues = Array.ofDim[String](6, 2)
      trainValues(0)(0) = "Metrics"
      trainValues(0)(1) = "Value"

      // The same evaluator is reused by switching the metric name; each evaluate call computes one
      // metric over trainPdf.
      trainEvaluator.setMetricName("rmse")
      val trainRmse = trainEvaluator.evaluate(trainPdf)
      trainContent.add(new StringString("RootMeanSquaredError", trainRmse.toString))
      trainValues(1)(0) = "RootMeanSquaredError"
      trainValues(1)(1) = trainRmse.toString

      trainEvaluator.setMetricName("mse")
      val trainMse = trainEvaluator.evaluate(trainPdf)
      trainContent.add(new StringString("MeanSquaredError", trainMse.toString()))
      trainValues(2)(0) = "MeanSquaredError"
      trainValues(2)(1) = trainMse.toString

      trainEvaluator.setMetricName("mae")
      val trainMae = trainEvaluator.evaluate(trainPdf)
      trainContent.add(new StringString("MeanAbsoluteError", trainMae.toString()))
      trainValues(3)(0) = "MeanAbsoluteError"
      trainValues(3)(1) = trainMae.toString

      trainEvaluator.setMetricName("r2")
      val trainR2 = trainEvaluator.evaluate(trainPdf)
      trainContent.add(new StringString("R2", trainR2.toString()))
      trainValues(4)(0) = "R2"
      trainValues(4)(1) = trainR2.toString

      // "var" is the explained variance of the predictions.
      trainEvaluator.setMetricName("var")
      val trainVar = trainEvaluator.evaluate(trainPdf)
      trainContent.add(new StringString("ExplainedVariance", trainVar.toString()))
      trainValues(5)(0) = "ExplainedVariance"
      trainValues(5)(1) = trainVar.toString

      trainSummary.contentArray = trainContent
      outputModel.train_metrics = trainSummary

      val trainTable = new OutputTable()
      trainTable.resultType = 3
      trainTable.id = this.id
      trainTable.name = this.name
      trainTable.title = "Training Metrics"
      trainTable.cellValues = trainValues
      trainTable.displayDataType = false

      // The training table is emitted before any validation table and before the model
      // description.
      jobContext.workflowctx.outTable(this, trainTable)

      // add model metrics for validation data (if any)
      // generate predictions for validation data set
      if (valDF != null && valDF.count() > 0) {
        // Reached only when a split happened and the validation part has at least one row; count()
        // runs a Spark job to check this.
        val pdf = model.transform(valDF)

        val validationSummary = new OutputModelSummary
        validationSummary.contentType = "array"
        val content = new util.ArrayList[StringString]()

        val evaluator = new RegressionEvaluator()
          .setPredictionCol(model.getPredictionCol)
          .setLabelCol(model.getLabelCol)

        // Same layout as the training table: a header row and then rmse, mse, mae, r2 and
        // explained variance.
        val values = Array.ofDim[String](6, 2)
        values(0)(0) = "Metrics"
        values(0)(1) = "Value"

        evaluator.setMetricName("rmse")
        val rmse = evaluator.evaluate(pdf)
        content.add(new StringString("RootMeanSquaredError", rmse.toString()))
        values(1)(0) = "RootMeanSquaredError"
        values(1)(1) = rmse.toString

        evaluator.setMetricName("mse")
        val mse = evaluator.evaluate(pdf)
        content.add(new StringString("MeanSquaredError", mse.toString()))
        values(2)(0) = "MeanSquaredError"
        values(2)(1) = mse.toString

        evaluator.setMetricName("mae")
        val mae = evaluator.evaluate(pdf)
        content.add(new StringString("MeanAbsoluteError", mae.toString))
        values(3)(0) = "MeanAbsoluteError"
        values(3)(1) = mae.toString
        evaluator.setMetricName("r2")
        val r2 = evaluator.evaluate(pdf)
        content.add(new StringString("R2", r2.toString()))
        values(4)(0) = "R2"
        values(4)(1) = r2.toString

        evaluator.setMetricName("var")
        val ev = evaluator.evaluate(pdf)
        content.add(new StringString("ExplainedVariance", ev.toString))
        values(5)(0) = "ExplainedVariance"
        values(5)(1) = ev.toString

        validationSummary.contentArray = content
        outputModel.validation_metrics = validationSummary

        val outputTable = new OutputTable()
        outputTable.resultType = 3
        outputTable.id = this.id
        outputTable.name = this.name
        outputTable.title = "Validation Metrics"
        outputTable.cellValues = values
        outputTable.displayDataType = false

        jobContext.workflowctx.outTable(this, outputTable)
      } else {
        // No split was made, or the validation part was empty, so the description carries no
        // validation metrics.
        outputModel.validation_metrics = null
      }

      // Sent after both metrics tables.
      jobContext.workflowctx.outModel(this, outputModel)
      // The full input frame is passed on, not the training part or the predictions.
      passDataFrameToNextNodes(jobContext, dataFrame)

    }
    // Runs even when the input frame was null.
    executeNextNodes(jobContext, dataFrame)
  }

  /**
   * Set model summary for AFTSurvivalRegression node.
   * @param model AFTSurvivalRegressionModel object.
   * @return returns model summary as OutputModelSummary object.
   */
  private def getModelSummary(model: AFTSurvivalRegressionModel): OutputModelSummary = {

    // Builds name/value pairs: the estimator parameters first, then the fitted coefficients,
    // written as "[a, b, ...]", and the intercept.
    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"
    val content = new util.ArrayList[StringString]()
    // Extracting model params
    content.add(new StringString("LabelCol", model.getLabelCol))
    content.add(new StringString("FeaturesCol", model.getFeaturesCol))
    content.add(new StringString("CensorCol", model.getCensorCol))
    content.add(new StringString("FitIntercept", model.getFitIntercept.toString))
    content.add(new StringString("MaxIter", model.getMaxIter.toString))
    content.add(new StringString("Tol", model.getTol.toString))
    content.add(new StringString("PredictionCol", model.getPredictionCol))
    content.add(new StringString("QuantilesCol", model.getQuantilesCol))

    // Option covers a null array. For example, Array(0.1, 0.5, 0.9) becomes "0.1,0.5,0.9", and
    // null becomes "".
    val qps = Option(model.getQuantileProbabilities).map {
      _.mkString(",")
    }.getOrElse("")
    content.add(new StringString("QuantileProbabilities", qps))

    // Extracting model properties
    content.add(new StringString("Coefficients", model.coefficients.toArray.mkString("[", ", ", "]")))
    content.add(new StringString("Intercept", model.intercept.toString))

    outputModelSummary.contentArray = content

    outputModelSummary
  }
}
