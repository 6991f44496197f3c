/*
 * Runs the util nodes on a ten-row people table and checks each one's effect on the frame, on the
 * job context's parameters, or on the outputs it posts. runJson executes any workflow JSON with a
 * job context that collects outputs, and keeps the Workflow so a node's own frame can be read by
 * id. run chains nodes in order, with people as node 1 and the node under test as node 2, which is
 * the only id ofType reads. failure returns the cause-chain text of an expected exception. The
 * REST test serves replies from a local HTTP server, and the split test wires its two outputs to
 * two sinks by anchor.
 */
package fire.nodes.util

import com.google.gson.{JsonArray, JsonObject, JsonParser}
import com.sun.net.httpserver.HttpServer
import fire.TestWorkflows
import fire.context.JobContext
import fire.workflowengine.Workflow
import org.apache.spark.sql.{Dataset, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.{ArrayList => JArrayList}
import scala.collection.JavaConverters._

/** The Scala nodes of fire.nodes.util, each run in a workflow on a small in-memory table. */
class UtilNodesTest {

  /**
   * The first row (age 30, token t1) is what the parameter nodes pick up, and the cities split
   * evenly, 5 and 5, for the stratified split.
   */
  private val people = Array("fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=id:int,name:string,city:string,age:int,token:string",
    "dataStr=" + Seq("1,Ann,Pune,30,t1", "2,Bob,Pune,41,t2", "3,Cid,Delhi,25,t3", "4,Dee,Delhi,52,t4", "5,Eve,Pune,33,t5",
      "6,Fay,Delhi,28,t6", "7,Gus,Pune,61,t7", "8,Hal,Delhi,19,t8", "9,Ivy,Pune,45,t9", "10,Jon,Delhi,38,t10").mkString("\n"))

  /**
   * Prints the first 3 rows; it is placed after a node under test to show that the workflow went
   * on, and it serves as the targets of the split's anchors.
   */
  private val sink = Array("fire.nodes.util.NodePrintFirstNRows", "n=3")

  private def util(cls: String, fields: String*): Array[String] = ("fire.nodes.util." + cls) +: fields.toArray

  case class Run(df: Dataset[Row], outputs: Seq[JsonObject], jc: JobContext, wf: Workflow) {
    def ofType(t: String): Seq[JsonObject] = outputs.filter(o => o.has("type") && o.get("type").getAsString == t && o.get("id").getAsInt == 2)
    def started(id: Int): Boolean = outputs.exists(o => o.has("type") && o.get("type").getAsString == "nodestatus" && o.get("id").getAsInt == id
      && o.get("state").getAsString == "started")
    /**
     * Collects the frame held by one node of the workflow and returns its sorted ids, which lets
     * the split test read each branch separately.
     */
    def ids(id: Int): Seq[Int] = wf.getNode(id).dataFrame.collect().map(_.getAs[Int]("id")).toSeq.sorted
  }

  private def runJson(json: String): Run = {
    val outputs = new JArrayList[String]()
    val jc = TestWorkflows.jobContext(outputs)
    val wf = TestWorkflows.workflow(json)
    wf.execute(jc)
    Run(jc.latestDataframe, outputs.asScala.map(JsonParser.parseString(_).getAsJsonObject).toList, jc, wf)
  }

  private def run(nodes: Array[String]*): Run = runJson(TestWorkflows.chain(nodes: _*))

  private def failure(nodes: Array[String]*): String =
    try {
      run(nodes: _*)
      throw new AssertionError("the workflow did not fail")
    } catch {
      case e: AssertionError => throw e
      // A run that succeeds fails the test; any other exception becomes the messages down its
      // cause chain joined with " / ".
      case e: Throwable => Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).map(String.valueOf(_)).mkString(" / ")
    }

  @Test
  def generateDynamicParameterFeedsLaterNodes(): Unit = {
    // ${age} is replaced with the first row's 30, so the filter keeps the ids with ages 41, 52,
    // 33, 61, 45 and 38, namely 2, 4, 5, 7, 9 and 10.
    val r = run(people, util("NodeGenerateDynamicParameter", """inputCols=["name","age"]"""),
      Array("fire.nodes.etl.NodeRowFilter", "conditionExpr=age > ${age}"))
    assertEquals("Ann", r.jc.nodeGeneratedParameters.get("name"))
    assertEquals("30", r.jc.nodeGeneratedParameters.get("age"))
    assertEquals(Seq(2, 4, 5, 7, 9, 10), r.df.collect().map(_.getAs[Int]("id")).toSeq.sorted)
  }

  @Test
  def generatePipelineParameterPostsTheFirstRow(): Unit = {
    val r = run(people, util("NodeGeneratePipelineParameter", """inputCols=["name","age"]"""))
    // The posted parameters come from the first row, the frame passes through with all 10 rows,
    // and an unknown column fails with its name in the message.
    val parameters = r.outputs.find(o => o.has("type") && o.get("type").getAsString == "pipeline-parameters").get.getAsJsonObject("parameters")
    assertEquals(Map("name" -> "Ann", "age" -> "30"), parameters.entrySet.asScala.map(e => e.getKey -> e.getValue.getAsString).toMap)
    assertEquals(10, r.df.count())
    assertTrue(failure(people, util("NodeGeneratePipelineParameter", """inputCols=["nope"]""")).contains("nope"))
  }

  @Test
  def getNumberOfPartitionsReportsThem(): Unit = {
    val r = run(people, util("NodeGetNumberOfPartitions"))
    val text = r.ofType("text").head.get("text").getAsString
    // The text must match the partition count of the final frame, which the node passes through.
    assertEquals("NumberOfPartitions is : " + r.df.rdd.getNumPartitions, text)
  }

  @Test
  def readParametersAddsThemToTheJobAndRunsTheNextNode(@TempDir dir: Path): Unit = {
    val file = dir.resolve("params.txt")
    Files.write(file, "region=west\nlimit=5\n".getBytes(StandardCharsets.UTF_8))
    // Node 3, the sink, must start, which shows the workflow continued after the parameters were
    // read.
    val r = run(people, util("NodeReadParameters", "path=" + file), sink)
    assertEquals("west", r.jc.allParameters.get("region"))
    assertEquals("5", r.jc.allParameters.get("limit"))
    assertTrue(r.started(3))
  }

  @Test
  def readParametersKeepsAnEqualsSignInTheValue(@TempDir dir: Path): Unit = {
    val file = dir.resolve("params.txt")
    Files.write(file, "filter=city=Pune\n".getBytes(StandardCharsets.UTF_8))
    // Only the first '=' separates key from value, so the rest of the line stays in the value.
    assertEquals("city=Pune", run(people, util("NodeReadParameters", "path=" + file)).jc.allParameters.get("filter"))
  }

  @Test
  def restClientCallsTheEndpointWithParametersAndReadsTheJson(): Unit = {
    // Port 0 takes a free port. The handler answers /items/t1 with a two-element array that echoes
    // the Authorization header, /echo with the method and the request body, and any other path
    // with 500 "boom".
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/", ex => {
      val body = new String(ex.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
      val (status, reply) = ex.getRequestURI.getPath match {
        case "/items/t1" => (200, s"""[{"n":1,"auth":"${ex.getRequestHeaders.getFirst("Authorization")}"},{"n":2,"auth":"-"}]""")
        case "/echo" => (200, s"""{"method":"${ex.getRequestMethod}","sent":$body}""")
        case _ => (500, "boom")
      }
      val bytes = reply.getBytes(StandardCharsets.UTF_8)
      ex.sendResponseHeaders(status, bytes.length)
      ex.getResponseBody.write(bytes)
      ex.close()
    })
    server.start()
    try {
      val base = "http://localhost:" + server.getAddress.getPort
      val params = util("NodeGenerateDynamicParameter", """inputCols=["token","name"]""")
      // $${token} in the s-interpolator yields a literal ${token}, which the node fills in with
      // the first row's t1 in both the path and the header; the array reply becomes two rows.
      val get = run(people, params, util("NodeRestClient", s"url=$base/items/$${token}", "httpMethod=GET",
        """httpHeadersKeys=["Authorization"]""", """httpHeadersValues=["Bearer ${token}"]"""))
      assertEquals(Seq("1:Bearer t1", "2:-"), get.df.orderBy("n").collect().map(r => r.getAs[Long]("n") + ":" + r.getAs[String]("auth")).toSeq)

      // The body's ${name} is filled in from the first row, and the echoed JSON comes back as a
      // nested struct column named sent.
      val post = run(people, params, util("NodeRestClient", s"url=$base/echo", "httpMethod=PUT",
        "httpBody={\"who\":\"${name}\"}", """httpHeadersKeys=["Content-Type"]""", """httpHeadersValues=["application/json"]"""))
      val row = post.df.collect().head
      assertEquals("PUT", row.getAs[String]("method"))
      assertEquals("Ann", row.getAs[Row]("sent").getAs[String]("who"))

      // A 500 reply fails the node, and the message carries the reply body.
      val error = failure(people, util("NodeRestClient", s"url=$base/missing", "httpMethod=DELETE"))
      assertTrue(error.contains("HTTP Error: boom"), error)
    } finally {
      server.stop(0)
    }
  }

  @Test
  def sparkConfigurationPostsTheSettings(): Unit = {
    val r = run(people, util("NodeSparkConfiguration"))
    val table = r.ofType("table").head
    // Turns the table's cell values into lists of strings; the first row is the header.
    val rows = table.getAsJsonArray("cellValues").asScala.map(_.getAsJsonArray.asScala.map(_.getAsString).toList).toList
    assertEquals(List("KEY", "VALUES"), rows.head)
    assertTrue(rows.exists(_.head == "spark.master"), rows.toString)
    assertEquals("Spark Configuration", table.get("title").getAsString)
    assertEquals(10, r.df.count())
  }

  @Test
  def splitWithStratifiedSamplingSendsTrainAndTestToTheirAnchors(): Unit = {
    // chain builds the nodes and plain edges; the edges are replaced so that the split's first
    // output goes to node 3 (train) and its second to node 4 (test).
    val wf = JsonParser.parseString(TestWorkflows.chain(people, util("SplitWithStratifiedSampling", "keyInputCol=city", "fraction=0.5",
      "seed=3"), sink, sink)).getAsJsonObject
    val edges = new JsonArray()
    // Edge ids start at 1; the edge into the split gets a null anchor.
    for (((from, to, anchor), i) <- Seq((1, 2, null), (2, 3, "first"), (2, 4, "second")).zipWithIndex) {
      val e = new JsonObject()
      e.addProperty("id", i + 1)
      e.addProperty("source", from.toString)
      e.addProperty("target", to.toString)
      e.addProperty("sourceAnchor", anchor)
      edges.add(e)
    }
    wf.add("edges", edges)
    val r = runJson(wf.toString)
    val train = r.ids(3)
    val test = r.ids(4)
    assertTrue(train.nonEmpty && test.nonEmpty, s"train $train test $test")
    // Every id lands in exactly one branch, so none is lost or repeated.
    assertEquals((1 to 10).toSeq, (train ++ test).sorted)
    // identical rows all stay: each lands in train or test
    val dups = Array(people(0), people(1), "fieldDefsStr=id:int,city:string", "dataStr=1,X\n1,X\n2,Y\n2,Y")
    // graph builds the same wiring from "from>to::anchor" strings.
    val d = runJson(TestWorkflows.graph(Array(dups, util("SplitWithStratifiedSampling", "keyInputCol=city", "fraction=0.5", "seed=3"),
      sink, sink), "1>2", "2>3::first", "2>4::second"))
    assertEquals(Seq(1, 1, 2, 2), (d.ids(3) ++ d.ids(4)).sorted)
  }
}
