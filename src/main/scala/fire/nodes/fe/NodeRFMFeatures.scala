/*
 * Builds per-group customer features (purchase count, recency, average gap between purchases,
 * per-column sums and age) from the input DataFrame and joins them into one row per key. The key
 * columns are listed in groupByCols. execute builds one aggregated frame per enabled option, each
 * grouped by the same keys. It joins them onto the distinct key frame, records the settings in an
 * OutputModel, and passes the result on. getOutputSchema predicts the columns execute produces,
 * and generatePysparkCode emits equivalent PySpark statements. All three read the same bean
 * properties, so a new feature must be added to each of them.
 */
package fire.nodes.fe

import fire.workflowengine.{FireSchema, Node, Workflow}
import org.apache.spark.sql.{Column, DataFrame}
import java.util.UUID.randomUUID

import fire.context.JobContext
import scala.collection.mutable.ArrayBuffer
import scala.beans.BeanProperty
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.LongType
import fire.output.{OutputModel, OutputModelSummary, Visibility}
import fire.codegeneration.CodeGenerationUtil


import fire.workflowengine.FireSchema.Type

import java.util.ArrayList
import allara.util.StringString

class NodeRFMFeatures() extends Node() with Serializable {

  // Properties for the RFM features
  @BeanProperty var groupByCols: Array[String] = Array.empty[String]
  /**
   * When true, adds a "frequency" column holding the row count per key.
   */
  @BeanProperty var frequency: Boolean = false
  @BeanProperty var recency: Boolean = false
  /**
   * Date column for recency; execute parses it with pattern yyyy-MM-dd, and values that don't
   * parse become null day numbers.
   */
  @BeanProperty var recencyDateCol: String = ""
  @BeanProperty var avgDaysBetween: Boolean = false
  @BeanProperty var avgDaysDateCol: String = ""
  @BeanProperty var valueOfPurchase: Boolean = false
  /**
   * Columns summed per key when valueOfPurchase is set; each produces a column named sum_<name>,
   * and at least one entry is needed.
   */
  @BeanProperty var sumCols: Array[String] = Array.empty[String]
  @BeanProperty var customerAge: Boolean = false
  /**
   * Birth-date column parsed as yyyy-MM-dd for the customer_age feature.
   */
  @BeanProperty var dobCol: String = ""

  /**
   * Secondary constructor that sets the inherited id and name after the no-argument constructor.
   */
  def this(i: Int, nme: String) {
    this()
    id = i
    name = nme
  }

  override def execute(jobContext: JobContext): Unit = {
    if (dataFrame == null) {
      throw new IllegalArgumentException("Input DataFrame is not provided.")
    }

    if (groupByCols.isEmpty) {
      throw new IllegalArgumentException("At least one groupBy column must be selected.")
    }

    // Every feature frame is derived from this same input, so each one groups the same key values.
    val df = dataFrame

    // Index 0 is always the distinct key frame, which the join fold below starts from.
    val resultDfs = ArrayBuffer[DataFrame]()

    // Always include groupBy columns
    resultDfs += groupByDistinct(df)

    // 1. Frequency
    if (frequency) {
      resultDfs += computeFrequency(df)
    }

    // 2. Recency
    if (recency) {
      resultDfs += computeRecency(df)
    }

    // 3. Average Days Between Purchases
    if (avgDaysBetween) {
      resultDfs += computeAvgDaysBetween(df)
    }

    // 4. Value of Purchase
    if (valueOfPurchase) {
      resultDfs += computeValueOfPurchase(df)
    }

    // 5. Age of Customer
    if (customerAge) {
      resultDfs += computeCustomerAge(df)
    }

    // Ensure at least one feature is enabled besides groupBy columns
    if (resultDfs.size <= 1) {
      throw new IllegalArgumentException("No features enabled.")
    }

    // Perform successive joins; the avg-days frame is left-joined
    val finalDf = resultDfs.tail.foldLeft(resultDfs.head) { (acc, next) =>
      acc.join(next, groupByCols.toSeq, if (next.columns.contains("avg_days_between")) "left" else "inner")
    }

    // The summary lists each property as a name/value pair so the settings used for this run
    // appear with the output.
    val outputModelSummary: OutputModelSummary = new OutputModelSummary
    outputModelSummary.contentType = "array"
    val content: ArrayList[StringString] = new ArrayList[StringString]
    content.add(new StringString("groupByCols", groupByCols.mkString(",")))
    content.add(new StringString("frequency", frequency.toString))
    content.add(new StringString("recency", recency.toString))
    content.add(new StringString("recencyDateCol", recencyDateCol))
    content.add(new StringString("avgDaysBetween", avgDaysBetween.toString))
    content.add(new StringString("avgDaysDateCol", avgDaysDateCol))
    content.add(new StringString("valueOfPurchase", valueOfPurchase.toString))
    content.add(new StringString("sumCols", sumCols.mkString(",")))
    content.add(new StringString("customerAge", customerAge.toString))
    content.add(new StringString("dobCol", dobCol))
    outputModelSummary.contentArray = content

    val outputModel: OutputModel = new OutputModel
    outputModel.algorithm = "RFM Features"
    outputModel.model_path = ""
    outputModel.category = "Feature Engineering"
    outputModel.features = groupByCols.mkString(",")
    // A fresh random id is generated on every execution.
    outputModel.model_uuid = randomUUID().toString
    outputModel.ml_technology = "Spark"
    outputModel.model_summary = outputModelSummary
    outputModel.title = "RFM Features"
    outputModel.description = "Computes RFM (Recency, Frequency, Monetary) and additional features like average days between purchases and customer age"
    outputModel.visibility = Visibility.COLLAPSED

    // Registers the model with the workflow context before downstream nodes run.
    jobContext.workflowctx.outModel(this, outputModel)

    // Pass the result to the next nodes
    passDataFrameToNextNodesAndExecute(jobContext, finalDf)
  }

