package fire.nodes.ml

import fire.context.JobContext
import fire.workflowengine.Node

/**
  * Representation of an outLDA node, which captures the output of the LDA computation
  *
  */

class OutLDA {

  /**
   * Flattens the LDA output into a two-column string table and hands it to outLdaModel.
   */
  def outworkflow(n: Node, jobContext: JobContext, numTopics: Int, topicIndices: org.apache.spark.sql.DataFrame, maxTermsPerTopic: Int, vocabArray: Array[String]): Unit = {
    val sqlContext = jobContext.sqlctx
    import sqlContext.implicits._

    // Each term index must be below vocabArray.length. Zip pairs terms with weights by position
    // and stops at the shorter list.
    val topics = topicIndices.select($"termIndices", $"termWeights").rdd.map((r) => (r.getAs[Seq[Int]](0), r.getAs[Seq[Double]](1))).
      map { case (terms, termWeights) => terms.zip(termWeights).map { case (term, weight) => (vocabArray(term), weight) } }
    val rows = maxTermsPerTopic
    val cols = 2
    // For 2 topics with 3 terms each this allocates 2*3+2 = 8 rows, matching the layout 2*(1+3) = 8;
    // unused rows stay null.
    val arr: Array[Array[String]] = Array.ofDim(rows * numTopics + numTopics, cols)
    var x = 0
    val y = 0
    // Each topic is a ("TOPIC", index) header row followed by one (term, weight) row per term.
    topics.zipWithIndex.collect().foreach {
      case (topic, i) =>
        arr(x)(y) = "TOPIC"
        arr(x)(y + 1) = i.toString
        println(arr(x)(y))
        println(arr(x)(y + 1))
        x += 1
        topic.foreach {
          case (term, weight) =>
            arr(x)(y) = term.toString
            arr(x)(y + 1) = weight.toString
            println(arr(x)(y))
            println(arr(x)(y + 1))
            x += 1
        }
        println()

    }
    jobContext.workflowctx.outLdaModel(n, arr)
  }
}
