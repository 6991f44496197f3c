/*
 * Tests the ETL nodes that take two inputs by running three-node graphs and checking the last
 * frame or the failure text. The people rows feed node 3 from node 1, and a second CSV feeds it
 * from node 2. Each edge names the anchor of node 3 it lands on, and the anchor names differ per
 * node: Left/Right, multiInput, Find/Replace and Target/Source. joined builds and runs such a
 * graph, and joinFailure turns the exception chain of a failing run into one string for contains
 * to search.
 */
package fire.nodes.etl

import fire.nodes.etl.EtlWorkflows._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Nodes with two inputs, fed through anchored edges (node 1 and node 2 into node 3). */
class EtlJoinNodesTest {

  /**
   * Default right-hand input, keyed by city; Oslo has no row here, so outer joins leave row 4 with
   * null country.
   */
  private val countries = csv("city:string,country:string", "Paris,FR", "Rome,IT")

  private def contains(text: String, part: String): Unit = assertTrue(text.contains(part), text)

  /**
   * Node ids follow the Seq order (people 1, second 2, node 3), so each tuple reads (from, to,
   * anchor on node 3).
   */
  private def joined(node: Array[String], left: String, right: String, second: Array[String] = countries): Result =
    runGraph(Seq(people, second, node), (1, 3, left), (2, 3, right))

  /**
   * failureOf rethrows an AssertionError if the run succeeds; otherwise it returns every cause
   * message joined by " / ", so contains matches any level.
   */
  private def joinFailure(node: Array[String], left: String, right: String, second: Array[String] = countries): String =
    failureOf(joined(node, left, right, second))

  @Test
  def joinOnColumns(): Unit = {
    // The key is named city_name on the right, so the two join column lists differ.
    val places = csv("city_name:string,country:string", "Paris,FR", "Rome,IT")
    val r = joined(etl("JoinOnColumns", "joinType=left_outer", """leftTableJoinColumn=["city"]""", """rightTableJoinColumn=["city_name"]"""),
      "Left", "Right", places)
    // Both key columns come first, then the rest of the left columns, then the right's remaining
    // column.
    assertEquals(Seq("city", "city_name", "id", "name", "age", "score", "joined", "country"), r.columns)
    assertEquals(Map("Ann" -> "FR", "Bob" -> "IT", "Cid" -> "FR", "Dee" -> null), r.rows.map(x => x.getAs[String]("name") -> x.getAs[String]("country")).toMap)
    contains(joinFailure(etl("JoinOnColumns", """leftTableJoinColumn=["nope"]""", """rightTableJoinColumn=["city_name"]"""), "Left", "Right", places),
      "nope join column does't exist in LEFT JOIN TABLE!.")
    // leftsemi returns left columns only and drops row 4, which has no match.
    val semi = joined(etl("JoinOnColumns", "joinType=leftsemi", """leftTableJoinColumn=["city"]""", """rightTableJoinColumn=["city_name"]"""),
      "Left", "Right", places)
    assertEquals(Seq("city", "id", "name", "age", "score", "joined"), semi.columns)
    assertEquals(Seq("Ann", "Bob", "Cid"), semi.col("name").map(_.toString).sorted)
  }

  @Test
  def joinUsingColumns(): Unit = {
    // Both inputs enter the single multiInput anchor and are joined on the shared city column;
    // inner drops Oslo.
    val inner = joined(etl("NodeJoinUsingColumns", """joinCols=["city"]""", "joinType=inner"), "multiInput", "multiInput")
    assertEquals(Seq("Ann", "Bob", "Cid"), inner.col("name").map(_.toString).sorted)
    // The where clause runs on the joined rows: FR rows pass, and row 4 passes via its null
    // country, while Rome is dropped.
    val filtered = joined(etl("NodeJoinUsingColumns", """joinCols=["city"]""", "joinType=left_outer", "whereClause=country = 'FR' or country is null"),
      "multiInput", "multiInput")
    assertEquals(Seq("Ann", "Cid", "Dee"), filtered.col("name").map(_.toString).sorted)
  }

  @Test
  def lookup(): Unit = {
    // Find values are lowercase prefixes of cities, yet they match "Paris" and "Rome", so matching
    // ignores case here.
    val codes = csv("find:string,code:string", "par,P", "rom,R")
    for (action <- Seq("Append", "append")) {
      val appended = joined(etl("NodeLookup", "targetCol=city", "lookupFindCol=find", "actionType=" + action, "matchLocation=Beginning",
        "wholeWord=false", """appendCols=["code"]"""), "Find", "Replace", codes)
      assertEquals(Map("Ann" -> "P", "Bob" -> "R", "Cid" -> "P", "Dee" -> null), appended.rows.map(x => x.getAs[String]("name") -> x.getAs[String]("code")).toMap)
    }
    val replaced = joined(etl("NodeLookup", "targetCol=city", "lookupFindCol=find", "actionType=Replace", "matchLocation=Beginning",
      "wholeWord=false", "lookupReplaceCol=code"), "Find", "Replace", codes)
    // Replace swaps only the matched prefix: "par" in "Paris" becomes "P", giving "Pis"; Oslo
    // matches nothing and is unchanged.
    assertEquals(Seq("Pis", "Re", "Pis", "Oslo"), replaced.col("city"))
    contains(joinFailure(etl("NodeLookup", "targetCol=nope", "lookupFindCol=find", """appendCols=["code"]"""), "Find", "Replace", codes),
      "targetCol 'nope' not found in input.")
  }

  @Test
  def appendFields(): Unit = {
    // A one-row Source has its columns added to every one of the 4 Target rows.
    val r = joined(etl("NodeAppendFields"), "Target", "Source", csv("batch:string,run:int", "b1,7"))
    assertEquals(Seq("id", "name", "city", "age", "score", "joined", "batch", "run"), r.columns)
    assertEquals(Seq(("b1", 7)), r.rows.map(x => (x.getAs[String]("batch"), x.getAs[Int]("run"))).distinct)
    assertEquals(4, r.rows.size)
    // Two Source rows with the abort behaviour make the run fail.
    contains(joinFailure(etl("NodeAppendFields", "multiRowSourceBehavior=abort"), "Target", "Source", csv("batch:string", "b1", "b2")),
      "Source has multiple rows and multiRowSourceBehavior='abort'")
    // renames that chain (a -> b, b -> c and s -> t, t -> u), with a 1-row and a 0-row Source
    val renames = etl("NodeAppendFields", """selectTargetFields=["a","b"]""", """renameTargetFields=["b","c"]""",
      """selectSourceFields=["s","t"]""", """renameSourceFields=["t","u"]""")
    val (target, source) = (csv("a:int,b:int", "1,2", "3,4"), csv("s:int,t:string", "7,x"))
    // Renames pair positionally with the selected fields, so a becomes b and the old b becomes c;
    // hence b=1, c=2 below.
    def values(r: Result) = r.rows.map(x => Seq("b", "c", "t", "u").map(c => x.getAs[Any](c)))
    assertEquals(Seq(Seq(1, 2, 7, "x"), Seq(3, 4, 7, "x")), values(runGraph(Seq(target, source, renames), (1, 3, "Target"), (2, 3, "Source"))))
    // The filter node 3 removes the only Source row; with a 0-row Source the Target rows stay and
    // the appended fields are null.
    assertEquals(Seq(Seq(1, 2, null, null), Seq(3, 4, null, null)), values(runGraph(Seq(target, source, etl("NodeRowFilter", "conditionExpr=s > 100"), renames),
      (1, 4, "Target"), (2, 3, ""), (3, 4, "Source"))))
  }
}
