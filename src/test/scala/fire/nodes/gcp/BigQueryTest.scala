/*
 * Runs the BigQuery save, read and query nodes as workflows in one local Spark session against
 * database bq_sales. The database is dropped and recreated first, and dropped again in the finally
 * block, so no table outlives the test. Two Append saves, a read, a SQL query and a read of a
 * missing table run in that order, and each later step checks what the earlier ones left.
 */
package fire.nodes.gcp

import fire.TestWorkflows
import fire.TestWorkflows.{chain, run}
import org.apache.spark.sql.{Dataset, Row}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.{ArrayList => JArrayList}

/**
 * The BigQuery nodes through the stand-in "bigquery" data source (stubs/bigquery), whose datasets are databases of
 * the tests' local catalog.
 */
class BigQueryTest {

  private val people = Array("fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/fire/nodes/dataset/people.csv",
    "outputColNames=[\"id\",\"name\",\"age\",\"city\"]", "outputColTypes=[\"INTEGER\",\"STRING\",\"INTEGER\",\"STRING\"]",
    "outputColFormats=[\"\",\"\",\"\",\"\"]")

  /**
   * Sorting the comma-joined rows makes the comparison independent of partition order; a null
   * field prints as null.
   */
  private def rows(df: Dataset[Row]): List[String] = df.collect().map(_.mkString(",")).sorted.toList

  @Test
  def saveReadAndQuery(): Unit = {
    val spark = TestWorkflows.session()
    spark.sql("DROP DATABASE IF EXISTS bq_sales CASCADE")
    spark.sql("CREATE DATABASE bq_sales")
    try {
      val out = new JArrayList[String]()
      val save = Array("fire.nodes.gcp.NodeSaveBigQuery", "bigQueryDataset=bq_sales", "bigQueryTable=people",
        "temporaryBucket=tmp-bucket", "saveMode=Append")
      run(chain(people, save), out)
      // A second Append of the same 3 rows gives 6 rows, which distinct() folds back to 3.
      run(chain(people, save), out)
      val read = Array("fire.nodes.gcp.NodeReadBigQuery", "bigQueryDataset=bq_sales", "bigQueryTable=people")
      val all = run(chain(read), out)
      assertEquals(6, all.count())
      assertEquals(List("1,Ann,34,Paris", "2,Bob,null,Rome", "3,Cid,45,Oslo"), rows(all.distinct()))
      // Only Cid (45, Oslo) passes age > 40, once per save, so the single group is Oslo,2; Bob's
      // null age fails the filter.
      val q = run(chain(Array("fire.nodes.gcp.NodeExecuteBigQuery",
        "query=SELECT city, count(*) AS n FROM bq_sales.people WHERE age > 40 GROUP BY city")), out)
      assertEquals(List("Oslo,2"), rows(q))

      val unknown = Array("fire.nodes.gcp.NodeReadBigQuery", "bigQueryDataset=bq_sales", "bigQueryTable=no_such_table")
      val e = assertThrows(classOf[Exception], () => run(chain(unknown), new JArrayList[String]()))
      assertTrue(String.valueOf(e.getMessage).contains("no_such_table"), e.toString)
    } finally {
      spark.sql("DROP DATABASE IF EXISTS bq_sales CASCADE")
    }
  }
}
