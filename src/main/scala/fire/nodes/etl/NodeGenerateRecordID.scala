package fire.nodes.etl

import fire.codegeneration.CodeGenerationUtil.{addCode, getfirstinputdf, getoutputdf}
import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import fire.workflowengine.FireSchema.{MLType, Type}
import org.apache.spark.sql.expressions.{Window, WindowSpec}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions._
import org.slf4j.{Logger, LoggerFactory}

import scala.beans.BeanProperty

/**
 * Node for generating Record IDs in a DataFrame.
 * Supports different data types (int, long, zero-padded string) and positioning options.
 *
 * Behavior:
 * - Empty DataFrames will log a warning and pass through unchanged
 * - Start values exceeding the INTEGER limit for INTEGER data type will be rejected with exception
 * - Column name conflicts will overwrite existing columns
 */
class NodeGenerateRecordID extends Node with Serializable {
  private val logger: Logger = LoggerFactory.getLogger(getClass)

  /**
   * All settings are held as strings and parsed when the node executes.
   */
  @BeanProperty var outputCol: String = "RecordID"
  @BeanProperty var startValue: String = "1"
  @BeanProperty var dataType: String = "INTEGER"
  @BeanProperty var size: String = "6"
  @BeanProperty var position: String = "last"
  @BeanProperty var generationScope: String = "entire_table"
  @BeanProperty var groupByCols: String = ""
  @BeanProperty var orderByCols: String = ""

  def this(i: Int, nme: String) = {
    this()
    this.id = i
    this.name = nme
  }

  def this(i: Int, nme: String, outputCol: String, startValue: String,
           dataType: String, size: String, position: String,
           generationScope: String, groupByCols: String, orderByCols: String) = {
    this(i, nme)
    this.outputCol = outputCol
    this.startValue = startValue
    this.dataType = dataType
    this.size = size
    this.position = position
    this.generationScope = generationScope
    // Null group and order settings are normalised to empty, so later trim calls need no extra
    // null check for these two only.
    this.groupByCols = if (groupByCols != null) groupByCols else ""
    this.orderByCols = if (orderByCols != null) orderByCols else ""
  }

  /**
   * Executes the Record ID generation logic.
   *
   * @param jobContext  context of the job
   * @throws Exception if generation fails
   */
  @throws[Exception]
  override def execute(jobContext: JobContext): Unit = {
    // Validate inputs
    validateInputs()

    // Configuration is validated before the input is checked, so bad settings are reported even
    // when no DataFrame is present.
    if (dataFrame == null) {
      throw new IllegalArgumentException("Input DataFrame cannot be null")
    }

    // Handle empty DataFrame edge case
    if (dataFrame.isEmpty) {
      logger.warn("Input DataFrame is empty. Record IDs will not be generated.")
      // The pass-through frame has no outputCol column added.
      passDataFrameToNextNodesAndExecute(jobContext, dataFrame)
      return
    }

    logger.info(s"Generating Record IDs with configuration: outputCol=$outputCol, startValue=$startValue, " +
      s"dataType=$dataType, size=$size, position=$position, generationScope=$generationScope, " +
      s"groupByCols=$groupByCols, orderByCols=$orderByCols")

    try {
      val resultDataFrame = generateRecordIDs()
      passDataFrameToNextNodesAndExecute(jobContext, resultDataFrame)
    } catch {
      case e: Exception =>
        logger.error(s"Error generating Record IDs: ${e.getMessage}", e)
        // The try also covers passDataFrameToNextNodesAndExecute, so exceptions from downstream
        // nodes are wrapped with this message too.
        throw new Exception(s"Failed to generate Record IDs: ${e.getMessage}", e)
    }
  }

