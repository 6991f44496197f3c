/*
 * Finds approximately similar row pairs across the node's two inputs with Spark locality-sensitive
 * hashing: a MinHash or bucketed random projection model is fitted on the first input, both inputs
 * are hashed with it and cached, and an approximate similarity join keeps pairs closer than
 * similarityJoinThreshold. The output holds each side's key and the distance, and an lSHType
 * matching neither branch sends nothing downstream.
 */
package fire.nodes.ml

import fire.context.JobContext
import fire.nodes.etl.NodeJoinAndUnion

import scala.beans.BeanProperty
import org.apache.spark.sql.functions._

class NodeLSH() extends NodeJoinAndUnion with Serializable{

  @BeanProperty var lSHType: LSHType = LSHType.MinHashLSH
  @BeanProperty var numHashTables: Int = 3
  @BeanProperty var inputCol: String = ""
  @BeanProperty var outputCol: String = ""

  /**
   * Distance cut-off for the join: Jaccard distance under MinHash, Euclidean distance under
   * bucketed random projection.
   */
  @BeanProperty var similarityJoinThreshold: Double = 0.6
  /**
   * Must exist in both inputs; with the default id the output columns are datasetAid, datasetBid
   * and distCol.
   */
  @BeanProperty var keyName: String = "id"

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    jobContext.session.implicits

    if(lSHType == LSHType.MinHashLSH) {
      import org.apache.spark.ml.feature.MinHashLSH

      val mh = new MinHashLSH()
        .setNumHashTables(numHashTables)
        .setInputCol(inputCol)
        .setOutputCol(outputCol)

      val model = mh.fit(dataFrame)

      // Feature Transformation
      val transformedA = model.transform(dataFrame).cache()
      val transformedB = model.transform(dataFrame1).cache()

      val keycolA ="datasetA" + keyName
      val keycolB ="datasetB" + keyName
      // Perform approximate similarity join on the transformed datasets.
      val result =model.approxSimilarityJoin(transformedA, transformedB, similarityJoinThreshold)
        .select(col("datasetA." + keyName).as(keycolA), col("datasetB." + keyName).as(keycolB), col("distCol"))
      passDataFrameToNextNodesAndExecute(jobContext, result);
    }

    if(lSHType == LSHType.BucketedRandomProjectionLSH) {
      import org.apache.spark.ml.feature.BucketedRandomProjectionLSH

      // Bucket length is fixed at 2.0 and sets how coarsely projected vectors fall into buckets.
      val brp = new BucketedRandomProjectionLSH()
        .setBucketLength(2.0)
        .setNumHashTables(numHashTables)
        .setInputCol(inputCol)
        .setOutputCol(outputCol)
      val model = brp.fit(dataFrame)

      // Feature Transformation
      val transformedA = model.transform(dataFrame).cache()
      val transformedB = model.transform(dataFrame1).cache()

      val keycolA ="datasetA" + keyName
      val keycolB ="datasetB" + keyName

      val result =model.approxSimilarityJoin(transformedA, transformedB, similarityJoinThreshold)
        .select(col("datasetA." + keyName).as(keycolA), col("datasetB." + keyName).as(keycolB), col("distCol"))

      passDataFrameToNextNodesAndExecute(jobContext, result);
    }
  }

}
