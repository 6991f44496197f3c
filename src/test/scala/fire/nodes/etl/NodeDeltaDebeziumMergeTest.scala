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

  private def deleteRecursively(f: File): Unit = {
    Option(f.listFiles).foreach(_.foreach(deleteRecursively))
    f.delete()
  }

  /** Debezium change events (flattened, with the __op field) in a folder; one run merges them into a Delta table. */
  @Test
  def snapshotRowsAreAppendedThenChangesMerged(): Unit = {
    val dir = new File("target/debezium-merge-test")
    deleteRecursively(dir)
    val source = new File(dir, "cdc")
    source.mkdirs()
    Files.write(new File(source, "events-1.json").toPath, Seq(
      """{"id": 1, "name": "Alice", "__op": "r", "__table": "people"}""",
      """{"id": 2, "name": "Bob", "__op": "r", "__table": "people"}""",
      """{"id": 3, "name": "Carol", "__op": "r", "__table": "people"}""",
      """{"id": 2, "name": "Bobby", "__op": "u", "__table": "people"}""",
      """{"id": 3, "name": "Carol", "__op": "d", "__table": "people"}""",
      """{"id": 4, "name": "Dan", "__op": "c", "__table": "people"}""",
      """{"id": 7, "name": "Gus", "__op": "d", "__table": "people"}"""
    ).mkString("\n").getBytes(StandardCharsets.UTF_8))
    val target = new File(dir, "delta").getAbsolutePath

    val outputs = new util.ArrayList[String]()
    TestWorkflows.run(TestWorkflows.chain(Array("fire.nodes.etl.NodeDeltaDebeziumMerge",
      "sourceLocation=" + source.getAbsolutePath, "targetLocation=" + target,
      "checkpointLocation=" + new File(dir, "checkpoint").getAbsolutePath,
      "mergeCondition=target.id = source.id", "triggerType=once",
      "outputColNames=[\"id\",\"name\",\"__op\",\"__table\"]",
      "outputColTypes=[\"INTEGER\",\"STRING\",\"STRING\",\"STRING\"]")), outputs)

    val rows = SparkSession.active.read.format("delta").load(target).orderBy("id").collect()
    assertEquals("[1,Alice] [2,Bobby] [4,Dan]", rows.mkString(" "))
    assertTrue(outputs.asScala.exists(_.contains("Finished the processing of batch: 0 and number of rows: 7")), outputs.toString)
  }
}
