/*
 * Runs the Iceberg write, read and merge nodes as workflows against warehouses under
 * target/iceberg-test, each wiped first by dir so a test never sees an earlier run's tables. The
 * Hadoop-catalog tests read the result in the same workflow or through SparkSession.active by its
 * catalog.db.table name, and the Hive test also asks the local metastore for the table's type.
 * Each merge test runs twice on one warehouse: the first run creates the table from people, and
 * the second applies changes to it.
 */
package fire.nodes.iceberg

import java.io.File
import java.util

import fire.TestWorkflows
import org.apache.hadoop.hive.conf.HiveConf
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.jupiter.api.Assertions.{assertEquals, assertThrows, assertTrue}
import org.junit.jupiter.api.Test
import stubs.hive.LocalHiveMetastore

import scala.collection.JavaConverters._

/** WriteIcebergTable, ReadIcebergTable and IcebergMerge on Iceberg tables in warehouses under target/iceberg-test. */
class IcebergNodesTest {

  private val people = Array("fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/etl/people.csv", "separator=,", "header=true")
  /** id 2 changed, id 5 the same, id 6 new. */
  private val changes = Array("fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/etl/people_changes.csv", "separator=,", "header=true")

  /**
   * Deletes the directory and everything in it, then returns its absolute path without recreating
   * it.
   */
  private def dir(name: String): String = {
    val d = new File("target/iceberg-test/" + name)
    org.apache.commons.io.FileUtils.deleteDirectory(d)
    d.getAbsolutePath
  }

  /**
   * Selects the given expressions, sorts by every selected column ascending and joins the rows'
   * own text, for example [1,Alice,34], with spaces, giving one string that does not depend on row
   * order.
   */
  private def rows(df: DataFrame, cols: String*): String = {
    val picked = df.selectExpr(cols: _*)
    picked.orderBy(picked.columns.map(picked(_)): _*).collect().mkString(" ")
  }

  /** Hadoop catalog: a write creates the table, the read in the same run returns its rows; an overwrite replaces them. */
  @Test
  def writeThenReadOnAHadoopCatalog(): Unit = {
    val table = Seq("catalogName=ice_hadoop", "catalogType=hadoop", "warehousePath=" + dir("hadoop"),
      "icebergDatabaseName=db", "icebergTableName=people")
    val read = ("fire.nodes.iceberg.ReadIcebergTable" +: table).toArray
    // write prepends the saveMode field to the shared catalog and table fields.
    def write(mode: String) = ("fire.nodes.iceberg.WriteIcebergTable" +: ("saveMode=" + mode) +: table).toArray

    val written = TestWorkflows.run(TestWorkflows.chain(people, write("append"), read), new util.ArrayList[String]())
    assertEquals("[1,Alice,34] [2,Bob,28] [3,Carol,45] [4,Dave,null] [5,Eve,28]", rows(written, "id", "name", "age"))

    val replaced = TestWorkflows.run(TestWorkflows.chain(changes, write("overwrite"), read), new util.ArrayList[String]())
    // Overwrite leaves only the three rows of changes.
    assertEquals("[2,Bob,29] [5,Eve,28] [6,Frank,51]", rows(replaced, "id", "name", "age"))
  }

  /** Hive catalog on a local metastore: the table is registered there, and the read returns the rows written. */
  @Test
  def writeThenReadOnAHiveCatalog(): Unit = {
    val home = dir("hive")
    val uri = LocalHiveMetastore.start(new File(home))
    val table = Seq("catalogName=ice_hive", "catalogType=hive", "warehousePath=" + home + "/warehouse", "metastoreUri=" + uri,
      "databaseName=default", "tableName=people")

    val df = TestWorkflows.run(TestWorkflows.chain(people, ("fire.nodes.iceberg.WriteIcebergTable" +: table).toArray,
      ("fire.nodes.iceberg.ReadIcebergTable" +: table).toArray), new util.ArrayList[String]())
    assertEquals("[1,Alice] [2,Bob] [3,Carol] [4,Dave] [5,Eve]", rows(df, "id", "name"))

    val conf = new HiveConf()
    conf.setVar(HiveConf.ConfVars.METASTOREURIS, uri)
    val client = new HiveMetaStoreClient(conf)
    // The table_type parameter ICEBERG shows that the metastore registered the table as an Iceberg
    // table; the client is closed even if the assertion fails.
    try assertEquals("ICEBERG", client.getTable("default", "people").getParameters.get("table_type"))
    finally client.close()
  }

