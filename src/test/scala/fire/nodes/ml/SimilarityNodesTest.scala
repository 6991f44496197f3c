package fire.nodes.ml

import fire.TestWorkflows
import fire.nodes.ml.MlData._
import org.apache.spark.ml.linalg.Vector
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Hashing and string-similarity nodes on the labelled set's features and text. */
class SimilarityNodesTest {

  private val words = node("fire.nodes.ml.NodeNGramTransformer", "inputCol=text", "inputColStringArrCol=words",
    "outputCol=bigrams", "numberOfGrams=2")
  private val counts = node("fire.nodes.ml.NodeCountVectorizer", "inputCol=words", "outputCol=tf", "vocabularySize=20",
    "minDf=1", "maxDF=100", "minTF=1")

  @Test def hashingNodesAddHashes(): Unit = {
    val brp = TestWorkflows.run(TestWorkflows.chain(csv(), features("label"), node("fire.nodes.ml.NodeBucketedRandomProjectionLSH",
      "inputColumn=features", "outputColumn=hashes", "bucketLength=2.0", "numHashTables=2")), new java.util.ArrayList[String]())
    assertEquals(2, brp.first().getList[Vector](brp.first().fieldIndex("hashes")).size())
    val minHash = TestWorkflows.run(TestWorkflows.chain(csv(), words, counts, node("fire.nodes.ml.NodeMinHashLSH",
      "inputColumn=tf", "outputColumn=hashes", "numHashTables=3")), new java.util.ArrayList[String]())
    // rows 1 and 5 hold the same text, so the same hashes
    val h = minHash.filter("id in (1, 5)").select("hashes").collect().map(_.get(0))
    assertEquals(h(0), h(1))
  }

  /** Two inputs joined on MinHash distance: identical texts are at distance 0, apple texts never meet car texts. */
  @Test def lshJoinsTheTwoInputs(): Unit = {
    val pairs = TestWorkflows.run(TestWorkflows.graph(Array(csv(), words, counts, csv(), words, counts,
      node("fire.nodes.ml.NodeLSH", "lSHType=MinHashLSH", "inputCol=tf", "outputCol=hashes", "numHashTables=5",
        "similarityJoinThreshold=0.3", "keyName=id")), "1>2", "2>3", "3>7:a", "4>5", "5>6", "6>7:b"),
      new java.util.ArrayList[String]())
    assertArrayEquals(Array[AnyRef]("datasetAid", "datasetBid", "distCol"), pairs.columns.asInstanceOf[Array[AnyRef]])
    assertTrue(pairs.filter("datasetAid = 1 and datasetBid = 5 and distCol = 0").count() == 1)
    assertEquals(0, pairs.filter("(datasetAid <= 6 or (datasetAid between 13 and 18)) <> (datasetBid <= 6 or (datasetBid between 13 and 18))").count())
  }

  @Test def dedupScoresColumnPairs(): Unit = {
    val df = TestWorkflows.run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeDedup",
      "lhsCols=[\"text\",\"cat\",\"user\",\"text\",\"user\"]", "rhsCols=[\"text\",\"color\",\"cat\",\"items\",\"cat\"]",
      "matchingAlgorithms=[\"jarowinkler\",\"fullmatch\",\"levenshtein\",\"jaccard\",\"longestcommonsubsequence\"]",
      "matchingWeights=[\"0.5\",\"0.5\",\"0\",\"0\",\"0\"]", "outputCols=[\"jw\",\"full\",\"lev\",\"jac\",\"lcs\"]", "confidenceScore=score")),
      new java.util.ArrayList[String]())
    val row = df.filter("id = 1").first()
    assertEquals(1.0, row.getAs[Double]("jw"))
    assertEquals(0.0, row.getAs[Double]("full"))
    // "u0" against "a": nothing in common
    assertEquals(0.0, row.getAs[Double]("lev"))
    // no shared 3-character shingle: Jaccard similarity 0
    assertEquals(0.0, row.getAs[Double]("jac"))
    // "u0" against "a": no common subsequence, LCS similarity 0
    assertEquals(0.0, row.getAs[Double]("lcs"))
    assertEquals(0.5, row.getAs[Double]("score"))

    // built in code, with no weights: each algorithm has an equal share
    val wf = TestWorkflows.workflow(TestWorkflows.chain(csv()))
    wf.addLink(wf.getNode(1), new NodeDedup(2, "dedup", Array("text", "cat"), Array("text", "color"),
      Array("jarowinkler", "fullmatch"), Array("jw", "full")), 1)
    val jc = TestWorkflows.jobContext(new java.util.ArrayList[String]())
    wf.execute(jc)
    assertEquals(0.5, jc.latestDataframe.filter("id = 1").first().getAs[Double]("confidenceScore"))
  }
}
