/*
 * Stand-in for Sparkling Water's MOJO models (Sparkling Water is not served for Spark 3.5). A model here is a fitted
 * Spark ML pipeline (or, for an ensemble, its member models; for isolation forest, column statistics) plus what the
 * nodes read: the H2O output columns (prediction, detailed_prediction with label/probabilities, value, cluster or
 * score/normalizedScore), training and cross-validation metrics, model summary, variable importances. A "MOJO" is
 * saved as a Spark model directory (metadata + pipeline) and loaded back with H2OMOJOModel.read.
 */
package ai.h2o.sparkling.ml.models

import org.apache.spark.ml.{Model, PipelineModel}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util._
import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.json.{JSONArray, JSONObject}

import scala.collection.JavaConverters._

class ModelCategory(n: String) extends Serializable { def name(): String = n }

class H2OMojoModelInfo(val _category: ModelCategory) extends Serializable

class H2OMOJOModel(override val uid: String) extends Model[H2OMOJOModel] with MLWritable {
  def this() = this(Identifiable.randomUID("H2OMOJOModel"))

  /** GBM, DRF, GLM, XGBoost, DeepLearning, KMeans, IsolationForest, StackedEnsemble, PCA, GLRM, Word2Vec */
  var algo = ""
  /** Binomial, Multinomial, Regression, Clustering, AnomalyDetection, DimReduction, WordEmbedding */
  var category = "Regression"
  var pipeline: PipelineModel = _
  /** the pipeline column holding the raw result: a probability vector, a number or a vector */
  var rawCol = ""
  var members: Array[H2OMOJOModel] = Array()
  var featuresCols: Array[String] = Array()
  var labelCol = ""
  var predictionCol = "prediction"
  var detailedPredictionCol = "detailed_prediction"
  var outputCol = "output"
  var withContributions = false
  var labels: Array[String] = Array()
  /** feature means, for contributions */
  var means: Map[String, Double] = Map()
  /** isolation forest: feature means, then standard deviations, then the training min and max score */
  var stats: Array[Double] = Array()
  var trainingMetrics: Map[String, Double] = Map()
  var crossValidationMetrics: Map[String, Double] = Map()
  var summary: Seq[(String, String)] = Seq()
  var importances: Seq[(String, Double)] = Seq()
  var centers: Array[Array[Double]] = Array()

  private def spark = SparkSession.active

  def isClassifier: Boolean = category == "Binomial" || category == "Multinomial"

  /** the input plus column H2OMOJOModel.RAW: class probabilities (array), a number, or an array of values */
  def score(df: DataFrame): DataFrame = {
    val raw = H2OMOJOModel.RAW
    if (members.nonEmpty) {
      var d = df
      for (i <- members.indices) d = members(i).score(d).withColumnRenamed(raw, raw + i)
      val cols = members.indices.map(i => col(raw + i))
      val combined =
        if (isClassifier) H2OMOJOModel.averageArrays(array(cols: _*))
        else cols.reduce(_ + _) / lit(cols.size.toDouble)
      d.withColumn(raw, combined).drop(members.indices.map(raw + _): _*)
    } else if (algo == "IsolationForest") {
      val n = featuresCols.length
      val terms = featuresCols.indices.map(i =>
        coalesce(abs(col(featuresCols(i)).cast("double") - lit(stats(i))) / lit(if (stats(n + i) == 0) 1.0 else stats(n + i)), lit(0.0)))
      df.withColumn(raw, terms.reduce(_ + _) / lit(n.toDouble))
    } else {
      val t = pipeline.transform(df)
      val rawValue =
        if (t.schema(rawCol).dataType == org.apache.spark.ml.linalg.SQLDataTypes.VectorType) org.apache.spark.ml.functions.vector_to_array(col(rawCol))
        else col(rawCol).cast(if (category == "Clustering") "int" else "double")
      t.withColumn(raw, rawValue).select((df.columns.map(c => col("`" + c + "`")) :+ col(raw)): _*)
    }
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = dataset.toDF()
    val s = score(df)
    val raw = col(H2OMOJOModel.RAW)
    val out = category match {
      case "Binomial" | "Multinomial" =>
        val probs = struct(labels.indices.map(i => raw.getItem(i).as(labels(i))): _*)
        // The label is the class with the highest probability; for binomial models H2O instead
        // applies the threshold that maximizes F1 on the training data.
        val label = element_at(typedLit(labels), array_position(raw, array_max(raw)).cast("int"))
        val fields = Seq(label.as("label"), probs.as("probabilities")) ++ contributions(raw)
        s.withColumn(detailedPredictionCol, struct(fields: _*)).withColumn(predictionCol, col(detailedPredictionCol + ".label"))
      case "Regression" =>
        s.withColumn(detailedPredictionCol, struct((raw.as("value") +: contributions(raw)): _*)).withColumn(predictionCol, raw)
      case "Clustering" =>
        s.withColumn(detailedPredictionCol, struct(raw.as("cluster"))).withColumn(predictionCol, raw)
      case "AnomalyDetection" =>
        val (mn, mx) = (stats(stats.length - 2), stats(stats.length - 1))
        val normalized = (raw - lit(mn)) / lit(if (mx > mn) mx - mn else 1.0)
        s.withColumn(detailedPredictionCol, struct(raw.as("score"), normalized.as("normalizedScore"))).withColumn(predictionCol, raw)
      case _ =>
        s.withColumn(outputCol, raw)
    }
    out.drop(H2OMOJOModel.RAW)
  }

