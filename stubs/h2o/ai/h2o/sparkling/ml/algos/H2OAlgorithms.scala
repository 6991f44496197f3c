/*
 * Stand-in for Sparkling Water's estimators (Sparkling Water is not served for Spark 3.5). Every setXxx(value) the
 * nodes call is recorded as parameter "xxx" (scala.Dynamic); fit hands the work to H2OTrainer (Spark ML,
 * xgboost4j-spark). AutoML trains several of those algorithms and ranks them on a held-out part of the data; the
 * stacked ensemble trains its base algorithms (GBM, DRF and GLM when none are set) and combines their predictions.
 */
package ai.h2o.sparkling.ml.algos

import ai.h2o.sparkling.ml.models._
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}
import org.apache.spark.sql.types._

import scala.collection.JavaConverters._
import scala.language.dynamics

abstract class H2OAlgoBase[M <: H2OMOJOModel](val algo: String, val newModel: String => M) extends Dynamic with Serializable {
  protected val params = scala.collection.mutable.LinkedHashMap[String, Any]()
  protected var forcedClassification: Option[Boolean] = None
  protected var lastModel: H2OMOJOModel = _

  /**
   * Any setter named "set" plus at least one letter, taking one argument, is stored under its name
   * with the first letter lowered, and neither name nor value type is checked; Sparkling Water's
   * estimators declare each setter, so a misspelt one fails there but is simply kept here.
   */
  def applyDynamic(name: String)(args: Any*): this.type = {
    if (!name.startsWith("set") || name.length < 4 || args.size != 1)
      throw new UnsupportedOperationException(getClass.getSimpleName + "." + name)
    params(name.charAt(3).toLower + name.substring(4)) = args.head
    this
  }

  def fit(dataset: Dataset[_]): M = {
    val m = H2OTrainer.train(algo, forcedClassification, params.toMap, dataset.toDF(), newModel)
    lastModel = m
    m
  }

  def getBinaryModel(): H2OBinaryModel = if (lastModel == null) null else new H2OBinaryModel(lastModel)
}

class H2OGBM extends H2OAlgoBase[H2OGBMMOJOModel]("GBM", new H2OGBMMOJOModel(_))
class H2ODRF extends H2OAlgoBase[H2ODRFMOJOModel]("DRF", new H2ODRFMOJOModel(_))
class H2OGLM extends H2OAlgoBase[H2OGLMMOJOModel]("GLM", new H2OGLMMOJOModel(_))
class H2OXGBoost extends H2OAlgoBase[H2OXGBoostMOJOModel]("XGBoost", new H2OXGBoostMOJOModel(_))
class H2ODeepLearning extends H2OAlgoBase[H2ODeepLearningMOJOModel]("DeepLearning", new H2ODeepLearningMOJOModel(_))
class H2OKMeans extends H2OAlgoBase[H2OKMeansMOJOModel]("KMeans", new H2OKMeansMOJOModel(_))
class H2OIsolationForest extends H2OAlgoBase[H2OIsolationForestMOJOModel]("IsolationForest", new H2OIsolationForestMOJOModel(_))

class H2OStackedEnsemble extends H2OAlgoBase[H2OStackedEnsembleMOJOModel]("StackedEnsemble", new H2OStackedEnsembleMOJOModel(_)) {
  override def fit(dataset: Dataset[_]): H2OStackedEnsembleMOJOModel = {
    val df = dataset.toDF()
    // the base algorithms are trained with the ensemble's settings
    val base: Seq[(String, String => H2OMOJOModel)] = params.get("baseAlgorithms") match {
      case Some(algos: Array[H2OAlgoBase[_]] @unchecked) if algos.nonEmpty => algos.toSeq.map(a => a.algo -> a.newModel)
      case _ => Seq("GBM" -> (new H2OGBMMOJOModel(_)), "DRF" -> (new H2ODRFMOJOModel(_)), "GLM" -> (new H2OGLMMOJOModel(_)))
    }
    // Members are trained with nfolds forced to 0 and their predictions are later averaged,
    // whereas H2O's stacked ensemble fits a metalearner, a GLM by default, on the base models'
    // cross-validated predictions.
    val p = params.toMap + ("nfolds" -> 0)
    val members = base.map { case (a, f) => H2OTrainer.train(a, forcedClassification, p, df, f) }.toArray
    val m = H2OTrainer.ensemble(members, df.where(df(members.head.labelCol).isNotNull), new H2OStackedEnsembleMOJOModel(_))
    lastModel = m
    m
  }
}

