/*
 * Adds time-window average columns to a transactional Spark DataFrame, and every window spans the
 * whole dataset with no partitioning. execute checks the configuration, casts the date column to a
 * timestamp and adds a temporary epoch-seconds column, event_ts. It then runs each enabled feature
 * method in a fixed order, each returning a new DataFrame with one more column. Last, it drops
 * event_ts, records an output model describing the settings and passes the result to the next
 * nodes. getOutputSchema predicts the same added column names from the flags alone, and
 * generatePysparkCode emits PySpark statements that follow the same steps.
 */
package fire.nodes.fe

import scala.beans.BeanProperty
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum, count, collect_list, avg, countDistinct, date_trunc, to_date, lit, unix_timestamp, udf}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.{TimestampType, LongType}
import java.sql.Timestamp
import fire.workflowengine.{Node, Workflow, FireSchema}
import fire.output.{OutputModel, OutputModelSummary}
import allara.util.StringString
import fire.context.JobContext
import fire.output.Visibility
import fire.workflowengine.FireSchema.Type
import fire.workflowengine.FireSchema.MLType
import fire.codegeneration.CodeGenerationUtil


/**
  * Node for all moving average related FE features.
  * Moving average amount, moving average txn count per day, moving average gap days, moving average sales_per_day, 
  * moving average unique_users per_day, daily average amount, hourly average txn count
  */
class NodeMovingAverageFeatures() extends Node with Serializable {

  /**
   * Required for every feature and always validated. execute overwrites this column in place with
   * its timestamp cast, so downstream nodes see a timestamp here.
   */
  @BeanProperty var dateCol: String = ""

  /**
   * Read only by the unique-users feature, and checked against the input columns only when that
   * feature is enabled.
   */
  @BeanProperty var userCol: String = ""

  /**
   * Summed by both the moving-average amount and the daily-average amount features.
   */
  @BeanProperty var amountCol: String = ""

  /**
   * Summed by the sales-per-day feature.
   */
  @BeanProperty var quantityCol: String = ""

  /**
   * Each feature has an enable flag and a window held as a string. execute parses the window with
   * toInt and names its column from the parsed Int. getOutputSchema and the generated code splice
   * the string verbatim, so names agree only when the string is a plain integer such as "7".
   */
  @BeanProperty var enable_global_moving_avg_amount: Boolean = false
  @BeanProperty var global_moving_avg_amount_window: String = "7"

  @BeanProperty var enable_global_moving_avg_txn_count_per_day: Boolean = false
  @BeanProperty var global_moving_avg_txn_count_per_day_window: String = "7"

  @BeanProperty var enable_global_moving_avg_gap_days: Boolean = false
  @BeanProperty var global_moving_avg_gap_days_window: String = "7"

  @BeanProperty var enable_global_moving_avg_sales_per_day: Boolean = false
  @BeanProperty var global_moving_avg_sales_per_day_window: String = "7"

  @BeanProperty var enable_global_moving_avg_unique_users_per_day: Boolean = false
  @BeanProperty var global_moving_avg_unique_users_per_day_window: String = "7"

  @BeanProperty var enable_global_daily_avg_amount: Boolean = false
  @BeanProperty var global_daily_avg_amount_window: String = "7"

  @BeanProperty var enable_global_hourly_avg_txn_count: Boolean = false
  /**
   * Measured in hours, not days, and converted to seconds as hours times 3600.
   */
  @BeanProperty var global_hourly_avg_txn_count_window_hours: String = "24"

