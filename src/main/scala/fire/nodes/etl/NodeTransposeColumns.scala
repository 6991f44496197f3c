package fire.nodes.etl

import scala.beans.BeanProperty
import fire.workflowengine.Node
import fire.context.JobContext
import fire.workflowengine.Workflow
import fire.workflowengine.FireSchema
import fire.codegeneration.CodeGenerationUtil

/**
 * This class is used for converting tabular data into a EAV (Entity-Attribute-Value) format.
 * Input data comprises of key columns and data columns. 
 * Goal is to create a three column output consisting of:
 *    - Key column(s): Identifier or key fields that remain unchanged for each transposed row.
 *    - Attribute column: The name of the original data column (e.g., "Temperature", "Humidity") 
 *      that held the data.
 *    - Value column: The actual data point from the input column.
 *
 * The basic steps are as follows:
 * 1. The node identifies fixed Key Columns  
 * 2. For a selected list of Data Columns
 *    a. the original column name is captured as a value in the new Attribute column.
 *    b. the value from the data column is captured in the new Value column.
 * 3. Each row from the input table is turned into n rows in the output table, n being the number 
 *    of data columns transposed.
 * 4. With input column propagation enabled, all input columns that are neither key columns nor
 *    dropped are transposed instead of the selected data columns.
 */
