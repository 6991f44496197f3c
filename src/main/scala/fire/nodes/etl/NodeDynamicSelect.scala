package fire.nodes.etl

import scala.beans._
import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import fire.workflowengine._
import fire.context._
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.parser.CatalystSqlParser
import org.apache.spark.sql.types.StructField

class NodeDynamicSelect extends Node with Serializable {

  /**
    * selectionMode: either "field_type" or "expression"
    */
  @BeanProperty var selectionMode: String = "expression"

  /**
    * selectExpression: allows for an SQL-Expression that returns true/false and uses (column_name:String, column_type:String, column_number:Int, IsNumeric: Boolean, IsString: Boolean, IsFloat: Boolean, IsInteger: Boolean, IsStringOrDate: Boolean, IsDateOrTime: Boolean, IsBinary: Boolean, IsSpatialObj: Boolean) as Variables
    */
  @BeanProperty var selectExpression: String = ""

  /**
    * fieldTypes: possible values: "string", "integer", "long", "decimal", "float", "double", "date", "timestamp", "boolean"
    */
  @BeanProperty var fieldTypes: Array[String] = Array.empty[String]

  /**
    * if true, inverts the selection
    */
  @BeanProperty var invertSelection: Boolean = false

  /**
    * if true, preserves the original column order from the input DataFrame
    */
  @BeanProperty var preserveOrder: Boolean = true

  /**
   * This lets callers set the node id and name at construction.
   */
  def this(i: Int, nm: String) {
    this()
    id = i
    name = nm
  }

  override def execute(jobContext: JobContext): Unit = {
    val selectedCols = this.selectionMode match {
      case "field_type" => selectByFieldType(dataFrame)
      case "expression" => selectByExpression(dataFrame)
      case _ =>
        throw new IllegalArgumentException(
          s"Unsupported selectionMode: $selectionMode"
        )
    }

    // Apply inversion if requested
    val finalCols =
      if (invertSelection) {
        // Inversion picks from all input columns in input order. With an empty selection, every
        // column is kept.
        dataFrame.columns.filterNot(c => selectedCols.contains(c))
      } else {
        selectedCols
      }

    // Apply order preservation if requested
    val orderedCols =
      if (preserveOrder) {
        dataFrame.columns.filter(c => finalCols.contains(c))
      } else {
        finalCols
      }

    // If no columns are selected, return an empty DataFrame (0 columns)
    val result = if (orderedCols.isEmpty) {
      // limit(0) drops all rows and selecting no columns drops every column, so the result has an
      // empty schema and zero rows.
      dataFrame.limit(0).select(Seq.empty[Column]: _*)
    } else {
      dataFrame.select(orderedCols.map(dataFrame.col): _*)
    }

    passDataFrameToNextNodesAndExecute(jobContext, result)
  }

  private def selectByFieldType(df: DataFrame): Array[String] = {
    // Both sides are normalized, so "int" in fieldTypes matches an "integer" column. An empty
    // fieldTypes selects nothing.
    val typeSet = fieldTypes.map(normalizeType).toSet
    df.schema.fields
      .filter(field => {
        // Map the Spark data type to the FireSchema type and get its name.
        val colTypeName = fire.workflowengine.FireSchema
          .getType(field.dataType)
          .getName
        typeSet.contains(normalizeType(colTypeName))
      })
      .map(_.name)
  }

  private def selectByExpression(df: DataFrame): Array[String] = {
    // A blank expression selects nothing, which becomes every column when invertSelection is set.
    if (selectExpression.trim.isEmpty) return Array.empty[String]
    import df.sparkSession.implicits._
    // Build a metadata DataFrame with one row per column.
    val metaDF = df.schema.fields.zipWithIndex
      .map {
        // column_number is 1-based, so the first input column is 1.
        case (field, idx) =>
          // Spark type names go through normalizeType here, e.g. DecimalType(10,2) gives
          // "decimal(10,2)", which becomes "decimal", and IntegerType gives "integer".
          // getOutputSchema uses FireSchema type names instead.
          val t = normalizeType(field.dataType.typeName)
          val flags = typeFlags(t)
          (
            field.name,
            t,
            idx + 1,
            flags("IsNumeric"),
            flags("IsString"),
            flags("IsFloat"),
            flags("IsInteger"),
            flags("IsStringOrDate"),
            flags("IsDateOrTime"),
            flags("IsBinary"),
            flags("IsSpatialObj")
          )
      }
      .toSeq
      .toDF(
        "column_name",
        "column_type",
        "column_number",
        "IsNumeric",
        "IsString",
        "IsFloat",
        "IsInteger",
        "IsStringOrDate",
        "IsDateOrTime",
        "IsBinary",
        "IsSpatialObj"
      )
    // Filter the metadata DataFrame using the provided expression and return matching column names.
    metaDF
      .filter(expr(selectExpression))
      .select("column_name")
      .as[String]
      .collect()
  }

  private def evaluateExpression(
      field: StructField,
      columnNumber: Int
  ): Boolean = {
    val normalizedType = normalizeType(field.dataType.typeName)
    val flags = typeFlags(normalizedType)
    // Replace symbols in the expression with literal values.
    var exprStr = selectExpression
      .replace("column_name", s"'${field.name}'")
      .replace("column_type", s"'$normalizedType'")
      .replace("column_number", columnNumber.toString)
    // Replace Boolean flag symbols with their literal values.
    flags.foreach { case (k, v) => exprStr = exprStr.replace(k, v.toString) }
    // Evaluate by creating a dummy DataFrame (one row) and applying the expression.
    val df = dataFrame.sparkSession.range(1).select(expr(exprStr).as("result"))
    // range(1) always yields one row, so head is safe. A null or non-boolean result fails in
    // getBoolean.
    df.collect().head.getBoolean(0)
  }

