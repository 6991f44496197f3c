package fire.nodes.etl

import fire.context.JobContext
import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.{coalesce, col, lit}
import org.apache.spark.sql.types.{DataType, StringType}

import scala.beans.BeanProperty
import scala.util.Try

/**
  * AppendFields
  * Column processing logic shared by getOutputSchema() and execute() through processColumns()
  * 
  * Connections:
  *  - writes to: downstream nodes
  *  - reads from: two upstream nodes
  *      Target  -> primary/left dataset (all rows preserved)
  *      Source  -> secondary/right dataset (value(s) appended)
  * 
  * Properties
  * ----------
  * selectTargetFields / selectSourceFields
  *   - Columns the rename and data type entries refer to (paired by position)
  * renameTargetFields / renameSourceFields
  *   - Custom names for selected columns
  * dataTypeTargetFields / dataTypeSourceFields
  *   - Override data types (FireSchema.Type names)
  * prefix / suffix
  *   - Add prefix/suffix to column names without a custom rename
  * dropTargetFields / dropSourceFields
  *   - Exclude these columns (matched by original, renamed or prefixed/suffixed name)
  * multiRowSourceBehavior
  *   - "first_row" (default), "cross_join", or "abort"
  * enforceThresholdMode
  *   - "warn" (default) or "error"
  */
class NodeAppendFields extends Node with Serializable {

  //
  // ==== CONFIGURATION PROPERTIES ====
  //
  @BeanProperty var selectTargetFields: Array[String] = _
  @BeanProperty var renameTargetFields: Array[String] = _
  @BeanProperty var dataTypeTargetFields: Array[String] = _
  @BeanProperty var selectSourceFields: Array[String] = _
  @BeanProperty var renameSourceFields: Array[String] = _
  @BeanProperty var dataTypeSourceFields: Array[String] = _
  @BeanProperty var inputPropagateSchema: Boolean = true
  @BeanProperty var dropTargetFields: Array[String] = _
  @BeanProperty var dropSourceFields: Array[String] = _

  /** Prefix added to column names without a custom rename (both target and source) */
  @BeanProperty var prefix: String = ""

  /** Suffix added to column names without a custom rename (both target and source) */
  @BeanProperty var suffix: String = ""

  /** Row-count guard: "warn" (default) or "error" */
  @BeanProperty var enforceThresholdMode: String = "warn"

  /**
    * When Source has >1 rows:
    * - "first_row" (default): Use only first row
    * - "cross_join": Cartesian product (Target x Source)
    * - "abort": Fail if >1 rows
    */
  @BeanProperty var multiRowSourceBehavior: String = "first_row"

  @BeanProperty var outputColNames: Array[String] = _
  @BeanProperty var outputColTypes: Array[String] = _
  @BeanProperty var outputColFormats: Array[String] = _

  def this(i: Int, nm: String) = {
    this()
    this.id = i
    this.name = nm
  }

  private val log = Logger.getLogger(getClass)

  //
  // ==== HELPER: column info holder ====
  //
  private case class ColumnInfo(originalName: String, finalName: String, dataType: DataType)

  //
  // ==== HELPER: Convert array to sequence ====
  //
  private def arrToSeq(a: Array[String]): Seq[String] =
    // Null gives Nil. Entries are trimmed and blank ones are kept, so positions stay paired with
    // the select list; blank rename or type entries are skipped when the pairs are built.
    if (a == null) Nil else a.toSeq.map(_.trim)

