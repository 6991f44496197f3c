package fire.nodes.etl

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql._
import org.apache.spark.sql.functions.monotonically_increasing_id
import org.apache.spark.sql.types.{BooleanType, DateType, DoubleType, IntegerType, LongType, StringType, TimestampType}
import java.util.regex.{Matcher, Pattern}
import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

/**
 * Node to dynamically generate rows
 */
class NodeGenerateRows extends Node with Serializable {

  /**
   * When updateField is false, createFieldName names the generated column that the init, condition
   * and loop expressions read and write.
   */
  @BeanProperty var updateField: Boolean = false
  @BeanProperty var updateFieldName: String = ""
  @BeanProperty var createFieldName: String = "RowCount"
  @BeanProperty var createFieldType: String = "Int"
  @BeanProperty var expressionInit: String = "1"
  @BeanProperty var expressionCond: String = "RowCount <= 2"
  @BeanProperty var expressionLoop: String = "RowCount + 1"
  /**
   * Caps loop generations after the initial one, so at most maxIterations + 1 generations are
   * produced. With the defaults and no input, 1 passes "RowCount <= 2", 2 passes, 3 fails, giving
   * the rows 1 and 2.
   */
  @BeanProperty var maxIterations: Int = 4

  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {
    // Option(null) is None, so a node with no input DataFrame takes the no-input path.
    val finalDf = applyGenerateRowsTransformations(jobContext.session, Option(dataFrame))
    passDataFrameToNextNodesAndExecute(jobContext, finalDf)
  }

  /**
   * Evaluates the init, condition and loop expressions to generate rows.
   *
   * @param sparkSession Spark session for executing queries
   * @param inputDF Optional input DataFrame
   * @return DataFrame with generated rows
   */
  def applyGenerateRowsTransformations(sparkSession: SparkSession, inputDF: Option[DataFrame]): DataFrame = {
    val targetField = createFieldName

    // Handle both input and no-input cases
    val hasInput = inputDF.isDefined && inputDF.get != null

    if (!hasInput) {
      // Case 1: No input
      generateWithoutInput(sparkSession, targetField)
    } else {
      // Case 2: Has input - generate rows for each input row
      generateWithInput(sparkSession, inputDF.get, targetField)
    }
  }

  /**
   * Generates rows without input
   */
  private def generateWithoutInput(spark: SparkSession, targetField: String): DataFrame = {
    // Create a base dataframe with a single dummy row
    val baseDF = spark.sql("SELECT 1 as _dummy")
    // Replaces any existing view of this name in the session, so the SQL below sees only this
    // single dummy row.
    baseDF.createOrReplaceTempView("base_input")

    // The SQL type name and the DataType come from the same case-insensitive mapping, and unknown
    // types fall back to string in both.
    val sparkType = sparkDataType(createFieldType)
    val dataType = createFieldType.toLowerCase match {
      case "int" | "integer" => IntegerType
      case "long" => LongType
      case "double" | "float" => DoubleType
      case "string" => StringType
      case "date" => DateType
      case "timestamp" => TimestampType
      case "boolean" => BooleanType
      case _ => StringType
    }

    // For initial values, we don't have a current row, so we evaluate expressions directly
    val initSQL = s"""
    SELECT
      CAST(($expressionInit) AS $sparkType) as $targetField,
      0 as _iteration
    FROM base_input
  """

    val initDF = spark.sql(initSQL)

    // Check if initial value satisfies condition
    var currentDF = initDF.where(expressionCond)

    // The first entry is the initial generation even when it is empty, so head below always
    // exists.
    val allResultsList = ArrayBuffer[DataFrame]()
    allResultsList += currentDF

    // isEmpty runs a Spark job, and so does each check inside the loop.
    var continueLoop = !currentDF.isEmpty
    var iteration = 0

    while (continueLoop && iteration < maxIterations) {
      // Create temporary view for current results
      currentDF.createOrReplaceTempView("current_iteration")

      // The targetField in the loop expression refers to the previous iteration's value
      val loopExprReplaced = replaceFieldReference(expressionLoop, targetField, s"ci.$targetField")

      // The alias ci lets the loop expression read the previous generation's value while the new
      // column reuses the same name.
      val nextSQL = s"""
      SELECT
        CAST(($loopExprReplaced) AS $sparkType) as $targetField,
        ci._iteration + 1 as _iteration
      FROM current_iteration ci
    """

      val nextDF = spark.sql(nextSQL)

      // Apply condition and check if we should continue
      val filteredDF = nextDF.where(expressionCond)

      // Stops at the first generation in which no row satisfies the condition.
      if (!filteredDF.isEmpty) {
        allResultsList += filteredDF
        currentDF = filteredDF
        iteration += 1
      } else {
        continueLoop = false
      }
    }

    // Combine all results using union
    var allResults = allResultsList.head
    // union matches columns by position, and every generation selects its columns in the same
    // order.
    allResultsList.tail.foreach(df => allResults = allResults.union(df))

    // Select only the target field
    allResults.select(org.apache.spark.sql.functions.col(targetField).cast(dataType).alias(targetField))
  }