  /**
   * Builds an IcebergMerge node whose rules, as the expected rows below show, update a matched row
   * only when its age differs, uppercasing name. They delete the other matched rows and insert
   * unmatched rows with city prefixed by New.
   */
  private def merge(warehouse: String, condition: String): Array[String] = Array("fire.nodes.iceberg.IcebergMerge",
    "catalogName=ice_merge", "catalogType=hadoop", "warehousePath=" + warehouse, "icebergDatabase=db", "icebergTable=people",
    "mergeCondition=" + condition,
    "whenMatchedUpdateAction=update", "whenMatchedUpdateCondition=source.age <> target.age",
    "whenMatchedUpdateTargetColumns=[\"name\"]", "whenMatchedUpdateExpressions=[\"upper(source.name)\"]",
    "whenMatchedDeleteAction=delete",
    "whenNotMatchedAction=insert", "whenNotMatchedTargetColumns=[\"city\"]", "whenNotMatchedExpressions=[\"'New ' || source.city\"]")

  /** The first run creates the table; the second updates changed rows, deletes the other matched one and inserts the new one. */
  @Test
  def icebergMergeUpdatesDeletesAndInserts(): Unit = {
    val warehouse = dir("merge")
    TestWorkflows.run(TestWorkflows.chain(people, merge(warehouse, "target.id = source.id")), new util.ArrayList[String]())
    assertEquals(5, SparkSession.active.table("ice_merge.db.people").count())

    TestWorkflows.run(TestWorkflows.chain(changes, merge(warehouse, "target.id = source.id")), new util.ArrayList[String]())
    // Traced from changes: id 2's age differs, so it is updated to BOB, 29; id 5 matches with an
    // equal age and is deleted; id 6 is inserted as New Chennai; ids 1, 3 and 4 are not in changes
    // and stay.
    assertEquals("[1,Alice,34,Pune] [2,BOB,29,Delhi] [3,Carol,45,Pune] [4,Dave,null,Mumbai] [6,Frank,51,New Chennai]",
      rows(SparkSession.active.table("ice_merge.db.people"), "id", "name", "age", "city"))

    val outputs = new util.ArrayList[String]()
    // A condition on a missing column must make the run throw and leave a failed entry in outputs,
    // while the table keeps the same 5 rows.
    assertThrows(classOf[Exception], () => TestWorkflows.run(TestWorkflows.chain(people, merge(warehouse, "target.nosuch = source.id")), outputs))
    assertTrue(outputs.asScala.exists(_.contains("\"failed\"")), outputs.toString)
    assertEquals(5, SparkSession.active.table("ice_merge.db.people").count())
  }

  /** With no column overrides, the update sets every column from the source and the insert takes every source column. */
  @Test
  def icebergMergeWithoutColumnOverrides(): Unit = {
    val merge = Array("fire.nodes.iceberg.IcebergMerge", "catalogName=ice_merge_all", "catalogType=hadoop",
      "warehousePath=" + dir("merge-all"), "icebergDatabase=db", "icebergTable=people", "mergeCondition=target.id = source.id",
      "whenMatchedUpdateAction=update", "whenNotMatchedAction=insert")
    TestWorkflows.run(TestWorkflows.chain(people, merge), new util.ArrayList[String]())
    TestWorkflows.run(TestWorkflows.chain(changes, merge), new util.ArrayList[String]())
    // Without the update condition or delete rule, id 5 stays, id 2 takes age 29 and id 6 is
    // inserted.
    assertEquals("[1,Alice,34] [2,Bob,29] [3,Carol,45] [4,Dave,null] [5,Eve,28] [6,Frank,51]",
      rows(SparkSession.active.table("ice_merge_all.db.people"), "id", "name", "age"))
  }
}
