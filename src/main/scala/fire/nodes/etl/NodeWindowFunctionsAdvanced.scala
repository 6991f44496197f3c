package fire.nodes.etl

import fire.context.JobContext
import fire.workflowengine.FireSchema
import fire.workflowengine.{Node, Workflow}
import org.apache.spark.sql.{Column, DataFrame, SparkSession, functions => F}
import org.apache.spark.sql.catalyst.expressions.Alias
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.plans.logical.Aggregate
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.expressions.WindowSpec

import scala.beans.BeanProperty
import scala.collection.mutable.ArrayBuffer

class NodeWindowFunctionsAdvanced() extends Node with Serializable {

  @BeanProperty var partitionCols: Array[String] = Array.empty[String]  // Partition by columns
  
  // Ordering options
  @BeanProperty var orderCols: Array[String] = Array.empty[String]      // Order by columns
  @BeanProperty var orderDirections: Array[String] = Array.empty[String]   // "asc" or "desc" for each order column
  
  // Frame options
  @BeanProperty var useFrame: Boolean = false                           // Whether to use rowsBetween/rangeBetween
  @BeanProperty var frameType: String = "ROW"                           // "ROW" or "RANGE"
  @BeanProperty var frameStart: String = "UNBOUNDED_PRECEDING"         // "UNBOUNDED_PRECEDING", "CURRENT_ROW", "PRECEDING" or "FOLLOWING"
  @BeanProperty var frameEnd: String = "CURRENT_ROW"                    // "UNBOUNDED_FOLLOWING", "CURRENT_ROW", "PRECEDING" or "FOLLOWING"
  @BeanProperty var frameStartValue: Int = 1                             // Value for PRECEDING/FOLLOWING
  @BeanProperty var frameEndValue: Int = 0                               // Value for PRECEDING/FOLLOWING
  
  // Specify for which columns you want aggregations
  @BeanProperty var windowTargetColumns: Array[String] = Array.empty[String]
  
  // The corresponding expressions for each target
  // These can be window functions like: sum(...), avg(...), max(...), lag(...), row_number(), etc.
  @BeanProperty var windowExpressionsArr: Array[String] = Array.empty[String]
  
  // Post-transformation: Specify target columns for expressions evaluated after window operations
  @BeanProperty var postTargetColumn: Array[String] = Array.empty[String]
  
  // The corresponding expressions for post-window transformations
  @BeanProperty var postTargetExpression: Array[String] = Array.empty[String]
  
  // Columns to drop after post-transformations
  @BeanProperty var dropColumns: Array[String] = Array.empty[String]

  def this(i: Int, nm: String) = {
    this()
    id = i
    name = nm
  }

  @Override
  override def execute(jobContext: JobContext): Unit = {

    val finalDf = applyWindowTransformations(jobContext.session, dataFrame)

    passDataFrameToNextNodesAndExecute(jobContext, finalDf)
  }

  // -------------------------
  // 1. Apply window transformations with enhanced configuration
  // -------------------------
  def applyWindowTransformations(sparkSession: SparkSession, df: DataFrame): DataFrame = {
    
    // Build window specification with partitioning, ordering, and optional frame
    val windowSpec = buildWindowSpec()
    
    // Apply window functions and expressions
    val dfWithWindow = applyWindowFunctions(df, windowSpec)
    
    // Apply post-window transformations if specified
    val dfWithPostTransform = applyPostTransformations(dfWithWindow)
    
    // Drop specified columns if any
    dropColumns(dfWithPostTransform)
  }
  
  // -------------------------
  // 2. Build window specification with partitioning, ordering, and frame options
  // -------------------------
  def buildWindowSpec(): WindowSpec = {
    var windowSpec = if (partitionCols.nonEmpty) {
      Window.partitionBy(partitionCols.map(colName => F.col(colName)): _*)
    } else {
      // With no partition columns the whole DataFrame forms one partition.
      Window.partitionBy()
    }
    
    // 2. Apply ordering if specified
    if (orderCols.nonEmpty) {
      // zip stops at the shorter array, so an order column without a direction is left out of the
      // ordering entirely. Any direction other than desc, in any case, sorts ascending.
      val orderColumns = orderCols.zip(orderDirections).map { case (colName, direction) =>
        direction.toUpperCase match {
          case "DESC" => F.col(colName).desc
          case _ => F.col(colName).asc
        }
      }
      windowSpec = windowSpec.orderBy(orderColumns: _*)
    }
    
    // 3. Apply frame specification if enabled
    if (useFrame) {
      windowSpec = frameType.toUpperCase match {
        case "ROW" => 
          val start = parseFrameBoundary(frameStart, frameStartValue)
          val end = parseFrameBoundary(frameEnd, frameEndValue)
          windowSpec.rowsBetween(start, end)
        case "RANGE" =>
          val start = parseFrameBoundary(frameStart, frameStartValue)
          val end = parseFrameBoundary(frameEnd, frameEndValue)
          windowSpec.rangeBetween(start, end)
        // Only "ROW" and "RANGE" are accepted. "ROWS" or anything else leaves the spec without an
        // explicit frame.
        case _ => windowSpec // Default to no specific frame
      }
    }
    
    windowSpec
  }
  
