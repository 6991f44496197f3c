package fire.nodes.util

import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.execution.datasources.jdbc.JDBCOptions
import org.apache.spark.sql.types.StructField

/**
 * Update of the rows of the JDBC table of jdbcOptions that have the key (the idColumn fields) of a DataFrame row:
 * the DataFrame's other columns are set. Rows without a match are left out.
 */
object UpdateUtils {

  def update(df: DataFrame, idColumn: Option[Seq[StructField]], jdbcOptions: JDBCOptions, isCaseSensitive: Boolean): Unit = {
    val keys = idColumn.get.map(_.name)
    if (keys.isEmpty) throw new Exception("None of the primary key columns is in the DataFrame")
    val others = df.schema.fieldNames.toSeq.filterNot(keys.contains)
    if (others.isEmpty) throw new Exception("No column to update")
    val q = UpsertUtils.quote(jdbcOptions, isCaseSensitive) _
    val sql = s"UPDATE ${jdbcOptions.tableOrQuery} SET ${others.map(c => q(c) + " = ?").mkString(", ")} " +
      s"WHERE ${keys.map(k => q(k) + " = ?").mkString(" AND ")}"

    df.foreachPartition { (rows: Iterator[Row]) =>
      UpsertUtils.withTransaction(jdbcOptions) { conn =>
        val stmt = conn.prepareStatement(sql)
        try {
          rows.foreach { row =>
            UpsertUtils.setValues(jdbcOptions, stmt, row, others ++ keys)
            stmt.addBatch()
          }
          stmt.executeBatch()
        } finally {
          stmt.close()
        }
      }
    }
  }
}
