/*
 * Adds upsert and update methods to DataFrameWriter[Row] through implicit classes, which take
 * effect once DataFrameWriterExtensions._ is imported. Both methods read the writer's save mode by
 * reflection, check whether the target table exists and print the answer. They then pass the
 * DataFrame, key columns and JDBC options to UpsertUtils.upsert or UpdateUtils.update.
 */
package fire.nodes.util

import org.apache.spark.sql.execution.datasources.jdbc.{JDBCOptions, JdbcOptionsInWrite, JdbcUtils}
import org.apache.spark.sql.execution.datasources.jdbc.JdbcUtils._
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.{DataFrame, DataFrameWriter, Row}

object DataFrameWriterExtensions {

  implicit class Upsert(w: DataFrameWriter[Row]) {
    def upsert(idColumn: Option[Seq[StructField]],jdbcOptions: JDBCOptions, df: DataFrame,jdbcOptionsInWrite : JdbcOptionsInWrite): Unit = {
      val url = jdbcOptions.url
      val table = jdbcOptions.tableOrQuery
      // mode is a private field of DataFrameWriter, so it is made accessible before it is read.
      val modeF = w.getClass.getDeclaredField("mode")
      modeF.setAccessible(true)
      val mode = modeF.get(w).asInstanceOf[org.apache.spark.sql.SaveMode]
      val conn = withConnection(jdbcOptions)(con => con)

      val isCaseSensitive = false
      // To check table existence in DB
      try {
        // The existence check opens its own connection, and the connection held in conn is closed
        // in the finally block.
        val tableExists = withConnection(jdbcOptions)(con => JdbcUtils.tableExists(con, jdbcOptionsInWrite))
        println("*********** TableExists *********** ")
        println(tableExists)
      }
      finally {
        conn.close()
      }

      // idColumn must be Some; None matches no case and throws a MatchError.
      idColumn match {
        case Some(x) => UpsertUtils.upsert(df, idColumn, jdbcOptions, true)
      }
    }
  }

  implicit class Update(w: DataFrameWriter[Row]) {
    def update(idColumn: Option[Seq[StructField]], jdbcOptions: JDBCOptions, df: DataFrame,jdbcOptionsInWrite : JdbcOptionsInWrite): Unit = {
      val url = jdbcOptions.url
      val table = jdbcOptions.tableOrQuery
      val modeF = w.getClass.getDeclaredField("mode")
      modeF.setAccessible(true)
      val mode = modeF.get(w).asInstanceOf[org.apache.spark.sql.SaveMode]
      val conn = withConnection(jdbcOptions)(con => con)

      val isCaseSensitive = false
      // To check table existence in DB
      try {
        val tableExists = withConnection(jdbcOptions)(con => JdbcUtils.tableExists(con, jdbcOptionsInWrite))
        println("*********** TableExists *********** ")
        println(tableExists)
      }
      finally {
        conn.close()
      }
      idColumn match {
        case Some(x) => UpdateUtils.update(df, idColumn, jdbcOptions, true)
      }
    }
  }

}