  /**
   * Validates input parameters for the Record ID generation process.
   *
   * @throws IllegalArgumentException if any validation fails
   */
  private def validateInputs(): Unit = {
    // Validate output column name
    if (outputCol == null || outputCol.trim.isEmpty) {
      throw new IllegalArgumentException("Output column name cannot be empty")
    }

    // Validate start value is a valid number and within type limits
    try {
      val startVal = startValue.toLong
      if (startVal < 0) {
        // The catch below matches only NumberFormatException, so this and the INTEGER-limit
        // exception propagate with their own messages instead of being rewritten.
        throw new IllegalArgumentException("Start value cannot be negative")
      }

      // Check if start value exceeds the maximum value for the specified data type
      if (startVal > Int.MaxValue && dataType == "INTEGER") {
        throw new IllegalArgumentException(s"Start value $startVal exceeds INTEGER maximum (${Int.MaxValue}) for INTEGER data type")
      }
    } catch {
      case e: NumberFormatException =>
        throw new IllegalArgumentException(s"Start value must be a valid integer: $startValue")
    }

    // Validate data type
    if (!List("INTEGER", "LONG", "String").contains(dataType)) {
      throw new IllegalArgumentException("Invalid data type. Must be one of: INTEGER, LONG, String")
    }

    // Validate String size if data type is String
    if (dataType == "String") {
      try {
        val sizeVal = size.toInt
        // Size must lie in 1 to 50 for String IDs; it is not checked for the other types.
        if (sizeVal <= 0) {
          // Like the start-value checks, these range errors are not caught by the
          // NumberFormatException case, so their messages reach the caller unchanged.
          throw new IllegalArgumentException("Size must be a positive integer for String data type")
        }
        if (sizeVal > 50) {
          throw new IllegalArgumentException("Size cannot exceed 50 characters for String data type")
        }
      } catch {
        case e: NumberFormatException =>
          throw new IllegalArgumentException(s"Size must be a valid integer for String data type: $size")
      }
    }

    // Validate position
    if (!List("first", "last").contains(position)) {
      throw new IllegalArgumentException("Position must be either 'first' or 'last'")
    }

    // Validate generation scope
    if (!List("entire_table", "within_group").contains(generationScope)) {
      throw new IllegalArgumentException("Generation scope must be either 'entire_table' or 'within_group'")
    }

    // Validate group by column is provided when generation scope is within_group
    if (generationScope == "within_group" && (groupByCols == null || groupByCols.trim.isEmpty)) {
      throw new IllegalArgumentException("Group by column is required when generation scope is 'within_group'")
    }
  }

  /**
   * Core record ID generation logic.
   *
   * @return DataFrame with generated Record IDs
   */
  private def generateRecordIDs(): DataFrame = {
    val inputDF = dataFrame

    // Validate referenced columns exist (fail fast)
    if (groupByCols != null && groupByCols.trim.nonEmpty) {
      validateColumnExists(inputDF, groupByCols.trim, "Group by")
    }
    if (orderByCols != null && orderByCols.trim.nonEmpty) {
      // Extract column name from orderBy (remove direction if present)
      val orderColumnName = extractColumnNameFromOrderBy(orderByCols.trim)
      validateColumnExists(inputDF, orderColumnName, "Order by")
    }

    val recordIdColumn = createRecordIdColumn()
    addRecordIdColumn(inputDF, recordIdColumn)
  }

  /**
   * Validates that a column exists in the DataFrame.
   *
   * @param df DataFrame to check
   * @param columnName name of the column to validate
   * @param columnType description of column type for error message
   * @throws IllegalArgumentException if column doesn't exist
   */
  private def validateColumnExists(df: DataFrame, columnName: String, columnType: String): Unit = {
    val existingColumns = df.columns.toList
    if (!existingColumns.contains(columnName)) {
      throw new IllegalArgumentException(s"$columnType column '$columnName' not found in DataFrame. Available columns: ${existingColumns}")
    }
  }

  /**
   * Extracts column name from orderBy string (removes ASC/DESC if present).
   *
   * @param orderBy order by string
   * @return just the column name
   */
  private def extractColumnNameFromOrderBy(orderBy: String): String = {
    // Only the first whitespace-separated token is the column name, e.g. "amount desc" gives
    // "amount".
    orderBy.trim.split("\\s+")(0)
  }

