package fire.nodes.dataset

import org.apache.spark.sql.jdbc.JdbcDialect
import org.apache.spark.sql.types._

/**
 * In this custom dialect, we cast 'timestamp with time zone' to Timestamp...
 */
object TimestampWithTimezoneDialect extends JdbcDialect {
  override def canHandle(url: String): Boolean = url != null && url.toLowerCase.startsWith("jdbc:trino:")

  override def getCatalystType(sqlType: Int, typeName: String, size: Int, md: MetadataBuilder): Option[DataType] = {
    // Any type name holding both phrases, in any case, becomes TimestampType; None leaves other
    // types to the default mapping.
    if (typeName.toLowerCase().contains("timestamp") && typeName.toLowerCase().contains("time zone")) Some(TimestampType)
    else None
  }
}
