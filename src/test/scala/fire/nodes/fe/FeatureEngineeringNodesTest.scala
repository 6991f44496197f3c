/*
 * Tests feature-engineering and feature-selection nodes on the labelled set from MlData. Each run
 * chains csv() into the node and returns the last frame with the outputs sent. The asserted values
 * pin down individual rows by id or user. One test also checks that the node's declared output
 * schema matches the columns of a real run.
 */
package fire.nodes.fe

import fire.TestWorkflows
import fire.nodes.ml.MlData._
import fire.workflowengine.FireSchema
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Transaction features on the labelled set read as transactions: user u0..u3 (i % 4), amount y, time ts; and the
 * feature-selection nodes (fire.nodes.featureselection), which keep the best-scoring feature columns.
 */
class FeatureEngineeringNodesTest {

  /**
   * Returns the frame together with the list of output JSON messages the run filled.
   */
  private def run(nodes: Array[String]*): (org.apache.spark.sql.DataFrame, java.util.ArrayList[String]) = {
    val out = new java.util.ArrayList[String]()
    (TestWorkflows.run(TestWorkflows.chain(nodes: _*), out), out)
  }

  @Test def timeSeriesFeatures(): Unit = {
    val (df, out) = run(csv(), node("fire.nodes.fe.NodeTimeSeriesFeatures", "userCol=user", "dateCol=ts", "amountCol=y",
      "enable_days_since_last_transaction=true", "enable_transaction_hour=true", "enable_season=true"))
    // u0 buys on Jan 1 (id 1), Jan 5 (id 17), Jan 9 (id 5)
    val r17 = df.filter("id = 17").first()
    // From the dates in the comment above: Jan 5 minus Jan 1 is 4 days.
    assertEquals(4L, r17.getAs[Number]("days_since_last_transaction").longValue())
    assertEquals(8L, r17.getAs[Number]("transaction_hour").longValue())
    assertEquals("winter", r17.getAs[String]("season"))
    // The user's first purchase has no earlier one, so its gap is null.
    assertTrue(df.filter("id = 1").first().isNullAt(df.columns.indexOf("days_since_last_transaction")))
    assertEquals("Time Series Features", output(out, "model").get("algorithm").getAsString)
  }

  @Test def timeSeriesFeaturesKeepTheUsersHourAndMonth(): Unit = {
    // The hour and month columns are added first. The node keeps their values (23, 7) and still
    // derives the bin and season from ts.
    val (df, _) = run(csv(), node("fire.nodes.etl.NodeAddConstantColumn", "constantTypes=[\"ConstantInt\",\"ConstantInt\"]",
      "outputCols=[\"hour\",\"month\"]", "constantValues=[\"23\",\"7\"]"),
      node("fire.nodes.fe.NodeTimeSeriesFeatures", "userCol=user", "dateCol=ts", "enable_time_of_day_bin=true", "enable_season=true"))
    val r17 = df.filter("id = 17").first()
    assertEquals(23, r17.getAs[Int]("hour"))
    assertEquals(7, r17.getAs[Int]("month"))
    assertEquals("morning", r17.getAs[String]("time_of_day_bin"))
    assertEquals("winter", r17.getAs[String]("season"))
  }

  @Test def timeSeriesFeaturesDeclareTheColumnsTheyPassOn(): Unit = {
    val (df, _) = run(csv(), node("fire.nodes.fe.NodeTimeSeriesFeatures", "userCol=user", "dateCol=ts",
      "enable_transaction_hour=true", "enable_season=true"))
    val n = new NodeTimeSeriesFeatures()
    n.setUserCol("user")
    n.setDateCol("ts")
    n.setEnable_transaction_hour(true)
    n.setEnable_season(true)
    // The schema is taken from a run of csv() alone, the same input the node saw, so the declared
    // columns must match df's in order.
    val declared = n.getOutputSchema(null, new FireSchema(run(csv())._1.schema))
    assertEquals(df.columns.toSeq, declared.colNames.toSeq)
  }

  @Test def rfmFeatures(): Unit = {
    val (df, _) = run(csv(), node("fire.nodes.fe.NodeRFMFeatures", "groupByCols=[\"user\"]", "frequency=true",
      "recency=true", "recencyDateCol=ts", "valueOfPurchase=true", "sumCols=[\"y\"]"))
    assertEquals(4, df.count())
    val u1 = df.filter("user = 'u1'").first()
    // u1 has 6 purchases and holds the latest date overall, so its recency is 0 days.
    assertEquals(6L, u1.getAs[Number]("frequency").longValue())
    // u1 holds the latest purchase of all
    assertEquals(0L, u1.getAs[Number]("recency_days").longValue())
    assertEquals(86.34, u1.getAs[Double]("sum_y"), 1e-9)
  }

  @Test def movingAverageFeatures(): Unit = {
    val (df, _) = run(csv(), node("fire.nodes.fe.NodeMovingAverageFeatures", "dateCol=ts", "userCol=user", "amountCol=y",
      "enable_global_daily_avg_amount=true", "global_daily_avg_amount_window=7"))
    // Jan 1 has ids 1 (3.96) and 15 (7.36)... and is the first day: its daily average is that day's mean
    val first = df.filter("id = 1").first().getAs[Double]("daily_avg_amount_7d")
    assertEquals(first, df.filter("id = 15").first().getAs[Double]("daily_avg_amount_7d"))
  }

  @Test def featureSelectionKeepsTheBestFeatures(): Unit = {
    // Only the top feature is kept, along with the target; row 0 of the output table is its
    // header, so row 1 names the winner.
    val (byCorrelation, out) = run(csv(), node("fire.nodes.featureselection.FeatureSelectionWithCorrelation",
      "featureCols=[\"x1\",\"x2\",\"id\"]", "targetCol=y", "numfeatures=1"))
    assertArrayEquals(Array[AnyRef]("x1", "y"), byCorrelation.columns.asInstanceOf[Array[AnyRef]])
    assertEquals("x1", table(out, "Correlation between target column y and feature column")(1)(0))
    val (byImportance, out2) = run(csv(), node("fire.nodes.featureselection.NodeFeatureSelectionWithImportance",
      "featureCols=[\"x1\",\"x2\",\"id\"]", "targetCol=label", "mlType=Classification", "numfeatures=1"))
    assertArrayEquals(Array[AnyRef]("x1", "label"), byImportance.columns.asInstanceOf[Array[AnyRef]])
    assertEquals("x1", table(out2, "Feature Importance")(1)(0))
  }
}
