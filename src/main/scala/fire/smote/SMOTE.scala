package fire.smote

import org.apache.spark.ml.feature.BucketedRandomProjectionLSH
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * Synthetic minority oversampling: fit finds the least frequent label and how many rows it lacks
 * to match the most frequent one; the model adds that many synthetic rows of it.
 */
class SMOTE extends Serializable {

  var featureCol: String = "features"
  var labelCol: String = "label"
  var bucketLength: Int = 100

  def setfeatureCol(value: String): this.type = { featureCol = value; this }

  def setlabelCol(value: String): this.type = { labelCol = value; this }

  def setbucketLength(value: Int): this.type = { bucketLength = value; this }

  def fit(df: DataFrame): SMOTEModel = {
    val counts = df.groupBy(col(labelCol)).count().collect()
    val minority = counts.minBy(_.getLong(1))
    val majority = counts.maxBy(_.getLong(1))
    new SMOTEModel(featureCol, labelCol, bucketLength, minority.get(0), majority.getLong(1) - minority.getLong(1))
  }
}

/**
 * Each synthetic row copies a minority row and sets its features to a random point on the line to
 * one of its k nearest minority neighbours, found by bucketed random projection LSH.
 */
class SMOTEModel(featureCol: String, labelCol: String, bucketLength: Int, minorityLabel: Any, missing: Long,
                 k: Int = 5) extends Serializable {

  def transform(df: DataFrame): DataFrame = {
    if (missing <= 0) return df
    val minorityDF = df.filter(col(labelCol) === lit(minorityLabel)).withColumn("smote_id", monotonically_increasing_id())
    val lsh = new BucketedRandomProjectionLSH().setBucketLength(bucketLength).setNumHashTables(3)
      .setInputCol(featureCol).setOutputCol("smote_hashes")
    val model = lsh.fit(minorityDF)
    val byDistance = Window.partitionBy(col("datasetA.smote_id")).orderBy(col("smote_dist"))
    val pairs = model.approxSimilarityJoin(minorityDF, minorityDF, Double.MaxValue, "smote_dist")
      .filter(col("datasetA.smote_id") =!= col("datasetB.smote_id"))
      .withColumn("smote_rank", row_number().over(byDistance))
      .filter(col("smote_rank") <= k)
    val numPairs = pairs.count()
    if (numPairs == 0) return df

    val perPair = ((missing + numPairs - 1) / numPairs).toInt
    val interpolate = udf((a: Vector, b: Vector, n: Int) => UniformDist.getSamples(n).map { u =>
      val x = a.toArray
      val y = b.toArray
      Vectors.dense(x.indices.map(i => x(i) + u * (y(i) - x(i))).toArray)
    })
    val synthetic = pairs
      .withColumn("smote_new", explode(interpolate(col("datasetA." + featureCol), col("datasetB." + featureCol), lit(perPair))))
      .select(col("datasetA.*"), col("smote_new"))
      .withColumn(featureCol, col("smote_new"))
      .select(df.columns.map(col): _*)
      .limit(missing.toInt)
    df.unionByName(synthetic)
  }
}
