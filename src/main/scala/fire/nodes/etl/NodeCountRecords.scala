package fire.nodes.etl

import org.apache.spark.sql.functions._
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}
import fire.context.JobContext
import fire.nodes.util.NodePrintFirstNRows
import org.slf4j.{Logger, LoggerFactory}

import scala.beans.BeanProperty

/**
 * Node for counting records and computing aggregations in DataFrames.
 * Supports counting total records, non-null records, distinct records, and summing numeric columns.
 */
class NodeCountRecords() extends Node with Serializable {
  /** Logger for logging messages related to NodeCountRecords. */
  val logger: Logger = LoggerFactory.getLogger(classOf[NodeCountRecords])

  @BeanProperty var countOption: Array[String] = Array.empty[String]
  @BeanProperty var selectColumnsToCount: Array[String] = Array.empty[String]

  /**
   * Alternative constructor that initializes the node with an ID and name.
   *
   * @param i  The ID of the node.
   * @param nm The name of the node.
   */
  def this(i: Int, nm: String) = {
    this()
    id = i
    name = nm
  }

  /**
   * Executes the node's operation within a workflow.
   * Performs counting or aggregation operations on the input DataFrame and displays or passes the result.
   *
   * @param jobContext The JobContext for the current job.
   */
  @Override
  override def execute(jobContext: JobContext): Unit = {
    val resultDF = transform(dataFrame, countOption, selectColumnsToCount)

    // The summary is displayed on every run mode except local synchronous; the result is passed on
    // either way.
    if (jobContext.runningOn != JobContext.RUNNING_LOCALLY_SYNCHRONOUS)
      NodePrintFirstNRows.outputDataFrameToJobContext(jobContext, resultDF, this, nRows = 1000, "CountRecordsSummary", displayDataType = displayDataType)
    passDataFrameToNextNodesAndExecute(jobContext, resultDF)
  }