  /**
   * Sets the id and name fields that Node supplies.
   */
  def this(i: Int, nme: String) = {
    this()
    this.id = i
    this.name = nme
  }

  
  // Scala UDF
  val avg_gap_func = (times: Seq[Timestamp]) => {
      // Returns the mean gap in days between consecutive timestamps. Null or single-element lists
      // give 0.0. Example: times at day 0, day 2 and day 3.5 give gaps of 2.0 and 1.5, so 3.5 / 2
      // = 1.75.
      if (times == null || times.length < 2) {
        0.0
      } else {
        // Sorts ascending because the list comes from collect_list, whose element order is not
        // relied on here.
        var sorted_times = times.sortWith(_.compareTo(_) < 0)
        var diffs = 0.0

        for (i <- 1 to sorted_times.length - 1) {
          // 86400000 is milliseconds per day, and dividing by a Double keeps fractional days, so a
          // 36-hour gap counts as 1.5.
          diffs += (sorted_times(i).getTime() - sorted_times(i-1).getTime()) / 86400000.0
        }

        (diffs / (sorted_times.length - 1))
      }
    }
  /**
   * Kept out of the node's serialized state and built on first access, so the Spark UDF wrapper is
   * created wherever avg_gap_udf is first used.
   */
  @transient lazy val avg_gap_udf = udf(avg_gap_func)

