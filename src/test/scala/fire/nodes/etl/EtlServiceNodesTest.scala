/*
 * Tests ETL nodes that call outside services. jsonToEDI posts to an HTTP server started inside its
 * test, the watermark nodes write to a local S3Proxy, and the partition recovery node works on the
 * session's table catalog. With the per-class lifecycle, startS3 and stopS3 run once on the shared
 * instance. startS3 launches S3Proxy, waits until its port accepts connections, sets the S3 system
 * properties and creates the bucket. stopS3 clears those properties and ends the process.
 */
package fire.nodes.etl

import com.sun.net.httpserver.HttpServer
import fire.nodes.etl.EtlWorkflows._
import fire.samplecode.aws.S3Operations
import fire.TestWorkflows
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.io.TempDir
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}

import java.io.{FileInputStream, FileOutputStream}
import java.net.{InetSocketAddress, ServerSocket, Socket}
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}
import java.util.Properties

/**
 * Nodes that talk to a service: an HTTP endpoint, S3 (S3Proxy as in the README, from stubs/s3proxy.properties on a
 * free port), the table catalog.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EtlServiceNodesTest {

  /**
   * Shared session used for temp views and SQL tables in the tests.
   */
  private val spark = TestWorkflows.session()
  private var s3: Process = _
  /**
   * The exact properties startS3 sets, listed so stopS3 can clear them.
   */
  private val settings = Seq("fire.s3.endpoint", "aws.accessKeyId", "aws.secretKey", "aws.region")

  @BeforeAll
  def startS3(): Unit = {
    val props = new Properties()
    val in = new FileInputStream("stubs/s3proxy.properties")
    try props.load(in) finally in.close()
    val socket = new ServerSocket(0)
    // Binding port 0 yields a free port; the socket is closed so S3Proxy can bind it.
    val port = try socket.getLocalPort finally socket.close()
    props.setProperty("s3proxy.endpoint", "http://127.0.0.1:" + port)
    val conf = Files.createTempFile("s3proxy", ".properties")
    val out = new FileOutputStream(conf.toFile)
    try props.store(out, null) finally out.close()
    // S3Proxy is started with the same java as the tests, and its output goes to a log named in
    // the startup assertion.
    s3 = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString, "-jar", "target/s3proxy/s3proxy.jar",
      "--properties", conf.toString).redirectErrorStream(true).redirectOutput(Paths.get("target", "s3proxy", "s3proxy.log").toFile).start()
    // The loop polls every 200 ms until a connection succeeds. It fails early if the process dies
    // or 60 s pass.
    val deadline = System.currentTimeMillis() + 60000
    while (scala.util.Try(new Socket("127.0.0.1", port).close()).isFailure) {
      assertTrue(s3.isAlive && System.currentTimeMillis() < deadline, "S3Proxy did not start, see target/s3proxy/s3proxy.log")
      Thread.sleep(200)
    }
    // Set before S3Operations.client is first used below, and cleared in stopS3.
    System.setProperty("fire.s3.endpoint", "http://127.0.0.1:" + port)
    System.setProperty("aws.accessKeyId", "local")
    System.setProperty("aws.secretKey", "local")
    System.setProperty("aws.region", "us-east-1")
    // The bucket every watermark path in hiveIncremental uses.
    S3Operations.client.createBucket("fire-i8")
  }

  @AfterAll
  def stopS3(): Unit = {
    settings.foreach(System.clearProperty)
    if (s3 != null) {
      s3.destroy()
      s3.waitFor()
    }
  }

  @Test
  def jsonToEDIPostsEachRowToTheEndpoint(): Unit = {
    // Port 0 again gives a free port; the handler wraps each request body as "ISA*" + body + "~".
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/edi", exchange => {
      val body = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
      val reply = ("ISA*" + body + "~").getBytes(StandardCharsets.UTF_8)
      exchange.sendResponseHeaders(200, reply.length)
      exchange.getResponseBody.write(reply)
      exchange.close()
    })
    server.start()
    try {
      val r = run(people, etl("NodeJsonToEDI", "inputJsonCol=name", "outputCol=edi",
        "endPoint=http://127.0.0.1:" + server.getAddress.getPort + "/edi"))
      // Each row's name is posted as the body, and the reply lands in edi, in row order.
      assertEquals(Seq("ISA*Ann~", "ISA*Bob~", "ISA*Cid~", "ISA*Dee~"), r.col("edi"))
    } finally server.stop(0)
  }

  @Test
  def hiveIncrementalReadsFromTheWatermarkAndSaveWatermarkStoresIt(): Unit = {
    import spark.implicits._
    // Replacing the global temp view with more ids stands in for new rows arriving.
    def table(ids: Range): Unit = ids.map(i => (i, "v" + i)).toDF("id", "v").createOrReplaceGlobalTempView("orders_i8")
    def incremental(): Result = run(
      etl("NodeHiveIncremental", "database=global_temp", "table=orders_i8", "path=s3://fire-i8/wm/orders.txt", "filterFields=id"),
      etl("NodeSaveWatermark", "path=s3://fire-i8/wm/copy.txt"))

    table(1 to 5)
    // no watermark yet: every row below the current maximum
    assertEquals(Seq(1, 2, 3, 4), incremental().col("id"))
    assertEquals("id:4", S3Operations.readContent("fire-i8", "wm/orders.txt"))
    assertEquals("id:4", S3Operations.readContent("fire-i8", "wm/copy.txt"))

    table(1 to 8)
    val next = incremental()
    // The next run reads ids above 4 and below the new maximum 8, then stores 7.
    assertEquals(Seq(5, 6, 7), next.col("id"))
    assertEquals("id:7", S3Operations.readContent("fire-i8", "wm/orders.txt"))
    assertTrue(next.outputs.exists(_.contains("Successfully saved the watermark to:s3://fire-i8/wm/copy.txt")))
    // no new rows: the watermark is kept
    assertEquals(Seq(), incremental().col("id"))
    assertEquals("id:7", S3Operations.readContent("fire-i8", "wm/orders.txt"))
    table(1 to 10)
    assertEquals(Seq(8, 9), incremental().col("id"))

    // without an incremental reader before it there is no watermark to save
    val none = run(people, etl("NodeSaveWatermark", "path=s3://fire-i8/wm/none.txt"))
    // Without the variable from an incremental reader, the node only logs, writes no file and
    // passes the 4 rows through.
    assertTrue(none.outputs.exists(_.contains("There is watermark_incremental variable created from HiveIncremental.")))
    assertFalse(S3Operations.exists("fire-i8", "wm/none.txt"))
    assertEquals(4, none.rows.size)
  }

  @Test
  def recoverHivePartitionsAddsThePartitionFolders(@TempDir dir: Path): Unit = {
    import spark.implicits._
    // Partition folders are written straight to the table location, so the catalog knows none
    // until they are recovered.
    spark.sql(s"CREATE TABLE default.sales_i8 (v INT, p INT) USING parquet PARTITIONED BY (p) LOCATION '${dir.toUri}'")
    try {
      Seq(1, 2).foreach(p => Seq(p * 10).toDF("v").write.parquet(dir.resolve("p=" + p).toString))
      assertEquals(0L, spark.sql("SHOW PARTITIONS default.sales_i8").count())
      run(etl("NodeRecoverHivePartitions", "databaseName=default", "tableName=sales_i8"))
      assertEquals(Seq("p=1", "p=2"), spark.sql("SHOW PARTITIONS default.sales_i8").as[String].collect().toSeq.sorted)
      // Both partitions are readable after recovery: 10+20=30.
      assertEquals(30L, spark.sql("SELECT sum(v) FROM default.sales_i8").head().getLong(0))
    } finally spark.sql("DROP TABLE IF EXISTS default.sales_i8")
  }
}