class H2OAutoML extends H2OAlgoBase[H2OMOJOModel]("AutoML", new H2OMOJOModel(_)) {
  private var leaderboard: DataFrame = _
  private var allModels: Array[H2OMOJOModel] = Array()

  private val factories = Map[String, String => H2OMOJOModel]("GLM" -> (new H2OGLMMOJOModel(_)), "DRF" -> (new H2ODRFMOJOModel(_)),
    "GBM" -> (new H2OGBMMOJOModel(_)), "XGBoost" -> (new H2OXGBoostMOJOModel(_)), "DeepLearning" -> (new H2ODeepLearningMOJOModel(_)))

  /** trains the included algorithms on 75% of the rows, ranks them (and their ensemble) on the other 25% */
  override def fit(dataset: Dataset[_]): H2OMOJOModel = {
    val df = dataset.toDF()
    val p = new H2OParams(params.toMap)
    val label = p.str("labelCol", "label")
    require(df.columns.contains(label), s"Specified label column '$label' was not found in input dataset!")
    val norm = (s: String) => s.toLowerCase.replace("_", "")
    val include = Option(p.strs("includeAlgos")).filter(_.nonEmpty).getOrElse(Array("GLM", "DRF", "GBM", "XGBoost", "DeepLearning", "StackedEnsemble"))
    val exclude = p.strs("excludeAlgos").map(norm).toSet
    val chosen = include.filterNot(a => exclude(norm(a))).map(a => factories.keys.find(k => norm(k) == norm(a)).getOrElse(a))
    val maxModels = p.int("maxModels", 0)
    val baseAlgos = chosen.filter(factories.contains).take(if (maxModels > 0) maxModels else Int.MaxValue)
    if (baseAlgos.isEmpty) throw new IllegalArgumentException("H2OAutoML: no algorithm left to train")
    val seed = p.num("seed", 1).toLong
    // Models are ranked on a random 25% holdout of the labelled rows, whereas H2O AutoML by
    // default ranks its leaderboard on 5-fold cross-validation metrics.
    val Array(training, ranking) = df.where(df(label).isNotNull).randomSplit(Array(0.75, 0.25), seed)
    val trainParams = params.toMap + ("nfolds" -> 0) + ("ntrees" -> p.int("ntrees", 20))
    var models = baseAlgos.map(a => H2OTrainer.train(a, forcedClassification, trainParams, training, factories(a)))
    if (chosen.exists(norm(_) == "stackedensemble") && models.length >= 2)
      models :+= H2OTrainer.ensemble(models, training, new H2OStackedEnsembleMOJOModel(_))
    val scored = models.map(m => m -> H2OTrainer.metrics(m, ranking))
    val category = models.head.category
    val columns = category match {
      case "Binomial" => Seq("AUC" -> "auc", "LogLoss" -> "logloss", "MeanPerClassError" -> "mean_per_class_error", "RMSE" -> "rmse", "MSE" -> "mse")
      case "Multinomial" => Seq("MeanPerClassError" -> "mean_per_class_error", "LogLoss" -> "logloss", "RMSE" -> "rmse", "MSE" -> "mse")
      case _ => Seq("MeanResidualDeviance" -> "mean_residual_deviance", "RMSE" -> "rmse", "MSE" -> "mse", "MAE" -> "mae")
    }
    val sortMetric = p.str("sortMetric", "AUTO")
    val sortKey = columns.find(c => norm(c._1) == norm(sortMetric) || norm(c._2) == norm(sortMetric)).getOrElse(columns.head)._1
    val descending = sortKey == "AUC"
    val ranked = scored.sortBy { case (_, mt) => val v = mt.getOrElse(sortKey, Double.NaN); if (descending) -v else v }
    allModels = ranked.map(_._1)
    val ids = ranked.indices.map(i => ranked(i)._1.algo + "_" + (i + 1) + "_AutoML_" + p.str("projectName", "project"))
    val rows = ranked.indices.map(i => Row((ids(i) +: columns.map(c => ranked(i)._2.getOrElse(c._1, Double.NaN))): _*))
    val schema = StructType(StructField("model_id", StringType) +: columns.map(c => StructField(c._2, DoubleType)))
    leaderboard = df.sparkSession.createDataFrame(rows.asJava, schema)
    lastModel = allModels.head
    lastModel
  }

  def getLeaderboard(): DataFrame = leaderboard

  def getAllModels(): Array[H2OMOJOModel] = allModels
}