  override def execute(jobContext: JobContext) = {

    // Input validations
    if (dataFrame == null) {
      // dataFrame is the input handed to this node by the workflow engine.
      throw new IllegalArgumentException("Input DataFrame is not provided.")
    }

    val inputColumns = dataFrame.columns

    // The date column is checked unconditionally, since every feature orders or groups by it.
    if (!inputColumns.contains(dateCol)) {
      throw new IllegalArgumentException("Date column must be present in the DataFrame.")
    }
    // Each column check applies only when a feature that reads that column is enabled, so unused
    // columns may be absent or blank.
    if (enable_global_moving_avg_amount && !inputColumns.contains(amountCol)) {
      throw new IllegalArgumentException(s"Amount column $amountCol not found in DataFrame.")
    }
    if (enable_global_moving_avg_sales_per_day && !inputColumns.contains(quantityCol)) {
      throw new IllegalArgumentException(s"Quantity column $quantityCol not found in DataFrame.")
    }
    if (enable_global_moving_avg_unique_users_per_day && !inputColumns.contains(userCol)) {
      throw new IllegalArgumentException(s"User column $userCol not found in DataFrame.")
    }
    if (enable_global_daily_avg_amount && !inputColumns.contains(amountCol)) {
      throw new IllegalArgumentException(s"Amount column $amountCol not found in DataFrame.")
    }

    // Validate window parameters (need to be ints for day-based windows)
    try {
      // The parsed values are discarded because this block only validates them; each feature
      // method parses its window again. Zero and negative numbers pass this check.
      if (enable_global_moving_avg_amount) global_moving_avg_amount_window.toInt
      if (enable_global_moving_avg_txn_count_per_day) global_moving_avg_txn_count_per_day_window.toInt
      if (enable_global_moving_avg_gap_days) global_moving_avg_gap_days_window.toInt
      if (enable_global_moving_avg_sales_per_day) global_moving_avg_sales_per_day_window.toInt
      if (enable_global_moving_avg_unique_users_per_day) global_moving_avg_unique_users_per_day_window.toInt
      if (enable_global_daily_avg_amount) global_daily_avg_amount_window.toInt
      if (enable_global_hourly_avg_txn_count) global_hourly_avg_txn_count_window_hours.toInt
    } catch {
      // Only format errors are converted, and the message does not say which parameter failed.
      case _: NumberFormatException => throw new IllegalArgumentException("Window parameters must be valid integers.")
    }

    // Check if at least one feature is enabled
    if (!Seq(enable_global_moving_avg_amount, enable_global_moving_avg_txn_count_per_day, enable_global_moving_avg_gap_days,
            enable_global_moving_avg_sales_per_day, enable_global_moving_avg_unique_users_per_day,
            enable_global_daily_avg_amount, enable_global_hourly_avg_txn_count).contains(true)) {
      // Reached only when all seven enable flags are false.
      throw new IllegalArgumentException("At least one feature must be enabled.")
    }

    // Replaces the original date column with its timestamp cast, so string dates become timestamps
    // in the output.
    var df = dataFrame.withColumn(dateCol, col(dateCol).cast(TimestampType))
    // Whole seconds since the epoch. The range windows below measure offsets in these seconds, so
    // a day is 86400 units.
    df = df.withColumn("event_ts", unix_timestamp(col(dateCol)).cast(LongType))

    // Calculate features
    if (enable_global_moving_avg_amount && !amountCol.isEmpty) {
      // Features are applied in this fixed order, each adding one column to df. The unique-users
      // and daily-amount steps join a per-day aggregate back onto every row.
      df = this.global_moving_avg_amount(df)
    }
    if (enable_global_moving_avg_txn_count_per_day) {
      df = this.global_moving_avg_txn_count_per_day(df)
    }
    if (enable_global_moving_avg_gap_days) {
      df = this.global_moving_avg_gap_days(df)
    }
    if (enable_global_moving_avg_sales_per_day && !quantityCol.isEmpty) {
      df = this.global_moving_avg_sales_per_day(df)
    }
    if (enable_global_moving_avg_unique_users_per_day && !userCol.isEmpty) {
      df = this.global_moving_avg_unique_users_per_day(df)
    }
    if (enable_global_daily_avg_amount && !amountCol.isEmpty) {
      df = this.global_daily_avg_amount(df)
    }
    if (enable_global_hourly_avg_txn_count) {
      df = this.global_hourly_avg_txn_count(df)
    }

    // Dropped only after all features have run, because every range-based window orders by
    // event_ts.
    df = df.drop("event_ts") // remove temp column

    // output model summary
    val outputModelSummary = new OutputModelSummary()
    // Echoes every setting as name/value strings, including the windows of disabled features.
    outputModelSummary.contentType = "array"
    val content = new java.util.ArrayList[StringString]()
    content.add(new StringString("dateCol", this.dateCol))
    content.add(new StringString("userCol", this.userCol))
    content.add(new StringString("amountCol", this.amountCol))
    content.add(new StringString("quantityCol", this.quantityCol))
    content.add(new StringString("enable_global_moving_avg_amount", this.enable_global_moving_avg_amount.toString))
    content.add(new StringString("global_moving_avg_amount_window", this.global_moving_avg_amount_window))
    content.add(new StringString("enable_global_moving_avg_txn_count_per_day", this.enable_global_moving_avg_txn_count_per_day.toString))
    content.add(new StringString("global_moving_avg_txn_count_per_day_window", this.global_moving_avg_txn_count_per_day_window))
    content.add(new StringString("enable_global_moving_avg_gap_days", this.enable_global_moving_avg_gap_days.toString))
    content.add(new StringString("global_moving_avg_gap_days_window", this.global_moving_avg_gap_days_window))
    content.add(new StringString("enable_global_moving_avg_sales_per_day", this.enable_global_moving_avg_sales_per_day.toString))
    content.add(new StringString("global_moving_avg_sales_per_day_window", this.global_moving_avg_sales_per_day_window))
    content.add(new StringString("enable_global_moving_avg_unique_users_per_day", this.enable_global_moving_avg_unique_users_per_day.toString))
    content.add(new StringString("global_moving_avg_unique_users_per_day_window", this.global_moving_avg_unique_users_per_day_window))
    content.add(new StringString("enable_global_daily_avg_amount", this.enable_global_daily_avg_amount.toString))
    content.add(new StringString("global_daily_avg_amount_window", this.global_daily_avg_amount_window))
    content.add(new StringString("enable_global_hourly_avg_txn_count", this.enable_global_hourly_avg_txn_count.toString))
    content.add(new StringString("global_hourly_avg_txn_count_window_hours", this.global_hourly_avg_txn_count_window_hours))

    outputModelSummary.contentArray = content

    val outputModel = new OutputModel()
    outputModel.algorithm = "Moving Average Features"
    outputModel.model_path = ""
    outputModel.category = "Feature Engineering"
    // Lists only the configured column names that are not blank.
    val featuresList = List(dateCol, userCol, amountCol, quantityCol)
    val nonEmptyFeatures = featuresList.filter(_.nonEmpty)
    outputModel.features = nonEmptyFeatures.mkString(",")
    // A new random identifier is generated on every execution.
    outputModel.model_uuid = java.util.UUID.randomUUID().toString()
    outputModel.ml_technology = "Spark"
    outputModel.model_summary = outputModelSummary
    outputModel.title = "Moving Average Features"
    outputModel.description = "Computes various global moving average features from a DataFrame containing transactional data"
    outputModel.visibility = Visibility.COLLAPSED
    // Registers the model summary with the workflow context before the DataFrame moves on.
    jobContext.workflowctx.outModel(this, outputModel)


    // Hands the augmented DataFrame to the downstream nodes.
    passDataFrameToNextNodesAndExecute(jobContext, df)
  }