class NodeTransposeColumns() extends Node with Serializable {
  // e.g., timestamp etc.
  @BeanProperty var keyCols: Array[String] = Array("")
  @BeanProperty var dataCols: Array[String] = Array("")
  @BeanProperty var outputColNames: Array[String] = Array("")
  @BeanProperty var outputColTypes: Array[FireSchema.Type] = Array[FireSchema.Type]()
  @BeanProperty var outputColFormats: Array[String] = Array("")
  // whether to transpose all non-key input columns instead of the selected data columns
  @BeanProperty var inputColumnPropagation: Boolean = false
  @BeanProperty var dropInputCols: Array[String] = Array[String]()
  
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
    inputColumnPropagation = false
    dropInputCols = Array[String]()
  }

  /**
   *  @param sb      Accumulates the generated Python code.
   *  @param wf      Contains the global information about the workflow being converted to Python
   *  @param numTabs Indicates the number(0..N) of tabs to be prepended to the generated line
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int) = {
    val inputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)

    // Generate arrays as Python list literals
    val keyColsStr = "[" + CodeGenerationUtil.generateCodeForArray(keyCols) + "]"
    val dataColsStr = "[" + CodeGenerationUtil.generateCodeForArray(dataCols) + "]"
    val dropColsStr = "[" + CodeGenerationUtil.generateCodeForArray(dropInputCols) + "]"

    CodeGenerationUtil.addCode(sb, s"key_cols = ${keyColsStr}", numTabs, false)
    CodeGenerationUtil.addCode(sb, s"data_cols = ${dataColsStr}", numTabs, true)
    CodeGenerationUtil.addCode(sb, s"drop_cols = ${dropColsStr}", numTabs, true)
    CodeGenerationUtil.addCode(sb, s"input_column_propagation = ${if (inputColumnPropagation) "True" else "False"}", numTabs, true)

    // Compute effective key columns
    CodeGenerationUtil.addCode(sb, "effective_key_cols = [col for col in key_cols if col not in drop_cols]", numTabs, false)

    // Compute effective data columns:
    CodeGenerationUtil.addCode(sb, "if input_column_propagation:", numTabs, true)
    CodeGenerationUtil.addCode(sb, s"    effective_data_cols = [c for c in ${inputDF}.columns if c not in effective_key_cols and c not in drop_cols]", numTabs+1, false)
    CodeGenerationUtil.addCode(sb, "else:", numTabs, false)
    CodeGenerationUtil.addCode(sb, "    effective_data_cols = [col for col in data_cols if col not in drop_cols]", numTabs+1, true)

    // Process the dataframe
    CodeGenerationUtil.addCode(sb, "if len(effective_data_cols) == 0:", numTabs, false)
    CodeGenerationUtil.addCode(sb, "  all_select_cols = effective_key_cols", numTabs+1, false)
    CodeGenerationUtil.addCode(sb, s"  ${outputDF} = ${inputDF}.selectExpr(all_select_cols)", numTabs+1, true)
    CodeGenerationUtil.addCode(sb, "else:", numTabs, false)
    CodeGenerationUtil.addCode(sb, s"  col_types = dict(${inputDF}.dtypes)", numTabs+1, false)
    CodeGenerationUtil.addCode(sb, "  common_type = 'double' if all(col_types[c] in ('int', 'bigint', 'double', 'float') for c in effective_data_cols) else 'string'", numTabs+1, false)
    CodeGenerationUtil.addCode(sb, "  stack_items = []", numTabs+1, false)
    CodeGenerationUtil.addCode(sb, "  for col in effective_data_cols:", numTabs+1, false)
    CodeGenerationUtil.addCode(sb, "    stack_items.append(f\"'{col}', CAST(`{col}` AS {common_type})\")", numTabs+2, true)
    // The generated stack count is taken from the list length, so it always matches the number of
    // pairs appended above.
    CodeGenerationUtil.addCode(sb, "  stack_expr = f'stack({len(effective_data_cols)}, ' + ', '.join(stack_items) + ') as (Name, Value)'", numTabs+1, true)
    CodeGenerationUtil.addCode(sb, "  all_exprs = effective_key_cols + [stack_expr]", numTabs+1, false)
    CodeGenerationUtil.addCode(sb, s"  ${outputDF} = ${inputDF}.selectExpr(all_exprs)", numTabs+1, true)
  } 

  override def execute(jobContext: JobContext): Unit = {
    // Filter out columns to be dropped.
    val toDrop: Set[String] = dropInputCols.toSet
    // Keys on the drop list are removed before the existence check, so dropping a key column
    // removes it from the output.
    val keysNotDropped = keyCols.filter(c => !toDrop.contains(c))
    
    // Determine effective key columns that exist in current DataFrame.
    val effectiveKeyCols = keysNotDropped.filter(dataFrame.columns.contains)

    // Determine effective data columns.
    // If input column propagation is enabled, use all DataFrame columns (except dropped ones and those already used as keys).
    // Otherwise, use the provided dataCols after filtering.
    val effectiveDataCols: Array[String] = if (inputColumnPropagation) {
      // With propagation on, data columns are taken in input column order, so the Name values
      // follow the input schema order.
      dataFrame.columns
        .filter(c => !toDrop.contains(c) && !effectiveKeyCols.contains(c))
    } else {
      // Selected data columns missing from the frame are skipped silently here. They are only
      // reported by the debug line listing missing columns.
      dataCols.filter(c => !toDrop.contains(c) && dataFrame.columns.contains(c))
    }

    // If no data columns remain, return the DataFrame with key columns only.
    if (effectiveDataCols.isEmpty) {
      // If there are no effective key columns and input propagation is disabled, it's an error.
      if (effectiveKeyCols.isEmpty && !inputColumnPropagation) {
        // This only fails when nothing at all would be selected and propagation is off. With
        // propagation on and nothing left, the input passes through unchanged.
        throw new Exception("No columns selected after processing")
      }
      val allCols = effectiveKeyCols
      // An empty key list here means propagation is on and nothing is left, so the whole input
      // frame is forwarded instead of selecting zero columns.
      val result = if (allCols.isEmpty) dataFrame else dataFrame.selectExpr(allCols: _*)
      passDataFrameToNextNodesAndExecute(jobContext, result)
      // The early return keeps the stack code below from running with zero data columns.
      return
    }

    // Determine a common type for stacking the data columns.
    // If all effective data columns are numeric, cast them to DOUBLE; otherwise, use STRING.
    val colTypes = effectiveDataCols.map(c => dataFrame.schema(c).dataType)
    // Spark's stack() needs every value expression to share one type, so all data columns are cast
    // to one common type. Only integer, long, double and float count as numeric here; any other
    // type, decimal and short included, makes the Value column a string. For example, int and
    // double columns become double, while int and string columns become string.
    val commonType = if (colTypes.forall(dt => dt.typeName == "integer" || dt.typeName == "long" || dt.typeName == "double" || dt.typeName == "float")) {
      "double"
    } else {
      "string"
    }
    val stackItems = effectiveDataCols.map { c =>
      // Backticks let column names with spaces or special characters resolve. The quoted literal
      // becomes the row's Name. For Temp:int and Hum:double this yields 'Temp', CAST(`Temp` AS
      // double), 'Hum', CAST(`Hum` AS double).
      s"'$c', CAST(`$c` AS $commonType)"
    }.mkString(", ")

    // The count given to stack() must equal the number of name/value pairs. With two data columns,
    // each input row becomes two output rows.
    val stackExpr = s"stack(${effectiveDataCols.length}, $stackItems) AS (Name, Value)"

    // The final select expression is the list of effective key columns plus the stack expression.
    val exprs = effectiveKeyCols ++ List(stackExpr)
    val result = dataFrame.selectExpr(exprs: _*)

    // Print for debugging.
    println("All dataFrame columns: " + dataFrame.columns.mkString("[", ", ", "]"))
    println("All DataFrame columns count: " + dataFrame.columns.length)
    println("EffectiveDataCols: " + effectiveDataCols.mkString("[", ", ", "]"))
    println("EffectiveDataCols count: " + effectiveDataCols.length)
    // This is not filtered by the drop list, so dropped columns that are absent from the frame
    // also appear here.
    println("Missing columns from UI selection: " + dataCols.filterNot(dataFrame.columns.contains).mkString("[", ", ", "]"))

    passDataFrameToNextNodesAndExecute(jobContext, result)
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
      // Determine columns to drop and effective key columns.
      val toDropSet = dropInputCols.toSet
      // These filters repeat the ones in execute, so the declared schema matches the columns
      // produced at run time.
      val effectiveKeyCols = keyCols.filter(c => !toDropSet.contains(c) && inputSchema.colNames.contains(c))
      
      // Determine effective data columns.
      val effectiveDataCols: Array[String] = if (inputColumnPropagation) {
        // When propagating, use all columns from input except those dropped or used as keys.
        inputSchema.colNames
          .filter(c => !toDropSet.contains(c) && !effectiveKeyCols.contains(c))
      } else {
        dataCols.filter(c => !toDropSet.contains(c) && inputSchema.colNames.contains(c))
      }
      
      val fs = new FireSchema()
      
      // Add key columns using their original types from the input schema.
      effectiveKeyCols.foreach { col =>
        val idx = inputSchema.getColIdx(col)
        if (idx >= 0) {
          // Use the original column type.
          fs.addColumn(col, inputSchema.getColTypes()(idx), FireSchema.MLType.TEXT)
        }
      }
      
      // If data columns exist, add the two new columns.
      if (effectiveDataCols.nonEmpty) {
        // "Name" column is always a string.
        fs.addColumn("Name", FireSchema.Type.STRING, FireSchema.MLType.TEXT)
        
        // Determine the common type for the new "Value" column.
        val dataTypes = effectiveDataCols.map { c =>
          val idx = inputSchema.getColIdx(c)
          if (idx >= 0) inputSchema.getColTypes()(idx)
          else FireSchema.Type.STRING // fallback if not found
        }
        // If all data types are numeric, use DOUBLE; otherwise, use STRING.
        val commonType =
          // This uses the same numeric set as execute, so the declared Value type matches the CAST
          // applied there.
          if (dataTypes.forall(t =>
              t == FireSchema.Type.INTEGER ||
              t == FireSchema.Type.LONG ||
              t == FireSchema.Type.DOUBLE ||
              t == FireSchema.Type.FLOAT)) {
            FireSchema.Type.DOUBLE
          } else {
            FireSchema.Type.STRING
          }
        fs.addColumn("Value", commonType, FireSchema.MLType.TEXT)
      }
      
      fs.setColMLTypes
      fs
  }
}
