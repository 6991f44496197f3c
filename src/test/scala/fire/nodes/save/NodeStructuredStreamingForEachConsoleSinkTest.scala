package fire.nodes.save

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util

import fire.TestWorkflows
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertTrue}
import org.junit.jupiter.api.Test

class NodeStructuredStreamingForEachConsoleSinkTest {

  /** Five flight records read through the Kinesis stand-in and filtered: the sink prints the three late ones. */
  @Test
  def printsTheRecordsOfTheStream(): Unit = {
    val dir = new File("target/console-sink-test/kinesis")
    val stream = new File(dir, "flights")
    stream.mkdirs()
    Files.write(new File(stream, "part-0001.txt").toPath,
      "AA100 on time\nBA200 late\nCA300 on time\nDL400 late\nEK500 late\n".getBytes(StandardCharsets.UTF_8))

    val printed = new ByteArrayOutputStream()
    // the query's thread, started inside, prints to this stream
    Console.withOut(new PrintStream(printed, true)) {
      TestWorkflows.run(TestWorkflows.chain(
        Array("fire.nodes.structuredstreaming.NodeStructuredStreamingKinesis", "streamName=flights", "endpointUrl=" + dir.toURI),
        Array("fire.nodes.etl.NodeRowFilter", "conditionExpr=data LIKE '%late'"),
        Array("fire.nodes.save.NodeStructuredStreamingForEachConsoleSink")), new util.ArrayList[String]())
      val queries = SparkSession.active.streams.active
      assertEquals(1, queries.length)
      queries.foreach { q => q.processAllAvailable(); q.stop() }
    }
    val text = printed.toString("UTF-8")
    Seq("BA200 late", "DL400 late", "EK500 late").foreach(r => assertTrue(text.contains(r), text))
    assertFalse(text.contains("on time"), text)
  }
}
