package fire.nodes.etl

import fire.TestWorkflows
import org.apache.spark.sql.{Dataset, Row}

import java.util.{ArrayList => JArrayList}
import scala.collection.JavaConverters._

/** Workflows of the ETL node tests: UI workflow JSON built with TestWorkflows, run on the local session. */
object EtlWorkflows {

  /** A NodeDatasetInMemory reading the CSV lines with the given "name:type,..." field list. */
  def csv(fieldDefs: String, lines: String*): Array[String] =
    Array("fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=" + fieldDefs, "dataStr=" + lines.mkString("\n"))

  /** The shared input of most tests. */
  val people: Array[String] = csv("id:int,name:string,city:string,age:int,score:double,joined:date",
    "1,Ann,Paris,30,1.234,2020-01-05",
    "2,Bob,Rome,40,2.5,2020-03-01",
    "3,Cid,Paris,30,3.75,2021-06-15",
    "4,Dee,Oslo,25,4.0,2019-12-31")

  /** A node of fire.nodes.etl with its "field=value" settings. */
  def etl(cls: String, fields: String*): Array[String] = ("fire.nodes.etl." + cls) +: fields.toArray

  /** The result of a run: the last node's frame and every output JSON sent. */
  case class Result(df: Dataset[Row], outputs: Seq[String]) {
    def rows: Seq[Row] = df.collect().toSeq
    def columns: Seq[String] = df.columns.toSeq
    /** Column c of every row, in frame order. */
    def col(c: String): Seq[Any] = rows.map(_.getAs[Any](c))
    /** The number of times node id was started. */
    def starts(id: Int): Int = outputs.count(o => o.contains("\"nodestatus\"") && o.contains("\"state\":\"started\"") && o.contains("\"id\":" + id + ","))
  }

  /** Runs the nodes linked in a chain. */
  def run(nodes: Array[String]*): Result = runJson(TestWorkflows.chain(nodes: _*))

  /** Runs the nodes (ids 1..n) linked by the edges (source, target, targetAnchor). */
  def runGraph(nodes: Seq[Array[String]], edges: (Int, Int, String)*): Result =
    runJson(TestWorkflows.graph(nodes.toArray, edges.map { case (from, to, anchor) => s"$from>$to:$anchor" }: _*))

  private def runJson(json: String): Result = {
    val outputs = new JArrayList[String]()
    val df = TestWorkflows.run(json, outputs)
    Result(df, outputs.asScala.toList)
  }

  /** The messages (with causes) of the exception a workflow run throws. */
  def failureOf(body: => Any): String =
    try {
      body
      throw new AssertionError("the workflow did not fail")
    } catch {
      case e: AssertionError => throw e
      case e: Throwable => Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).map(String.valueOf(_)).mkString(" / ")
    }

  /** The messages of the exception that running the chain throws. */
  def failure(nodes: Array[String]*): String = failureOf(run(nodes: _*))
}