  /**
   * PRECEDING negates the offset and FOLLOWING keeps it. For example, start PRECEDING with 3 and
   * end FOLLOWING with 1 give a frame from -3 to 1. Unknown boundary names fall back to the
   * current row.
   */
  private def parseFrameBoundary(boundary: String, value: Long): Long = {
    boundary.toUpperCase match {
      case "UNBOUNDED_PRECEDING" => Window.unboundedPreceding
      case "UNBOUNDED_FOLLOWING" => Window.unboundedFollowing
      case "CURRENT_ROW" => Window.currentRow
      case "PRECEDING" => -value
      case "FOLLOWING" => value
      case _ => Window.currentRow
    }
  }
  
  // -------------------------
  // 3. Apply window functions and expressions
  // -------------------------
  def applyWindowFunctions(df: DataFrame, windowSpec: WindowSpec): DataFrame = {
    var resultDf = df
    
    // Apply each window expression
    windowTargetColumns.zip(windowExpressionsArr).foreach { case (targetCol, expression) =>
      val windowColumn = parseWindowExpression(expression, windowSpec, resultDf)
      resultDf = resultDf.withColumn(targetCol, windowColumn)
    }
    
    resultDf
  }
  
  def parseWindowExpression(expression: String, windowSpec: WindowSpec, df: DataFrame): org.apache.spark.sql.Column = {
    // Handle common window functions
    val lagPattern = """lag\(([^,]+),\s*(\d+)(?:,\s*(.+))?\)""".r
    val leadPattern = """lead\(([^,]+),\s*(\d+)(?:,\s*(.+))?\)""".r
    val simplePattern = """(\w+)\(([^)]*)\)""".r
    
    // The exact lag, lead and ranking cases must stay ahead of simplePattern. It would also match
    // "lag(x, 1)" or "row_number()" and throw as an unsupported function. Regex extractors only
    // match the whole trimmed string, so "sum(a) + 1" falls through to F.expr.
    expression.trim match {
      case lagPattern(colName, offset, defaultVal) =>
        // A missing default and a literal null both give a null default.
        val defaultValue = Option(defaultVal).map(parseDefaultValue).orNull
        F.lag(F.col(colName.trim), offset.toInt, defaultValue).over(windowSpec)
      
      case leadPattern(colName, offset, defaultVal) =>
        val defaultValue = Option(defaultVal).map(parseDefaultValue).orNull
        F.lead(F.col(colName.trim), offset.toInt, defaultValue).over(windowSpec)
      
      // These match literally, so "ROW_NUMBER()" or "row_number( )" reaches simplePattern and
      // throws.
      case "row_number()" => 
        F.row_number().over(windowSpec)
      
      case "rank()" => 
        F.rank().over(windowSpec)
      
      case "dense_rank()" => 
        F.dense_rank().over(windowSpec)
      
      case simplePattern(funcName, arg) =>
        val cleanArg = arg.trim
        funcName.toLowerCase match {
          case "sum" => F.sum(F.col(cleanArg)).over(windowSpec)
          case "avg" | "mean" => F.avg(F.col(cleanArg)).over(windowSpec)
          case "max" => F.max(F.col(cleanArg)).over(windowSpec)
          case "min" => F.min(F.col(cleanArg)).over(windowSpec)
          case "count" => F.count(F.col(cleanArg)).over(windowSpec)
          // Nulls are skipped, so these return the first or last non-null value in the frame.
          case "first" => F.first(F.col(cleanArg), ignoreNulls = true).over(windowSpec)
          case "last" => F.last(F.col(cleanArg), ignoreNulls = true).over(windowSpec)
          // The argument must be an integer literal, otherwise toInt throws NumberFormatException.
          case "ntile" => F.ntile(cleanArg.toInt).over(windowSpec)
          // Any argument text is ignored for percent_rank and cume_dist.
          case "percent_rank" => F.percent_rank().over(windowSpec)
          case "cume_dist" => F.cume_dist().over(windowSpec)
          case _ => 
            throw new IllegalArgumentException(s"Unsupported window function: $funcName")
        }
      
      case _ => 
        // For complex expressions, use F.expr and apply the window to each aggregate inside it
        windowComplexExpression(F.expr(expression), windowSpec, df)
    }
  }

