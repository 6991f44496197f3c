package fire.nodes.util

import java.sql.{Connection, PreparedStatement}

import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.execution.datasources.jdbc.{JDBCOptions, JdbcUtils}
import org.apache.spark.sql.jdbc.JdbcDialects
import org.apache.spark.sql.types.{DataType, StructField}

/**
 * Upsert of a DataFrame into the JDBC table of jdbcOptions, keyed by the idColumn fields: each row updates the
 * rows with its key, and is inserted when none has it. One connection and one transaction per partition.
 */
object UpsertUtils {

  def upsert(df: DataFrame, idColumn: Option[Seq[StructField]], jdbcOptions: JDBCOptions, isCaseSensitive: Boolean): Unit = {
    val keys = idColumn.get.map(_.name)
    if (keys.isEmpty) throw new Exception("None of the primary key columns is in the DataFrame")
    val fields = df.schema.fields.toSeq
    val others = fields.map(_.name).filterNot(keys.contains)
    val table = jdbcOptions.tableOrQuery
    val q = quote(jdbcOptions, isCaseSensitive) _
    val where = keys.map(k => q(k) + " = ?").mkString(" AND ")
    // With only key columns there is nothing to update: the key is set to itself, which still counts the rows.
    val set = (if (others.isEmpty) keys else others).map(c => q(c) + " = ?").mkString(", ")
    val updateSql = s"UPDATE $table SET $set WHERE $where"
    val insertSql = s"INSERT INTO $table (${fields.map(f => q(f.name)).mkString(", ")}) VALUES (${fields.map(_ => "?").mkString(", ")})"
    val updateCols = (if (others.isEmpty) keys else others) ++ keys

    df.foreachPartition { (rows: Iterator[Row]) =>
      withTransaction(jdbcOptions) { conn =>
        val update = conn.prepareStatement(updateSql)
        val insert = conn.prepareStatement(insertSql)
        try {
          rows.foreach { row =>
            setValues(jdbcOptions, update, row, updateCols)
            if (update.executeUpdate() == 0) {
              setValues(jdbcOptions, insert, row, fields.map(_.name))
              insert.executeUpdate()
            }
          }
        } finally {
          update.close()
          insert.close()
        }
      }
    }
  }

  private[util] def quote(jdbcOptions: JDBCOptions, isCaseSensitive: Boolean)(name: String): String =
    if (isCaseSensitive) JdbcDialects.get(jdbcOptions.url).quoteIdentifier(name) else name

  private[util] def withTransaction(jdbcOptions: JDBCOptions)(body: Connection => Unit): Unit = {
    val conn = JdbcDialects.get(jdbcOptions.url).createConnectionFactory(jdbcOptions)(-1)
    try {
      conn.setAutoCommit(false)
      body(conn)
      conn.commit()
    } catch {
      case e: Throwable =>
        conn.rollback()
        throw e
    } finally {
      conn.close()
    }
  }

  /** Sets the row's values of the named columns as the statement's parameters, in that order. */
  private[util] def setValues(jdbcOptions: JDBCOptions, stmt: PreparedStatement, row: Row, columns: Seq[String]): Unit = {
    columns.zipWithIndex.foreach { case (c, i) =>
      val idx = row.fieldIndex(c)
      if (row.isNullAt(idx)) stmt.setNull(i + 1, sqlType(jdbcOptions, row.schema(idx).dataType))
      else stmt.setObject(i + 1, row.get(idx))
    }
  }

  private def sqlType(jdbcOptions: JDBCOptions, dt: DataType): Int =
    JdbcDialects.get(jdbcOptions.url).getJDBCType(dt).orElse(JdbcUtils.getCommonJDBCType(dt)).map(_.jdbcNullType)
      .getOrElse(java.sql.Types.NULL)
}