  /** plain contributions: each numeric feature's importance share times its distance from the training mean */
  private def contributions(raw: Column): Seq[Column] = {
    if (!withContributions) return Seq()
    val total = importances.map(_._2).sum
    val imp = importances.toMap
    // Only features with a training mean get a term and no BiasTerm is added, unlike H2O's
    // contributions, which are SHAP values per feature plus a BiasTerm.
    val parts = featuresCols.filter(means.contains).map(f =>
      (coalesce(col(f).cast("double"), lit(means(f))) - lit(means(f))) * lit(if (total > 0) imp.getOrElse(f, 0.0) / total else 0.0) as f)
    if (parts.isEmpty) Seq() else Seq(struct(parts: _*).as("contributions"))
  }

  override def transformSchema(schema: StructType): StructType =
    transform(spark.createDataFrame(spark.sparkContext.emptyRDD[Row], schema)).schema

  /**
   * Returns this same instance and ignores extra, whereas Spark ML's copy contract asks for a new
   * instance with the extra params applied.
   */
  override def copy(extra: ParamMap): H2OMOJOModel = this

  def getTrainingMetrics(): Map[String, Double] = trainingMetrics

  def getCrossValidationMetrics(): Map[String, Double] = crossValidationMetrics

  def getFeaturesCols(): Array[String] = featuresCols

  def getInputCols(): Array[String] = featuresCols

  def getLabelCol(): String = labelCol

  def getPredictionCol(): String = predictionCol

  def getDetailedPredictionCol(): String = detailedPredictionCol

  def getModelDetails(): String =
    new JSONObject().put("algo", algo).put("category", category).put("model_summary", new JSONObject(summary.toMap.asJava)).toString

  /**
   * The returned info carries only the category, while Sparkling Water returns H2O's own MojoModel
   * here.
   */
  def unwrapMojoModel(): H2OMojoModelInfo = new H2OMojoModelInfo(new ModelCategory(category))

  def getModelSummary(): DataFrame = {
    val schema = StructType(summary.map(s => StructField(s._1, StringType)))
    spark.createDataFrame(java.util.Collections.singletonList(Row(summary.map(_._2): _*)), schema)
  }

  /** variable, relative_importance, scaled_importance, percentage; largest first */
  def getFeatureImportances(): DataFrame = {
    val sorted = importances.sortBy(-_._2)
    val max = if (sorted.isEmpty) 1.0 else sorted.head._2
    val total = sorted.map(_._2).sum
    val rows = sorted.map { case (v, r) => Row(v, r, if (max > 0) r / max else 0.0, if (total > 0) r / total else 0.0) }
    spark.createDataFrame(rows.asJava, StructType(Seq(StructField("variable", StringType), StructField("relative_importance", DoubleType),
      StructField("scaled_importance", DoubleType), StructField("percentage", DoubleType))))
  }

  /** k-means centers in the units of the input: the centroid's number, then one column per feature */
  def getCenters(): DataFrame = {
    val schema = StructType(StructField("centroid", IntegerType) +: featuresCols.map(f => StructField(f, DoubleType)))
    spark.createDataFrame(centers.zipWithIndex.map { case (c, i) => Row(i +: c.toSeq: _*) }.toSeq.asJava, schema)
  }

  override def write: MLWriter = new H2OMOJOModel.Writer(this)

  private[models] def metadata: JSONObject = {
    val o = new JSONObject()
    o.put("class", getClass.getName).put("uid", uid).put("algo", algo).put("category", category).put("rawCol", rawCol)
      .put("members", members.length).put("featuresCols", new JSONArray(featuresCols.toSeq.asJava)).put("labelCol", labelCol)
      .put("predictionCol", predictionCol).put("detailedPredictionCol", detailedPredictionCol).put("outputCol", outputCol)
      .put("withContributions", withContributions).put("labels", new JSONArray(labels.toSeq.asJava))
      .put("means", new JSONObject(means.asJava)).put("stats", new JSONArray(stats.toSeq.asJava))
      .put("trainingMetrics", new JSONObject(trainingMetrics.asJava)).put("crossValidationMetrics", new JSONObject(crossValidationMetrics.asJava))
      .put("summary", new JSONArray(summary.map(s => new JSONArray(Seq(s._1, s._2).asJava)).asJava))
      .put("importances", new JSONArray(importances.map(s => new JSONArray(Seq[Any](s._1, s._2).asJava)).asJava))
      .put("centers", new JSONArray(centers.map(c => new JSONArray(c.toSeq.asJava)).toSeq.asJava))
  }
}

