/*
 * Runs each data quality check node over the five-row people table and checks three kinds of
 * result. These are the per-row DataqualityStatus and DataqualityReason columns, the
 * total/good/bad counts the check records in the job context, and the HTML report and JSON outputs
 * posted by the alert node. run() executes the chained workflow with a job context that collects
 * outputs and parses each one as JSON. Row checks record their summary under the class name plus
 * the node's id in the chain; people is node 1, so the first check is -2. Dataset-level checks use
 * a fixed key.
 */
package fire.nodes.quality

import com.google.gson.{JsonObject, JsonParser}
import fire.TestWorkflows
import fire.context.JobContext
import org.apache.spark.sql.{Dataset, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.{ArrayList => JArrayList}
import scala.collection.JavaConverters._

/**
 * The data quality checks of fire.nodes.quality, each run in a workflow on a five-row table and followed by
 * NodeDataQualityCheckAndAlert, which posts the counts of the checks that ran before it.
 */
class QualityNodesTest {

  /** id 3 twice; row 3 has an empty name and code "ab1"; Bob is -4 years old with score 0; Eve's score is an outlier. */
  private val people = Array("fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv",
    "fieldDefsStr=id:int,name:string,age:int,score:double,code:string",
    "dataStr=" + Seq("1,Ann,30,1.0,AB12", "2,Bob,-4,0.0,XY99", "3,,25,3.0,ab1", "3,Dee,70,4.0,CD34", "5,Eve,41,100.0,EF56").mkString("\n"))

  /**
   * The alert node, with email, threshold and result path left empty; the tests read its report
   * from the posted outputs.
   */
  private val alert = Array("fire.nodes.quality.NodeDataQualityCheckAndAlert", "emailAddress=", "threshold=", "dataQualityResultPath=")

  /**
   * Prefixes the package, so a check is written as its class name followed by key=value fields,
   * e.g. check("NodeCheckIsPositive", "cols=[\"score\"]").
   */
  private def check(cls: String, fields: String*): Array[String] = ("fire.nodes.quality." + cls) +: fields.toArray

  /** What a run leaves: the last frame, the posted outputs and the job's data quality summaries. */
  case class Run(df: Dataset[Row], outputs: Seq[JsonObject], jc: JobContext) {
    /** DataqualityStatus and DataqualityReason by id (ids 3 joined with " | "). */
    def status: Map[Int, String] = df.collect().groupBy(_.getAs[Int]("id")).map { case (id, rows) =>
      // Both id 3 rows are joined, so status(3) holds two entries separated by " | ". A row that
      // passed shows as ":", with both columns empty.
      id -> rows.map(r => r.getAs[String]("DataqualityStatus") + ":" + r.getAs[String]("DataqualityReason")).mkString(" | ")
    }
    /**
     * Keys are whatever the check recorded, e.g. NodeCheckIsNotNull-2 for a row check or
     * NodeCheckDataSize for a dataset check.
     */
    def summary(key: String): DataQualitySummary = jc.dataQualitySummary.get(key)
    def ofType(t: String): Seq[JsonObject] = outputs.filter(o => o.has("type") && o.get("type").getAsString == t)
    /** The alert's report text. */
    def report: String = ofType("text").map(_.get("text").getAsString).find(_.contains("DataQuality")).get
    /**
     * Whether a nodestatus output reports node id as started, which lets a test show that a later
     * node never ran.
     */
    def started(id: Int): Boolean = ofType("nodestatus").exists(o => o.get("id").getAsInt == id && o.get("state").getAsString == "started")
  }

  private def run(nodes: Array[String]*): Run = {
    val outputs = new JArrayList[String]()
    val jc = TestWorkflows.jobContext(outputs)
    TestWorkflows.workflow(TestWorkflows.chain(nodes: _*)).execute(jc)
    Run(jc.latestDataframe, outputs.asScala.map(JsonParser.parseString(_).getAsJsonObject).toList, jc)
  }

  /**
   * Reorders the summary to total, good, bad, the order the assertions list them in.
   */
  private def counts(s: DataQualitySummary): (Long, Long, Long) = (s.totalcount, s.goodcount, s.badcount)

  /**
   * A run that succeeds is itself a failure, and its AssertionError is rethrown rather than
   * swallowed by the next case. Any other exception becomes the text of every exception down its
   * cause chain, joined with " / ", so a check can match a message from a wrapped cause.
   */
  private def failure(nodes: Array[String]*): String =
    try {
      run(nodes: _*)
      throw new AssertionError("the workflow did not fail")
    } catch {
      case e: AssertionError => throw e
      case e: Throwable => Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).map(String.valueOf(_)).mkString(" / ")
    }

  @Test
  def isNotNullAndPatternAddUpAndTheAlertReportsTheirCounts(): Unit = {
    val r = run(people, check("NodeCheckIsNotNull", """cols=["name"]"""),
      check("NodeCheckPattern", """inputCols=["code"]""", """patterns=["^[A-Z]{2}[0-9]{2}$"]""", "weightage=3"), alert)
    // The first id 3 row has an empty name and code ab1, so it fails both checks with both reasons
    // joined by a comma; the second id 3 row passes, giving the trailing " | :".
    assertEquals("False:CheckIsNotNull: name is null,CheckPattern: code value ab1 is not matched | :", r.status(3))
    assertEquals(":", r.status(1))
    assertEquals((5L, 4L, 1L), counts(r.summary("NodeCheckIsNotNull-2")))
    assertEquals((5L, 4L, 1L), counts(r.summary("NodeCheckPattern-3")))
    // Report columns are check, column, total, bad, good and weightage; IsNotNull keeps the
    // default 1.0, while the pattern check shows the 3 it was given.
    assertTrue(r.report.contains("<tr><td>IsNotNull</td><td>name</td><td>5</td><td>1</td><td>4</td><td>1.0</td></tr>"), r.report)
    assertTrue(r.report.contains("<tr><td>CheckPattern</td><td>code</td><td>5</td><td>1</td><td>4</td><td>3.0</td></tr>"), r.report)
    // Each check has 4 good rows out of 5, and the overall score reads 80.00.
    assertTrue(r.report.contains("Overall Data Quality Score is: 80.00"), r.report)
    val summary = r.ofType("data-quality-summary").head
    // One bad record in total, not two, since the same row failed both checks.
    assertEquals(Seq(5L, 1L, 4L), Seq("totalCount", "badRecordCount", "goodRecordCount").map(summary.get(_).getAsLong))
  }

  @Test
  def columnValuesToBeBetween(): Unit = {
    // Ages -4 and 70 fall outside 0..60, so 3 rows are good and 2 bad, and the score reads 60.00.
    val r = run(people, check("NodeCheckColumnValuesToBeBetween", """cols=["age"]""", """Min=["0"]""", """Max=["60"]"""), alert)
    assertEquals("False:CheckColumnValuesToBeBetween: age value is not between 0.0 and 60.0", r.status(2))
    assertEquals(":", r.status(5))
    assertEquals((5L, 3L, 2L), counts(r.summary("NodeCheckColumnValuesToBeBetween-2")))
    assertTrue(r.report.contains("Overall Data Quality Score is: 60.00"), r.report)
  }

  @Test
  def hasDataSize(): Unit = {
    // The table has 5 rows, so "Greater than 10" fails while "Equals to 5" holds; the failure text
    // is stored in columnName and no status column is added to the frame.
    val r = run(people, check("NodeCheckHasDataSize", """checkTypes=["Greater than","Equals to"]""", """values=["10","5"]"""), alert)
    assertTrue(r.summary("NodeCheckDataSize").columnName.startsWith("DataSize: 5 is not greater than 10"))
    assertFalse(r.df.columns.contains("DataqualityStatus"))
    assertTrue(r.report.contains("<tr><td>CheckDataSize</td><td>DataSize: 5 is not greater than 10"), r.report)
    // Without the alert, a passing size check leaves its pass message in columnName.
    val passed = run(people, check("NodeCheckHasDataSize", """checkTypes=["Less than"]""", """values=["6"]"""))
    assertEquals("CheckDataSize condition is passed.", passed.summary("NodeCheckDataSize").columnName)
  }

  @Test
  def hasMaxAndHasMin(): Unit = {
    // The maximum age of 70 matches, but the minimum of -4 is not 0; with one of two checks
    // passing, the score reads 50.00.
    val r = run(people, check("NodeCheckHasMax", """inputCols=["age"]""", """values=["70"]"""),
      check("NodeCheckHasMin", """inputCols=["age"]""", """values=["0"]"""), alert)
    assertEquals("HasMax condition is passed.", r.summary("NodeCheckHasMax").columnName)
    assertEquals("HasMin: ActualMinValue -4 is not equal to 0.0 in column age.", r.summary("NodeCheckHasMin").columnName)
    assertTrue(r.report.contains("Overall Data Quality Score is: 50.00"), r.report)
  }

  @Test
  def isExpression(): Unit = {
    // Only id 2, whose age is -4, fails age >= 18.
    val r = run(people, check("NodeCheckIsExpression", """expressionNames=["adult"]""", """expressions=["age >= 18"]"""), alert)
    assertEquals("False:CheckExpression: adult failed", r.status(2))
    assertEquals((5L, 4L, 1L), counts(r.summary("NodeCheckIsExpression-2")))
    // An expression on an unknown column fails every row, with the error text as the reason, so
    // badcount is 5.
    val broken = run(people, check("NodeCheckIsExpression", """expressionNames=["broken"]""", """expressions=["nope > 1"]"""))
    assertTrue(broken.status(1).startsWith("False:CheckExpression: broken error: "), broken.status(1))
    assertEquals(5L, broken.summary("NodeCheckIsExpression-2").badcount)
    // Name and expression lists of different lengths, or no expressions at all, fail the whole
    // workflow.
    assertTrue(failure(people, check("NodeCheckIsExpression", """expressionNames=["a","b"]""", """expressions=["age > 1"]"""))
      .contains("expressionNames and expressions must be equal length"))
    assertTrue(failure(people, check("NodeCheckIsExpression")).contains("No expressions provided"))
  }

  @Test
  def isNonNegative(): Unit = {
    // Only the negative age fails; a score of 0.0 counts as non-negative, and both columns share
    // one report row.
    val r = run(people, check("NodeCheckIsNonNegative", """cols=["age","score"]"""), alert)
    assertEquals("False:CheckIsNonNegative:age value is negative", r.status(2))
    assertEquals(":", r.status(1))
    assertEquals((5L, 4L, 1L), counts(r.summary("NodeCheckIsNonNegative-2")))
    assertTrue(r.report.contains("<td>IsNonNegative</td><td>age,score</td><td>5</td><td>1</td><td>4</td>"), r.report)
  }

  @Test
  def isPositive(): Unit = {
    // A score of 0.0 is not positive, so id 2 fails; 100.0 passes.
    val r = run(people, check("NodeCheckIsPositive", """cols=["score"]"""), alert)
    assertEquals("False:CheckIsPositive: score value is not positive", r.status(2))
    assertEquals(":", r.status(5))
    assertEquals((5L, 4L, 1L), counts(r.summary("NodeCheckIsPositive-2")))
    assertTrue(r.report.contains("Overall Data Quality Score is: 80.00"), r.report)
  }

  @Test
  def isValueIn(): Unit = {
    // The allowed values are given as one space-separated string; the empty name in row 3 is not
    // among them.
    val r = run(people, check("NodeCheckIsValueIn", """cols=["name"]""", """values=["Ann Bob Dee Eve"]"""), alert)
    assertEquals("False:CheckIsValueIn: name value is not in the provided list | :", r.status(3))
    assertEquals((5L, 4L, 1L), counts(r.summary("NodeCheckIsValueIn-2")))
  }

  @Test
  def outliers(): Unit = {
    // Of the scores 0, 1, 3, 4 and 100 between the 0.25 and 0.75 quantiles, only id 5 is flagged,
    // and the posted rule output reports Failure together with the row counts.
    val r = run(people, check("NodeCheckOutliers", """inputCols=["score"]""", """lowerQuantiles=["0.25"]""", """upperQuantiles=["0.75"]"""), alert)
    val rule = r.ofType("data-quality-rule").head
    assertEquals("Failure", rule.getAsJsonArray("resultStatus").get(0).getAsString)
    assertTrue(rule.getAsJsonArray("resultStatusMessage").get(0).getAsString
      .startsWith("Outlier Detected for score. And number of rows: 5,number of outlier rows: 1."), rule.toString)
    assertTrue(r.status(5).startsWith("False:CheckOutliers: score value is not between "), r.status(5))
    assertEquals((5L, 4L, 1L), counts(r.summary("NodeCheckOutliers-2")))
  }

  @Test
  def primaryKey(): Unit = {
    val r = run(people, check("NodeCheckPrimaryKey", """cols=["id"]"""), alert)
    // Both rows with the duplicate id 3 are marked bad, so 3 are good and 2 bad.
    assertEquals("False:CheckIsUniqueKey: id value is duplicate | False:CheckIsUniqueKey: id value is duplicate", r.status(3))
    assertEquals(":", r.status(1))
    assertEquals((5L, 3L, 2L), counts(r.summary("NodeCheckPrimaryKey-2")))
    // a key value with a comma; the leading space keeps the value from being read as a list
    val keys = Array("fire.nodes.dataset.NodeDatasetInMemory", "dataType=json",
      "dataStr=" + """ [{"id":1,"k":"a,b"},{"id":2,"k":"a,b"},{"id":3,"k":"c"}]""")
    // A key value containing a comma is compared whole, so exactly the two "a,b" rows are flagged.
    val k = run(keys, check("NodeCheckPrimaryKey", """cols=["k"]"""))
    assertEquals(Seq("a,b", "a,b"), k.df.where("DataqualityStatus = 'False'").collect().map(_.getAs[String]("k")).toSeq)
    assertEquals((3L, 1L, 2L), counts(k.summary("NodeCheckPrimaryKey-2")))
  }

  @Test
  def dataQualityRulesOnlyLogs(): Unit = {
    // The rules node (id 2) starts, but the alert after it (id 3) never gets a started status.
    val r = run(people, check("NodeDataQualityRules", "ruleName=r1"), alert)
    assertTrue(r.started(2))
    assertFalse(r.started(3))
  }
}
