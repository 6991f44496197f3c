/*
 * Builds a one-row local DataFrame of a coin price and upserts it into a PostgreSQL table through
 * the DataFrameWriter upsert extension, matching key columns to the schema case-insensitively
 * first.
 */
package fire.nodes.util

import fire.nodes.util.DataFrameWriterExtensions.Upsert
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.datasources.jdbc.{JDBCOptions, JdbcOptionsInWrite}

object Test {
  def main(args: Array[String]): Unit ={

    val spark = SparkSession.builder()
      .appName("Spark MapPartitionExample")
      .master("local[2]")
      .getOrCreate()

    import spark.implicits._
    val df = Seq(
      (1, "ABC", "Litecoin", 170.32, 3.1039022E9f)
    ).toDF("id", "symbol", "currency", "price_usd", "volume_24h")

    try {
      // Loading the class registers the PostgreSQL driver with JDBC; if it is missing, the stack
      // trace is printed and the run continues.
      Class.forName("org.postgresql.Driver")
    }

    catch {
      case e: ClassNotFoundException => e.printStackTrace
    }
    val url = "jdbc:postgresql://localhost:5431/demouser"
    val table = "public.coinprices"
    val driver = "org.postgresql.Driver"

    val properties = Map(
      "url" -> url,
      "dbtable" -> table,
      "driverClass" -> driver,
      "user"-> "demouser",
      "password"-> ""
    )

    val primaryKeyColumn=Array("id")
    val jdbcOptions = new JDBCOptions(properties)
    val pkC = Option(primaryKeyColumn.toSeq.map(_.toLowerCase()))
    // Here pkC is Some(Seq("id")), so keyColumn holds the schema's id field; key names not in the
    // schema are dropped.
    val keyColumn = Option(df.schema.filter(x => pkC.get.contains(x.name.toLowerCase())))

    val jdbcOptionsInWrite = new JdbcOptionsInWrite(url,table, properties)

    df.write.upsert(keyColumn, jdbcOptions, df, jdbcOptionsInWrite)
  }
}