object H2OMOJOModel extends MLReadable[H2OMOJOModel] {
  val RAW = "__h2o_raw"

  private[models] val averageArrays = udf((xs: Seq[Seq[Double]]) => xs.transpose.map(_.sum / xs.size))

  class Writer(m: H2OMOJOModel) extends MLWriter {
    override protected def saveImpl(path: String): Unit = {
      sparkSession.sparkContext.parallelize(Seq(m.metadata.toString), 1).saveAsTextFile(path + "/metadata")
      if (m.pipeline != null) m.pipeline.write.save(path + "/pipeline")
      for (i <- m.members.indices) m.members(i).write.save(path + "/member_" + i)
    }
  }

  override def read: MLReader[H2OMOJOModel] = new MLReader[H2OMOJOModel] {
    override def load(path: String): H2OMOJOModel = {
      val o = new JSONObject(sparkSession.sparkContext.textFile(path + "/metadata").collect().mkString)
      val m = Class.forName(o.getString("class")).getConstructor(classOf[String]).newInstance(o.getString("uid")).asInstanceOf[H2OMOJOModel]
      def items(a: JSONArray) = (0 until a.length).map(a.get)
      def strs(k: String) = items(o.getJSONArray(k)).map(_.toString).toArray
      def nums(a: JSONArray) = items(a).map(_.toString.toDouble).toArray
      def numMap(k: String) = { val j = o.getJSONObject(k); j.keySet.asScala.map(x => x -> j.getDouble(x)).toMap }
      m.algo = o.getString("algo"); m.category = o.getString("category"); m.rawCol = o.getString("rawCol")
      m.featuresCols = strs("featuresCols"); m.labelCol = o.getString("labelCol"); m.predictionCol = o.getString("predictionCol")
      m.detailedPredictionCol = o.getString("detailedPredictionCol"); m.outputCol = o.getString("outputCol")
      m.withContributions = o.getBoolean("withContributions"); m.labels = strs("labels")
      m.means = numMap("means"); m.stats = nums(o.getJSONArray("stats"))
      m.trainingMetrics = numMap("trainingMetrics"); m.crossValidationMetrics = numMap("crossValidationMetrics")
      m.summary = items(o.getJSONArray("summary")).map { case a: JSONArray => (a.getString(0), a.getString(1)) }.toSeq
      m.importances = items(o.getJSONArray("importances")).map { case a: JSONArray => (a.getString(0), a.getDouble(1)) }.toSeq
      m.centers = items(o.getJSONArray("centers")).map { case a: JSONArray => nums(a) }.toArray
      if (new org.apache.hadoop.fs.Path(path + "/pipeline").getFileSystem(sparkSession.sparkContext.hadoopConfiguration)
        .exists(new org.apache.hadoop.fs.Path(path + "/pipeline"))) m.pipeline = PipelineModel.load(path + "/pipeline")
      m.members = (0 until o.getInt("members")).map(i => load(path + "/member_" + i)).toArray
      m
    }
  }

  override def load(path: String): H2OMOJOModel = read.load(path)

  def createFromMojo(path: String): H2OMOJOModel = read.load(path)
}

/** The binary (in-cluster) model: here the same fitted model, written where the node asks. */
class H2OBinaryModel(val model: H2OMOJOModel) extends Serializable {
  def write(path: String): Unit = model.write.overwrite().save(path)
}

class H2OGBMMOJOModel(uid: String) extends H2OMOJOModel(uid)
class H2ODRFMOJOModel(uid: String) extends H2OMOJOModel(uid)
class H2OGLMMOJOModel(uid: String) extends H2OMOJOModel(uid)
class H2OXGBoostMOJOModel(uid: String) extends H2OMOJOModel(uid)
class H2ODeepLearningMOJOModel(uid: String) extends H2OMOJOModel(uid)
class H2OKMeansMOJOModel(uid: String) extends H2OMOJOModel(uid)
class H2OIsolationForestMOJOModel(uid: String) extends H2OMOJOModel(uid)
class H2OStackedEnsembleMOJOModel(uid: String) extends H2OMOJOModel(uid)
class H2OPCAMOJOModel(uid: String) extends H2OMOJOModel(uid)
class H2OGLRMMOJOModel(uid: String) extends H2OMOJOModel(uid)
class H2OWord2VecMOJOModel(uid: String) extends H2OMOJOModel(uid)