  /**
   * Generates rows with input (for each input row, generate multiple output rows)
   */
  private def generateWithInput(spark: SparkSession, inputDF: DataFrame, targetField: String): DataFrame = {
    // Add a row ID to track which input row each generated row comes from
    val withRowId = inputDF.withColumn("_input_row_id", monotonically_increasing_id())
    // _input_row_id is carried through every generation but dropped by the final select.
    withRowId.createOrReplaceTempView("base_input")

    // Taken before _input_row_id is added, so that column is never prefixed or returned.
    val inputCols = inputDF.columns
    val inputColsStr = inputCols.map(quoteIdent).mkString(", ")
    val sparkType = sparkDataType(createFieldType)
    val dataType = createFieldType.toLowerCase match {
      case "int" | "integer" => IntegerType
      case "long" => LongType
      case "double" | "float" => DoubleType
      case "string" => StringType
      case "date" => DateType
      case "timestamp" => TimestampType
      case "boolean" => BooleanType
      case _ => StringType
    }

    // For initial iteration, evaluate expressions using input columns
    val initExpr = replaceColumnReferences(expressionInit, inputCols)

    val initSQL = s"""
    SELECT
      $inputColsStr,
      _input_row_id,
      CAST(($initExpr) AS $sparkType) as $targetField,
      0 as _iteration
    FROM base_input
  """

    val initDF = spark.sql(initSQL)

    // Check if initial value satisfies condition
    val condExprInit = replaceColumnReferences(expressionCond, inputCols)
    var currentDF = initDF.where(condExprInit)

    val allResultsList = ArrayBuffer[DataFrame]()
    allResultsList += currentDF

    var continueLoop = !currentDF.isEmpty
    var iteration = 0

    while (continueLoop && iteration < maxIterations) {
      // Create temporary view for current results
      currentDF.createOrReplaceTempView("current_iteration")

      // For loop iterations, reference the generated column from previous iteration
      // The targetField in the loop expression refers to the previous iteration's value
      val loopExprReplaced = replaceFieldReference(expressionLoop, targetField, s"ci.$targetField")
      // The lookbehind skips the ci. already placed before targetField, and the lookahead skips
      // names followed by "(" so that function calls stay untouched.
      val loopExpr = replaceColumnReferences(loopExprReplaced, inputCols, "ci.")

      // Build SQL without referencing original input table to avoid re-joining
      val nextSQL = s"""
      SELECT
        ${inputCols.map(c => s"ci.${quoteIdent(c)}").mkString(", ")},
        ci._input_row_id,
        CAST(($loopExpr) AS $sparkType) as $targetField,
        ci._iteration + 1 as _iteration
      FROM current_iteration ci
    """

      // Apply condition using the NEW value
      val condExpr = replaceColumnReferences(expressionCond, inputCols)
      // The condition is applied to the new rows. Rows that fail it drop out, so later generations
      // hold only the input rows still looping.
      val nextDF = spark.sql(nextSQL).where(condExpr)

      if (!nextDF.isEmpty) {
        allResultsList += nextDF
        currentDF = nextDF
        iteration += 1
      } else {
        continueLoop = false
      }
    }

    // Combine all results using union
    var allResults = allResultsList.head
    allResultsList.tail.foreach(df => allResults = allResults.union(df))

    // Cast the target field to the correct type before selecting
    val finalCols = inputCols.map(c => org.apache.spark.sql.functions.col(quoteIdent(c))) :+
      org.apache.spark.sql.functions.col(targetField).cast(dataType).alias(targetField)
    val resultWithCorrectType = allResults.select(finalCols: _*)

    // Select input columns plus the generated field
    resultWithCorrectType.select((inputCols.map(quoteIdent) :+ targetField).map(org.apache.spark.sql.functions.col): _*)
  }

