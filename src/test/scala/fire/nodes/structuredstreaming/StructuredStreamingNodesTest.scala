package fire.nodes.structuredstreaming

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util

import fire.TestWorkflows
import fire.nodes.streaming.KafkaStringConsumerNew
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import stubs.kafka.LocalKafkaBroker

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * The structured-streaming nodes on one small stream: five flight records in a local folder, read by
 * NodeStructuredStreamingKinesis through the Kinesis stand-in and filtered to the three late ones. Each sink's
 * query is started by a workflow run and driven until the stream is consumed.
 */
@TestInstance(Lifecycle.PER_CLASS)
class StructuredStreamingNodesTest {

  private val dir = new File("target/structuredstreaming-test")
  private var broker: LocalKafkaBroker = _
  private val late = List("BA200 late", "DL400 late", "EK500 late")

  @BeforeAll
  def setUp(): Unit = {
    deleteRecursively(dir)
    val stream = new File(dir, "kinesis/flights")
    stream.mkdirs()
    Files.write(new File(stream, "part-0001.txt").toPath,
      "AA100 on time\nBA200 late\nCA300 on time\nDL400 late\nEK500 late\n".getBytes(StandardCharsets.UTF_8))
    broker = LocalKafkaBroker.start(0, new File(dir, "kafka"))
  }

  @AfterAll
  def tearDown(): Unit = if (broker != null) broker.close()

  private def deleteRecursively(f: File): Unit = {
    Option(f.listFiles).foreach(_.foreach(deleteRecursively))
    f.delete()
  }

  /** Skips a test whose node is still out of the build (the fire.nodes.save nodes come in with issue 9). */
  private def assumeInBuild(nodeClass: String): Unit =
    assumeTrue(Try(Class.forName(nodeClass)).isSuccess, nodeClass + " is not in the build yet")

  private val source = Array("fire.nodes.structuredstreaming.NodeStructuredStreamingKinesis",
    "streamName=flights", "endpointUrl=" + new File(dir, "kinesis").toURI, "startingPosition=earliest")
  private val filter = Array("fire.nodes.etl.NodeRowFilter", "conditionExpr=data LIKE '%late'")

  /** Runs the workflow, then drives every query it started until its input is consumed, and stops it. */
  private def runStreaming(nodes: Array[String]*): Unit = {
    TestWorkflows.run(TestWorkflows.chain(nodes: _*), new util.ArrayList[String]())
    val queries = SparkSession.active.streams.active
    assertEquals(1, queries.length)
    queries.foreach { q => q.processAllAvailable(); q.stop() }
  }

  @Test
  def kinesisRecordsGoThroughTheFilterToTheHiveSink(): Unit = {
    val spark = TestWorkflows.jobContext(new util.ArrayList[String]()).session
    spark.sql("DROP TABLE IF EXISTS default.late_flights")
    spark.sql("CREATE TABLE default.late_flights (data STRING) USING parquet LOCATION '"
      + new File(dir, "late_flights").getAbsolutePath + "'")
    runStreaming(source, filter, Array("fire.nodes.structuredstreaming.NodeStructuredStreamingHiveSink2",
      "databaseName=default", "tableName=late_flights"))
    assertEquals(late, spark.table("default.late_flights").collect().map(_.getString(0)).toList.sorted)
  }

  @Test
  def kafkaSaveWritesTheRecordsThatKafkaStringConsumerNewReadsBack(): Unit = {
    runStreaming(source, filter,
      Array("fire.nodes.etl.NodeSQL", "tempTable=flights", "sql=SELECT data AS value FROM flights"),
      Array("fire.nodes.structuredstreaming.NodeStructuredStreamingKafkaSave",
        "kafkaBootstrapServers=" + broker.bootstrapServers, "kafkaTopic=late-flights", "triggerInterval=1",
        "kafkaParamsKeys=[\"checkpointLocation\"]",
        "kafkaParamsValues=[\"" + new File(dir, "kafka-checkpoint").getAbsolutePath + "\"]"))
    val rows = new KafkaStringConsumerNew(broker.bootstrapServers, "late-flights", "test-group").consume()
    assertEquals(late, rows.asScala.map(_.getLine).toList.sorted)
  }

  @Test
  def consoleSinkPrintsTheRecords(): Unit = {
    assumeInBuild("fire.nodes.save.NodeStructuredStreamingForEachConsoleSink")
    val printed = new ByteArrayOutputStream()
    // the query's thread, started inside, prints to this stream
    Console.withOut(new PrintStream(printed, true)) {
      runStreaming(source, filter, Array("fire.nodes.save.NodeStructuredStreamingForEachConsoleSink"))
    }
    val text = printed.toString("UTF-8")
    late.foreach(r => assertTrue(text.contains(r), text))
    assertTrue(!text.contains("on time"), text)
  }
}
