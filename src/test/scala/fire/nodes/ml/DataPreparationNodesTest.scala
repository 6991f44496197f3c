package fire.nodes.ml

import fire.TestWorkflows
import fire.nodes.ml.MlData._
import org.apache.spark.ml.linalg.Vector
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The Scala nodes that prepare or describe data: outliers, medians, oversampling, crosstab, survival regression, stubs. */
class DataPreparationNodesTest {

  private def run(nodes: Array[String]*): (org.apache.spark.sql.DataFrame, java.util.ArrayList[String]) = {
    val out = new java.util.ArrayList[String]()
    (TestWorkflows.run(TestWorkflows.chain(nodes: _*), out), out)
  }

  /** A narrow quantile band makes the extremes of x1 outliers. */
  @Test def outlierFlags(): Unit = {
    val (one, _) = run(csv(), node("fire.nodes.ml.NodeFlagOutlier", "inputCol=x1", "lowerQuantile=0.45", "upperQuantile=0.55"))
    // q = 6 and 7, iqr 1: below 4.5 or above 8.5
    assertEquals(16, one.filter("is_x1_outlier = 'YES'").count())
    val (many, out) = run(csv(), node("fire.nodes.ml.NodeMultiFlagOutliers", "inputCols=[\"x1\",\"y\"]",
      "lowerQuantiles=[\"0.45\",\"0.25\"]", "upperQuantiles=[\"0.55\",\"0.75\"]"))
    assertEquals(16, many.filter("is_x1_outlier = 'YES'").count())
    assertEquals(0, many.filter("is_y_outlier = 'YES'").count())
    assertTrue(out.toString.contains("Column Name is x1, Number of Rows: 24, Number of Outlier Rows: 16."), out.toString)
  }

  @Test def missingValuesBecomeTheMedian(): Unit = {
    val (df, _) = run(csv(), node("fire.nodes.ml.NodeReplaceMissingValueWithMedian", "colNames=[\"z\"]"))
    assertEquals(0, df.filter("z is null").count())
    assertEquals(1.0, df.filter("id = 6").first().getAs[Double]("z"))
  }

  /** Only the 4 rows with a blank z are kept: z has no median and stays null. */
  @Test def anAllNullColumnStaysNull(): Unit = {
    val (df, _) = run(csv(), node("fire.nodes.etl.NodeRowFilter", "conditionExpr=z is null"),
      node("fire.nodes.ml.NodeReplaceMissingValueWithMedian", "colNames=[\"z\"]"))
    assertEquals(4, df.filter("z is null").count())
  }

  /** Label 1 keeps only x1 in 11..12 (4 rows against 12): SMOTE adds 8 rows between them. */
  @Test def smoteBalancesTheLabels(): Unit = {
    val (df, _) = run(csv(), node("fire.nodes.etl.NodeRowFilter", "conditionExpr=label = 0 OR x1 > 10"), features("label"),
      node("fire.nodes.ml.NodeSMOTE", "featureCol=features", "labelCol=label", "bucketLength=100"))
    assertEquals(12, df.filter("label = 1").count())
    assertEquals(12, df.filter("label = 0").count())
    df.filter("label = 1").collect().foreach { r =>
      val x1 = r.getAs[Vector]("features")(0)
      assertTrue(x1 >= 11 && x1 <= 12, r.toString)
    }
  }

  @Test def crosstabCountsPairs(): Unit = {
    val (_, out) = run(csv(), node("fire.nodes.ml.NodeCrosstab", "firstColumn=cat", "secondColumn=label"))
    val crosstab = table(out, "CrossTab")
    assertArrayEquals(Array[AnyRef]("d", "0", "6"), crosstab.find(_(0) == "d").get.asInstanceOf[Array[AnyRef]])
    assertArrayEquals(Array[AnyRef]("c", "4", "6"), crosstab.find(_(0) == "c").get.asInstanceOf[Array[AnyRef]])
  }

  @Test def aftSurvivalRegression(): Unit = {
    val (_, out) = run(csv(), features("y"), node("fire.nodes.ml.NodeAFTSurvivalRegression", "labelCol=label_d",
      "featuresCol=features", "censorCol=label", "maxIter=20", "quantileProbabilities=0.1,0.5,0.9"))
    val model = output(out, "model")
    assertEquals("Spark AFTSurvivalRegression", model.get("algorithm").getAsString)
    assertNotNull(table(out, "Training Metrics"))
  }

  /** NodeARIMA and NodeARIMATest declare nothing and pass the frame on; NodePL fits its (empty) stages and passes the model and frame on. */
  @Test def stubNodes(): Unit = {
    val (df, _) = run(csv(), node("fire.nodes.ml.NodeARIMA"), node("fire.nodes.ml.NodeARIMATest"))
    assertEquals(24, df.count())
    val next = runAndGet(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodePL"), node("fire.nodes.ml.NodeSummaryStatistics")),
      new java.util.ArrayList[String](), 3)
    assertTrue(next.getMLModel.isInstanceOf[org.apache.spark.ml.PipelineModel])
    assertEquals(24, next.dataFrame.count())
  }
}
