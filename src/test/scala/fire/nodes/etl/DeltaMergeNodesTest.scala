package fire.nodes.etl

import java.io.File
import java.util

import fire.TestWorkflows
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}

import scala.collection.JavaConverters._

/** NodeDeltaMerge and NodeSCDType2DeltaMerge on local Delta tables under target/; input people.csv, then people_changes.csv. */
class DeltaMergeNodesTest {

  /** Delta rebuilds a table's state in 50 partitions on every read; one is enough for these tables (this class only). */
  @BeforeEach
  def oneSnapshotPartition(): Unit = TestWorkflows.jobContext(new util.ArrayList[String]()).session.conf.set("spark.databricks.delta.snapshotPartitions", "1")

  @AfterEach
  def defaultSnapshotPartitions(): Unit = SparkSession.active.conf.unset("spark.databricks.delta.snapshotPartitions")

  private def target(name: String): String = {
    val dir = new File("target/delta-merge-test/" + name)
    org.apache.commons.io.FileUtils.deleteDirectory(dir)
    dir.getAbsolutePath
  }

  private def run(input: Array[String], node: Array[String], outputs: util.List[String] = new util.ArrayList[String]()): Unit =
    TestWorkflows.run(TestWorkflows.chain(input, node), outputs)

  private def table(path: String): DataFrame = SparkSession.active.read.format("delta").load(path)

  private def rows(df: DataFrame, cols: String*): String = {
    val picked = df.selectExpr(cols: _*)
    picked.orderBy(picked.columns.map(picked(_)): _*).collect().mkString(" ")
  }

  private def merge(path: String, condition: String): Array[String] = Array("fire.nodes.etl.NodeDeltaMerge",
    "targetLocation=" + path, "mergeCondition=" + condition,
    "whenMatchedUpdateAction=update", "whenMatchedUpdateCondition=source.age <> target.age",
    "whenMatchedUpdateTargetColumns=[\"name\"]", "whenMatchedUpdateExpressions=[\"upper(source.name)\"]",
    "whenMatchedDeleteAction=delete",
    "whenNotMatchedAction=insert", "whenNotMatchedTargetColumns=[\"city\"]", "whenNotMatchedExpressions=[\"'New ' || source.city\"]")

  /** The first run writes the table; the second updates changed rows (name overridden), deletes the other matched one and inserts the new one. */
  @Test
  def deltaMergeUpdatesDeletesAndInserts(): Unit = {
    val path = target("merge")
    run(Etl.PEOPLE, merge(path, "target.id = source.id"))
    assertEquals(5, table(path).count())

    run(Etl.CHANGES, merge(path, "target.id = source.id"))
    assertEquals("[1,Alice,34,Pune] [2,BOB,29,Delhi] [3,Carol,45,Pune] [4,Dave,null,Mumbai] [6,Frank,51,New Chennai]",
      rows(table(path), "id", "name", "age", "city"))

    // an update without condition and a delete with one
    val path2 = target("merge-update-all")
    val updateAll = Array("fire.nodes.etl.NodeDeltaMerge", "targetLocation=" + path2, "mergeCondition=target.id = source.id",
      "whenMatchedUpdateAction=update", "whenMatchedDeleteAction=delete", "whenMatchedDeleteCondition=source.id = 5", "whenNotMatchedAction=insert")
    run(Etl.PEOPLE, updateAll)
    run(Etl.CHANGES, updateAll)
    assertEquals("[1,Alice,34] [2,Bob,29] [3,Carol,45] [4,Dave,null] [6,Frank,51]", rows(table(path2), "id", "name", "age"))
  }

  @Test
  def deltaMergeOnAMissingColumnFailsTheRun(): Unit = {
    val path = target("merge-bad-key")
    run(Etl.PEOPLE, merge(path, "target.id = source.id"))
    val outputs = new util.ArrayList[String]()
    assertThrows(classOf[Exception], () => run(Etl.CHANGES, merge(path, "target.nosuch = source.id"), outputs))
    assertTrue(outputs.asScala.exists(_.contains("\"failed\"")), outputs.toString)
    assertEquals(5, table(path).count())
  }

  /** The first run writes every row as active; the second closes the active rows of the keys it brings and opens new ones. */
  @Test
  def scdType2ClosesOldVersionsAndOpensNewOnes(): Unit = {
    val path = target("scd2")
    val scd = Array("fire.nodes.etl.NodeSCDType2DeltaMerge", "targetType=path", "targetLocation=" + path, "keyColumns=[\"id\"]")
    run(Etl.PEOPLE, scd)
    assertEquals("[1,true,9999-12-31] [2,true,9999-12-31] [3,true,9999-12-31] [4,true,9999-12-31] [5,true,9999-12-31]",
      rows(table(path), "id", "active_flag", "cast(effective_end_date as string)"))

    run(Etl.CHANGES, scd)
    val today = SparkSession.active.sql("select current_date(), current_date() - 1").collect()(0)
    val closed = today.get(1).toString
    assertEquals(s"[1,34,true,9999-12-31] [2,28,false,$closed] [2,29,true,9999-12-31] [3,45,true,9999-12-31] " +
      s"[4,null,true,9999-12-31] [5,28,false,$closed] [5,28,true,9999-12-31] [6,51,true,9999-12-31]",
      rows(table(path), "id", "age", "active_flag", "cast(effective_end_date as string)"))
    assertEquals(3, table(path).where(s"effective_start_date = '${today.get(0)}' and active_flag = 'true' and id in (2, 5, 6)").count())

    // a later run (another end date) changes keys 2 and 5 again: each keeps one active row, the older ones stay closed
    run(Etl.CHANGES, scd :+ "start_date_val=current_date() + 1" :+ "end_date_val=current_date()")
    assertEquals("[1] [2] [3] [4] [5] [6]", rows(table(path).where("active_flag = true"), "id"))
    assertEquals("[2,false] [2,false] [2,true]", rows(table(path).where("id = 2"), "id", "active_flag"))
  }
}
