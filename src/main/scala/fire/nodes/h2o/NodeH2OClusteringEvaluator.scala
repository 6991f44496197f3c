/*
 * Scores cluster assignments with the silhouette measure. The feature columns of the first entry
 * in models, cast to an H2O K-means MOJO model, are assembled into one vector. Spark's
 * ClusteringEvaluator then scores that vector against predictionCol using the configured distance
 * measure. The score is printed, recorded as a model evaluation under that model's uuid, and the
 * unchanged input frame is passed on.
 */
package fire.nodes.h2o

import java.util

import ai.h2o.sparkling.ml.models.H2OKMeansMOJOModel
import fire.context.JobContext
import fire.output.{OutputModelEvaluation, OutputModelSummary}
import allara.util.StringString
import org.apache.spark.ml.evaluation.ClusteringEvaluator
import org.apache.spark.ml.feature.VectorAssembler

class NodeH2OClusteringEvaluator extends NodeH2O {

  @beans.BeanProperty var predictionCol: String = "prediction"
  @beans.BeanProperty var metric: String = "squaredEuclidean"

  override def canRunSynchronous(): Boolean = false

  @Override
  override def execute(jobContext: JobContext): Unit = {

    val cols = models.get(0).model
      .asInstanceOf[H2OKMeansMOJOModel]
      .getFeaturesCols()
    val inputcol = cols.mkString(",")
    // With "skip", rows holding null or NaN features are left out of the assembled frame, so they
    // count neither in the cluster count nor in the score.
    val assembler = new VectorAssembler()
      .setInputCols(inputcol.split(","))
      .setOutputCol("feature_vector")
      .setHandleInvalid("skip")
    val outputDF = assembler.transform(dataFrame)

    val evaluator = new ClusteringEvaluator()
    evaluator.setFeaturesCol("feature_vector")
    evaluator.setPredictionCol(predictionCol)
    evaluator.setDistanceMeasure(metric)
    evaluator.setMetricName("silhouette")
    // Counts distinct labels after invalid rows are skipped, so a frame whose remaining rows fall
    // in one cluster takes the -999.0 branch.
    val numClusters = outputDF.select(predictionCol).distinct().count()
    // silhouette is undefined for a single cluster
    val silhouette_score = if(numClusters == 1) -999.0 else evaluator.evaluate(outputDF)

    jobContext.workflowctx.out("Silhouette Score : " + silhouette_score)

    val outputModelEvaluation = new OutputModelEvaluation()
    outputModelEvaluation.model_uuid = models.get(0).uuid
    outputModelEvaluation.test_metrics = getTestMetrics(silhouette_score)
    outputModelEvaluation.metrics = silhouette_score.toString
    outputModelEvaluation.metrics_type = "Silhouette Score"
    jobContext.workflowctx.outModelEvaluation(this, outputModelEvaluation)

    // Passes the original dataFrame rather than outputDF, so downstream nodes get neither
    // feature_vector nor the skipped-row filtering.
    passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
  }

  /**
   * Wraps the score as a one-entry "array" summary, pairing the label with the score's string
   * form.
   */
  def getTestMetrics(score: Double): OutputModelSummary = {
    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"
    val content = new util.ArrayList[StringString]()
    content.add(new StringString("Silhouette Score", String.valueOf(score)))
    outputModelSummary.contentArray = content
    outputModelSummary
  }

  def this(i: Int, nme: String) {
    this()
    this.id = i;
    this.name = nme
  }
}
