/*
 * Turns an inline text value into a Spark DataFrame and passes it to the following nodes. JSON
 * text is read directly by Spark; any other dataType is treated as comma-separated lines whose
 * columns come from fieldDefsStr. On that path parseFieldDefs supplies names and optional type
 * hints, and inferType picks a type for each unhinted column from the collected lines. Every
 * column is loaded as a string first and then cast. getOutputSchema reports the configured
 * outputCol arrays, not anything derived from dataStr.
 */
package fire.nodes.dataset

import org.apache.spark.sql.types._
import org.apache.spark.sql.Row
import org.apache.log4j.Logger
import org.apache.spark.sql.functions._
import fire.workflowengine.{FireSchema, Workflow}
import fire.context.JobContext
import scala.beans.BeanProperty
import scala.util.Try

/**
 * One column: its name, and the type parsed from a "name:type" token, or None when the type is
 * missing or unrecognised so that it is inferred.
 */
case class FieldDef(name: String, hint: Option[DataType])

class NodeDatasetInMemory() extends NodeDataset with Serializable {
  @BeanProperty var outputColNames:   Array[String]         = Array("")
  @BeanProperty var outputColTypes:   Array[FireSchema.Type] = Array()
  @BeanProperty var outputColFormats: Array[String]         = Array("")
  /**
   * "json" selects the JSON reader; any other value selects the comma-split path.
   */
  @BeanProperty var dataType: String = "json"
  @BeanProperty var dataStr:  String = ""
  /**
   * Comma-separated column list such as "id:int,name"; only the non-JSON path reads it.
   */
  @BeanProperty var fieldDefsStr: String = ""

  val logger: Logger = Logger.getLogger(this.getClass)

  /**
   * Sets the id and name inherited from NodeDataset after the default field values are in place.
   */
  def this(i: Int, nme: String) {
    this()
    this.id = i
    this.name = nme
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    val spark = jobContext.session()
    logger.info("Executing NodeDatasetInMemory.")

    if (dataType == "json") {
      val jsonRDD = spark.sparkContext.parallelize(Seq(dataStr))
      // multiLine lets one JSON document or array span several lines of dataStr.
      val finalDF = spark.read.option("multiLine", "true").json(jsonRDD)
      passDataFrameToNextNodesAndExecute(jobContext, finalDF)
    } else {
      import spark.implicits._
      // A single row holding the whole text; exploding on newlines below yields one row per line,
      // each split on commas into parts.
      val baseDF = Seq((dataStr, fieldDefsStr))
        .toDF("data", "fieldname")

      // when running locally and synchronously only the first two lines are used
      var dataset = baseDF
        .withColumn("line",  explode(split(col("data"), "\\n")))
        .withColumn("parts", split(col("line"), ","))
        .limit(2)

      // Outside local synchronous runs the limit is dropped, so every line is both sampled and
      // loaded.
      if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
        dataset = baseDF
          .withColumn("line",  explode(split(col("data"), "\\n")))
          .withColumn("parts", split(col("line"), ","))
      }

      // Collected to the driver so inferType can see each column's values.
      val sampleRows: Array[Seq[String]] = dataset
        .select("parts")
        .as[Seq[String]]
        .collect()

      val fieldDefs  = parseFieldDefs(fieldDefsStr)
      val fieldNames = fieldDefs.map(_.name)
      // Transposes rows into columns by position; a row shorter than the field list contributes
      // null, e.g. line "7" with fields a,b gives a=["7"], b=[null].
      val samplesPerCol: Seq[Array[String]] =
        fieldNames.indices.map { idx =>
          sampleRows.map(arr => if (idx < arr.length) arr(idx) else null)
        }

      // Build schema: hint → infer
      val schemaFields = fieldDefs.zipWithIndex.map { case (fd, idx) =>
        // A hint always wins; inference runs only for fields without one.
        val dt = fd.hint.getOrElse(inferType(samplesPerCol(idx)))
        StructField(fd.name, dt, nullable = true)
      }
      val finalSchema = StructType(schemaFields)

      val finalRowRDD = dataset
        .select("parts")
        .as[Seq[String]]
        .rdd
        .map { arr =>
          // pad / truncate to match schema length
          val vals = fieldNames.indices.map { i =>
            if (i < arr.length) arr(i) else null
          }
          Row(vals: _*)
        }

      // Every column starts as a nullable string so the casts below set the real types; parts
      // beyond the field list were already dropped.
      val interimSchema = StructType(fieldNames.map(n => StructField(n, StringType, nullable = true)))
      val rawDF = spark.createDataFrame(finalRowRDD, interimSchema)

      val castedCols = schemaFields.map { sf =>
        sf.dataType match {
          case IntegerType   => col(sf.name).cast(IntegerType).as(sf.name)
          case LongType      => col(sf.name).cast(LongType).as(sf.name)
          case FloatType     => col(sf.name).cast(FloatType).as(sf.name)
          case DoubleType    => col(sf.name).cast(DoubleType).as(sf.name)
          // Matching is case-insensitive, so "TRUE" and "1" give true; any other text, including
          // values with surrounding spaces, gives null.
          case BooleanType   => {
            // normalize "true"/"false"/"1"/"0"
            when(lower(col(sf.name)).isin("true","1"), lit(true))
              .when(lower(col(sf.name)).isin("false","0"), lit(false))
              .otherwise(lit(null).cast(BooleanType))
              .as(sf.name)
          }
          case DateType      => to_date(col(sf.name)).as(sf.name)
          case TimestampType => to_timestamp(col(sf.name)).as(sf.name)
          // StringType, whether hinted or inferred, lands here and is trimmed of surrounding
          // spaces.
          case _             => trim(col(sf.name)).as(sf.name)
        }
      }
      val finalDF = rawDF.select(castedCols: _*)

      passDataFrameToNextNodesAndExecute(jobContext, finalDF)
    }