  private def groupByDistinct(df: DataFrame): DataFrame = {
    df.select(groupByCols.map(col): _*).distinct()
  }

  /**
   * count(lit(1)) counts every row in the group, including rows with nulls in other columns.
   */
  private def computeFrequency(df: DataFrame): DataFrame = {
    df.groupBy(groupByCols.map(col): _*)
      .agg(count(lit(1)).alias("frequency"))
  }

  private def computeRecency(df: DataFrame): DataFrame = {
    if (!df.columns.contains(recencyDateCol)) {
      throw new IllegalArgumentException(s"Column $recencyDateCol not found in DataFrame.")
    }

    // Convert dates to epoch days
    val dateDf = df.withColumn(
      "epoch_days",
      floor(unix_timestamp(col(recencyDateCol), "yyyy-MM-dd") / lit(86400)).cast(LongType)
    )

    // The maximum is taken over the whole input, not per group, so recency is measured against the
    // latest date in the data. max ignores nulls, so the row is null only when no date parsed.
    val maxRow = dateDf.agg(max("epoch_days")).head()
    val maxEpochDays = if (maxRow.isNullAt(0)) 0L else maxRow.getLong(0)

    // An all-null date column maps to 0 above and is rejected here.
    if (maxEpochDays == 0) {
      throw new IllegalArgumentException("No valid dates found in recencyDateCol.")
    }

    // With a latest day of 19000 and a group's last day of 18990, recency_days is 10.
    // last_purchase_date keeps the group's maximum raw value of the date column.
    dateDf.groupBy(groupByCols.map(col): _*)
      .agg(
        max(col(recencyDateCol)).alias("last_purchase_date"),
        (lit(maxEpochDays) - max(col("epoch_days"))).alias("recency_days")
      )
  }

  private def computeAvgDaysBetween(df: DataFrame): DataFrame = {
    if (!df.columns.contains(avgDaysDateCol)) {
      throw new IllegalArgumentException(s"Column $avgDaysDateCol not found in DataFrame.")
    }

    // Convert dates to epoch days
    val dateDf = df.withColumn(
      "epoch_days",
      floor(unix_timestamp(col(avgDaysDateCol), "yyyy-MM-dd") / lit(86400)).cast(LongType)
    )

    // Rows are ordered by day within each key, so lag returns the previous purchase day in time,
    // not in input order.
    val windowSpec = Window.partitionBy(groupByCols.map(col): _*).orderBy("epoch_days")

    // For days 100, 103 and 110 in one group, prev_epoch_days is null, 100 and 103, which gives
    // diff_days null, 3 and 7.
    val laggedDf = dateDf.withColumn("prev_epoch_days", lag(col("epoch_days"), 1).over(windowSpec))

    val diffDf = laggedDf.withColumn(
      "diff_days",
      col("epoch_days") - col("prev_epoch_days")
    )

    // Filter out rows where diff_days is null (first purchase for each group)
    val filteredDf = diffDf.filter(col("diff_days").isNotNull)

    filteredDf.groupBy(groupByCols.map(col): _*)
      .agg(avg("diff_days").alias("avg_days_between"))
  }

  /**
   * Every listed column is checked before any aggregation is built, so the first missing name is
   * reported.
   */
  private def computeValueOfPurchase(df: DataFrame): DataFrame = {
    sumCols.foreach { colName =>
      if (!df.columns.contains(colName)) {
        throw new IllegalArgumentException(s"Column $colName not found in DataFrame for valueOfPurchase.")
      }
    }

    val sumExprs: Seq[Column] = sumCols.map(c => sum(col(c)).alias(s"sum_$c"))
    // agg takes its first expression separately from the rest, which is why sumCols must not be
    // empty.
    df.groupBy(groupByCols.map(col): _*).agg(sumExprs.head, sumExprs.tail: _*)
  }

