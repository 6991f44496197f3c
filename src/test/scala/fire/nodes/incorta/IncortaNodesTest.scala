/*
 * Checks SaveIncortaMV and ReadIncorta against a local StandInIncorta server created per test with
 * tenant demo and key incorta-key, pointing each node at its endpoint. The save test writes
 * parquet, expects the MV script to be registered once, and expects 404 and 401 errors for an
 * unknown schema or a wrong key. The read test writes a delta table under the directory given to
 * the server and reads it back through the node. Each test closes the server and deletes its
 * temporary directory in finally.
 */
package fire.nodes.incorta

import fire.TestWorkflows
import fire.TestWorkflows.{chain, run}
import fire.stubs.StandInIncorta
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.Files
import java.util.{ArrayList => JArrayList}
import scala.collection.JavaConverters._

/** SaveIncortaMV and ReadIncorta against the Incorta stand-in (stubs/), which holds schema "sales" of tenant "demo". */
class IncortaNodesTest {

  private val people = Array("fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/fire/nodes/dataset/people.csv",
    "outputColNames=[\"id\",\"name\",\"age\",\"city\"]", "outputColTypes=[\"INTEGER\",\"STRING\",\"INTEGER\",\"STRING\"]",
    "outputColFormats=[\"\",\"\",\"\",\"\"]")

  @Test
  def writesParquetAndDeploysTheMvOnce(): Unit = {
    val incorta = new StandInIncorta(0, "demo", "incorta-key", "sales")
    val dir = Files.createTempDirectory("incorta-mv")
    try {
      val save = Array("fire.nodes.incorta.SaveIncortaMV", s"path=$dir", "table=sales.people", "tenant=demo",
        "createMV=true", s"host=${incorta.endpoint}", "apiKey=incorta-key", s"incortaHostName=${incorta.endpoint}",
        "incortaApiKey=incorta-key")
      val out = new JArrayList[String]()
      run(chain(people, save), out)
      // table=sales.people places the parquet under path/sales/people.
      val written = TestWorkflows.session().read.parquet(s"$dir/sales/people")
      assertEquals(List("1,Ann,34,Paris", "2,Bob,null,Rome", "3,Cid,45,Oslo"),
        written.collect().map(_.mkString(",")).sorted.toList)
      // The registered MV script loads that parquet directory and calls save on it.
      assertEquals(s"df = spark.read.format('parquet').load('$dir/sales/people/')\nsave(df)", incorta.script("sales", "people"))

      val again = new JArrayList[String]()
      // A second save appends another 3 rows (6 in all) but finds the table and skips creating the
      // MV, saying so in the outputs.
      run(chain(people, save), again)
      assertTrue(again.asScala.exists(_.contains("already exists in schema sales, skipping MV creation")), again.toString)
      assertEquals(6, TestWorkflows.session().read.parquet(s"$dir/sales/people").count())

      // Swapping only the table field to schema hr, which the server does not hold, must fail the
      // existence check with HTTP 404.
      val unknown = save.map(f => if (f.startsWith("table=")) "table=hr.people" else f)
      val e1 = assertThrows(classOf[Exception], () => run(chain(people, unknown), new JArrayList[String]()))
      assertTrue(e1.getMessage.contains("Failed to check table existence") && e1.getMessage.contains("HTTP 404"), e1.toString)
      val wrongKey = save.map(f => if (f.startsWith("incortaApiKey=")) "incortaApiKey=wrong" else f)
      val e2 = assertThrows(classOf[Exception], () => run(chain(people, wrongKey), new JArrayList[String]()))
      assertTrue(e2.getMessage.contains("HTTP 401"), e2.toString)
    } finally {
      incorta.close()
      org.apache.commons.io.FileUtils.deleteDirectory(dir.toFile)
    }
  }

  @Test
  def readsTheTablesLastVersionThroughTheApi(): Unit = {
    val dir = Files.createTempDirectory("incorta-data")
    val incorta = new StandInIncorta(0, "demo", "incorta-key", dir)
    try {
      // The delta table sits at dir/sales/people, matching table=sales.people, under the directory
      // the server was given.
      TestWorkflows.session().read.option("header", "true").option("inferSchema", "true")
        .csv("src/test/resources/fire/nodes/dataset/people.csv").write.format("delta").save(s"$dir/sales/people")
      val read = Array("fire.nodes.incorta.ReadIncorta", "table=sales.people", "tenant=demo",
        s"hostName=${incorta.endpoint}", "apiKey=incorta-key")
      val out = new JArrayList[String]()
      val df = run(chain(read), out)
      assertEquals(List("1,Ann,34,Paris", "2,Bob,null,Rome", "3,Cid,45,Oslo"), df.collect().map(_.mkString(",")).sorted.toList)

      // An unknown table surfaces as an empty table path, and a wrong apiKey as Unauthorized.
      val unknown = read.map(f => if (f.startsWith("table=")) "table=sales.nothing" else f)
      val e1 = assertThrows(classOf[Exception], () => run(chain(unknown), new JArrayList[String]()))
      assertTrue(e1.getMessage.contains("Table path is empty"), e1.toString)
      val wrongKey = read.map(f => if (f.startsWith("apiKey=")) "apiKey=wrong" else f)
      val e2 = assertThrows(classOf[Exception], () => run(chain(wrongKey), new JArrayList[String]()))
      assertTrue(e2.getMessage.contains("Unauthorized"), e2.toString)
    } finally {
      incorta.close()
      org.apache.commons.io.FileUtils.deleteDirectory(dir.toFile)
    }
  }
}