  /**
   * Transforms the input DataFrame by performing the specified counting or aggregation operations.
   *
   * @param inputDF              The input DataFrame to be transformed.
   * @param countOption          The counting options to apply. Valid options are:
   *                             - "TOTAL_RECORDS": Counts the total number of records.
   *                             - "NON_NULL_RECORDS": Counts the number of non-null values per column.
   *                             - "DISTINCT_RECORDS": Counts the number of distinct values per column.
   *                             - "SUM_VALUES": Sums numeric values per column.
   * @param selectColumnsToCount The names of the columns to apply the operations on.
   * @return The transformed DataFrame containing the result of the count or aggregation operation.
   */
  def transform(inputDF: DataFrame, countOption: Array[String], selectColumnsToCount: Array[String]): DataFrame = {
    // Check if at least one count option is provided
    if (countOption.isEmpty)
      // Only logged, not rejected: with no options the result is an empty DataFrame.
      logger.info("At least one count option must be selected")

    import inputDF.sparkSession.implicits._
    val spark = inputDF.sparkSession

    // Validate count options
    val normalizedOptions = countOption.map(_.trim.toUpperCase).toSet
    val validOptions = Set("TOTAL_RECORDS", "NON_NULL_RECORDS", "DISTINCT_RECORDS", "SUM_VALUES")
    // Unknown options are also only logged and produce no rows. Names are trimmed and upper-cased,
    // so " total_records" matches.
    val invalidOptions = normalizedOptions -- validOptions
    if (invalidOptions.nonEmpty) {
      logger.info(s"Invalid count options: ${invalidOptions.mkString(", ")}. Valid options are: ${validOptions.mkString(", ")}")
    }

    // Get column names that exist in the DataFrame
    val dfColumns = inputDF.columns.toSet
    // Order and duplicates are kept, so a column listed twice gives two identical rows per option.
    val validColumns = selectColumnsToCount.filter(dfColumns.contains)

    // Log any columns that don't exist
    val invalidColumns = selectColumnsToCount.filterNot(dfColumns.contains)
    if (invalidColumns.nonEmpty) {
      logger.info(s"Warning: The following columns do not exist and will be ignored: ${invalidColumns.mkString(", ")}")
    }

    // Check if we need valid columns but don't have any
    val requiresColumns = Set("NON_NULL_RECORDS", "DISTINCT_RECORDS", "SUM_VALUES")
    if ((normalizedOptions intersect requiresColumns).nonEmpty) {
      // Throws IllegalArgumentException only when a per-column option is selected; TOTAL_RECORDS
      // alone runs even with no columns.
      require(validColumns.nonEmpty, "No valid columns found for NON_NULL_RECORDS, DISTINCT_RECORDS, or SUM_VALUES operations")
    }

    // Prepare an empty sequence to collect result rows
    var resultRows: Seq[Row] = Nil

    // 1. Total Records Count
    if (normalizedOptions.contains("TOTAL_RECORDS")) {
      val totalCount = inputDF.count()
      // Counts become Double so every row fits the single DoubleType value column; counts above
      // 2^53 lose precision. Rows always come out in the order total, non-null, distinct, sum,
      // whatever the order of countOption.
      resultRows = resultRows :+ Row("total_records", "ALL", totalCount.toDouble)
    }

    // 2. Non-Null Records Count per column
    if (normalizedOptions.contains("NON_NULL_RECORDS")) {
      validColumns.foreach { colName =>
        // Each column runs its own Spark job over the whole input, so cost grows with the number
        // of columns times the number of selected options.
        val nonNullCount = inputDF.filter(col(colName).isNotNull).count()
        resultRows = resultRows :+ Row("non_null_count", colName, nonNullCount.toDouble)
      }
    }

    // 3. Distinct Records Count per column
    if (normalizedOptions.contains("DISTINCT_RECORDS")) {
      validColumns.foreach { colName =>
        // Unlike the non-null count, distinct() counts null as one value, so a column of values 1,
        // 1 and null gives 2.
        val distinctCount = inputDF.select(col(colName)).distinct().count()
        resultRows = resultRows :+ Row("distinct_count", colName, distinctCount.toDouble)
      }
    }

    // 4. Sum Values per column (only for numeric columns)
    if (normalizedOptions.contains("SUM_VALUES")) {
      validColumns.foreach { colName =>
        val fieldType = inputDF.schema(colName).dataType
        // Non-numeric columns are skipped without a row or a log message, so SUM_VALUES can yield
        // fewer rows than validColumns.
        if (isNumericType(fieldType)) {
          // Spark returns null when the column is empty or all null, which falls through to 0.0.
          // Byte, Short and Int columns sum to Long, Float and Double to Double, and Decimal to
          // java.math.BigDecimal.
          val sumValue = inputDF.agg(sum(col(colName))).first().get(0)
          val sumDouble = sumValue match {
            case l: Long => l.toDouble
            case d: Double => d
            case f: Float => f.toDouble
            case i: Int => i.toDouble
            case s: Short => s.toDouble
            case b: Byte => b.toDouble
            case d: java.math.BigDecimal => d.doubleValue()
            case _ => 0.0
          }
          resultRows = resultRows :+ Row("sum", colName, sumDouble)
        }
      }
    }

    // Create a DataFrame from the result rows
    val schema = StructType(Seq(
      StructField("metric_type", StringType, false),
      StructField("column_name", StringType, false),
      StructField("value", DoubleType, false)
    ))

    // An empty result still carries the three-column schema, so later nodes see the columns that
    // getOutputSchema declares.
    if (resultRows.isEmpty) {
      // Return an empty DataFrame with the correct schema
      spark.createDataFrame(spark.sparkContext.emptyRDD[Row], schema)
    } else {
      spark.createDataFrame(spark.sparkContext.parallelize(resultRows), schema)
    }
  }

  /**
   * Helper method to check if a DataType is numeric.
   *
   * @param dataType The DataType to check.
   * @return True if the DataType is numeric, false otherwise.
   */
  private def isNumericType(dataType: DataType): Boolean = {
    dataType match {
      case _: ByteType | _: ShortType | _: IntegerType | _: LongType |
           _: FloatType | _: DoubleType | _: DecimalType => true
      case _ => false
    }
  }

  /**
   * Validates if the specified columns exist in the provided DataFrame.
   *
   * @param df      The DataFrame to validate against.
   * @param columns The array of column names to validate.
   */
  private def validateColumns(df: DataFrame, columns: Array[String]): Unit = {
    val dfColumns = df.columns.toSet
    val invalidColumns = columns.filterNot(dfColumns.contains)
    require(invalidColumns.isEmpty, s"Columns not found in DataFrame: ${invalidColumns.mkString(", ")}")
  }

  /**
   * Defines the output schema of the node based on the input schema and operation.
   *
   * @param workflow    The workflow this node belongs to.
   * @param inputSchema The schema of the input data.
   * @return The schema of the output data.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // The output schema is fixed regardless of the input and must stay in step with the StructType
    // built in transform.
    val newInputSchema: FireSchema = new FireSchema()
    newInputSchema.addColumn("metric_type", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    newInputSchema.addColumn("column_name", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
    newInputSchema.addColumn("value", FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC)
    newInputSchema
  }
}
