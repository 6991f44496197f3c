package fire.nodes.etl

import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, expr}
import org.apache.spark.sql.types._
import scala.beans.BeanProperty
import fire.context.JobContext

class NodeBulkColumnExpression() extends Node with Serializable {

    @BeanProperty var columnType: String = "String"
    @BeanProperty var selectAllColumns: Boolean = false
    @BeanProperty var selectedColumns: Array[String] = Array.empty  // Initialize with empty array
    @BeanProperty var copyOriginalColumns: Boolean = false
    @BeanProperty var outputColumnPrefix: String = ""
    @BeanProperty var outputColumnSuffix: String = ""
    @BeanProperty var changeOutputDataType: Boolean = false
    @BeanProperty var outputDataType: String = ""
    @BeanProperty var expression: String = "column_value"

    // Additional constructor for name and id
    def this(i: Int, nm: String) {
        this()
        id = i
        name = nm
    }

    // Override the execute method
    override def execute(jobContext: JobContext): Unit = {

        // Resolve the target data type
        val targetType = resolveDataType(columnType)

        // Update selectedColumns if selectAllColumns is true
        selectedColumns = if (selectAllColumns) {
            // With selectAllColumns, every column of exactly columnType is picked and the selected
            // list on the node is replaced. An unsupported columnType throws before any work.
            getColumnsByCustomType(dataFrame,columnType)
        } else {
            // Filter selectedColumns to include only those that match the specified type
            selectedColumns.filter { colName =>
                // A selected name missing from the input gives None and is dropped, as is one
                // whose type differs from columnType. No error is raised.
                val columnDataType = dataFrame.schema.find(_.name == colName).map(_.dataType)
                columnDataType.contains(targetType)
            }
        }

        // Call the transformation function using selectedColumns
        val resultDF = apply(
            in = dataFrame,
            selectedColumns = selectedColumns.toList,
            copyOriginalColumns = copyOriginalColumns,
            outputColumnPrefix = outputColumnPrefix,
            outputColumnSuffix = outputColumnSuffix,
            outputDataType = outputDataType,
            expression = expression
        )

        // Pass the resulting DataFrame to the next nodes in the workflow
        passDataFrameToNextNodesAndExecute(jobContext, resultDF)
    }

    def apply(
                 in: DataFrame,
                 selectedColumns: List[String] = List.empty[String],
                 copyOriginalColumns: Boolean = false,
                 outputColumnPrefix: String = "",
                 outputColumnSuffix: String = "",
                 outputDataType: String,
                 expression: String = "column_value"
             ): DataFrame = {

        // Extract column data types
        val columnDataTypes = in.schema.fields.map {
            // Only the name and data type are kept. They are used for the cast back when
            // changeOutputDataType is false.
            case StructField(name, dataType, _, _) => (name, dataType)
        }.toMap

        // The columns to transform are the selected columns
        val columnsToTransform: List[String] = selectedColumns

        // Helper function to generate the output column name
        def getOutputColumnName(originalName: String): String = {
            s"$outputColumnPrefix$originalName$outputColumnSuffix"
        }

        // Create a list of transformed expressions for each selected column
        val transformedExpressions = columnsToTransform.map { columnName =>
            // Determine the output column name
            val outputColumnName = if (copyOriginalColumns) {
                // The name becomes prefix + name + suffix, for example "new_" + "age" + "_x" gives
                // "new_age_x".
                getOutputColumnName(columnName)
            } else {
                columnName
            }

            // Replace placeholders in the expression with actual column names and values
            val finalExpression = if (expression.trim.isEmpty) {
                // An empty or blank expression passes the column through. Backticks keep names
                // with spaces or dots as one identifier.
                s"`$columnName`"
            } else {
                // column_value becomes a column reference and column_name a string literal, so
                // "upper(column_value)" on city gives "upper(`city`)".
                expression
                    .replace("column_value", s"`$columnName`")
                    .replace("column_name", s"'$columnName'")
            }

            // Apply the expression or keep the original column value, and cast to the final data type
            val transformedColumn = if (changeOutputDataType) {
                // Use outputDataType to cast the transformed column
                outputDataType.toLowerCase match {
                    case "string" => expr(finalExpression).cast(StringType)
                    case "int" | "integer" => expr(finalExpression).cast(IntegerType)
                    case "double" => expr(finalExpression).cast(DoubleType)
                    case "long" => expr(finalExpression).cast(LongType)
                    case "date" => expr(finalExpression).cast(DateType)
                    // Any unrecognised outputDataType falls back to a string cast.
                    case _ => expr(finalExpression).cast(StringType) // Default fallback
                }
            } else {
                // Maintain the existing data type for the column
                expr(finalExpression).cast(columnDataTypes(columnName))
            }

            // Alias the transformed column to the final output column name
            transformedColumn.as(outputColumnName)
        }

        // Include the original columns along with the transformed columns if copyOriginalColumns is set to true
        val finalColumns = if (copyOriginalColumns) {
            in.columns.map(col).toList ++ transformedExpressions
        } else {
            // Replaced columns are removed and their new versions appended, so transformed columns
            // move to the end.
            in.columns.filterNot(columnsToTransform.contains).map(col).toList ++ transformedExpressions
        }

        // Select the transformed columns from the original DataFrame
        in.select(finalColumns: _*)
    }