  //
  // ==== CORE METHOD: Process all columns ====
  //
  /**
    * Process columns in this order:
    * 1. Drop columns matching the drop list by original or tentative final name
    * 2. Apply custom renames and data type overrides
    * 3. Resolve conflicts (Target_X format)
    * 4. Apply prefix/suffix to non-renamed columns
    * 5. Apply drops again using final column names
    *
    * Drop matching logic:
    * - Matches against original name OR final name
    * - "TempCol" - matches column originally named "TempCol"
    * - "TempCol" - also matches column renamed to "TempCol"
    * - "prefix_TempCol" - matches after prefix applied
    * - All matches are case-sensitive and exact
    */
  private def processColumns(
    targetCols: Seq[String],
    sourceCols: Seq[String],
    targetTypeMap: Map[String, DataType],
    sourceTypeMap: Map[String, DataType]
  ): (Seq[ColumnInfo], Seq[ColumnInfo]) = {

    // Parse target configuration
    val targetSelect = arrToSeq(selectTargetFields)
    val targetRename = arrToSeq(renameTargetFields)
    val targetTypeStr = arrToSeq(dataTypeTargetFields)

    val targetCustomRename: Map[String, String] =
      // Renames apply only when both lists have exactly the same length. For example, select [a,
      // b] with rename [x] ignores all renames. With duplicate select names, the last pairing
      // wins.
      if (targetRename.length == targetSelect.length) targetSelect.zip(targetRename).filter(_._2.nonEmpty).toMap
      else {
        if (targetRename.length > 0) log.warn("Rename target fields length doesn't match select fields, ignoring target renames")
        Map.empty[String, String]
      }

    val targetCustomTypeStr: Map[String, String] =
      if (targetTypeStr.length == targetSelect.length) targetSelect.zip(targetTypeStr).filter(_._2.nonEmpty).toMap
      else {
        if (targetTypeStr.length > 0) log.warn("Data type target fields length doesn't match select fields, ignoring target data types")
        Map.empty[String, String]
      }

    // Parse source configuration
    val sourceSelect = arrToSeq(selectSourceFields)
    val sourceRename = arrToSeq(renameSourceFields)
    val sourceTypeStr = arrToSeq(dataTypeSourceFields)

    val sourceCustomRename: Map[String, String] =
      if (sourceRename.length == sourceSelect.length) sourceSelect.zip(sourceRename).filter(_._2.nonEmpty).toMap
      else {
        if (sourceRename.length > 0) log.warn("Rename source fields length doesn't match select fields, ignoring source renames")
        Map.empty[String, String]
      }

    val sourceCustomTypeStr: Map[String, String] =
      if (sourceTypeStr.length == sourceSelect.length) sourceSelect.zip(sourceTypeStr).filter(_._2.nonEmpty).toMap
      else {
        if (sourceTypeStr.length > 0) log.warn("Data type source fields length doesn't match select fields, ignoring source data types")
        Map.empty[String, String]
      }

    // Parse drop lists into sets
    val dropsTarget = arrToSeq(dropTargetFields).toSet
    val dropsSource = arrToSeq(dropSourceFields).toSet

    // This is informational only; drops are applied whatever the value of inputPropagateSchema.
    if (inputPropagateSchema && (dropsTarget.nonEmpty || dropsSource.nonEmpty))
      log.info("inputPropagateSchema=true, but drop fields are still applied as requested")

    //
    // STEP 1: Drop columns matching the drop list by original or tentative final name
    //
    val targetToProcess = targetCols.filterNot { orig =>
      val userRename = targetCustomRename.get(orig)
      // The tentative name leaves out the Target_ conflict prefix, since conflicts are not known
      // yet. Step 5 catches drops written against the fully resolved name.
      val tentativeFinal = userRename.getOrElse(prefix + orig + suffix)
      val matchDrop = dropsTarget.contains(orig) || dropsTarget.contains(tentativeFinal)
      if (matchDrop)
        log.info(s"Dropping target column '$orig' (matches drop list as '${if (dropsTarget.contains(orig)) orig else tentativeFinal}')")
      matchDrop
    }

    val sourceToProcess = sourceCols.filterNot { orig =>
      val userRename = sourceCustomRename.get(orig)
      val tentativeFinal = userRename.getOrElse(prefix + orig + suffix)
      val matchDrop = dropsSource.contains(orig) || dropsSource.contains(tentativeFinal)
      if (matchDrop)
        log.info(s"Dropping source column '$orig' (matches drop list as '${if (dropsSource.contains(orig)) orig else tentativeFinal}')")
      matchDrop
    }

    // STEP 2: Apply custom renames and data type overrides
    val targetColumns = targetToProcess.map { orig =>
      val base = targetCustomRename.getOrElse(orig, orig)
      val typeStr = targetCustomTypeStr.get(orig)
      val dataType = typeStr
        .map(getDataType)
        .getOrElse(targetTypeMap(orig))
      ColumnInfo(orig, base, dataType)
    }

    val sourceColumns = sourceToProcess.map { orig =>
      val base = sourceCustomRename.getOrElse(orig, orig)
      val typeStr = sourceCustomTypeStr.get(orig)
      val dataType = typeStr
        .map(getDataType)
        .getOrElse(sourceTypeMap(orig))
      ColumnInfo(orig, base, dataType)
    }

    // STEP 3: Resolve conflicts (Target columns get Target_ prefix if they conflict with Source)
    val targetBaseNames = targetColumns.map(_.finalName)
    val sourceBaseNames = sourceColumns.map(_.finalName)
    // Conflicts are detected on names after custom renames but before prefix/suffix. For example,
    // target "id" and source "id" with prefix "p_" give target "p_Target_id" and source "p_id".
    val conflictingNames = targetBaseNames.intersect(sourceBaseNames).toSet

    val conflictResolvedTarget = targetColumns.map { ci =>
      if (conflictingNames.contains(ci.finalName)) {
        val newBase = s"Target_${ci.finalName}"
        log.info(s"Resolved target column conflict: ${ci.finalName} -> $newBase (source column kept as-is)")
        ci.copy(finalName = newBase)
      } else {
        ci
      }
    }

    // Source columns keep their names (no conflict resolution applied to them)
    val conflictResolvedSource = sourceColumns

    // STEP 4: Apply prefix/suffix to columns WITHOUT custom renames
    val prefixedTarget = conflictResolvedTarget.map { ci =>
      val orig = ci.originalName
      val hasCustomRename = targetCustomRename.contains(orig)

      // A custom-renamed column keeps its name verbatim, including any Target_ added in step 3.
      // Prefix and suffix apply only to columns without a custom rename.
      val finalName = if (hasCustomRename) ci.finalName else prefix + ci.finalName + suffix
      ci.copy(finalName = finalName)
    }

    val prefixedSource = conflictResolvedSource.map { ci =>
      val orig = ci.originalName
      val hasCustomRename = sourceCustomRename.contains(orig)

      val finalName = if (hasCustomRename) ci.finalName else prefix + ci.finalName + suffix
      ci.copy(finalName = finalName)
    }

    // STEP 5: Apply drops AFTER prefix/suffix so drop lists work with final names
    val finalTargetColumns = prefixedTarget.filterNot { ci =>
      // Only the final name is checked here. Original and tentative names were already handled in
      // step 1.
      val matchDrop = dropsTarget.contains(ci.finalName)
      if (matchDrop)
        log.info(s"Dropping target column '${ci.originalName}' (matches drop list as '${ci.finalName}' after conflict resolution and prefix/suffix)")
      matchDrop
    }

    val finalSourceColumns = prefixedSource.filterNot { ci =>
      val matchDrop = dropsSource.contains(ci.finalName)
      if (matchDrop)
        log.info(s"Dropping source column '${ci.originalName}' (matches drop list as '${ci.finalName}' after conflict resolution and prefix/suffix)")
      matchDrop
    }

    log.info(s"Final target columns: ${finalTargetColumns.map(_.finalName).mkString(", ")}")
    log.info(s"Final source columns: ${finalSourceColumns.map(_.finalName).mkString(", ")}")

    (finalTargetColumns, finalSourceColumns)
  }

