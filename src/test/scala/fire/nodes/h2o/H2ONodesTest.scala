/*
 * Trains each H2O node inside a workflow on one 40-row frame of two well-separated groups. It then
 * checks what the node writes to the workflow outputs as text or JSON and, where a score node
 * follows, the scored rows. run and failure come from EtlWorkflows; h2o and node build the node
 * arrays (class name, then field=value strings) that run chains in order. The tests cover
 * classifiers, a linear regression, scoring and probability extraction, AutoML and stacked
 * ensembles, unsupervised models, a MOJO save and load round trip, and a missing label column.
 */
package fire.nodes.h2o

import fire.nodes.etl.EtlWorkflows._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.google.gson.JsonParser
import java.nio.file.Files
import scala.collection.JavaConverters._

/** The H2O nodes (on the Sparkling Water stand-in in stubs/h2o), each trained in a workflow on two separated groups. */
class H2ONodesTest {

  /** 40 rows: group "a" near (1, 1), group "b" near (9, 9); y = 2 * x1 + 1 */
  private val data: Array[String] = csv("x1:double,x2:double,y:double,label:string,text:string",
    (0 until 40).map { i =>
      // Even rows form group a around 1.0 and odd rows group b around 9.0; for example i = 3 gives
      // x1 = 9.3, x2 = 9.0, y = 19.6, label b.
      val (base, label, text) = if (i % 2 == 0) (1.0, "a", "red green blue red") else (9.0, "b", "cat dog cat bird")
      val x1 = base + (i % 5) * 0.1
      val x2 = base + (i % 3) * 0.2
      s"$x1,$x2,${2 * x1 + 1},$label,$text"
    }: _*)

  private def h2o(cls: String, fields: String*): Array[String] = ("fire.nodes.h2o." + cls) +: fields.toArray

  private val features = """featuresCols=["x1","x2"]"""

  /**
   * Joining all outputs into one string lets a part match anywhere in them; the assertion message
   * names the part that was missing.
   */
  private def has(r: Result, parts: String*): Unit = {
    val all = r.outputs.mkString("\n")
    parts.foreach(p => assertTrue(all.contains(p), p + " not in outputs"))
  }

  @Test
  def classifiersTrainAndReportMetrics(): Unit = {
    val gbm = run(data, h2o("NodeH2OGbm", "labelCol=label", features, "isResponseIsCategorical=true", "ntrees=5",
      "output_roc_curve=true", "output_confusion_matrix_chart=true"))
    has(gbm, "H2O GBM Model", "AUC", "LogLoss")
    // Picks the first output holding the quoted model name and parses it as JSON; .get throws if
    // no such output exists.
    val gbmTrainMetrics = JsonParser.parseString(gbm.outputs.find(_.contains("\"H2O GBM Model\"")).get).getAsJsonObject
      .getAsJsonObject("train_metrics")
    assertTrue(Seq("rocChart", "confusionMatrixChart").forall(gbmTrainMetrics.get(_).getAsString.nonEmpty), gbmTrainMetrics.toString)
    assertEquals(40, gbm.df.count())
    has(run(data, h2o("NodeH2ODrf", "labelCol=label", features, "isResponseIsCategorical=true", "ntrees=5", "nfolds=3")),
      "H2O DRF", "AUC", "CrossValidationMetrics")
    has(run(data, h2o("NodeH2OGlm", "labelCol=label", features, "isResponseIsCategorical=true")), "H2O GLM", "AUC")
    has(run(data, h2o("NodeH2OXGBoost", "labelCol=label", features, "isResponseIsCategorical=true", "ntrees=5")), "XGBoost", "AUC")
    has(run(data, h2o("NodeH2ONeuralNetwork", "labelCol=label", features, "isResponseIsCategorical=true", "hidden=4",
      "epochs=2")), "Deep", "AUC")
  }

  @Test
  def regressionScoresCloseToTheLabel(): Unit = {
    // y is exactly 2 * x1 + 1, so a GLM on x1 alone should predict each y to within 0.01.
    val r = run(data, h2o("NodeH2OGlm", "labelCol=y", """featuresCols=["x1"]"""), h2o("NodeH2OScore"))
    val errors = r.rows.map(row => math.abs(row.getAs[Double]("prediction") - row.getAs[Double]("y")))
    assertTrue(errors.max < 0.01, errors.max.toString)
    has(r, "R2")
  }

  @Test
  def scoreGivesLabelsAndProbabilities(): Unit = {
    val r = run(data, h2o("NodeH2ODrf", "labelCol=label", features, "isResponseIsCategorical=true", "ntrees=5"), h2o("NodeH2OScore"),
      h2o("NodeExtractProbabilities", "probabilityCols=p_a,p_b"))
    r.rows.foreach { row =>
      // The groups are far apart, so every predicted label must equal the true one, and the two
      // class probabilities must sum to 1.
      assertEquals(row.getAs[String]("label"), row.getAs[String]("prediction"))
      assertEquals(1.0, row.getAs[Double]("p_a") + row.getAs[Double]("p_b"), 1e-6)
    }
  }

