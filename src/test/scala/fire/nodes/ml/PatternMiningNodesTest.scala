package fire.nodes.ml

import java.io.ByteArrayOutputStream

import fire.TestWorkflows
import fire.nodes.ml.MlData._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Frequent itemsets and association rules over the baskets in the items column (bread milk, bread butter milk, ...). */
class PatternMiningNodesTest {

  @Test def fpGrowthOutputsTheRules(): Unit = {
    val out = new java.util.ArrayList[String]()
    val rules = TestWorkflows.run(TestWorkflows.chain(csv(),
      node("fire.nodes.ml.NodeNGramTransformer", "inputCol=items", "inputColStringArrCol=basket", "outputCol=pairs", "numberOfGrams=2"),
      node("fire.nodes.ml.NodeFPGrowth", "itemsCol=basket", "minSupport=0.3", "minConfidence=0.6", "outputType=associationRules")), out)
    // butter comes only with bread: confidence 1
    val butter = rules.filter("antecedent[0] = 'butter'").first()
    assertEquals("bread", butter.getList[String](1).get(0))
    assertEquals(1.0, butter.getAs[Double]("confidence"))
    assertEquals("4", summary(output(out, "model").getAsJsonObject("train_metrics"), "num_rules"))
  }

  @Test def associationRulesArePrinted(): Unit = {
    val printed = new ByteArrayOutputStream()
    Console.withOut(printed) {
      TestWorkflows.run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeAssociationRules", "transactionCol=items",
        "minConfidence=0.5", "delimiter= ")), new java.util.ArrayList[String]())
    }
    // butter comes only with bread (12 of 24 baskets)
    assertTrue(printed.toString.contains("[butter=>bread],1.0"), printed.toString)
  }
}