  //
  // ==== HELPER: Convert string to Spark DataType ====
  //
  private def getDataType(typeStr: String): DataType = {
    // Null or blank type names mean no override type and resolve to StringType.
    if (typeStr == null || typeStr.trim.isEmpty) {
      return StringType
    }

    // Any failure to resolve the name falls back to StringType with a warning instead of failing
    // the job.
    Try {
      val fireType = FireSchema.Type.valueOf(typeStr.trim)
      FireSchema.getSparkSQLType(fireType)
    }.getOrElse {
      log.warn(s"Unknown data type '$typeStr', defaulting to StringType")
      StringType
    }
  }

  //
  // ==== EXECUTE: Runtime DataFrame processing ====
  //
  override def execute(jobContext: JobContext): Unit = {
    jobContext.session

    // Get input DataFrames
    val sourceDF = dataFrames.get("Source").get(0).dataFrame
    val targetDF = dataFrames.get("Target").get(0).dataFrame

    // Build type maps from actual DataFrame schemas
    val targetTypeMap = targetDF.schema.fields.map(field => field.name -> field.dataType).toMap
    val sourceTypeMap = sourceDF.schema.fields.map(field => field.name -> field.dataType).toMap

    // Process columns using shared logic
    val (targetColumns, sourceColumns) = processColumns(
      targetDF.columns.toSeq,
      sourceDF.columns.toSeq,
      targetTypeMap,
      sourceTypeMap
    )

    // Counting runs a Spark job over the whole Source. Any failure is turned into a
    // RuntimeException.
    val sourceCount = Try(sourceDF.count())
      .getOrElse(throw new RuntimeException("Unable to count Source rows."))

    log.info(s"AppendFields: Source row count = $sourceCount")

    //
    // ==== STRICT ENFORCE THRESHOLD ALWAYS BEFORE BRANCHING ====
    //
    enforceThresholdMode.toLowerCase match {
      // The threshold of 16 is checked before the zero-row and multi-row branches, so "error"
      // aborts even for cross_join. The mode is case-insensitive, and unknown modes do nothing.
      case "warn" if sourceCount > 16 =>
        log.warn(s"Source row count ($sourceCount) > threshold (16)")
      case "error" if sourceCount > 16 =>
        throw new RuntimeException(s"Source row count ($sourceCount) > threshold (16)")
      case _ =>
    }

    //
    // ==== ZERO-ROW CASE: Add columns with NULLs (AFTER threshold check) ====
    //
    if (sourceCount == 0) {
      // Select and rename target columns
      var resultDF = targetDF.select(targetColumns.map(ci => col(ci.originalName).cast(ci.dataType).as(ci.finalName)): _*)

      // Add source columns as NULLs
      sourceColumns.foreach { ci =>
        // Source columns are added as typed nulls instead of joined. A cross join with an empty
        // Source would drop every target row.
        resultDF = resultDF.withColumn(ci.finalName, lit(null).cast(ci.dataType))
      }

      val finalDF =
        // Synchronous local runs are capped at 10 rows.
        if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
          log.info("Running locally - limiting to 10 rows")
          resultDF.limit(10)
        } else resultDF

      passDataFrameToNextNodesAndExecute(jobContext, finalDF)
      return
    }

