/*
 * Tests single-input ETL nodes that filter, reshape, generate or aggregate rows. Each test runs a
 * chain from EtlWorkflows, usually people followed by the node, and checks the last frame's
 * columns and values. Some tests also check the JSON outputs the node sent, or the failure text
 * via failure and contains. The timeSeriesData test reads files it writes to a JUnit temp folder.
 */
package fire.nodes.etl

import fire.nodes.etl.EtlWorkflows._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.file.{Files, Path}

/** Nodes that filter, reshape, generate or aggregate rows, each run in a workflow. */
class EtlRowNodesTest {

  /**
   * The text doubles as the assertion message, so a miss shows the whole failure.
   */
  private def contains(text: String, part: String): Unit = assertTrue(text.contains(part), text)

  @Test
  def limit(): Unit = assertEquals(Seq(1, 2), run(people, etl("NodeLimit", "limit=2")).col("id"))

  @Test
  def dropDuplicateRows(): Unit = {
    // Rows 1 and 3 share Paris,30, so one of them is dropped, leaving three pairs.
    val r = run(people, etl("NodeDropDuplicateRows", """colNames=["city","age"]"""))
    assertEquals(Seq(("Oslo", 25), ("Paris", 30), ("Rome", 40)), r.rows.map(x => (x.getAs[String]("city"), x.getAs[Int]("age"))).sorted)
  }

  @Test
  def distinctValues(): Unit = {
    val r = run(people, etl("NodeDistinctValues", """distinctCols=["city"]"""))
    assertEquals(Seq("city"), r.columns)
    assertEquals(Seq("Oslo", "Paris", "Rome"), r.col("city").map(_.toString).sorted)
  }

  @Test
  def rowFilterByIndex(): Unit = {
    // Indexes are zero-based and the range and list combine: 1-2 plus 0 keeps positions 0..2,
    // which are ids 1, 2 and 3.
    assertEquals(Seq(1, 2, 3), run(people, etl("NodeRowFilterByIndex", "indexesRange=1-2", "indexes=0")).col("id"))
    contains(failure(people, etl("NodeRowFilterByIndex", "indexes=1-2")), "range is specified in indexes field")
    contains(failure(people, etl("NodeRowFilterByIndex")), "Both indexesRange & indexes fields are empty")
  }

  @Test
  def generateRows(): Unit = {
    // Without input, RowCount counts from 1 while the condition holds, giving 1, 2, 3.
    assertEquals(Seq(1, 2, 3), run(etl("NodeGenerateRows", "expressionCond=RowCount <= 3")).col("RowCount"))
    // Each input row generates its own sequence: k runs 1..n, so n=2 gives 2 rows and n=3 gives 3,
    // 5 rows in all.
    val perRow = run(csv("n:int", "2", "3"), etl("NodeGenerateRows", "createFieldName=k", "expressionInit=1",
      "expressionCond=k <= n", "expressionLoop=k + 1"))
    assertEquals(Seq((2, 1), (2, 2), (3, 1), (3, 2), (3, 3)),
      perRow.rows.map(r => (r.getAs[Int]("n"), r.getAs[Int]("k"))).sorted)
  }

  @Test
  def transposeColumns(): Unit = {
    // Each key row becomes one row per data column, 4×2=8; Value is a double, so age 30 reads as
    // 30.0.
    val r = run(people, etl("NodeTransposeColumns", """keyCols=["id"]""", """dataCols=["age","score"]"""))
    assertEquals(Seq("id", "Name", "Value"), r.columns)
    assertEquals(Seq((1, "age", 30.0), (1, "score", 1.234)), r.rows.take(2).map(x => (x.getAs[Int]("id"), x.getAs[String]("Name"), x.getAs[Double]("Value"))))
    assertEquals(8, r.rows.size)
    contains(failure(people, etl("NodeTransposeColumns", """keyCols=["nope"]""", """dataCols=["nope2"]""")),
      "No columns selected after processing")
  }

  @Test
  def timeSeriesData(@TempDir dir: Path): Unit = {
    // The header holds the key name then time points; the unparsable "x" turns into 0.0 in A's
    // series.
    val file = Files.write(dir.resolve("ts.csv"), "key,1,2\nA,1.5,x\nB,2,3\n".getBytes("UTF-8"))
    val r = run(etl("NodeTimeSeriesData", "path=" + file.toUri, "key=key"))
    assertEquals(Seq("key", "ts"), r.columns)
    assertEquals(Seq(("A", Seq(1.5, 0.0)), ("B", Seq(2.0, 3.0))), r.rows.map(x => (x.getString(0), x.getSeq[Double](1))))
    val piped = Files.write(dir.resolve("ts2.csv"), "key|1|2\nA|1.5|x\nB|2|3\n".getBytes("UTF-8"))
    val p = run(etl("NodeTimeSeriesData", "path=" + piped.toUri, "key=key", "separator=|"))
    assertEquals(Seq(("A", Seq(1.5, 0.0)), ("B", Seq(2.0, 3.0))), p.rows.map(x => (x.getString(0), x.getSeq[Double](1))))
  }

  @Test
  def sqlWithUdf(): Unit = {
    // The node exposes its input to SQL as fire_temp_table2.
    val r = run(people, etl("NodeSQLWithUdf", "sql=select city, count(*) as n from fire_temp_table2 group by city order by city"))
    assertEquals(Seq(("Oslo", 1L), ("Paris", 2L), ("Rome", 1L)), r.rows.map(x => (x.getString(0), x.getLong(1))))
  }