  private def computeCustomerAge(df: DataFrame): DataFrame = {
    if (!df.columns.contains(dobCol)) {
      throw new IllegalArgumentException(s"Column $dobCol not found in DataFrame.")
    }

    // Compute today's date as epoch days
    val todayEpochDays = floor(
      unix_timestamp(current_date(), "yyyy-MM-dd") / lit(86400)
    ).cast(LongType)

    // Convert dob to epoch days and compute age
    val ageDf = df.withColumn(
      "dob_epoch_days",
      floor(unix_timestamp(col(dobCol), "yyyy-MM-dd") / lit(86400)).cast(LongType)
    ).withColumn(
      "customer_age",
      floor((todayEpochDays - col("dob_epoch_days")) / lit(365.25))
    )

    // max keeps one age per key when a key has several birth dates.
    ageDf.groupBy(groupByCols.map(col): _*)
      .agg(
        max("customer_age").alias("customer_age")
      )
  }

  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val _schema = new FireSchema()

    // Add groupBy columns with their original types, formats, and MLTypes
    groupByCols.foreach { col =>
      // An index of -1 means the key column is not in the input schema.
      val idx = inputSchema.colNames.indexOf(col)
      val (colType, colFormat, mlType) = if (idx >= 0 && idx < inputSchema.colTypes.length) {
        // colMLTypes may be shorter than colTypes, in which case TEXT is used.
        val mlType = if (idx < inputSchema.colMLTypes.length) inputSchema.colMLTypes(idx)
        else FireSchema.MLType.TEXT // Default to TEXT
        (inputSchema.colTypes(idx), inputSchema.colFormats(idx), mlType)
      } else {
        // Default values if column not found in inputSchema
        (Type.STRING, "", FireSchema.MLType.TEXT)
      }
      // Key columns come first, matching the key-first order execute's joins produce.
      _schema.addColumn(col, colType, colFormat, mlType)
    }

    // Add RFM feature columns based on enabled options with their output types and MLTypes
    if (frequency) {
      _schema.addColumn("frequency", Type.LONG, "", FireSchema.MLType.NUMERIC) // Frequency count
    }

    if (recency) {
      _schema.addColumn("last_purchase_date", Type.STRING, "", FireSchema.MLType.TEXT) // Last purchase date
      _schema.addColumn("recency_days", Type.LONG, "", FireSchema.MLType.NUMERIC) // Recency in days
    }

    if (avgDaysBetween) {
      _schema.addColumn("avg_days_between", Type.DOUBLE, "", FireSchema.MLType.NUMERIC) // Average days between purchases
    }

    if (valueOfPurchase) {
      // One DOUBLE column per entry in sumCols, named the same way as in computeValueOfPurchase.
      sumCols.foreach { col =>
        _schema.addColumn(s"sum_$col", Type.DOUBLE, "", FireSchema.MLType.NUMERIC) // Sum of specified columns
      }
    }

    if (customerAge) {
      _schema.addColumn("customer_age", Type.LONG, "", FireSchema.MLType.NUMERIC) // Customer age in years
    }