  @Test
  def autoMLAndEnsembleRankAndCombine(): Unit = {
    val automl = run(data, h2o("NodeH2OAutoML", "labelCol=label", features, "isResponseIsCategorical=true", "includeAlgos=GLM,DRF",
      "path=" + Files.createTempDirectory("automl")))
    has(automl, "LeaderBoard", "\"auc\"", "\"logloss\"", "H2O AutoML Model")
    val ensemble = run(data, h2o("NodeH2OEnsemble", "labelCol=label", """ignoredCols=["y","text"]""", "isResponseIsCategorical=true"),
      h2o("NodeH2OScore"))
    assertEquals(ensemble.col("label"), ensemble.col("prediction"))
    has(ensemble, "H2O Stacked Model")
    // the configured base algorithms are the members; ignoredCols left unset ignores no column
    has(run(data, h2o("NodeH2OEnsemble", "labelCol=label", "baseAlgorithms=GLM", "isResponseIsCategorical=true")),
      "{\"str1\":\"base_models\",\"str2\":\"GLM\"}")
  }

  @Test
  def unsupervisedNodes(): Unit = {
    val km = run(data, h2o("NodeH2OKMeans", "k=2", features), h2o("NodeH2OClusteringEvaluator"))
    has(km, "Silhouette Score", "TotWithinss")
    // Exactly 2 distinct (label, prediction) pairs means each group lands wholly in its own
    // cluster.
    assertEquals(2, km.rows.map(r => (r.getAs[String]("label"), r.getAs[Any]("prediction"))).distinct.size)
    // the centroid table: each cluster's number, then its center (groups near (1.2, 1.2) and (9.2, 9.2))
    def centroidsOf(r: Result) = JsonParser.parseString(r.outputs.find(_.contains("\"Centroids\"")).get).getAsJsonObject
      .getAsJsonArray("cellValues").asScala.map(_.getAsJsonArray.asScala.map(_.getAsString).toList).toList
    val centroids = centroidsOf(km)
    assertEquals(List("Centroid", "x1", "x2"), centroids.head)
    assertEquals(List("0", "1"), centroids.tail.map(_.head).sorted)
    // Centers are rounded to one decimal (for example 1.2000001 * 10 rounds to 12, giving 1.2) and
    // sorted by x1, so group a comes first.
    assertEquals(List(List(1.2, 1.2), List(9.2, 9.2)), centroids.tail.map(_.tail.map(v => math.round(v.toDouble * 10) / 10.0)).sortBy(_.head))
    // no featuresCols: the model trains on every column, and the table has a column for each
    assertEquals(List("Centroid", "x1", "x2", "y", "label", "text"), centroidsOf(run(data, h2o("NodeH2OKMeans", "k=2"))).head)
    // an unknown feature name gets no column; loop_value comes last
    val named = centroidsOf(run(data, h2o("NodeH2OKMeans", "k=2", """featuresCols=["x1","nope","x2"]""", "modelIdentifier=m1")))
    assertEquals(List("Centroid", "x1", "x2", "loop_value"), named.head)
    // Every data row ends with the modelIdentifier value m1 in the loop_value column.
    assertTrue(named.tail.forall(_.last == "m1"), named.toString)
    has(run(data, h2o("NodeH2OPCA", "k=1", """ignoredCols=["label","text"]""")), "H2O PCA Model", "proportion_of_variance_pc1")
    has(run(data, h2o("NodeH2OGlrm", "k=1", """inputCols=["x1","x2","y"]""")), "H2O GLRM Model", "ObjectiveValue")
    val iso = run(data, h2o("NodeH2OIsolationForest", """ignoredCols=["label","text"]"""), h2o("NodeH2OScore"))
    assertTrue(iso.columns.contains("normalized_prediction"))
    // The tokenizer splits text on single spaces into the words array that Word2Vec reads.
    has(run(data, node("fire.nodes.etl.NodeRegexTokenizer", "inputCol=text", "outputCol=words", "pattern= ", "gaps=true"),
      h2o("NodeH2OWord2vec", "inputCol=words", "vecSize=5", "minWordFreq=1")), "H2O Word2Vec Model")
  }

  private def node(cls: String, fields: String*): Array[String] = cls +: fields.toArray

  @Test
  def mojoSavedThenLoadedScoresTheSame(): Unit = {
    // Only the path is built here: gbm inside a fresh temporary directory.
    val dir = Files.createTempDirectory("mojo").resolve("gbm").toString
    val gbm = h2o("NodeH2OGbm", "labelCol=label", features, "isResponseIsCategorical=true", "ntrees=3")
    has(run(data, gbm, h2o("NodeH2OMojoSave", "path=" + dir, "fixedPath=true")), "Successfully saved H2O Model")
    val direct = run(data, gbm, h2o("NodeH2OScore"))
    val loaded = run(data, h2o("NodeH2OMojoLoad", "path=" + dir), h2o("NodeH2OScore"))
    // direct trains a second GBM with the same settings on the same rows, so equal probabilities
    // also require that training to be repeatable.
    assertEquals(direct.col("probability"), loaded.col("probability"))
    assertEquals(direct.col("label"), loaded.col("prediction"))
  }

  @Test
  def missingLabelColumnIsReported(): Unit = {
    // failure returns the message of the run that failed; nope names no column of data.
    val message = failure(data, h2o("NodeH2OGbm", "labelCol=nope", "isResponseIsCategorical=true", "ntrees=3"))
    assertTrue(message.contains("Specified label column 'nope' was not found"), message)
  }
}
