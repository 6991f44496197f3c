/*
 * Tests the Debezium-to-Delta merge node on one folder of flattened change events. merge clears a
 * target folder, writes the events as one JSON-lines file and runs the node once with a once
 * trigger. It then reads the Delta table back ordered by id. Snapshot and create rows are
 * inserted, updates replace, deletes remove, and within a batch the latest change per key wins.
 */
package fire.nodes.etl

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util

import fire.TestWorkflows
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class NodeDeltaDebeziumMergeTest {

  /**
   * listFiles gives null for a file or a missing path; Option skips it, so the first run on a
   * fresh folder works.
   */
  private def deleteRecursively(f: File): Unit = {
    Option(f.listFiles).foreach(_.foreach(deleteRecursively))
    f.delete()
  }

  /** Writes the events to a folder, merges them in one run and returns the Delta table's rows by id. */
  private def merge(dirName: String, events: Seq[String], colNames: String, colTypes: String,
                    outputs: util.List[String]): String = {
    val dir = new File("target/" + dirName)
    // Clearing the folder also removes the checkpoint, so every run reprocesses all events.
    deleteRecursively(dir)
    val source = new File(dir, "cdc")
    source.mkdirs()
    Files.write(new File(source, "events-1.json").toPath, events.mkString("\n").getBytes(StandardCharsets.UTF_8))
    val target = new File(dir, "delta").getAbsolutePath
    TestWorkflows.run(TestWorkflows.chain(Array("fire.nodes.etl.NodeDeltaDebeziumMerge",
      "sourceLocation=" + source.getAbsolutePath, "targetLocation=" + target,
      "checkpointLocation=" + new File(dir, "checkpoint").getAbsolutePath,
      "mergeCondition=target.id = source.id", "triggerType=once",
      "outputColNames=" + colNames, "outputColTypes=" + colTypes)), outputs)
    // Rows are rendered like "[1,Alice]" and joined by spaces, which the assertions compare as
    // text.
    SparkSession.active.read.format("delta").load(target).orderBy("id").collect().mkString(" ")
  }

  /** Debezium change events (flattened, with the __op field) in a folder; one run merges them into a Delta table. */
  @Test
  def snapshotRowsAreAppendedThenChangesMerged(): Unit = {
    val outputs = new util.ArrayList[String]()
    val rows = merge("debezium-merge-test", Seq(
      """{"id": 1, "name": "Alice", "__op": "r", "__table": "people"}""",
      """{"id": 2, "name": "Bob", "__op": "r", "__table": "people"}""",
      """{"id": 3, "name": "Carol", "__op": "r", "__table": "people"}""",
      """{"id": 2, "name": "Bobby", "__op": "u", "__table": "people"}""",
      """{"id": 3, "name": "Carol", "__op": "d", "__table": "people"}""",
      """{"id": 4, "name": "Dan", "__op": "c", "__table": "people"}""",
      """{"id": 7, "name": "Gus", "__op": "d", "__table": "people"}"""
    ), "[\"id\",\"name\",\"__op\",\"__table\"]", "[\"INTEGER\",\"STRING\",\"STRING\",\"STRING\"]", outputs)

    // id 2 ends as its update; id 3 is deleted after its snapshot; the delete of absent id 7 adds
    // nothing.
    assertEquals("[1,Alice] [2,Bobby] [4,Dan]", rows)
    assertTrue(outputs.asScala.exists(_.contains("Finished the processing of batch: 0 and number of rows: 7")), outputs.toString)
  }

  /** Several changes of one key in a batch: only the latest by __source_ts_ms is merged. */
  @Test
  def onlyTheLatestChangeOfAKeyIsMerged(): Unit = {
    // id 2's "Robert" (ts 3) comes before "Bobby" (ts 2) in the file yet wins. id 3's delete at 2
    // is followed by a create at 3.
    val rows = merge("debezium-merge-latest-test", Seq(
      """{"id": 2, "name": "Bob", "__op": "r", "__source_ts_ms": 1}""",
      """{"id": 3, "name": "Carol", "__op": "r", "__source_ts_ms": 1}""",
      """{"id": 2, "name": "Robert", "__op": "u", "__source_ts_ms": 3}""",
      """{"id": 2, "name": "Bobby", "__op": "u", "__source_ts_ms": 2}""",
      """{"id": 3, "name": "Carol", "__op": "d", "__source_ts_ms": 2}""",
      """{"id": 3, "name": "Carla", "__op": "c", "__source_ts_ms": 3}""",
      """{"id": 4, "name": "Dan", "__op": "c", "__source_ts_ms": 2}""",
      """{"id": 4, "name": "Daniel", "__op": "u", "__source_ts_ms": 3}"""
    ), "[\"id\",\"name\",\"__op\",\"__source_ts_ms\"]", "[\"INTEGER\",\"STRING\",\"STRING\",\"LONG\"]",
      new util.ArrayList[String]())

    assertEquals("[2,Robert] [3,Carla] [4,Daniel]", rows)
  }
}
