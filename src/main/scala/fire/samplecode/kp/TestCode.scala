package fire.samplecode.kp

import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

object TestCode {
  def main(args: Array[String]): Unit = {

    // A master set in code overrides one given on the command line.
    val sparkConf = new SparkConf()
      .setAppName("Example Spark ")
      .setMaster("local[*]")

    val spark = SparkSession.builder()
      .config(sparkConf)
      .getOrCreate()

    import spark.implicits._

    // The ts columns stay plain strings; ts1 mixes formats, with fractional seconds only in row 2,
    // and nothing here parses them.
    val inputDf = (
      Seq(
        (1, "abc", "12/02/2019 08:04:30", "11/03/2010", "01/04/2012"),
        (2, "def", "12/03/2019 03:02:40.0", "11/04/2010", "01/06/2012")
      ).toDF("id", "title", "ts1", "ts2", "ts3"))
    inputDf.show()

    // Sample data for Sheet 1
    val data1 = Seq(
      (1, "Alice", 28),
      (2, "Bob", 33),
      (3, "Cathy", 45)
    )
    val df1 = data1.toDF("ID", "Name", "Age")

    // Sample data for Sheet 2
    val data2 = Seq(
      (4, "David", 40),
      (5, "Eve", 35),
      (6, "Frank", 50)
    )
    // Same columns as df1. The overwrite write of df1 must run before df2's append, or it would
    // replace the file holding Sheet2.
    val df2 = data2.toDF("ID", "Name", "Age")

    // Write df1 to Sheet1 in the Excel file
    df1.write
      .format("com.crealytics.spark.excel")
      .option("dataAddress", s"'Sheet1'!A1") // Location to start writing the data
      .option("header", "true") // Include header row
      .option("useHeader", "true") // Use first row as header
      .option("dateFormat", "yy-mmm-d") // Date format
      .option("timestampFormat", "yyyy-mm-dd hh:mm:ss") // Timestamp format
      .mode("overwrite") // Write mode (overwrite or append)
      .save("/Users/jdoe/Downloads/path/to/output.xlsx")

    // Write df2 to Sheet2 in the same Excel file
    df2.write
      .format("com.crealytics.spark.excel")
      .option("dataAddress", s"'Sheet2'!A1")
      .option("header", "true")
      .option("useHeader", "true")
      .option("dateFormat", "yy-mmm-d")
      .option("timestampFormat", "yyyy-mm-dd hh:mm:ss")
      .mode("append")
      .save("/Users/jdoe/Downloads/path/to/output.xlsx")

    spark.stop()
  }

}
