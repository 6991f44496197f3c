package fire.nodes.etl

import fire.nodes.etl.EtlWorkflows._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Loop nodes: the nodes after them run once per loop value. */
class EtlLoopNodesTest {

  @Test
  def countLoopRunsTheNextNodesOncePerIndex(): Unit = {
    val r = run(people, etl("NodeCountLoop", "fromIdx=2", "toIdx=5"), etl("NodeLimit", "limit=1"))
    assertEquals(3, r.starts(3))
    assertEquals(1, r.rows.size)
  }

  @Test
  def distinctValuesLoopRunsTheNextNodesOncePerValueOnItsRows(): Unit = {
    val r = run(people, etl("NodeDistinctValuesLoop", """loopCols=["city"]"""),
      etl("NodeAddConstantColumn", """constantTypes=["ConstantString"]""", """outputCols=["loop"]""", """constantValues=["city ${loop_city}"]"""))
    assertEquals(3, r.starts(3))
    Seq("Oslo", "Paris", "Rome").foreach(city => assertTrue(r.outputs.exists(_.contains("key loop_city and value: " + city)), r.outputs.toString))
    // the last pass: Rome's rows, with the loop value the loop node set
    assertEquals(Seq(("Bob", "city Rome")), r.rows.map(x => (x.getAs[String]("name"), x.getAs[String]("loop"))))
  }
}