    //
    // ==== NORMAL PATH: Select and cast columns ====
    //
    val preparedSourceDF = multiRowSourceBehavior.toLowerCase match {
      // limit(1) without an ordering does not fix which Source row is used. "abort" fails only
      // when there is more than one row, and this check runs after the threshold check.
      case "first_row" if sourceCount > 1 => sourceDF.limit(1)
      case "abort" if sourceCount > 1 => throw new RuntimeException("Source has multiple rows and multiRowSourceBehavior='abort'")
      case _ => sourceDF
    }

    // Select and cast source columns
    val preparedSource = preparedSourceDF.select(sourceColumns.map(ci => col(ci.originalName).cast(ci.dataType).as(ci.finalName)): _*)

    // Select and cast target columns
    var preparedTargetDF = targetDF.select(targetColumns.map(ci => col(ci.originalName).cast(ci.dataType).as(ci.finalName)): _*)

    val resultDF =
      // This branch runs when Source has exactly one row, or when the mode is first_row. Any other
      // mode with more than one row, including unknown values, falls through to the cross join.
      if (sourceCount == 1 || multiRowSourceBehavior.toLowerCase == "first_row") {
        // Attach source columns to EVERY target row
        val sourceRow = preparedSource.limit(1).collect().headOption

        sourceRow.map { row =>
          val rowMap = preparedSource.columns.zipWithIndex
            .map { case (colName, idx) => colName -> row.get(idx) }
            .toMap

          preparedSource.columns.foldLeft(preparedTargetDF) { (df, colName) =>
            val sourceValue = lit(rowMap.getOrElse(colName, null)).cast(preparedSource.schema(colName).dataType)

            // Step 3 does not rule out every clash. For example, target "a" renamed to "p_id" and
            // source "id" under prefix "p_" both end as "p_id". Here the target value is kept and
            // the source value only fills its nulls, so no duplicate column is created.
            if (df.columns.contains(colName)) {
              // Target column exists: coalesce target first, source second
              df.withColumn(
                colName,
                coalesce(col(colName), sourceValue)
              )
            } else {
              // Source-only column: just append it
              df.withColumn(colName, sourceValue)
            }
          }
        }.getOrElse(preparedTargetDF)

      } else {
        // Cross join: Cartesian product
        // Ensure column order is deterministic: target columns first, then source columns
        val allColumns = preparedTargetDF.columns ++ preparedSource.columns
        // The output has target rows × source rows. For example, 100 target rows and 3 source rows
        // give 300 rows.
        preparedTargetDF.crossJoin(preparedSource).select(allColumns.map(col): _*)
      }