    _schema.setColMLTypes()
    _schema
  }

  /**
   * The generated PySpark code mirrors execute step by step. It joins each feature frame onto the
   * key frame as it goes, using the same aliases and joins.
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    // These return the Python variable names of this node's input and output frames in the
    // generated script.
    val inputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)

    // Generate necessary imports
    val imports =
      """from pyspark.sql.functions import col, count, max, unix_timestamp, lit, avg, lag, floor, sum, current_date
                    |from pyspark.sql.window import Window""".stripMargin
    CodeGenerationUtil.addCode(sb, imports, numTabs)

    // Start with groupByCols
    val groupByColsQuoted = groupByCols.map(c => s"'$c'").mkString(", ")
    // For groupByCols cust and region, this gives "['cust', 'region']" for the join's on argument,
    // while the varargs form above gives "'cust', 'region'" for select and groupBy.
    val groupByColsList = groupByCols.map(c => s"'$c'").mkString("[", ", ", "]")
    // The output variable starts as the distinct key frame and is reassigned by each join below.
    CodeGenerationUtil.addCode(sb, s"$outputDF = $inputDF.select($groupByColsQuoted).distinct()", numTabs)

    // 1. Frequency
    if (frequency) {
      // Each feature frame is joined right after it is built, so the join order follows the same
      // sequence as execute.
      CodeGenerationUtil.addCode(sb, s"freq_df = $inputDF.groupBy($groupByColsQuoted).agg(count(lit(1)).alias('frequency'))", numTabs)
      CodeGenerationUtil.addCode(sb, s"$outputDF = $outputDF.join(freq_df, $groupByColsList, 'inner')", numTabs)
    }

    // 2. Recency
    if (recency) {
      // Convert recencyDateCol to epoch_days
      CodeGenerationUtil.addCode(sb, s"date_df = $inputDF.withColumn('epoch_days', floor(unix_timestamp(col('$recencyDateCol'), 'yyyy-MM-dd') / lit(86400)).cast('long'))", numTabs)
      // Calculate max_epoch_days
      CodeGenerationUtil.addCode(sb, s"max_epoch_days = date_df.agg(max('epoch_days')).collect()[0][0]", numTabs)
      // Group by and calculate recency_days
      CodeGenerationUtil.addCode(sb, s"recency_df = date_df.groupBy($groupByColsQuoted).agg(max(col('$recencyDateCol')).alias('last_purchase_date'), (lit(max_epoch_days) - max(col('epoch_days'))).alias('recency_days'))", numTabs)
      // The generated script takes the global maximum with collect()[0][0] and has no check for an
      // all-null column.
      CodeGenerationUtil.addCode(sb, s"$outputDF = $outputDF.join(recency_df, $groupByColsList, 'inner')", numTabs)
    }

    // 3. Average Days Between Purchases
    if (avgDaysBetween) {
      // Convert avgDaysDateCol to epoch_days
      CodeGenerationUtil.addCode(sb, s"date_df = $inputDF.withColumn('epoch_days', floor(unix_timestamp(col('$avgDaysDateCol'), 'yyyy-MM-dd') / lit(86400)).cast('long'))", numTabs)
      // Define window specification
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.partitionBy($groupByColsQuoted).orderBy('epoch_days')", numTabs)
      // Calculate previous purchase epoch days
      CodeGenerationUtil.addCode(sb, s"lagged_df = date_df.withColumn('prev_epoch_days', lag(col('epoch_days'), 1).over(window_spec))", numTabs)
      // Calculate difference in days
      CodeGenerationUtil.addCode(sb, s"diff_df = lagged_df.withColumn('diff_days', col('epoch_days') - col('prev_epoch_days'))", numTabs)
      // Filter out first purchases
      CodeGenerationUtil.addCode(sb, s"filtered_df = diff_df.filter(col('diff_days').isNotNull())", numTabs)
      // Group by and calculate average days between
      CodeGenerationUtil.addCode(sb, s"avg_days_df = filtered_df.groupBy($groupByColsQuoted).agg(avg('diff_days').alias('avg_days_between'))", numTabs)
      // Left join for the same reason as in execute: keys with a single purchase have no gap rows.
      CodeGenerationUtil.addCode(sb, s"$outputDF = $outputDF.join(avg_days_df, $groupByColsList, 'left')", numTabs)
    }

    // 4. Value of Purchase
    if (valueOfPurchase) {
      // Builds one sum expression per entry in sumCols, joined with commas into the agg call.
      val sumExprs = sumCols.map(c => s"sum(col('$c')).alias('sum_$c')").mkString(", ")
      CodeGenerationUtil.addCode(sb, s"purchase_df = $inputDF.groupBy($groupByColsQuoted).agg($sumExprs)", numTabs)
      CodeGenerationUtil.addCode(sb, s"$outputDF = $outputDF.join(purchase_df, $groupByColsList, 'inner')", numTabs)
    }

    // 5. Age of Customer
    if (customerAge) {
      // Compute today's epoch days
      CodeGenerationUtil.addCode(sb, s"today_epoch_days = floor(unix_timestamp(current_date(), 'yyyy-MM-dd') / lit(86400)).cast('long')", numTabs)
      // Convert dobCol to epoch_days and calculate age
      CodeGenerationUtil.addCode(sb, s"age_df = $inputDF.withColumn('dob_epoch_days', floor(unix_timestamp(col('$dobCol'), 'yyyy-MM-dd') / lit(86400)).cast('long'))", numTabs)
      // today_epoch_days here is a column expression built on the line above, not a collected
      // number.
      CodeGenerationUtil.addCode(sb, s"age_df = age_df.withColumn('customer_age', floor((lit(today_epoch_days) - col('dob_epoch_days')) / lit(365.25)))", numTabs)
      // Group by and get maximum age
      CodeGenerationUtil.addCode(sb, s"age_result_df = age_df.groupBy($groupByColsQuoted).agg(max('customer_age').alias('customer_age'))", numTabs)

      // The age frame is joined last, so customer_age ends up as the final column, as in execute.
      CodeGenerationUtil.addCode(sb, s"$outputDF = $outputDF.join(age_result_df, $groupByColsList, 'inner')", numTabs)
    }
  }

}
