/*
 * Stand-in for Sparkling Water's training (Sparkling Water is not served for Spark 3.5): each H2O algorithm hands its
 * fit to the Spark ML algorithm (or xgboost4j-spark) that does that work, behind the feature preparation H2O does
 * itself (string columns become categories). Served counterparts: GBM -> GBTClassifier/GBTRegressor (a multinomial
 * GBM, which Spark's GBT does not do, -> random forest), DRF -> random forest, GLM -> logistic regression /
 * generalized linear regression, XGBoost -> xgboost4j-spark, DeepLearning -> multilayer perceptron (regression, which
 * Spark's perceptron does not do, -> linear regression), KMeans -> k-means, PCA -> PCA, Word2Vec -> Word2Vec.
 * Nothing served matches isolation forest and GLRM: the anomaly score is the mean absolute z-score of the features,
 * GLRM's low-rank X = A Y comes from the principal components. Metrics are computed from the training data.
 */
package ai.h2o.sparkling.ml.algos

import ai.h2o.sparkling.ml.models._
import ml.dmlc.xgboost4j.scala.spark.{XGBoostClassificationModel, XGBoostClassifier, XGBoostRegressionModel, XGBoostRegressor}
import org.apache.spark.ml.{Pipeline, PipelineModel, PipelineStage}
import org.apache.spark.ml.classification._
import org.apache.spark.ml.clustering.{KMeans, KMeansModel}
import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator
import org.apache.spark.ml.feature._
import org.apache.spark.ml.regression._
import org.apache.spark.ml.stat.Summarizer
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

import scala.util.Try

/** the parameters set through an estimator's setters, by name (setNtrees(5) gives "ntrees" -> 5) */
class H2OParams(val m: Map[String, Any]) extends Serializable {
  def str(n: String, d: String): String = m.get(n) match { case Some(s: String) if s.trim.nonEmpty => s.trim; case _ => d }
  def num(n: String, d: Double): Double = m.get(n) match {
    case Some(x: Number) => x.doubleValue
    case Some(a: Array[_]) if a.nonEmpty && a(0).isInstanceOf[Number] => a(0).asInstanceOf[Number].doubleValue
    case _ => d
  }
  def int(n: String, d: Int): Int = num(n, d).toInt
  def bool(n: String, d: Boolean): Boolean = m.get(n) match { case Some(b: java.lang.Boolean) => b; case _ => d }
  def strs(n: String): Array[String] = m.get(n) match {
    case Some(a: Array[_]) => a.filter(_ != null).map(_.toString).filter(_.trim.nonEmpty)
    case Some(s: Seq[_]) => s.filter(_ != null).map(_.toString).toArray
    case _ => Array()
  }
  def ints(n: String): Array[Int] = m.get(n) match { case Some(a: Array[_]) => a.map(_.asInstanceOf[Number].intValue); case _ => Array() }
}

object H2OTrainer {
  import H2OMOJOModel.RAW

  val unsupervised = Set("KMeans", "IsolationForest", "PCA", "GLRM", "Word2Vec")

  def isClassification(df: DataFrame, label: String, forced: Option[Boolean]): Boolean =
    forced.getOrElse(df.schema(label).dataType == StringType || df.schema(label).dataType == BooleanType)