  private def windowComplexExpression(column: Column, windowSpec: WindowSpec, df: DataFrame): Column = {
    df.select(column).queryExecution.analyzed match {
      case agg: Aggregate =>
        val windowed = agg.aggregateExpressions.head.transformUp {
          case ae: AggregateExpression => new Column(ae).over(windowSpec).expr
        }
        windowed match {
          case a: Alias => new Column(a.child)
          case other => new Column(other)
        }
      case _ => column
    }
  }
  
  private def parseDefaultValue(value: String): Any = {
    val trimmed = value.trim
    trimmed match {
      case "null" | "NULL" => null
      // Digit-only text becomes an Int, so a value beyond the Int range throws
      // NumberFormatException. Signed or exponent forms such as -5 or 1e3 match no numeric case
      // and stay strings.
      case v if v.matches("\\d+") => v.toInt
      case v if v.matches("\\d+L") => v.dropRight(1).toLong
      case v if v.matches("\\d+\\.\\d+") => v.toDouble
      case v if v.equalsIgnoreCase("true") => true
      case v if v.equalsIgnoreCase("false") => false
      // Surrounding double or single quotes are stripped, and the inner text is returned as a
      // string.
      case v if v.startsWith("\"") && v.endsWith("\"") => v.drop(1).dropRight(1)
      case v if v.startsWith("'") && v.endsWith("'") => v.drop(1).dropRight(1)
      case v => v // Return as string
    }
  }
  // cast the default to the column’s Spark DataType:
  private def toSparkLiteral(default: Any, colType: org.apache.spark.sql.types.DataType) = default match {
    case null                 => F.lit(null).cast(colType)
    case i: Int if colType == org.apache.spark.sql.types.IntegerType => F.lit(i)
    case l: Long if colType == org.apache.spark.sql.types.LongType  => F.lit(l)
    case d: Double if colType == org.apache.spark.sql.types.DoubleType=> F.lit(d)
    case b: Boolean if colType== org.apache.spark.sql.types.BooleanType=> F.lit(b)
    case s: String            => F.lit(s).cast(colType)
    case other                => F.lit(other.toString).cast(colType)
  }
  
  // -------------------------
  // 4. Apply post-window transformations
  // -------------------------
  def applyPostTransformations(df: DataFrame): DataFrame = {
    var resultDf = df
    
    // Apply each post transformation expression
    postTargetColumn.zip(postTargetExpression).foreach { case (targetCol, expression) =>
      // Each expression runs on the accumulated result, so it can refer to window targets and to
      // earlier post columns.
      resultDf = resultDf.withColumn(targetCol, F.expr(expression))
    }
    
    resultDf
  }
  
  // -------------------------
  // 5. Drop specified columns
  // -------------------------
  def dropColumns(df: DataFrame): DataFrame = {
    if (dropColumns.nonEmpty) {
      val dropColumnsArr = dropColumns
      // Names not present in the DataFrame are ignored by drop.
      df.drop(dropColumnsArr: _*)
    } else {
      df
    }
  }

  // -------------------------
  // 6. Update schema after transformations
  // -------------------------
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    
    // For each window target, we add one new column => same name
    val colNames = ArrayBuffer[String](inputSchema.colNames: _*)
    val colTypes = ArrayBuffer[FireSchema.Type](inputSchema.colTypes: _*)
    val mlTypes  = ArrayBuffer[FireSchema.MLType](inputSchema.colMLTypes: _*)
    
    // Every added column is declared STRING and TEXT, whatever the expression actually yields.
    val colType = FireSchema.Type.STRING // default
    val mlType  = FireSchema.MLType.TEXT // default
    
    // Add window transformation columns
    windowTargetColumns.foreach { windowCol =>
      colNames  += windowCol
      colTypes  += colType
      mlTypes   += mlType
    }
    
    // Add post-transformation columns
    postTargetColumn.foreach { postCol =>
      colNames  += postCol
      colTypes  += colType
      mlTypes   += mlType
    }

    // Build a map of col => index
    val outMap = colNames.zipWithIndex.toMap
    
    // Remove dropped columns from schema
    val columnsToRemove = dropColumns.map(_.trim).toSet
    // Every column with a dropped name is removed, input columns included.
    val indicesToKeep = colNames.indices.filterNot(i => columnsToRemove.contains(colNames(i)))
    
    val finalColNames = indicesToKeep.map(colNames).toArray
    val finalColTypes = indicesToKeep.map(colTypes).toArray
    val finalMlColTypes = indicesToKeep.map(mlTypes).toArray
    
    // Build the output schema
    val newInputSchema = new FireSchema()
    newInputSchema.setColNames(finalColNames)
    newInputSchema.setColTypes(finalColTypes)
    newInputSchema.setColMLTypes(finalMlColTypes)
    
    newInputSchema
  }
}
