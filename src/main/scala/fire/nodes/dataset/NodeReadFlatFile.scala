/*
 * Loads a flat data file into a Spark DataFrame, with column names, lengths, types and defaults
 * taken from a separate schema CSV, and hands the result to the next workflow nodes. execute first
 * collects the schema rows to the driver as SchemaField values. It then parses the input either by
 * fixed-width slicing or as headerless delimited text. Next it replaces null or blank values with
 * each field's default and casts by declared type, and it can also add the source file name.
 * getOutputSchema ignores the schema file and builds its result from the configured output column
 * arrays.
 */
package fire.nodes.dataset
import fire.context._
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.SparkSession

import scala.beans.BeanProperty
import org.apache.spark.sql.functions.{col, expr, input_file_name, lit, trim, when}
import org.apache.spark.sql.types._

import org.apache.log4j.Logger
/**
 * Built from schema CSV columns by position: 0 is the name, 1 the datatype, 2 the default and 3
 * the length; an empty default or length becomes None.
 */
case class SchemaField(fieldname: String, length: Option[Int], datatype: String, defaultValue: Option[String])

class NodeReadFlatFile extends Node with Serializable {
  val logger = Logger.getLogger(getClass)

  @BeanProperty var inputDataPath: String = ""
  @BeanProperty var schemaPath: String = ""
  @BeanProperty var fileType: String = ""
  @BeanProperty var addInputFileName: Boolean = false
  @BeanProperty var outputColNames: Array[String] = Array("")
  @BeanProperty var outputColTypes: Array[FireSchema.Type] = Array()
  @BeanProperty var outputColFormats: Array[String] = Array("")

  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    logger.info("Started the execution of NodeReadFlatFile")
    val spark: SparkSession = jobContext.session

    import spark.implicits._

    logger.info("Started the prepare schema.")
    val schemaDF = spark.read.option("header", "true").csv(schemaPath)
    val schemaFields = schemaDF.collect().map(row => {
      // A non-numeric length cell makes toInt throw a NumberFormatException, which stops the node.
      SchemaField(row.getString(0), Option(row.getString(3)).filter(_.nonEmpty).map(_.toInt), row.getString(1), Option(row.getString(2)).filter(_.nonEmpty))
    })
    logger.info("Finished the prepare schema.")

    logger.info(s"Started the parse input data file with filetype ${this.fileType}")

    var df: org.apache.spark.sql.DataFrame = if (this.fileType == "fixed-length") {
      val rawDF = spark.read.text(inputDataPath)
      var extractedDF = rawDF
      // Spark substring is 1-based, so with lengths 3 and 5 the fields become substring(value, 1,
      // 3) and substring(value, 4, 5); every field needs a length, or .get throws.
      var startIndex = 1 // Starting index for substring
      schemaFields.foreach { field =>
        extractedDF = extractedDF.withColumn(field.fieldname, expr(s"substring(value, $startIndex, ${field.length.get})"))
        startIndex += field.length.get
      }
      extractedDF.drop("value")
    } else {
      // Any fileType not matched below falls back to the comma delimiter.
      var delimiter = ","
      if (this.fileType == "comma(,)") {
        delimiter = ","
      } else if (this.fileType == "tsv(tab)") {
        delimiter = "\t"
      } else if (this.fileType == "pipe(|)") {
        delimiter = "|"
      } else if (this.fileType == "semicolon(;)") {
        delimiter = ";"
      }
      val fieldNames = schemaFields.map(_.fieldname)
      // toDF fails unless the schema lists exactly as many fields as the file has columns.
      spark.read.option("header", "false").option("delimiter", delimiter).csv(this.inputDataPath).toDF(fieldNames: _*)
    }
    logger.info("Finished the parse input data file.")

    logger.info("Started the mapping of schema to data.")
    // Fields apply in schema order; a value that is null or only whitespace gets the field's
    // default, or the empty string when none is given.
    val finalDF = schemaFields.foldLeft(df) { (tempDF, field) =>
      val colName = field.fieldname
      val defaultValue = field.defaultValue.getOrElse("")
      val updatedDF = tempDF.withColumn(
        colName,
        when(
          col(colName).isNull || trim(col(colName)) === "", lit(defaultValue))
          .otherwise(col(colName))
      )
      field.datatype.toLowerCase match {
        case "int"     => updatedDF.withColumn(colName, col(colName).cast(IntegerType))
        case "double"  => updatedDF.withColumn(colName, col(colName).cast(DoubleType))
        case "string"  => updatedDF.withColumn(colName, col(colName).cast(StringType))
        case "boolean" => updatedDF.withColumn(colName, col(colName).cast(BooleanType))
        case "float"   => updatedDF.withColumn(colName, col(colName).cast(DoubleType))
        case "long"    => updatedDF.withColumn(colName, col(colName).cast(LongType))
        case _         => updatedDF // No casting for unsupported types
      }
    }
    logger.info("Finished the mapping of schema to data.")

    var finalDF2 = finalDF
    if(this.addInputFileName) {
      finalDF2 = finalDF.withColumn("input_file_name", input_file_name())
    }

    jobContext.workflowctx.out(s"Input FlatFile Path: ${this.inputDataPath} \nSchema File Path: ${this.schemaPath}")
    logger.info("Finished the execution of NodeReadFlatFile")

    passDataFrameToNextNodesAndExecute(jobContext, finalDF2)

  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // The column names, types and formats come only from the configured arrays, so they must be
    // kept in step with the schema file by hand.
    val schema = new FireSchema(this.outputColNames, this.outputColTypes, this.outputColFormats)
    schema.setColMLTypes()
    schema
  }

}