  def train[M <: H2OMOJOModel](algo: String, forced: Option[Boolean], params: Map[String, Any], df: DataFrame, newModel: String => M): M = {
    val p = new H2OParams(params)
    val m = newModel(Identifiable.randomUID("H2O" + algo))
    m.algo = algo
    m.predictionCol = p.str("predictionCol", "prediction")
    m.detailedPredictionCol = p.str("detailedPredictionCol", "detailed_prediction")
    m.outputCol = p.str("outputCol", p.str("reconstructedCol", algo + "_output"))
    m.withContributions = p.bool("withContributions", false)
    val supervised = !unsupervised(algo)
    val label = p.str("labelCol", "label")
    if (supervised) {
      require(df.columns.contains(label), s"Specified label column '$label' was not found in input dataset!")
      m.labelCol = label
    }
    val excluded = Set(p.str("weightCol", ""), p.str("foldCol", ""), p.str("offsetCol", "")) ++ p.strs("ignoredCols") ++
      (if (supervised) Set(label) else Set())
    val given = (p.strs("featuresCols") ++ p.strs("inputCols")).filter(df.columns.contains)
    m.featuresCols =
      if (algo == "Word2Vec") Array(p.str("inputCol", ""))
      else (if (given.nonEmpty) given else df.columns).filterNot(excluded).distinct
    val seed = p.num("seed", 1).toLong
    val numeric = m.featuresCols.filter(f => df.schema(f).dataType.isInstanceOf[NumericType])
    if (numeric.nonEmpty) {
      val r = df.select(numeric.map(f => avg(col(f).cast("double"))): _*).head
      m.means = numeric.indices.filterNot(r.isNullAt).map(i => numeric(i) -> r.getDouble(i)).toMap
    }

    val classify = supervised && isClassification(df, label, forced)
    if (classify) {
      val values = df.select(col(label).cast("string")).where(col(label).isNotNull).distinct.collect.map(_.getString(0))
      m.labels = if (values.forall(v => Try(v.toDouble).isSuccess)) values.sortBy(_.toDouble) else values.sorted
    }
    m.category = algo match {
      case "KMeans" => "Clustering"
      case "IsolationForest" => "AnomalyDetection"
      case "PCA" | "GLRM" => "DimReduction"
      case "Word2Vec" => "WordEmbedding"
      case _ => if (!classify) "Regression" else if (m.labels.length > 2) "Multinomial" else "Binomial"
    }
    val data =
      if (!supervised) df
      else if (classify) df.where(col(label).isNotNull)
        .withColumn("__h2o_label", (array_position(typedLit(m.labels), col(label).cast("string")) - 1).cast("double"))
      else df.withColumn("__h2o_label", col(label).cast("double")).where(col("__h2o_label").isNotNull)

    var summary = Seq("algorithm" -> algo, "model_category" -> m.category, "number_of_features" -> m.featuresCols.length.toString,
      "training_rows" -> data.count().toString)

    if (algo == "IsolationForest") {
      val fs = numeric
      m.featuresCols = fs
      val r = df.select((fs.map(f => avg(col(f).cast("double"))) ++ fs.map(f => stddev_pop(col(f).cast("double")))): _*).head
      m.stats = fs.indices.map(i => if (r.isNullAt(i)) 0.0 else r.getDouble(i)).toArray ++
        fs.indices.map(i => if (r.isNullAt(fs.length + i)) 1.0 else r.getDouble(fs.length + i)) ++ Array(0.0, 1.0)
      val sr = m.score(df).agg(min(RAW), max(RAW)).head
      m.stats(m.stats.length - 2) = sr.getDouble(0)
      m.stats(m.stats.length - 1) = sr.getDouble(1)
      val t = m.transform(df)
      val a = t.agg(avg(col(m.detailedPredictionCol + ".score")), avg(col(m.detailedPredictionCol + ".normalizedScore"))).head
      m.trainingMetrics = Map("mean_score" -> a.getDouble(0), "mean_normalized_score" -> a.getDouble(1))
      m.summary = summary ++ Seq("number_of_trees" -> p.int("ntrees", 50).toString)
      m.importances = Seq()
      return m
    }

    // features: string (and categorical) columns are indexed, then all are assembled into one vector
    val toIndex = m.featuresCols.filter(f => df.schema(f).dataType == StringType || p.strs("columnsToCategorical").contains(f))
    val stages = scala.collection.mutable.ArrayBuffer[PipelineStage]()
    var fc = "__h2o_features"
    if (algo != "Word2Vec") {
      stages ++= toIndex.map(f => new StringIndexer().setInputCol(f).setOutputCol("__h2o_idx_" + f).setHandleInvalid("keep"))
      stages += new VectorAssembler().setInputCols(m.featuresCols.map(f => if (toIndex.contains(f)) "__h2o_idx_" + f else f))
        .setOutputCol(fc).setHandleInvalid("keep")
      val (withMean, withStd) = algo match {
        case "KMeans" => if (p.bool("standardize", true)) (true, true) else (false, false)
        case "PCA" | "GLRM" => p.str("transform", "NONE").toUpperCase match {
          case "STANDARDIZE" | "NORMALIZE" => (true, true)
          case "DEMEAN" => (true, false)
          case "DESCALE" => (false, true)
          case _ => (algo == "GLRM", false)
        }
        case _ => (false, false)
      }
      if (withMean || withStd) {
        stages += new StandardScaler().setInputCol(fc).setOutputCol("__h2o_scaled").setWithMean(withMean).setWithStd(withStd)
        fc = "__h2o_scaled"
      }
    }
    val ntrees = p.int("ntrees", 50)
    // Every tree algorithm defaults to depth 5 here, clamped to 1..30, so a maxDepth of 0 becomes
    // 1; H2O reads 0 as no depth limit, and its DRF defaults max_depth to 20.
    val maxDepth = math.max(1, math.min(p.int("maxDepth", 5), 30))
    val minRows = math.max(1, p.int("minRows", 1))
    val nClasses = m.labels.length
    val width = m.featuresCols.length
    def cfg[T <: org.apache.spark.ml.param.Params](c: T, kv: (String, String)*): T = {
      val pm = new org.apache.spark.ml.param.ParamMap()
      kv.foreach { case (k, v) => pm.put(c.getParam(k).asInstanceOf[org.apache.spark.ml.param.Param[Any]], v) }
      c.copy(pm).asInstanceOf[T]
    }
    def reg[T <: org.apache.spark.ml.param.Params](r: T): T = cfg(r, "featuresCol" -> fc, "labelCol" -> "__h2o_label", "predictionCol" -> "__h2o_pred")
    def cls[T <: org.apache.spark.ml.param.Params](c: T): T = cfg(reg(c), "probabilityCol" -> "__h2o_prob", "rawPredictionCol" -> "__h2o_rawpred")
    m.rawCol = if (classify) "__h2o_prob" else "__h2o_pred"
    val rf = (c: Boolean) => if (c) cls(new RandomForestClassifier().setNumTrees(ntrees).setMaxDepth(maxDepth).setMinInstancesPerNode(minRows).setSeed(seed).setMaxBins(64))
      else reg(new RandomForestRegressor().setNumTrees(ntrees).setMaxDepth(maxDepth).setMinInstancesPerNode(minRows).setSeed(seed).setMaxBins(64))
    val estimator: PipelineStage = algo match {
      case "GBM" =>
        if (classify && nClasses > 2) rf(true)
        else if (classify) cls(new GBTClassifier().setMaxIter(ntrees).setMaxDepth(maxDepth).setStepSize(p.num("learnRate", 0.1))
          .setSubsamplingRate(p.num("sampleRate", 1.0)).setMinInstancesPerNode(minRows).setSeed(seed).setMaxBins(64))
        else reg(new GBTRegressor().setMaxIter(ntrees).setMaxDepth(maxDepth).setStepSize(p.num("learnRate", 0.1))
          .setSubsamplingRate(p.num("sampleRate", 1.0)).setMinInstancesPerNode(minRows).setSeed(seed).setMaxBins(64))
      case "DRF" => rf(classify)
      case "GLM" =>
        // With lambdaSearch on, regularization drops to 0 here, whereas H2O's lambda search fits a
        // path of decreasing lambdas and keeps the best one.
        val lambda = if (p.bool("lambdaSearch", false)) 0.0 else p.num("lambdaValue", p.num("lambda", 0.0))
        if (classify) cls(new LogisticRegression().setRegParam(lambda).setElasticNetParam(p.num("alphaValue", p.num("alpha", 0.0)))
          .setMaxIter(math.max(10, p.int("maxIterations", 100))))
        else {
          val family = p.str("family", "gaussian").toLowerCase match {
            case f @ ("poisson" | "gamma" | "tweedie") => f
            case _ => "gaussian"
          }
          reg(new GeneralizedLinearRegression().setFamily(family).setRegParam(lambda).setMaxIter(math.max(10, p.int("maxIterations", 25))))
        }
      case "XGBoost" =>
        val xp = Map[String, Any]("num_round" -> ntrees, "max_depth" -> maxDepth, "eta" -> p.num("eta", 0.3), "num_workers" -> 1,
          "seed" -> seed, "subsample" -> p.num("sampleRate", 1.0), "min_child_weight" -> p.num("minChildWeight", p.num("minRows", 1.0)))
        if (classify) {
          val obj = if (nClasses > 2) Map("objective" -> "multi:softprob", "num_class" -> nClasses) else Map("objective" -> "binary:logistic")
          new XGBoostClassifier(xp ++ obj).setFeaturesCol(fc).setLabelCol("__h2o_label").setPredictionCol("__h2o_pred")
            .setProbabilityCol("__h2o_prob").setRawPredictionCol("__h2o_rawpred")
        } else new XGBoostRegressor(xp + ("objective" -> "reg:squarederror")).setFeaturesCol(fc).setLabelCol("__h2o_label").setPredictionCol("__h2o_pred")
      case "DeepLearning" =>
        val hidden = Option(p.ints("hidden")).filter(_.nonEmpty).getOrElse(Array(200, 200))
        if (classify) cls(new MultilayerPerceptronClassifier().setLayers(width +: hidden :+ nClasses).setSeed(seed)
          .setMaxIter(math.max(20, (p.num("epochs", 10) * 10).toInt)))
        else reg(new LinearRegression())
      case "KMeans" =>
        val k = math.max(1, p.int("k", 2))
        m.rawCol = "__h2o_pred"
        // "Random" selects Spark's random initialization and every other init value, including
        // H2O's Furthest and PlusPlus, selects k-means||.
        new KMeans().setK(k).setMaxIter(p.int("maxIterations", 10)).setSeed(seed).setFeaturesCol(fc).setPredictionCol("__h2o_pred")
          .setInitMode(if (p.str("init", "").equalsIgnoreCase("Random")) "random" else "k-means||")
      case "PCA" | "GLRM" =>
        m.rawCol = "__h2o_pca"
        new PCA().setK(math.max(1, math.min(p.int("k", 1), width))).setInputCol(fc).setOutputCol("__h2o_pca")
      case "Word2Vec" =>
        m.rawCol = "__h2o_w2v"
        new Word2Vec().setInputCol(m.featuresCols(0)).setOutputCol("__h2o_w2v").setVectorSize(p.int("vecSize", 100))
          .setWindowSize(p.int("windowSize", 5)).setMinCount(p.int("minWordFreq", 5)).setMaxIter(math.max(1, p.int("epochs", 5)))
          .setStepSize(p.num("initLearningRate", 0.025)).setSeed(seed)
      case other => throw new IllegalArgumentException("Unknown H2O algorithm " + other)
    }
    stages += estimator
    m.pipeline = new Pipeline().setStages(stages.toArray).fit(data)
    val fitted = m.pipeline.stages.last

    // variable importances, by feature in the assembler's order
    def named(v: org.apache.spark.ml.linalg.Vector) = m.featuresCols.indices.map(i => m.featuresCols(i) -> math.abs(v(i)))
    m.importances = fitted match {
      case t: RandomForestClassificationModel => named(t.featureImportances)
      case t: RandomForestRegressionModel => named(t.featureImportances)
      case t: GBTClassificationModel => named(t.featureImportances)
      case t: GBTRegressionModel => named(t.featureImportances)
      case t: LogisticRegressionModel =>
        val cm = t.coefficientMatrix
        m.featuresCols.indices.map(j => m.featuresCols(j) -> (0 until cm.numRows).map(i => math.abs(cm(i, j))).sum)
      case t: GeneralizedLinearRegressionModel => named(t.coefficients)
      case t: LinearRegressionModel => named(t.coefficients)
      case t: XGBoostClassificationModel => xgbImportance(m.featuresCols, t.nativeBooster)
      case t: XGBoostRegressionModel => xgbImportance(m.featuresCols, t.nativeBooster)
      case _ => Seq()
    }

    // metrics and summary
    summary ++= (algo match {
      case "GBM" | "DRF" | "XGBoost" => Seq("number_of_trees" -> ntrees.toString, "max_depth" -> maxDepth.toString)
      case "GLM" => Seq("family" -> (if (classify) (if (nClasses > 2) "multinomial" else "binomial") else p.str("family", "gaussian")),
        "regularization" -> ("lambda = " + p.num("lambdaValue", p.num("lambda", 0.0))))
      case "DeepLearning" => Seq("layers" -> (if (classify) (width +: Option(p.ints("hidden")).filter(_.nonEmpty).getOrElse(Array(200, 200)) :+ nClasses).mkString(" x ") else "linear"))
      case "KMeans" => Seq("number_of_clusters" -> fitted.asInstanceOf[KMeansModel].getK.toString)
      case "PCA" | "GLRM" =>
        val ev = fitted.asInstanceOf[PCAModel].explainedVariance.toArray
        Seq("rank" -> ev.length.toString) ++ ev.indices.map(i => s"proportion_of_variance_pc${i + 1}" -> ev(i).toString)
      case "Word2Vec" => Seq("vocabulary_size" -> fitted.asInstanceOf[Word2VecModel].getVectors.count().toString)
      case _ => Seq()
    })
    m.summary = summary
    if (algo == "KMeans") {
      val km = fitted.asInstanceOf[KMeansModel]
      val scaler = m.pipeline.stages.collectFirst { case s: StandardScalerModel => s }
      m.centers = km.clusterCenters.map { c =>
        c.toArray.indices.map { i =>
          scaler.map(s => c(i) * (if (s.getWithStd) s.std(i) else 1.0) + (if (s.getWithMean) s.mean(i) else 0.0)).getOrElse(c(i))
        }.toArray
      }
    }
    m.trainingMetrics = metrics(m, data)
    val nfolds = p.int("nfolds", 0)
    if (supervised && nfolds > 1) {
      val folds = data.drop("__h2o_label").randomSplit(Array.fill(nfolds)(1.0), seed)
      val foldMetrics = folds.indices.filter(i => !folds(i).isEmpty).map { i =>
        val rest = folds.indices.filter(_ != i).map(folds).reduce(_ union _)
        metrics(train(algo, Some(classify), params + ("nfolds" -> 0), rest, newModel), folds(i))
      }
      // Cross-validation metrics are the plain mean of the per-fold metrics, with empty folds
      // skipped, while H2O computes them from the pooled holdout predictions of all folds.
      m.crossValidationMetrics = foldMetrics.head.keys.map(k => k -> foldMetrics.map(_.getOrElse(k, Double.NaN)).sum / foldMetrics.size).toMap
    }
    m
  }