  override def getOutputSchema(
      workflow: Workflow,
      inputSchema: FireSchema
  ): FireSchema = {
    val colNames = inputSchema.colNames.map(_.toString)
    val colTypes = inputSchema.colTypes

    // This match has no default case, so an unknown selectionMode raises a MatchError.
    val selectedCols = this.selectionMode match {
      case "field_type" =>
        val typeSet = fieldTypes.map(normalizeType).toSet
        colNames
          .zip(colTypes)
          .filter {
            case (colName, colType) =>
              typeSet.contains(normalizeType(colType.getName))
          }
          .map(_._1)

      case "expression" =>
        if (selectExpression.trim.isEmpty) Array.empty[String]
        else {
          colNames.zip(colTypes).zipWithIndex.collect {
            case ((colName, colType), idx) if {
                  val normalizedType = normalizeType(colType.getName)
                  evaluateExpressionOnMetadata(
                    colName,
                    normalizedType,
                    idx + 1
                  )
                } =>
              colName
          }
        }
    }

    // Apply inversion if requested
    val finalCols =
      if (invertSelection) {
        // Schema inversion also keeps input order, like execute.
        colNames.filter(col => !selectedCols.contains(col))
      } else {
        selectedCols
      }

    // Build the output FireSchema from selected columns.
    val fs = new FireSchema()
    finalCols
      .foreach(col =>
        fs.addColumn(
          col,
          colTypes(inputSchema.getColIdx(col)),
          FireSchema.MLType.TEXT
        )
      )
    fs.setColMLTypes()
    fs
  }

  private def evaluateSchemaExpression(
      colName: String,
      colType: fire.workflowengine.FireSchema.Type,
      colNumber: Int
  ): Boolean = {
    val normalizedType = normalizeType(colType.getName)
    val flags = typeFlags(normalizedType)
    var exprStr = selectExpression
      .replace("column_name", s"'$colName'")
      .replace("column_type", s"'$normalizedType'")
      .replace("column_number", colNumber.toString)
    flags.foreach { case (k, v) => exprStr = exprStr.replace(k, v.toString) }

    // Evaluate the expression by creating a dummy DataFrame.
    val spark = org.apache.spark.sql.SparkSession.builder.getOrCreate()
    spark.range(1).selectExpr(exprStr).collect().head.getBoolean(0)
  }

  def normalizeType(t: String): String = {
    val lower = t.toLowerCase
    // Treat any decimal type (e.g. "decimal(10,0)") as "decimal"
    if (lower.startsWith("decimal")) "decimal"
    else
      lower match {
        case "int" | "integer" => "integer"
        case "long"            => "long"
        case "double"          => "double"
        case "float"           => "float"
        case "string"          => "string"
        case "boolean"         => "boolean"
        case "date"            => "date"
        case "timestamp"       => "timestamp"
        case "binary"          => "binary"
        // "spatial" and "point" both normalize to "point", so IsSpatialObj is true for either.
        case "spatial"         => "point"
        case "point"           => "point"
        // Unknown names pass through lowercased, so every flag in typeFlags is false for them.
        case other             => other
      }
  }

  def typeFlags(normalizedType: String): Map[String, Boolean] = {
    val isNumeric =
      Set("integer", "long", "double", "float", "decimal").contains(
        normalizedType
      )
    val isString = normalizedType == "string"
    val isFloat = normalizedType == "float" || normalizedType == "double"
    val isInteger = normalizedType == "integer" || normalizedType == "long"
    val isDateOrTime = normalizedType == "date" || normalizedType == "timestamp"
    // IsStringOrDate is also true for timestamp, because it reuses IsDateOrTime.
    val isStringOrDate = isString || isDateOrTime
    val isBinary = normalizedType == "binary"
    val isSpatialObj = normalizedType == "point"
    Map(
      "IsNumeric" -> isNumeric,
      "IsString" -> isString,
      "IsFloat" -> isFloat,
      "IsInteger" -> isInteger,
      "IsStringOrDate" -> isStringOrDate,
      "IsDateOrTime" -> isDateOrTime,
      "IsBinary" -> isBinary,
      "IsSpatialObj" -> isSpatialObj
    )
  }

  private def evaluateExpressionOnMetadata(
      colName: String,
      normalizedType: String,
      colNumber: Int
  ): Boolean = {
    // Replace symbols in the expression with literal values.
    val flags = typeFlags(normalizedType)
    val exprStr = flags.toSeq.sortBy(-_._1.length).foldLeft(
      selectExpression
        .replace("column_name", s"'$colName'")
        .replace("column_type", s"'$normalizedType'")
        .replace("column_number", colNumber.toString)
    ) {
      case (expr, (flag, value)) =>
        expr.replace(flag, value.toString)
    }
    // Use Spark's parser to parse the expression and evaluate it.
    val expr: Expression = CatalystSqlParser.parseExpression(exprStr)
    // Evaluate the expression; any non-Boolean result counts as false.
    expr.eval(org.apache.spark.sql.catalyst.InternalRow.empty) match {
      // Null results also fall here and count as false.
      case b: Boolean => b
      case _          => false
    }
  }

}