  /**
   * For each row, sums the amounts of all rows whose event_ts lies from n_days * 86400 seconds
   * earlier up to the row's own second, including ties. It divides by n_days rather than by the
   * row count. Example: with a 7-day window, amounts 10, 20 and 40 in range give 70 / 7 = 10.0.
   * The product is Int arithmetic, so windows above 24855 days wrap around.
   */
  private def global_moving_avg_amount(df: DataFrame): DataFrame = {
    val n_days = global_moving_avg_amount_window.toInt
    val windowSpec = Window.orderBy("event_ts")
      .rangeBetween(-n_days * 86400, 0)

    df.withColumn(s"moving_avg_amount_${n_days}d", sum(col(amountCol)).over(windowSpec) / lit(n_days))
  }

  /**
   * Counts the rows in the same trailing range and divides by the window length. Example: 14 rows
   * in the last 7 days give 14 / 7 = 2.0.
   */
  private def global_moving_avg_txn_count_per_day(df: DataFrame): DataFrame = {
    val n_days = global_moving_avg_txn_count_per_day_window.toInt
    val windowSpec = Window.orderBy("event_ts")
      .rangeBetween(-n_days * 86400, 0)

    df.withColumn(s"moving_avg_txn_count_per_day_${n_days}d", count(lit(1)).over(windowSpec) / lit(n_days))
  }

  /**
   * Gathers the timestamps in the trailing range into a temporary list column, and avg_gap_udf
   * turns that list into a mean gap. Example: rows at day 0, day 2 and day 3.5 give 1.75 on the
   * day-3.5 row. The first row sees one timestamp and gets 0.0.
   */
  private def global_moving_avg_gap_days(df: DataFrame): DataFrame = {
    val n_days = global_moving_avg_gap_days_window.toInt
    val windowSpec = Window.orderBy("event_ts")
      .rangeBetween(-n_days * 86400, 0)

    df.withColumn("temp_times", collect_list(col(dateCol)).over(windowSpec))
      .withColumn(s"moving_avg_gap_days_${n_days}d", avg_gap_udf(col("temp_times")))
      .drop("temp_times")
  }

  /**
   * Sums the quantity column over the trailing range and divides by the window length, the same
   * way the amount feature does.
   */
  private def global_moving_avg_sales_per_day(df: DataFrame): DataFrame = {
    val n_days = global_moving_avg_sales_per_day_window.toInt
    val windowSpec = Window.orderBy("event_ts")
      .rangeBetween(-n_days * 86400, 0)

    df.withColumn(s"moving_avg_sales_per_day_${n_days}d", sum(col(quantityCol)).over(windowSpec) / lit(n_days))
  }