    log.info(s"AppendFields: Final output columns = ${resultDF.columns.mkString(", ")}")

    val finalDF =
      if (jobContext.runningOn == JobContext.RUNNING_LOCALLY_SYNCHRONOUS) {
        log.info("Running locally - limiting to 10 rows")
        resultDF.limit(10)
      } else resultDF

    passDataFrameToNextNodesAndExecute(jobContext, finalDF)
  }

  //
  // ==== SCHEMA PREVIEW: Design-time schema calculation ====
  //
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    // Returns null until both inputs are connected.
    if (inputSchemas.size < 2) return null

    // Extract input schemas
    val targetFireSchema = inputSchemas.get("Target").get(0).fireSchema
    val sourceFireSchema = inputSchemas.get("Source").get(0).fireSchema
    // Column order from the input schemas is kept: target columns first, then source columns.
    val targetCols = targetFireSchema.colNames.toSeq
    val sourceCols = sourceFireSchema.colNames.toSeq

    // Build type maps using Spark DataTypes
    val targetTypeMap = targetFireSchema.colNames.zip(targetFireSchema.colTypes)
      .map { case (n, ft) => n -> FireSchema.getSparkSQLType(ft) }.toMap
    val sourceTypeMap = sourceFireSchema.colNames.zip(sourceFireSchema.colTypes)
      .map { case (n, ft) => n -> FireSchema.getSparkSQLType(ft) }.toMap

    // Process columns using shared logic
    val (targetColumns, sourceColumns) = processColumns(
      targetCols,
      sourceCols,
      targetTypeMap,
      sourceTypeMap
    )

    // Build output schema
    val newSchema = new FireSchema()

    targetColumns.foreach { ci =>
      val idx = targetFireSchema.getColIdx(ci.originalName)
      // The type round-trips through the Spark type, so overrides from getDataType are reflected
      // in the preview.
      val fireType = FireSchema.getType(ci.dataType)
      // Format and ML type are carried over from the input column. When the index is negative,
      // null is used.
      val format = if (idx >= 0) targetFireSchema.colFormats(idx) else null
      val mlType = if (idx >= 0) targetFireSchema.colMLTypes(idx) else null
      newSchema.addColumn(ci.finalName, fireType, format, mlType)
    }

    sourceColumns.foreach { ci =>
      val idx = sourceFireSchema.getColIdx(ci.originalName)
      val fireType = FireSchema.getType(ci.dataType)
      val format = if (idx >= 0) sourceFireSchema.colFormats(idx) else null
      val mlType = if (idx >= 0) sourceFireSchema.colMLTypes(idx) else null
      newSchema.addColumn(ci.finalName, fireType, format, mlType)
    }

    log.info(s"AppendFields: Inferred output schema with ${newSchema.colNames.length} columns")
    newSchema
  }
}
