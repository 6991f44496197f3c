/*
 * Tests the window ETL nodes on the people rows, each run as a two-node chain. byName keys the
 * wanted output column by the name column, which is unique in people, so each assertion lists one
 * value per person. The expected maps follow from per-city partitions ordered by id or score.
 */
package fire.nodes.etl

import fire.nodes.etl.EtlWorkflows._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Window nodes, each run in a workflow on the people input (cities Paris: Ann, Cid; Rome: Bob; Oslo: Dee). */
class EtlWindowNodesTest {

  private def byName(r: Result, c: String): Map[String, Any] = r.rows.map(x => x.getAs[String]("name") -> x.getAs[Any](c)).toMap

  @Test
  def windowRanking(): Unit = {
    val r = run(people, etl("NodeWindowRanking", "partitionByCols=city", "orderByCols=score", "windowFunction=RANK"))
    // Within Paris, score 1.234 ranks before 3.75; single-row cities rank 1.
    assertEquals(Map("Ann" -> 1, "Cid" -> 2, "Bob" -> 1, "Dee" -> 1), byName(r, "rank"))
  }

  @Test
  def multiWindowRanking(): Unit = {
    // The lists pair by position: function i uses partition i, order i and output column i.
    val r = run(people, etl("NodeMultiWindowRanking", """partitionByCols=["city","city"]""", """orderByCols=["id","id"]""",
      """windowFunctions=["ROW_NUMBER","PERCENT_RANK"]""", """outPutColumns=["rn","pr"]"""))
    assertEquals(Map("Ann" -> 1, "Cid" -> 2, "Bob" -> 1, "Dee" -> 1), byName(r, "rn"))
    // percent_rank is (rank-1)/(rows-1): Cid is (2-1)/(2-1)=1.0, and one-row partitions give 0.0.
    assertEquals(Map("Ann" -> 0.0, "Cid" -> 1.0, "Bob" -> 0.0, "Dee" -> 0.0), byName(r, "pr"))
  }

  @Test
  def windowAnalytics(): Unit = {
    // With no partition, lag runs over all rows by id; the first has no prior row, so it is null;
    // the output column is named after the function.
    val r = run(people, etl("NodeWindowAnalytics", "orderByCols=id", "windowFunction=lag", "window_offset=1", "analyticsCol=name"))
    assertEquals(Map("Ann" -> null, "Bob" -> "Ann", "Cid" -> "Bob", "Dee" -> "Cid"), byName(r, "lag"))
  }

  @Test
  def multiWindowAnalytics(): Unit = {
    val r = run(people, etl("NodeMultiWindowAnalytics", """partitionByCols=["city","city"]""", """orderByCols=["id","id"]""",
      """windowFunctions=["lead","first_value"]""", """analyticsCols=["name","name"]""", """outPutColumns=["next_name","first_name"]"""))
    assertEquals(Map("Ann" -> "Cid", "Cid" -> null, "Bob" -> null, "Dee" -> null), byName(r, "next_name"))
    assertEquals(Map("Ann" -> "Ann", "Cid" -> "Ann", "Bob" -> "Bob", "Dee" -> "Dee"), byName(r, "first_name"))
  }

  @Test
  def movingWindowFunctions(): Unit = {
    // Values show a frame of the row before, the row itself and the row after by id. Ann's mean is
    // (30+40)/2=35 and Bob's is (30+40+30)/3. Cid's range is 40-25=15.
    val r = run(people, etl("NodeMovingWindowFunctions", """functions=["avg","range"]""", """inputCols=["age","age"]""", "orderCol=id"))
    val mean = byName(r, "mean_age")
    assertEquals(35.0, mean("Ann").asInstanceOf[Double], 1e-9)
    assertEquals(100.0 / 3, mean("Bob").asInstanceOf[Double], 1e-9)
    assertEquals(27.5, mean("Dee").asInstanceOf[Double], 1e-9)
    assertEquals(Map("Ann" -> 10, "Bob" -> 10, "Cid" -> 15, "Dee" -> 5), byName(r, "range_age"))
  }

  @Test
  def windowFunctionsAdvanced(): Unit = {
    // sum(age) runs per city over the rows so far. lag falls back to 'none'. The post expression
    // doubles running, and score is dropped.
    val r = run(people, etl("NodeWindowFunctionsAdvanced", """partitionCols=["city"]""", """orderCols=["id"]""", """orderDirections=["asc"]""",
      """windowTargetColumns=["running","prev"]""", """windowExpressionsArr=["sum(age)","lag(name, 1, 'none')"]""",
      """postTargetColumn=["double_running"]""", """postTargetExpression=["running * 2"]""", """dropColumns=["score"]"""))
    assertFalse(r.columns.contains("score"))
    assertEquals(Map("Ann" -> 30L, "Cid" -> 60L, "Bob" -> 40L, "Dee" -> 25L), byName(r, "running"))
    assertEquals(Map("Ann" -> "none", "Cid" -> "Ann", "Bob" -> "none", "Dee" -> "none"), byName(r, "prev"))
    assertEquals(120L, byName(r, "double_running")("Cid"))
    // expressions built on an aggregate, one of them on a target set by an earlier expression
    val e = run(people, etl("NodeWindowFunctionsAdvanced", """partitionCols=["city"]""", """orderCols=["id"]""", """orderDirections=["asc"]""",
      """windowTargetColumns=["total","plus","spread"]""", """windowExpressionsArr=["sum(age)","sum(age) + 1","max(total) - min(total)"]"""))
    // Later expressions can use earlier targets: spread is max-min of total over the running
    // frame, so Cid's is 60-30=30 and single rows give 0.
    assertEquals(Map("Ann" -> 31L, "Cid" -> 61L, "Bob" -> 41L, "Dee" -> 26L), byName(e, "plus"))
    assertEquals(Map("Ann" -> 0L, "Cid" -> 30L, "Bob" -> 0L, "Dee" -> 0L), byName(e, "spread"))
  }
}
