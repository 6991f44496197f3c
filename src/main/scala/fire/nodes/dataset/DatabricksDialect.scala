/*
 * Registers nothing itself: this dialect claims JDBC URLs that start with the Databricks or Spark
 * prefixes, in any letter case. It maps Spark column types to the SQL type names and
 * java.sql.Types codes used when writing tables, and wraps identifiers in backticks. Types it does
 * not list return None, so Spark falls back to its default mapping.
 */
package fire.nodes.dataset

import org.apache.spark.sql.jdbc.{JdbcDialect, JdbcType}
import org.apache.spark.sql.types._

object DatabricksDialect extends JdbcDialect {
  /**
   * The null test comes first, so toLowerCase is never called on a null URL; lower-casing lets
   * "JDBC:Spark:..." match too.
   */
  override def canHandle(url: String): Boolean = { 
    (url != null) && 
    (url.toLowerCase().startsWith("jdbc:databricks:") ||
     url.toLowerCase().startsWith("jdbc:spark:")) 
  }

  override def getJDBCType(dt: DataType): Option[JdbcType] = dt match {
    case StringType => Some(JdbcType("STRING", java.sql.Types.VARCHAR))
    case BooleanType => Some(JdbcType("BOOLEAN", java.sql.Types.BOOLEAN))
    case ByteType => Some(JdbcType("TINYINT", java.sql.Types.TINYINT))
    case ShortType => Some(JdbcType("SMALLINT", java.sql.Types.SMALLINT))
    case IntegerType => Some(JdbcType("INT", java.sql.Types.INTEGER))
    case LongType => Some(JdbcType("BIGINT", java.sql.Types.BIGINT))
    case FloatType => Some(JdbcType("FLOAT", java.sql.Types.FLOAT))
    case DoubleType => Some(JdbcType("DOUBLE", java.sql.Types.DOUBLE))
    case BinaryType => Some(JdbcType("BINARY", java.sql.Types.BINARY))
    case DateType => Some(JdbcType("DATE", java.sql.Types.DATE))
    case TimestampType => Some(JdbcType("TIMESTAMP", java.sql.Types.TIMESTAMP))
    // Precision and scale are carried into the type name, so DecimalType(10,2) becomes
    // "DECIMAL(10,2)".
    case t: DecimalType => Some(JdbcType(s"DECIMAL(${t.precision},${t.scale})", java.sql.Types.DECIMAL))
    case _ => None
  }

  /**
   * For example, order id becomes `order id`, which keeps names containing spaces usable.
   */
  override def quoteIdentifier(colName: String): String = s"`$colName`"
}