  /**
   * Helper to replace field references in expressions.
   * Uses word boundaries to avoid replacing substrings within other identifiers.
   */
  private def replaceFieldReference(expr: String, fieldName: String, replacement: String): String = {
    // With targetField RowCount, "RowCount + 1" becomes "ci.RowCount + 1", while "RowCount2" is
    // left alone because of the word boundaries.
    expr.replaceAll(s"\\b$fieldName\\b", replacement)
  }

  /**
   * Helper to replace column references in expressions (for input columns).
   * Uses negative lookbehind to avoid replacing already-prefixed columns.
   * With an empty prefix the expression is returned unchanged.
   */
  private def replaceColumnReferences(expr: String, columns: Array[String], prefix: String = ""): String = {
    var result = expr
    if (prefix.nonEmpty) {
      // Sort by length descending to match longer names first (avoid partial matches)
      for (col <- columns.sortBy(-_.length)) {
        // Don't replace if already prefixed (negative lookbehind for '.')
        // This prevents double-prefixing like ci.ci.columnName
        result = result.replaceAll(s"(?<![.`])\\b${Pattern.quote(col)}\\b(?!\\s*\\()",
          Matcher.quoteReplacement(s"$prefix${quoteIdent(col)}"))
      }
    }
    result
  }

  private def quoteIdent(name: String): String = "`" + name.replace("`", "``") + "`"

  /**
   * Maps Alteryx types to Spark SQL types
   */
  private def sparkDataType(alteryxType: String): String = {
    // Matching is case-insensitive, so "INT" and "int" both give INT.
    alteryxType.toLowerCase match {
      case "int" | "integer" => "INT"
      case "long" => "BIGINT"
      case "double" | "float" => "DOUBLE"
      case "string" => "STRING"
      case "date" => "DATE"
      case "timestamp" => "TIMESTAMP"
      case "boolean" => "BOOLEAN"
      case _ => "STRING"
    }
  }

  /**
   * Adds the column to a copy of the input schema and leaves inputSchema unchanged.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val outputSchema: FireSchema = new FireSchema(inputSchema)

    val dataType = sparkDataType(createFieldType)
    val outputType = dataType.toLowerCase match {
      case "int" | "integer" => FireSchema.Type.INTEGER
      // "bigint" is needed because the match runs on sparkDataType's output, where long maps to
      // BIGINT.
      case "long" | "bigint" => FireSchema.Type.LONG
      case "double" | "float" => FireSchema.Type.DOUBLE
      case "string" => FireSchema.Type.STRING
      case "date" => FireSchema.Type.DATE
      case "timestamp" => FireSchema.Type.TIMESTAMP
      case "boolean" => FireSchema.Type.BOOLEAN
      case _ => FireSchema.Type.STRING
    }

    outputSchema.addColumn(createFieldName, outputType, FireSchema.MLType.TEXT)
    return outputSchema
  }

}
