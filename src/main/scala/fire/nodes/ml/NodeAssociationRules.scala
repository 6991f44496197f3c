package fire.nodes.ml

import fire.context.JobContext
import fire.workflowengine.Node
import org.apache.spark.mllib.fpm.AssociationRules
import org.apache.spark.mllib.fpm.FPGrowth
import org.apache.spark.mllib.fpm.FPGrowth.FreqItemset
import org.apache.spark.sql.functions._

import scala.beans.BeanProperty

/**
 * Identifies association rules among a set of items.
 */
class NodeAssociationRules extends Node with Serializable {

  @BeanProperty var transactionCol: String = "c1"
  @BeanProperty var minConfidence: Double = 0.8
  @BeanProperty var delimiter: Char = ' '

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    // frequent itemsets (in at least 30% of the transactions, FPGrowth's default) are mined from the transactions
    val freqItemsets =
      // Each row must hold a non-null string, or trim throws. The string is split on the single
      // delimiter character; empty tokens are kept, and a token repeated in one row counts once.
      new FPGrowth().run(dataFrame.select(col(transactionCol)).rdd.map(r => r.getString(0).trim().split(delimiter).distinct)).freqItemsets
    val ar = new AssociationRules().setMinConfidence(minConfidence)
    val results = ar.run(freqItemsets)

    // The rules are only printed to stdout. Nothing is passed to next nodes.
    results.collect().foreach { rule =>
      println("[" + rule.antecedent.mkString(",")
        + "=>"
        + rule.consequent.mkString(",") + "]," + rule.confidence)
    }
  }
}