  /**
   * Creates the Record ID generation column based on configuration.
   *
   * Logic:
   * - within_group: Sequential numbers within each group
   * - entire_table: Sequential numbers across entire DataFrame
   *
   * @return Column expression for generating Record IDs
   */
  private def createRecordIdColumn(): Column = {
    val startVal = startValue.toLong
    // Create the row number column using window functions
    val rowNumColumn = row_number().over(createWindowSpec()) + (startVal - 1)

    // Format based on data type
    formatRecordIdColumn(rowNumColumn)
  }

  /**
   * Creates window specification for row numbering based on scope and grouping.
   *
   * @return WindowSpec for row_number function
   */
  private def createWindowSpec(): WindowSpec = {
    if (generationScope == "within_group" && groupByCols != null && groupByCols.trim.nonEmpty) {
      val groupColumn = groupByCols.trim
      if (orderByCols != null && orderByCols.trim.nonEmpty) {
        val orderColumn = createOrderColumn()
        // groupByCols is used as one column name; it is not split on commas, so "a,b" is looked up
        // as a single column.
        Window.partitionBy(col(groupColumn)).orderBy(orderColumn)
      } else {
        Window.partitionBy(col(groupColumn)).orderBy(monotonically_increasing_id())
      }
    } else {
      // Entire table scope
      if (orderByCols != null && orderByCols.trim.nonEmpty) {
        val orderColumn = createOrderColumn()
        Window.orderBy(orderColumn)
      } else {
        // Without an order column, IDs follow the DataFrame's current row order as captured by
        // monotonically_increasing_id. A window with no partitionBy moves all rows into a single
        // partition.
        Window.orderBy(monotonically_increasing_id())
      }
    }
  }

  /**
   * Creates the ordering column(s) for consistent Record ID assignment.
   *
   * @return Column expression for ordering
   */
  private def createOrderColumn(): Column = {
    if (orderByCols != null && !orderByCols.trim.isEmpty) {
      val orderParts = orderByCols.trim.split("\\s+")
      val column = col(orderParts(0))

      // Check for DESC/ASC specification
      if (orderParts.length > 1 && orderParts(1).equalsIgnoreCase("desc")) {
        column.desc
      } else {
        column.asc // Default to ASC
      }
    } else {
      monotonically_increasing_id()
    }
  }

  /**
   * Formats the row number column based on the specified data type.
   *
   * @param rowNumColumn the row number column
   * @return formatted Column based on data type
   */
  private def formatRecordIdColumn(rowNumColumn: Column): Column = {
    dataType match {
      case "INTEGER" =>
        rowNumColumn.cast(IntegerType)
      case "LONG" =>
        rowNumColumn.cast(LongType)
      case "String" =>
        val sizeVal = size.toInt
        // Pads on the left with zeros up to size characters, e.g. size 6 and row value 42 gives
        // "000042".
        // Values already longer than size characters are kept whole.
        val idStr = rowNumColumn.cast(StringType)
        when(length(idStr) >= sizeVal, idStr).otherwise(lpad(idStr, sizeVal, "0"))
      case _ =>
        rowNumColumn.cast(LongType) // Default to LONG
    }
  }

  /**
   * Adds the Record ID column to the DataFrame at the specified position.
   * Overwrites existing column if name conflict exists.
   *
   * @param df DataFrame to add column to
   * @param newColumn properly formatted Column to add
   * @return DataFrame with the new column
   */
  private def addRecordIdColumn(df: DataFrame, newColumn: Column): DataFrame = {
    // Handle column name conflicts by overwriting existing column
    val resultDF = if (df.columns.contains(outputCol)) {
      // Dropping first means a clashing column is removed and the new one is appended at the end,
      // rather than replaced in its original slot.
      df.drop(outputCol)
    } else {
      df
    }

    val resultDFWithNewCol = resultDF.withColumn(outputCol, newColumn)

    // Reorder columns if needed
    if (position == "first") {
      moveColumnToFirstPosition(resultDFWithNewCol, outputCol)
    } else {
      resultDFWithNewCol
    }
  }

  /**
   * Moves a column to the first position in the DataFrame.
   *
   * @param df DataFrame to reorder
   * @param columnName name of the column to move to first position
   * @return DataFrame with reordered columns
   */
  private def moveColumnToFirstPosition(df: DataFrame, columnName: String): DataFrame = {
    // The ID column is placed first and the remaining columns keep their relative order.
    val allColumns = col(columnName) :: df.columns.filter(_ != columnName).map(col).toList
    df.select(allColumns: _*)
  }

