package fire.samplecode.pgp
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._
import org.apache.spark.sql.functions._
// Defining a case class for schema
case class SchemaField(fieldname: String, length: Option[Int], datatype: String, defaultValue: Option[String])


object FlatFileParser {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder()
      .appName("FlatFileParser")
      .master("local[*]")
      .getOrCreate()

    // The data and schema files: the arguments, else the sample's own files.
    val data_path = if (args.length > 0) args(0) else "/home/user/project/fire/core/src/main/scala/fire/samplecode/pgp/231127083057_H11192311_MMR_2.txt"
    val schema_path = if (args.length > 1) args(1) else "/home/user/project/fire/core/src/main/scala/fire/samplecode/pgp/schema_file1.csv"

    // Read the schema file
    val schemaDF = spark.read.option("header", "true").csv(schema_path)

    // Map each row to a SchemaField
    val schemaFields: Array[SchemaField] = schemaDF.collect().map { row =>
      // Schema columns are read by position: 0 fieldname, 1 datatype, 2 default, 3 length. An
      // empty length or default becomes None, and a non-numeric length throws
      // NumberFormatException.
      SchemaField(
        row.getString(0),                     // fieldname
        Option(row.getString(3)).filter(_.nonEmpty).map(_.toInt), // length
        row.getString(1),                     // datatype
        Option(row.getString(2)).filter(_.nonEmpty)              // defaultvalue
      )
    }

    // Check if the file is fixed-length
    val isFixedLength = schemaFields.exists(_.length.isDefined)

    // A length on any single field makes the whole file be parsed as fixed-width.
    val df = if (isFixedLength) {
      // Handling fixed-width file
      val rawDF = spark.read.text(data_path)

      // Spark SQL substring positions start at 1.
      var startindex: Int = 1

      var extractedDF = rawDF
      for (field <- schemaFields) {
        // With lengths 3 and 5 this gives substring(value,1,3) and substring(value,4,5). A field
        // without a length takes zero characters and does not move the start.
        extractedDF = extractedDF.withColumn(field.fieldname, expr(s"substring(value, ${startindex}, ${field.length.getOrElse(0)})"))
        startindex += field.length.getOrElse(0)
      }

      extractedDF.drop("value")
    } else {
      // Handling delimited file
      val delimiter = "," // Default delimiter
      val fieldNames = schemaFields.map(_.fieldname)
      // toDF needs exactly one name per CSV column.
      spark.read
        .option("header", "false")
        .option("delimiter", delimiter)
        .csv(data_path)
        .toDF(fieldNames: _*)
    }

    // Applying default values, data type transformations, etc.
    val finalDF = schemaFields.foldLeft(df) {
      (tempDF, field) =>
        val colName = field.fieldname
        // Without a default, blanks become the text "NULL", which a string column keeps.
        val defaultValue = field.defaultValue.getOrElse("NULL")

        val updatedDF = tempDF.withColumn(colName,
          when(col(colName).isNull || trim(col(colName)) === "", lit(defaultValue))
            .otherwise(col(colName))
        )

        // The match ignores case. "float" is cast to DoubleType, and unknown types stay as read.
        field.datatype.toLowerCase match {
          case "int" => updatedDF.withColumn(colName, col(colName).cast(IntegerType))
          case "double" => updatedDF.withColumn(colName, col(colName).cast(DoubleType))
          case "string" => updatedDF.withColumn(colName, col(colName).cast(StringType))
          case "boolean" => updatedDF.withColumn(colName, col(colName).cast(BooleanType))
          case "float" => updatedDF.withColumn(colName, col(colName).cast(DoubleType))
          case "long" => updatedDF.withColumn(colName, col(colName).cast(LongType))
          case _ => updatedDF // Default case if datatype is not matched
        }
    }

    finalDF.show(false)
  }

}
