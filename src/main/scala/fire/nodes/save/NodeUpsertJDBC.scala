/*
 * Writes the node's whole incoming DataFrame to a JDBC table as an upsert. execute builds
 * JDBCOptions and JdbcOptionsInWrite from one property map. It then selects the schema fields that
 * match the key names and passes them to the upsert extension on the DataFrame writer.
 */
package fire.nodes.save

import fire.context.JobContext
import fire.nodes.util.DataFrameWriterExtensions._
import org.apache.spark.sql.execution.datasources.jdbc.{JDBCOptions, JdbcOptionsInWrite}
import org.apache.spark.sql.types.StructField
import scala.beans.BeanProperty

/**
 * Upsert Node for JDBC Databases
 */
class NodeUpsertJDBC extends NodeSave with Serializable {
    @BeanProperty var url: String = ""
    @BeanProperty var user: String = ""
    @BeanProperty var password: String = ""
    @BeanProperty var driver: String = ""
    @BeanProperty var primaryKeyColumn: Array[String] = Array("")
    @BeanProperty var table: String = ""

    def this(i: Int, nme: String) {
        this()
        id = i
        name = nme
    }

    override def canRunSynchronous(): Boolean = false
    @throws(classOf[Exception])
    override def execute(jobContext: JobContext): Unit = {
        // Throws only when the key array has no elements at all.
        if (primaryKeyColumn.isEmpty || primaryKeyColumn.size == 0) throw new Exception("PrimaryKeyColumn is not declared")
        val properties = Map(
            "url" -> url,
            "dbtable" -> table,
            "driverClass" -> driver,
            "user" -> user,
            "password" -> password
        )
        val jdbcOptions = new JDBCOptions(properties)
        val pkC = Option(primaryKeyColumn.toSeq.map(_.toLowerCase))
        // Key "Id" selects field "ID". Names that match no field are left out, which can leave an
        // empty Seq inside Some.
        val keyColumn: Option[Seq[StructField]] = Option(dataFrame.schema.filter(x => pkC.get.contains(x.name.toLowerCase)))
        val jdbcOptionsInWrite = new JdbcOptionsInWrite(url, table, properties)


        // Every column of the DataFrame is written, not a chosen subset.
        dataFrame.write.upsert(keyColumn, jdbcOptions, dataFrame, jdbcOptionsInWrite)
    }
}
