package fire.nodes.ml

import fire.TestWorkflows
import fire.nodes.ml.MlData._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** XGBoost4J-Spark nodes trained in a workflow on the labelled set (one worker, as local Spark has one slot). */
class XGBoostNodesTest {

  @Test def classifierSeparatesTheLabels(): Unit = {
    val out = new java.util.ArrayList[String]()
    TestWorkflows.run(TestWorkflows.chain(csv(), features("label"), node("fire.nodes.ml.NodeXGBoostClassifier",
      "labelCol=label_d", "featuresCol=features", "numRound=5", "numWorkers=1", "objective=binary:logistic")), out)
    assertEquals(1.0, cell(out, "Training Metrics", "Accuracy"))
    assertEquals(1.0, cell(out, "Training Metrics", "AreaUnderROC"))
    assertEquals("XGBoostClassifier", output(out, "model").get("algorithm").getAsString)
  }

  /** label depends on x1 only, listed second: its gain is keyed f1 and must be reported under x1 */
  @Test def importanceNamesTheFeatureThatMatters(): Unit = {
    val out = new java.util.ArrayList[String]()
    TestWorkflows.run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeRFormula", "formula=label ~ x2 + x1",
      "featuresCol=features", "labelCol=label_d"), node("fire.nodes.ml.NodeXGBoostClassifier",
      "labelCol=label_d", "featuresCol=features", "numRound=5", "numWorkers=1", "objective=binary:logistic")), out)
    assertEquals("x1", output(out, "model").get("features_importance").getAsString.split(",")(0).trim)
  }

  @Test def regressorFitsTheLine(): Unit = {
    val out = new java.util.ArrayList[String]()
    TestWorkflows.run(TestWorkflows.chain(csv(), features("y"), node("fire.nodes.ml.NodeXGBoostRegressor",
      "labelCol=label_d", "featuresCol=features", "numRound=20", "numWorkers=1", "objective=reg:squarederror")), out)
    assertTrue(cell(out, "Training Metrics", "R2") > 0.9)
    assertEquals("XGBoostRegressor", output(out, "model").get("algorithm").getAsString)
  }
}