  private def xgbImportance(features: Array[String], booster: ml.dmlc.xgboost4j.scala.Booster): Seq[(String, Double)] =
    Try(booster.getScore(features.indices.map("f" + _).toArray, "gain")).map { s =>
      features.indices.map(i => features(i) -> s.getOrElse("f" + i, 0.0))
    }.getOrElse(Seq())

  /** the H2O training metrics of the model on df (which holds the label column) */
  def metrics(m: H2OMOJOModel, df: DataFrame): Map[String, Double] = m.category match {
    case "Binomial" | "Multinomial" =>
      val s = m.score(df.where(col(m.labelCol).isNotNull))
        .withColumn("__y", array_position(typedLit(m.labels), col(m.labelCol).cast("string")).cast("int")).where(col("__y") > 0)
        .withColumn("__pt", element_at(col(RAW), col("__y")))
        .withColumn("__pred", array_position(col(RAW), array_max(col(RAW))).cast("int"))
      val r = s.agg(avg(pow(lit(1.0) - col("__pt"), 2)), avg(-log(greatest(col("__pt"), lit(1e-15))))).head
      val perClass = s.groupBy("__y").agg(avg((col("__pred") =!= col("__y")).cast("double"))).collect.map(_.getDouble(1))
      val mse = r.getDouble(0)
      var res = Map("MSE" -> mse, "RMSE" -> math.sqrt(mse), "LogLoss" -> r.getDouble(1), "MeanPerClassError" -> perClass.sum / perClass.length)
      if (m.category == "Binomial" && m.labels.length == 2) {
        val auc = new BinaryClassificationEvaluator().setRawPredictionCol("__p1").setLabelCol("__yb")
          .evaluate(s.withColumn("__p1", element_at(col(RAW), 2)).withColumn("__yb", (col("__y") - 1).cast("double")))
        res ++= Map("AUC" -> auc, "Gini" -> (2 * auc - 1))
      }
      res
    case "Regression" =>
      val s = m.score(df).withColumn("__y", col(m.labelCol).cast("double")).where(col("__y").isNotNull)
      val r = s.agg(avg(pow(col(RAW) - col("__y"), 2)), avg(abs(col(RAW) - col("__y"))), variance(col("__y")), count(lit(1))).head
      val mse = r.getDouble(0)
      val sst = if (r.isNullAt(2)) 0.0 else r.getDouble(2) * (r.getLong(3) - 1) / r.getLong(3)
      // MeanResidualDeviance is set to the MSE whatever the GLM family, which agrees with H2O only
      // for gaussian; H2O uses the family's own deviance for poisson, gamma and tweedie.
      Map("MSE" -> mse, "RMSE" -> math.sqrt(mse), "MAE" -> r.getDouble(1), "MeanResidualDeviance" -> mse,
        "R2" -> (if (sst > 0) 1 - mse / sst else 0.0))
    case "Clustering" =>
      val km = m.pipeline.stages.last.asInstanceOf[KMeansModel]
      val t = m.pipeline.transform(df)
      val v = t.select(Summarizer.metrics("variance", "count").summary(col(km.getFeaturesCol)).as("s")).head.getStruct(0)
      val totss = v.getAs[org.apache.spark.ml.linalg.Vector](0).toArray.sum * (v.getLong(1) - 1)
      val within = if (km.hasSummary) km.summary.trainingCost else Double.NaN
      Map("TotWithinss" -> within, "Totss" -> totss, "Betweenss" -> (totss - within))
    case "DimReduction" =>
      val pca = m.pipeline.stages.last.asInstanceOf[PCAModel]
      val t = m.pipeline.transform(df)
      val v = t.select(Summarizer.metrics("variance", "count").summary(col(pca.getInputCol)).as("s")).head.getStruct(0)
      val totss = v.getAs[org.apache.spark.ml.linalg.Vector](0).toArray.sum * (v.getLong(1) - 1)
      // the squared error of the rank-k reconstruction X = A Y (of the centred data)
      Map("ObjectiveValue" -> totss * (1 - pca.explainedVariance.toArray.sum), "Totss" -> totss)
    case _ => Map()
  }

  /** a model whose prediction combines the members' (probabilities or values averaged) */
  def ensemble[M <: H2OMOJOModel](members: Array[H2OMOJOModel], df: DataFrame, newModel: String => M): M = {
    val m = newModel(Identifiable.randomUID("H2OStackedEnsemble"))
    val first = members.head
    m.algo = "StackedEnsemble"; m.category = first.category; m.labels = first.labels; m.labelCol = first.labelCol
    m.featuresCols = first.featuresCols; m.predictionCol = first.predictionCol; m.detailedPredictionCol = first.detailedPredictionCol
    m.members = members; m.means = first.means
    m.importances = first.featuresCols.map { f =>
      f -> members.map { b => val t = b.importances.map(_._2).sum; if (t > 0) b.importances.toMap.getOrElse(f, 0.0) / t else 0.0 }.sum / members.length
    }
    m.summary = Seq("algorithm" -> "StackedEnsemble", "model_category" -> m.category, "base_models" -> members.map(_.algo).mkString(","),
      "metalearner" -> "average")
    m.trainingMetrics = metrics(m, df)
    m
  }
}
