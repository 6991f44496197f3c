package fire.schemautil

import org.apache.spark.sql.{Dataset, Row}

import scala.util.Try

/** Schema checks on DataFrames, callable from Java as static methods. */
object SchemaUtilScala {

  /** True when the frame can resolve the column name (as ds.col does). */
  def hasColumn(ds: Dataset[Row], col: String): Boolean = Try(ds.col(col)).isSuccess

}
