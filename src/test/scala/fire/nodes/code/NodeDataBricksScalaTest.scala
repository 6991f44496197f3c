/*
 * Runs NodeDataBricksScala after an in-memory CSV reader and checks two things. The table named by
 * outTempTable becomes the node's output, and an empty outTempTable stops the run with a message.
 */
package fire.nodes.code

import fire.TestWorkflows
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.{ArrayList => JArrayList}

/** NodeDataBricksScala in a workflow: the node's own interpreter runs its Scala on the input frame. */
class NodeDataBricksScalaTest {

  /**
   * Ages 30, 41 and 25, so only Ann and Bob pass the age > 26 filter below.
   */
  private val people = Array("fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=id:int,name:string,age:int",
    "dataStr=1,Ann,30\n2,Bob,41\n3,Cid,25")

  private def run(fields: String*) =
    TestWorkflows.run(TestWorkflows.chain(people, "fire.nodes.code.NodeDataBricksScala" +: fields.toArray), new JArrayList[String]())

  @Test
  def runsTheCodeOnTheInputAndPassesOnItsTable(): Unit = {
    val df = run("code=inDF.where(\"age > 26\").selectExpr(\"upper(name) AS name\", \"age + 1 AS next\").createOrReplaceTempView(\"older\")",
      "outTempTable=older")
    // Ann gives ANN:31 (30 + 1) and Bob gives BOB:42; sorting makes the check independent of row
    // order.
    assertEquals(Seq("ANN:31", "BOB:42"), df.collect().map(r => r.getString(0) + ":" + r.getInt(1)).toSeq.sorted)

    val error = try {
      run("code=inDF.count()", "outTempTable=")
      "no failure"
    } catch {
      // Joins every message along the cause chain, so the check passes however deeply the failure
      // is wrapped.
      case e: Throwable => Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).map(String.valueOf(_)).mkString(" / ")
    }
    assertTrue(error.contains("outTempTable is empty. Pls add the name used in the code."), error)
  }
}