  /**
   * First reduces the data to one row per calendar day holding that day's distinct user count. It
   * then averages those counts over the current day and the n_days - 1 preceding day rows. Days
   * with no transactions have no row, so the window spans n existing days, not n calendar days.
   * The orderBy on the aggregate does not affect the result, because the window sets its own
   * order.
   */
  private def global_moving_avg_unique_users_per_day(df: DataFrame): DataFrame = {
    val n_days = global_moving_avg_unique_users_per_day_window.toInt
    val dailyAggDf = df.withColumn("unique_users_day_tmp", date_trunc("day", col(dateCol)))
      .groupBy("unique_users_day_tmp")
      .agg(countDistinct(col(userCol)).alias("unique_users"))
      .orderBy("unique_users_day_tmp")

    // rowsBetween(-n_days + 1, 0) covers n_days rows ending at the current one. Example: with
    // n_days 3 and daily counts 4, 2 and 6, the third day gets (4 + 2 + 6) / 3 = 4.0, while the
    // first day averages only itself.
    val windowSpec = Window.orderBy("unique_users_day_tmp").rowsBetween(-n_days + 1, 0)
    val dailyAvgDf = dailyAggDf.withColumn(s"moving_avg_unique_users_per_day_${n_days}d", avg(col("unique_users")).over(windowSpec))

    // The left join keeps every input row. Rows whose truncated day is null match nothing and get
    // a null average.
    df.join(dailyAvgDf.select("unique_users_day_tmp", s"moving_avg_unique_users_per_day_${n_days}d"),
            date_trunc("day", col(dateCol)) === col("unique_users_day_tmp"), "left")
      .drop("unique_users_day_tmp")
  }

  /**
   * Uses the same per-day pattern as unique users, but sums amounts per to_date day, a DATE value
   * rather than a truncated timestamp. Example: with a 2-day window and daily totals 100 and 300,
   * the second day gets 200.0.
   */
  private def global_daily_avg_amount(df: DataFrame): DataFrame = {
    val n_days = global_daily_avg_amount_window.toInt
    val dailyAggDf = df.withColumn("daily_agg_date_tmp", to_date(col(dateCol)))
      .groupBy("daily_agg_date_tmp")
      .agg(sum(col(amountCol)).alias("total_daily_amount"))
      .orderBy("daily_agg_date_tmp")

    // Row-based like the unique-users window, so missing days are skipped rather than counted as
    // zero.
    val windowSpec = Window.orderBy("daily_agg_date_tmp").rowsBetween(-n_days + 1, 0)
    val dailyAvgDf = dailyAggDf.withColumn(s"daily_avg_amount_${n_days}d", avg(col("total_daily_amount")).over(windowSpec))

    // Joining the whole daily frame brings in its day key and total_daily_amount, so both are dropped to
    // leave only the new average column.
    df.join(dailyAvgDf, to_date(col(dateCol)) === col("daily_agg_date_tmp"), "left")
      .drop("daily_agg_date_tmp", "total_daily_amount")
  }

  /**
   * Counts rows in the trailing n_hours * 3600 seconds and divides by n_hours. Example: 48 rows
   * within 24 hours give 2.0 per hour.
   */
  private def global_hourly_avg_txn_count(df: DataFrame): DataFrame = {
    val n_hours = global_hourly_avg_txn_count_window_hours.toInt
    val windowSpec = Window.orderBy("event_ts")
      .rangeBetween(-n_hours * 3600, 0)

    df.withColumn(s"hourly_avg_txn_count_per_hour_${n_hours}h", count(lit(1)).over(windowSpec) / lit(n_hours))
  }