    logger.info("Finished Execution NodeDatasetInMemory.")
  }

  /**
   * Built from the configured output arrays only; dataStr and fieldDefsStr play no part.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema(outputColNames, outputColTypes, outputColFormats)
    schema.setColMLTypes
    schema
  }

  /** Turn "a:int,b:string" or "username,active:boolean" into FieldDefs. */
  def parseFieldDefs(str: String): Array[FieldDef] = {
    val typeMap = Map(
      "integer"   -> IntegerType,
      "int"       -> IntegerType,
      "long"      -> LongType,
      "float"     -> FloatType,
      "double"    -> DoubleType,
      "boolean"   -> BooleanType,
      "string"    -> StringType,
      "date"      -> DateType,
      "timestamp" -> TimestampType
    )
    // Each token is split on its first colon and trimmed, and the type name is lowercased, so " a
    // : INT" gives FieldDef("a", Some(IntegerType)); an unknown type such as "text" gives None.
    // Duplicate names are kept as given.
    str.split(",").map { token =>
      val parts = token.split(":", 2).map(_.trim)
      if (parts.length == 2)
        FieldDef(parts(0), typeMap.get(parts(1).toLowerCase))
      else
        FieldDef(parts(0), None)
    }
  }

  /**
   * Used with matcher().matches, which needs the whole string to match, so only a bare yyyy-mm-dd
   * value counts as a date, and values with fractional seconds or a zone fail tsRegex.
   */
  val dateRegex   = """^\d{4}-\d{2}-\d{2}""".r
  val tsRegex     = """^\d{4}-\d{2}-\d{2}[T ]\d{2}:\d{2}:\d{2}""".r

  def inferType(samples: Seq[String]): DataType = {
    // drop null/empty
    val xs = samples.filter(_ != null).map(_.trim).filter(_.nonEmpty)
    // Empty or all-null columns default to string.
    if (xs.isEmpty) StringType
    else {
      // Int
      def isInt(s: String)     = Try(s.toInt).isSuccess
      // Long (checked after Int)
      def isLong(s: String)    = Try(s.toLong).isSuccess
      // Float (parses as Float without losing digits and has "." or is not an Int)
      def isFloat(s: String)   = Try(s.toFloat).isSuccess && (s.contains(".") || !isInt(s)) &&
        Try(BigDecimal(s.toFloat.toString) == BigDecimal(s)).getOrElse(false)
      // Double (anything else numeric)
      def isDouble(s: String)  = Try(s.toDouble).isSuccess
      // Boolean
      def isBool(s: String)    = {
        val l = s.toLowerCase
        l=="true"||l=="false"||l=="1"||l=="0"
      }
      // Date-only (no time)
      def isDate(s: String)    = dateRegex.pattern.matcher(s).matches && !tsRegex.pattern.matcher(s).matches
      // Timestamp
      def isTS(s: String)      = tsRegex.pattern.matcher(s).matches

      // Order matters: a column of "1" and "0" passes isInt first and becomes IntegerType, not
      // BooleanType; "1.5" with "2" fails isFloat on "2" and ends as DoubleType.
      xs match {
        case _ if xs.forall(isInt)     => IntegerType
        case _ if xs.forall(isLong)    => LongType
        // A whole number too large for Long, e.g. "99999999999999999999", fails isInt and isLong
        // and loses digits as Float, so it is typed DoubleType.
        case _ if xs.forall(isFloat)   => FloatType
        case _ if xs.forall(isDouble)  => DoubleType
        // Reached only when some value is non-numeric, e.g. "true" with "1".
        case _ if xs.forall(isBool)    => BooleanType
        case _ if xs.forall(isTS)      => TimestampType
        case _ if xs.forall(isDate)    => DateType
        case _                         => StringType
      }
    }
  }
}