    // Override the getOutputSchema method
    override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {

        // Resolve the target data type
        val targetType = resolveDataType(columnType)

        // Update selectedColumns if selectAllColumns is true
        selectedColumns = if (selectAllColumns) {
            inputSchema.colNames.zip(inputSchema.colTypes).collect {
                case (name, fireType) if FireSchema.getSparkSQLType(fireType) == targetType => name
            }
        } else {
            // Filter selectedColumns to include only those that match the specified type
            selectedColumns.filter { colName =>
                // A negative index means the column is absent, and it is dropped.
                val colIndex = inputSchema.getColIdx(colName)
                colIndex >= 0 && FireSchema.getSparkSQLType(inputSchema.colTypes(colIndex)) == targetType
            }
        }

        // apply casts to these types only, and to string for any other outputDataType.
        def changeType = if (Seq("string", "int", "integer", "double", "long", "date").contains(outputDataType.toLowerCase))
            FireSchema.getType(outputDataType) else FireSchema.Type.STRING

        // Iterate over each selected column and update the schema as needed
        selectedColumns.foreach { columnName =>
            // Copying adds columns, and replacing moves each column to the end, as apply does. The
            // input schema is changed in place and returned.
            if (copyOriginalColumns) {
                val outColumnName = outputColumnPrefix + columnName + outputColumnSuffix
                if (changeOutputDataType) {
                    // Change the output data type according to the 'outputDataType' property
                    // Added columns are always tagged TEXT, whatever their type.
                    inputSchema.addColumn(outColumnName, changeType, FireSchema.MLType.TEXT)
                } else {
                    // Retain the original column's data type
                    val colIndex = inputSchema.getColIdx(columnName)
                    // colIndex is valid here because the filter above kept only columns found in
                    // the schema.
                    inputSchema.addColumn(outColumnName, inputSchema.colTypes(colIndex), FireSchema.MLType.TEXT)
                }
            } else {
                val colIndex = inputSchema.getColIdx(columnName)
                val outType = if (changeOutputDataType) changeType else inputSchema.colTypes(colIndex)
                val mlType = if (changeOutputDataType) null else inputSchema.colMLTypes(colIndex)
                inputSchema.removeColumn(columnName)
                inputSchema.addColumn(columnName, outType, mlType)
            }
        }

        // Return the updated schema
        inputSchema
    }

    def resolveDataType(columnType: String): DataType = {
        columnType.toLowerCase match {
            case "string"       => StringType
            case "int" | "integer" => IntegerType
            case "long"         => LongType
            case "double"       => DoubleType
            case "float"        => FloatType
            case "boolean"      => BooleanType
            case "date"         => DateType
            case "timestamp"    => TimestampType
            // Fails the whole node rather than matching no columns.
            case _ => throw new IllegalArgumentException(s"Unsupported columnType: $columnType")
        }
    }

    def getColumnsByCustomType(df: DataFrame, columnType: String): Array[String] = {
        val targetType = resolveDataType(columnType)
        // Types must match exactly, so a type not listed in resolveDataType never matches.
        df.schema.fields
            .filter(field => field.dataType == targetType)
            .map(_.name)
    }

}