  /**
   * Predicts the output columns without touching data: the input columns first, then one DOUBLE
   * numeric column for each enabled flag, in the same order execute adds them.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    var schema = new FireSchema()

    // First add all input columns
    inputSchema.colNames.zipWithIndex.foreach { case (col, idx) =>
      // When the type, format or ML-type arrays are shorter than the name list, missing entries
      // default to STRING, an empty format and TEXT.
      val colType = if (idx < inputSchema.colTypes.length) inputSchema.colTypes(idx) else FireSchema.Type.STRING
      val colFormat = if (idx < inputSchema.colFormats.length) inputSchema.colFormats(idx) else ""
      val mlType = if (idx < inputSchema.colMLTypes.length) inputSchema.colMLTypes(idx) else FireSchema.MLType.TEXT
      schema.addColumn(col, colType, colFormat, mlType)
    }

    if (enable_global_moving_avg_amount) {
      schema.addColumn("moving_avg_amount_" + global_moving_avg_amount_window + "d", Type.DOUBLE, "", MLType.NUMERIC)
    }

    if (enable_global_moving_avg_txn_count_per_day) {
      schema.addColumn("moving_avg_txn_count_per_day_" + global_moving_avg_txn_count_per_day_window + "d", Type.DOUBLE, "", MLType.NUMERIC)
    }

    if (enable_global_moving_avg_gap_days) {
      schema.addColumn("moving_avg_gap_days_" + global_moving_avg_gap_days_window + "d", Type.DOUBLE, "", MLType.NUMERIC)
    }

    if (enable_global_moving_avg_sales_per_day) {
      schema.addColumn("moving_avg_sales_per_day_" + global_moving_avg_sales_per_day_window + "d", Type.DOUBLE, "", MLType.NUMERIC)
    }

    if (enable_global_moving_avg_unique_users_per_day) {
      schema.addColumn("moving_avg_unique_users_per_day_" + global_moving_avg_unique_users_per_day_window + "d", Type.DOUBLE, "", MLType.NUMERIC)
    }

    if (enable_global_daily_avg_amount) {
      schema.addColumn("daily_avg_amount_" + global_daily_avg_amount_window + "d", Type.DOUBLE, "", MLType.NUMERIC)
    }

    if (enable_global_hourly_avg_txn_count) {
      schema.addColumn("hourly_avg_txn_count_per_hour_" + global_hourly_avg_txn_count_window_hours + "h", Type.DOUBLE, "", MLType.NUMERIC)
    }

    // Called after all columns are added, so it sees the full column list.
    schema.setColMLTypes()

    schema
  }

  /**
   * Emits PySpark statements that repeat execute's steps for the exported pipeline, reading from
   * the first input DataFrame variable and reassigning the output variable after each step. It
   * does not emit the input or window validation.
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int) = {
  
    // Variable names for the input and output DataFrames come from the workflow's code-generation
    // helpers.
    val firstInputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)
  
    // The imports and the UDF definition are written each time this node generates code, at the
    // node's indentation.
    CodeGenerationUtil.addCode(sb, "from pyspark.sql import functions as F", numTabs)
    CodeGenerationUtil.addCode(sb, "from pyspark.sql.window import Window", numTabs)
    CodeGenerationUtil.addCode(sb, "from pyspark.sql.types import DoubleType", numTabs)

    // Define avg_gap UDF
    CodeGenerationUtil.addCode(sb, """
def avg_gap_func(times):
    if len(times) < 2:
        return 0.0
    sorted_times = sorted(times)
    diffs = 0.0
    for i in range(1, len(sorted_times)):
        diff = (sorted_times[i] - sorted_times[i-1]).total_seconds() / 86400.0
        diffs += diff
    return diffs / (len(sorted_times) - 1)
avg_gap_udf = F.udf(avg_gap_func, DoubleType())
""", numTabs)

    // Convert dateCol to timestamp and create event_ts
    CodeGenerationUtil.addCode(sb, s"${outputDF} = ${firstInputDF}.withColumn('${dateCol}', F.to_timestamp(F.col('${dateCol}')))", numTabs)
    // Mirrors execute: the column is cast to a timestamp first, so event_ts holds epoch seconds
    // for the range windows that follow.
    CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('event_ts', F.unix_timestamp(F.col('${dateCol}')).cast('long'))", numTabs)

    if (enable_global_moving_avg_amount) {
      // window_spec is reassigned in each enabled branch and used on the next statement. The
      // window string is spliced in as a Python integer literal, so "7" becomes -7 * 86400.
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.orderBy('event_ts').rangeBetween(-${global_moving_avg_amount_window} * 86400, 0)", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('moving_avg_amount_${global_moving_avg_amount_window}d', F.sum(F.col('${amountCol}')).over(window_spec) / ${global_moving_avg_amount_window})", numTabs)
    }

    if (enable_global_moving_avg_txn_count_per_day) {
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.orderBy('event_ts').rangeBetween(-${global_moving_avg_txn_count_per_day_window} * 86400, 0)", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('moving_avg_txn_count_per_day_${global_moving_avg_txn_count_per_day_window}d', F.count(F.lit(1)).over(window_spec) / ${global_moving_avg_txn_count_per_day_window})", numTabs)
    }

    if (enable_global_moving_avg_gap_days) {
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.orderBy('event_ts').rangeBetween(-${global_moving_avg_gap_days_window} * 86400, 0)", numTabs)
      // Uses the same temporary list column and Python UDF as the gap-days path in execute, and
      // drops it in the following statement.
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('temp_times', F.collect_list(F.col('${dateCol}')).over(window_spec))", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('moving_avg_gap_days_${global_moving_avg_gap_days_window}d', avg_gap_udf(F.col('temp_times'))).drop('temp_times')", numTabs)
    }

    if (enable_global_moving_avg_sales_per_day) {
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.orderBy('event_ts').rangeBetween(-${global_moving_avg_sales_per_day_window} * 86400, 0)", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('moving_avg_sales_per_day_${global_moving_avg_sales_per_day_window}d', F.sum(F.col('${quantityCol}')).over(window_spec) / ${global_moving_avg_sales_per_day_window})", numTabs)
    }

    if (enable_global_moving_avg_unique_users_per_day) {
      // Aggregates from the current output variable, so columns added by earlier branches come
      // along but are unused by the aggregate.
      CodeGenerationUtil.addCode(sb, s"df_daily = ${outputDF}.withColumn('unique_users_day_tmp', F.date_trunc('day', F.col('${dateCol}'))).groupBy('unique_users_day_tmp').agg(F.countDistinct(F.col('${userCol}')).alias('unique_users')).orderBy('unique_users_day_tmp')", numTabs)
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.orderBy('unique_users_day_tmp').rowsBetween(-${global_moving_avg_unique_users_per_day_window} + 1, 0)", numTabs)
      CodeGenerationUtil.addCode(sb, s"df_daily = df_daily.withColumn('moving_avg_unique_users_per_day_${global_moving_avg_unique_users_per_day_window}d', F.avg(F.col('unique_users')).over(window_spec))", numTabs)
      // Only the day key and the average are joined in, and the key is dropped afterwards.
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.join(df_daily.select('unique_users_day_tmp', 'moving_avg_unique_users_per_day_${global_moving_avg_unique_users_per_day_window}d'), F.date_trunc('day', F.col('${dateCol}')) == F.col('unique_users_day_tmp'), 'left').drop('unique_users_day_tmp')", numTabs)
    }

    if (enable_global_daily_avg_amount) {
      // Unlike the unique-users branch, no orderBy is emitted here; the window's own ordering
      // decides the result either way.
      CodeGenerationUtil.addCode(sb, s"daily_agg_df = ${outputDF}.withColumn('daily_agg_date_tmp', F.to_date(F.col('${dateCol}'))).groupBy('daily_agg_date_tmp').agg(F.sum(F.col('${amountCol}')).alias('total_daily_amount'))", numTabs)
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.orderBy('daily_agg_date_tmp').rowsBetween(-${global_daily_avg_amount_window} + 1, 0)", numTabs)
      CodeGenerationUtil.addCode(sb, s"daily_avg_df = daily_agg_df.withColumn('daily_avg_amount_${global_daily_avg_amount_window}d', F.avg(F.col('total_daily_amount')).over(window_spec))", numTabs)
      // The daily frame is joined whole, so its day key and total columns are dropped afterwards, as
      // in execute.
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.join(daily_avg_df, F.to_date(F.col('${dateCol}')) == F.col('daily_agg_date_tmp'), 'left').drop('daily_agg_date_tmp', 'total_daily_amount')", numTabs)
    }

    if (enable_global_hourly_avg_txn_count) {
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.orderBy('event_ts').rangeBetween(-${global_hourly_avg_txn_count_window_hours} * 3600, 0)", numTabs)
      // Uses the hour window string as both the range multiplier and the divisor, matching
      // execute.
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('hourly_avg_txn_count_per_hour_${global_hourly_avg_txn_count_window_hours}h', F.count(F.lit(1)).over(window_spec) / ${global_hourly_avg_txn_count_window_hours})", numTabs)
    }

    // Drop the temporary column
    CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.drop('event_ts')", numTabs)

  }

}