  /**
   * Defines the output schema after Record ID generation.
   * Adds the new Record ID column to the existing schema.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val outputSchema = new FireSchema(inputSchema)

    // Determine output type based on data type
    val outputType = dataType match {
      case "INTEGER" => Type.INTEGER
      case "LONG" => Type.LONG
      case "String" => Type.STRING
      case _ => Type.LONG
    }

    // Add the Record ID column to schema
    outputSchema.addColumn(outputCol, outputType, if (outputType == Type.STRING) MLType.TEXT else MLType.NUMERIC)

    outputSchema
  }

  /**
   * Generates PySpark code representation of this Node's operations.
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = getfirstinputdf(wf, this)
    val outputDF = getoutputdf(wf, this)

    // Generate imports
    addCode(sb, "from pyspark.sql import Window", numTabs)
    addCode(sb, "from pyspark.sql.functions import row_number, monotonically_increasing_id, lpad, col, when, length", numTabs)

    // Create window specification
    val windowSpecCode = buildPySparkWindowSpec()

    // Generate the Record ID column expression
    val recordIdCode = buildPySparkRecordIdColumn()

    // Generate the main transformation code
    val transformationCode = s"""$outputDF = $inputDF.withColumn("$outputCol", $recordIdCode)"""

    // The window line must come first, because the record ID expression refers to window_spec by
    // name.
    addCode(sb, windowSpecCode, numTabs)
    addCode(sb, transformationCode, numTabs)

    // Handle position if it's "first"
    if (position == "first") {
      // The list comprehension keeps every other column in its existing order after the ID column.
      val reorderCode = s"""$outputDF = $outputDF.select("$outputCol", *[c for c in $outputDF.columns if c != "$outputCol"])"""
      addCode(sb, reorderCode, numTabs)
    }
  }

  private def buildPySparkWindowSpec(): String = {
    if (generationScope == "within_group" && groupByCols != null && groupByCols.trim.nonEmpty) {
      val groupColumn = groupByCols.trim
      if (orderByCols != null && orderByCols.trim.nonEmpty) {
        val orderColumn = buildPySparkOrderColumn()
        s"""window_spec = Window.partitionBy("$groupColumn").orderBy($orderColumn)"""
      } else {
        s"""window_spec = Window.partitionBy("$groupColumn").orderBy(monotonically_increasing_id())"""
      }
    } else {
      if (orderByCols != null && orderByCols.trim.nonEmpty) {
        val orderColumn = buildPySparkOrderColumn()
        s"""window_spec = Window.orderBy($orderColumn)"""
      } else {
        s"""window_spec = Window.orderBy(monotonically_increasing_id())"""
      }
    }
  }

  private def buildPySparkOrderColumn(): String = {
    if (orderByCols != null && !orderByCols.trim.isEmpty) {
      val orderParts = orderByCols.trim.split("\\s+")
      if (orderParts.length > 1 && orderParts(1).equalsIgnoreCase("desc")) {
        s"""col("${orderParts(0)}").desc()"""
      } else {
        s"""col("${orderParts(0)}").asc()"""
      }
    } else {
      "monotonically_increasing_id()"
    }
  }

  private def buildPySparkRecordIdColumn(): String = {
    val startVal = startValue
    // startValue is inserted as source text, so "5" emits "+ (5 - 1)" and the offset is computed
    // by Python.
    val baseCode = s"""row_number().over(window_spec).cast("long") + ($startVal - 1)"""

    // The whole sum is parenthesized so the cast applies to the column, not to the Python number
    dataType match {
      case "INTEGER" => s"""($baseCode).cast("int")"""
      case "LONG" => s"""($baseCode).cast("long")"""
      case "String" =>
        val sizeVal = size
        s"""when(length(($baseCode).cast("string")) >= $sizeVal, ($baseCode).cast("string")).otherwise(lpad(($baseCode).cast("string"), $sizeVal, '0'))"""
      case _ => s"""($baseCode).cast("long")"""
    }
  }
}
