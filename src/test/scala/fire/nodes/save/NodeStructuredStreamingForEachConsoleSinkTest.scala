package fire.nodes.save

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util

import fire.TestWorkflows
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

class NodeStructuredStreamingForEachConsoleSinkTest {

  /** Rows written by the query's sink, read from its progress: the foreach writer's lines go to the executors' stdout. */
  private def sinkRows(nodes: Array[String]*): (String, Long) = {
    TestWorkflows.run(TestWorkflows.chain(nodes: _*), new util.ArrayList[String]())
    val queries = SparkSession.active.streams.active
    assertEquals(1, queries.length)
    val q = queries.head
    try {
      q.processAllAvailable()
      (q.lastProgress.sink.description, q.recentProgress.map(_.sink.numOutputRows).filter(_ > 0).sum)
    } finally q.stop()
  }

  /** Five flight records read through the Kinesis stand-in and filtered: the foreach writer gets the three late ones. */
  @Test
  def printsTheRecordsOfTheStream(): Unit = {
    val dir = new File("target/console-sink-test/kinesis")
    val stream = new File(dir, "flights")
    stream.mkdirs()
    Files.write(new File(stream, "part-0001.txt").toPath,
      "AA100 on time\nBA200 late\nCA300 on time\nDL400 late\nEK500 late\n".getBytes(StandardCharsets.UTF_8))
    val kinesis = Array("fire.nodes.structuredstreaming.NodeStructuredStreamingKinesis", "streamName=flights", "endpointUrl=" + dir.toURI)

    val (sink, rows) = sinkRows(kinesis, Array("fire.nodes.etl.NodeRowFilter", "conditionExpr=data LIKE '%late'"),
      Array("fire.nodes.save.NodeStructuredStreamingForEachConsoleSink"))
    assertTrue(sink.contains("Foreach"), sink)
    assertEquals(3L, rows)
    // a count runs in complete mode
    assertEquals(1L, sinkRows(kinesis, Array("fire.nodes.etl.NodeSQL", "tempTable=t", "sql=SELECT count(*) AS n FROM t"),
      Array("fire.nodes.save.NodeStructuredStreamingForEachConsoleSink", "outputMode=complete"))._2)
  }
}