  @Test
  def groupBy(): Unit = {
    // Every age exceeds 20, so the where clause keeps all rows; having count > 1 then keeps only
    // Paris: avg age 30, 2 distinct ids.
    val r = run(people, etl("NodeGroupBy", """groupingCols=["city"]""", """aggregateCols=["age","id"]""",
      """aggregateOperations=["avg","count_distinct"]""", "whereClause=age > 20", "havingClause=count(*) > 1"))
    assertEquals(Seq("city", "avg_age", "count_distinct_id"), r.columns)
    assertEquals(Seq(("Paris", 30.0, 2L)), r.rows.map(x => (x.getString(0), x.getDouble(1), x.getLong(2))))
  }

  @Test
  def cube(): Unit = {
    // The sums are 30+30=60 for Paris, 40, 25, and a null-city total row of 125.
    val r = run(people, etl("NodeCube", """cubeCols=["city"]""", """aggregateCols=["age"]""", """aggregateOperations=["sum"]"""))
    val sums = r.rows.map(x => Option(x.getString(0)) -> x.getLong(1)).toMap
    assertEquals(Map(Some("Paris") -> 60L, Some("Rome") -> 40L, Some("Oslo") -> 25L, None -> 125L), sums)
  }

  @Test
  def rollup(): Unit = {
    // Rollup on (city, age) yields 3 city-age rows, 3 city subtotals and 1 grand total, which is
    // 7; the total has the max score, 4.0.
    val r = run(people, etl("NodeRollup", """rollupCols=["city","age"]""", """aggregateCols=["score"]""", """aggregateOperations=["max"]"""))
    assertEquals(Seq("city", "age", "max_score"), r.columns)
    assertEquals(7, r.rows.size)
    assertEquals(4.0, r.rows.find(x => x.isNullAt(0)).get.getDouble(2))
  }

  @Test
  def pivotBy(): Unit = {
    // Only the listed pivot values become columns, so Oslo's score is not shown. Age 30 sums Paris
    // 1.234+3.75=4.984, and age 40 has only Rome 2.5.
    val r = run(people, etl("NodePivotBy", """groupingCols=["age"]""", "pivotCol=city", "uniqueValues=Paris,Rome",
      """aggregateCols=["score"]""", """aggregateOperations=["sum"]"""))
    assertEquals(Seq("age", "Paris", "Rome"), r.columns)
    val byAge = r.rows.map(x => x.getInt(0) -> (Option(x.get(1)), Option(x.get(2)))).toMap
    assertEquals(4.984, byAge(30)._1.get.asInstanceOf[Double], 1e-9)
    assertEquals((None, Some(2.5)), byAge(40))
  }

  @Test
  def countRecords(): Unit = {
    val r = run(people, etl("NodeCountRecords", """countOption=["TOTAL_RECORDS","DISTINCT_RECORDS"]""", """selectColumnsToCount=["city"]"""))
    assertEquals(Seq(("total_records", "ALL", 4.0), ("distinct_count", "city", 3.0)), r.rows.map(x => (x.getString(0), x.getString(1), x.getDouble(2))))
    assertTrue(r.outputs.exists(_.contains("CountRecordsSummary")))
    contains(failure(people, etl("NodeCountRecords", """countOption=["SUM_VALUES"]""", """selectColumnsToCount=["nope"]""")),
      "No valid columns found")
  }

  @Test
  def nullValuesInColumn(): Unit = {
    // Empty CSV fields load as null; each column has 1 null in 3 rows, which is 33.333 percent,
    // and the values are emitted as strings.
    val r = run(csv("a:int,b:int", "1,1", ",2", "3,"), etl("NodeNullValuesInColumn", """inputCols=["a","b"]"""))
    assertEquals(Seq(Seq("a", "1", "33.333"), Seq("b", "1", "33.333")), r.rows.map(_.toSeq))
    assertTrue(r.outputs.exists(o => o.contains("NullValuesInColumn") && o.contains("[\"a\",\"1\",\"33.333\"]")), r.outputs.toString)
  }

  @Test
  def roc(): Unit = {
    // Labels mark 0.9 and 0.8 as positives. At threshold 0.5 the scores 0.9, 0.8 and 0.6 count as
    // positive: TPR 2/2, FPR 1/2. At 0.9 only 0.9 counts, so scores equal to the threshold count.
    val r = run(csv("p:double,label:double", "0.9,1", "0.8,1", "0.3,0", "0.6,0"), etl("NodeROC", "probabilityCol=p", "labelCol=label"))
    val table = r.outputs.find(_.contains("\"ROC\"")).get
    // threshold, true positive rate (positives found), false positive rate (negatives taken as positive)
    Seq("""["0.5","1.0","0.5"]""", """["0.7","1.0","0.0"]""", """["0.9","0.5","0.0"]""").foreach(row => contains(table, row))
    // Integer columns are accepted. At 0.5 the p=1 rows are predicted positive: one of two
    // positives and one of two negatives, so 0.5 and 0.5.
    val ints = run(csv("p:int,label:int", "1,1", "0,1", "0,0", "1,0"), etl("NodeROC", "probabilityCol=p", "labelCol=label"))
    contains(ints.outputs.find(_.contains("\"ROC\"")).get, """["0.5","0.5","0.5"]""")
    // no negatives: the false positive rate is 0.0, not NaN
    val positives = run(csv("p:double,label:double", "0.9,1", "0.2,1"), etl("NodeROC", "probabilityCol=p", "labelCol=label"))
    contains(positives.outputs.find(_.contains("\"ROC\"")).get, """["0.5","0.5","0.0"]""")
  }
}
