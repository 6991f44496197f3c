/*
 * Adds per-row time-series features to a transactional Spark DataFrame keyed by a user column and
 * a date column, and can also write the same steps as PySpark code. execute checks the configured
 * columns and numeric settings and casts the date column to a timestamp. It then runs one private
 * method per enabled flag in a fixed order; each returns the frame with a feature column added,
 * many through window functions partitioned by user and ordered by date. Helper columns those
 * methods leave behind are dropped, a summary model that echoes the settings is registered, and
 * the frame goes on to the next nodes. getOutputSchema predicts the resulting columns from the
 * same flags without reading data, and generatePysparkCode emits the steps in the same order.
 */
package fire.nodes.fe

import fire.codegeneration.CodeGenerationUtil
import fire.context.JobContext
import fire.output.{OutputModel, OutputModelSummary, Visibility}
import fire.workflowengine.{FireSchema, Node, Workflow}
import allara.util.StringString
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType, LongType, StringType, TimestampType}
import scala.beans.BeanProperty
import java.util
import java.util.UUID

/**
 * Every setting below is a mutable bean property read by execute, getOutputSchema and
 * generatePysparkCode; none of the three assigns to them.
 */
class NodeTimeSeriesFeatures extends Node with Serializable {

  /**
   * Partition key for every per-user window; execute rejects a frame that lacks this column,
   * including when the name is left empty.
   */
  @BeanProperty var userCol: String = ""
  /**
   * Cast in place to a timestamp before any feature is computed, so the output carries the cast
   * value under the same name and every ordered window sorts on it.
   */
  @BeanProperty var dateCol: String = ""
  @BeanProperty var amountCol: String = ""          // optional, for rolling mean
  @BeanProperty var itemCol: String = ""            // optional, for days_since_last_same_item
  @BeanProperty var categoryCol: String = ""        // optional, for days_since_last_same_category

  /**
   * Each enable flag turns on one feature column; execute refuses to run when all of them are
   * false.
   */
  @BeanProperty var enable_days_since_last_transaction: Boolean = false
  @BeanProperty var days_since_last_transaction_unit: String = "days" // "days" or "hours"
  @BeanProperty var enable_days_until_next_transaction: Boolean = false
  @BeanProperty var days_until_next_transaction_unit: String = "days" // "days" or "hours"
  @BeanProperty var enable_transaction_hour: Boolean = false
  @BeanProperty var enable_transaction_day_of_week: Boolean = false
  /**
   * Matched case-insensitively against weekday names in transaction_day_of_week; any other value
   * counts as Monday.
   */
  @BeanProperty var transaction_day_of_week_start: String = "monday"
  @BeanProperty var enable_transaction_day_of_month: Boolean = false
  @BeanProperty var enable_week_of_year: Boolean = false
  @BeanProperty var week_of_year_start: String = "monday"
  @BeanProperty var enable_is_weekend: Boolean = false
  @BeanProperty var weekendDays: Array[Int] = Array(1, 7) // dayofweek values: 1=Sunday, 7=Saturday
  @BeanProperty var enable_is_month_start: Boolean = false
  /**
   * Days 1 through this number inclusive are flagged, so the default 2 flags the 1st and the 2nd
   * of every month.
   */
  @BeanProperty var month_start_days: String = "2" // integer as string, default 2
  @BeanProperty var enable_is_month_end: Boolean = false
  /**
   * Days from this number onward are flagged whatever the month's length, so with 28 a 30-day
   * month flags the 28th, 29th and 30th.
   */
  @BeanProperty var month_end_days: String = "28" // integer as string, default 28
  @BeanProperty var enable_time_since_first_transaction: Boolean = false
  @BeanProperty var time_since_first_transaction_unit: String = "days" // "days" or "hours"
  @BeanProperty var enable_rolling_amount_mean: Boolean = false
  /**
   * Parsed to an integer and multiplied by 86400 into a range in seconds; 7 reaches back 604800
   * seconds. The parsed number also names the output column.
   */
  @BeanProperty var rolling_amount_mean_window: String = "7" // integer as string, default 7
  @BeanProperty var enable_rolling_transaction_count: Boolean = false
  /**
   * Handled like rolling_amount_mean_window; 30 gives 2592000 seconds and the column
   * rolling_transaction_count_30d.
   */
  @BeanProperty var rolling_transaction_count_window: String = "30" // integer as string, default 30
  @BeanProperty var enable_time_of_day_bin: Boolean = false
  @BeanProperty var enable_season: Boolean = false
  @BeanProperty var enable_days_since_last_same_item: Boolean = false
  @BeanProperty var days_since_last_same_item_unit: String = "days" // "days" or "hours"
  @BeanProperty var enable_days_since_last_same_category: Boolean = false
  @BeanProperty var days_since_last_same_category_unit: String = "days" // "days" or "hours"
  @BeanProperty var enable_avg_time_between_txns: Boolean = false
  @BeanProperty var avg_time_between_txns_unit: String = "days" // "days" or "hours"

  /**
   * Sets the id and name inherited from Node; every setting keeps its default.
   */
  def this(i: Int, nme: String) = {
    this()
    id = i
    name = nme
  }

  /**
   * All checks run before any column is added, so a bad setting fails the node before the output
   * model is recorded or anything is passed downstream.
   */
  override def execute(jobContext: JobContext): Unit = {
    // dataFrame is the input handed to this node; without it none of the column checks can run.
    if (dataFrame == null)
      throw new IllegalArgumentException("Input DataFrame is not provided.")

    // Both key columns are required whatever features are enabled, because this check runs before
    // the flags are looked at.
    if (!dataFrame.columns.contains(userCol) || !dataFrame.columns.contains(dateCol))
      throw new IllegalArgumentException("User and Date columns must be present in the DataFrame.")

    // Optional columns are required only when the feature that reads them is on, so an empty name
    // is accepted otherwise.
    if (enable_rolling_amount_mean && !dataFrame.columns.contains(amountCol))
      throw new IllegalArgumentException(s"Amount column $amountCol not found in DataFrame.")
    if (enable_days_since_last_same_item && !dataFrame.columns.contains(itemCol))
      throw new IllegalArgumentException(s"Item column $itemCol not found in DataFrame.")
    if (enable_days_since_last_same_category && !dataFrame.columns.contains(categoryCol))
      throw new IllegalArgumentException(s"Category column $categoryCol not found in DataFrame.")

    // Parses only to validate; the results are discarded and each feature method parses its own
    // string again, which cannot fail once this block passes. Settings of disabled features are
    // not parsed at all.
    try {
      if (enable_is_month_start) month_start_days.toInt
      if (enable_is_month_end) month_end_days.toInt
      if (enable_rolling_amount_mean) rolling_amount_mean_window.toInt
      if (enable_rolling_transaction_count) rolling_transaction_count_window.toInt
    } catch {
      case _: NumberFormatException => throw new IllegalArgumentException("month_start_days, month_end_days, rolling_amount_mean_window, and rolling_transaction_count_window must be valid integers.")
    }

    // This list must name every enable flag; a flag left out of it would not count toward the
    // at-least-one check.
    if (!Seq(enable_days_since_last_transaction, enable_days_until_next_transaction, enable_transaction_hour,
      enable_transaction_day_of_week, enable_transaction_day_of_month, enable_week_of_year, enable_is_weekend,
      enable_is_month_start, enable_is_month_end, enable_time_since_first_transaction, enable_rolling_amount_mean,
      enable_rolling_transaction_count, enable_time_of_day_bin, enable_season, enable_days_since_last_same_item,
      enable_days_since_last_same_category, enable_avg_time_between_txns).contains(true))
      throw new IllegalArgumentException("At least one feature must be enabled.")

    // The cast replaces the column in place, so ordering and date arithmetic in every later step
    // work on this timestamp.
    var df = dataFrame.withColumn(dateCol, col(dateCol).cast(TimestampType))

    // Convert dateCol to epoch seconds for range-based rolling windows
    if (enable_rolling_amount_mean || enable_rolling_transaction_count)
      // Range frames need a numeric ordering key to take offsets in seconds. The column exists
      // only when a rolling feature is on, and both rolling methods order by it, so they cannot
      // run without this step.
      df = df.withColumn("epoch_seconds", unix_timestamp(col(dateCol)).cast(LongType))

    // Each method returns a new frame with its column appended, so this order fixes the output
    // column order that getOutputSchema repeats. days_since_last_transaction and
    // avg_time_between_txns both write prev_txn_ts with the same lag, so the later one simply
    // replaces it.
    if (enable_days_since_last_transaction) df = days_since_last_transaction(df)
    if (enable_days_until_next_transaction) df = days_until_next_transaction(df)
    if (enable_transaction_hour) df = transaction_hour(df)
    if (enable_transaction_day_of_week) df = transaction_day_of_week(df)
    if (enable_transaction_day_of_month) df = transaction_day_of_month(df)
    if (enable_week_of_year) df = week_of_year(df)
    if (enable_is_weekend) df = is_weekend(df)
    if (enable_is_month_start) df = is_month_start(df)
    if (enable_is_month_end) df = is_month_end(df)
    if (enable_time_since_first_transaction) df = time_since_first_transaction(df)
    if (enable_rolling_amount_mean) df = rolling_amount_mean(df)
    if (enable_rolling_transaction_count) df = rolling_transaction_count(df)
    if (enable_time_of_day_bin) df = time_of_day_bin(df)
    if (enable_season) df = season(df)
    if (enable_days_since_last_same_item) df = days_since_last_same_item(df)
    if (enable_days_since_last_same_category) df = days_since_last_same_category(df)
    // After this call the helper columns are dropped by name; names that were never created are
    // ignored by drop, and an input column that already carried one of those names is removed as
    // well.
    if (enable_avg_time_between_txns) df = avg_time_between_txns(df)

    // Drop intermediate columns
    df = df.drop("epoch_seconds", "prev_txn_ts", "next_txn_ts", "first_txn_ts", "prev_item_txn_ts", "prev_cat_txn_ts", "txn_gap")

    // The summary lists every setting as a name/value string pair in a fixed order, including
    // settings of disabled features.
    val outputModelSummary = new OutputModelSummary()
    outputModelSummary.contentType = "array"
    val content = new util.ArrayList[StringString]()
    content.add(new StringString("userCol", userCol))
    content.add(new StringString("dateCol", dateCol))
    content.add(new StringString("amountCol", amountCol))
    content.add(new StringString("itemCol", itemCol))
    content.add(new StringString("categoryCol", categoryCol))
    content.add(new StringString("enable_days_since_last_transaction", enable_days_since_last_transaction.toString))
    content.add(new StringString("days_since_last_transaction_unit", days_since_last_transaction_unit))
    content.add(new StringString("enable_days_until_next_transaction", enable_days_until_next_transaction.toString))
    content.add(new StringString("days_until_next_transaction_unit", days_until_next_transaction_unit))
    content.add(new StringString("enable_transaction_hour", enable_transaction_hour.toString))
    content.add(new StringString("enable_transaction_day_of_week", enable_transaction_day_of_week.toString))
    content.add(new StringString("transaction_day_of_week_start", transaction_day_of_week_start))
    content.add(new StringString("enable_transaction_day_of_month", enable_transaction_day_of_month.toString))
    content.add(new StringString("enable_week_of_year", enable_week_of_year.toString))
    content.add(new StringString("week_of_year_start", week_of_year_start))
    content.add(new StringString("enable_is_weekend", enable_is_weekend.toString))
    // Weekend days are joined with commas, so the default array is shown as "1,7".
    content.add(new StringString("weekendDays", weekendDays.mkString(",")))
    content.add(new StringString("enable_is_month_start", enable_is_month_start.toString))
    content.add(new StringString("month_start_days", month_start_days))
    content.add(new StringString("enable_is_month_end", enable_is_month_end.toString))
    content.add(new StringString("month_end_days", month_end_days))
    content.add(new StringString("enable_time_since_first_transaction", enable_time_since_first_transaction.toString))
    content.add(new StringString("time_since_first_transaction_unit", time_since_first_transaction_unit))
    content.add(new StringString("enable_rolling_amount_mean", enable_rolling_amount_mean.toString))
    content.add(new StringString("rolling_amount_mean_window", rolling_amount_mean_window))
    content.add(new StringString("enable_rolling_transaction_count", enable_rolling_transaction_count.toString))
    content.add(new StringString("rolling_transaction_count_window", rolling_transaction_count_window))
    content.add(new StringString("enable_time_of_day_bin", enable_time_of_day_bin.toString))
    content.add(new StringString("enable_season", enable_season.toString))
    content.add(new StringString("enable_days_since_last_same_item", enable_days_since_last_same_item.toString))
    content.add(new StringString("days_since_last_same_item_unit", days_since_last_same_item_unit))
    content.add(new StringString("enable_days_since_last_same_category", enable_days_since_last_same_category.toString))
    content.add(new StringString("days_since_last_same_category_unit", days_since_last_same_category_unit))
    content.add(new StringString("enable_avg_time_between_txns", enable_avg_time_between_txns.toString))
    content.add(new StringString("avg_time_between_txns_unit", avg_time_between_txns_unit))
    outputModelSummary.contentArray = content

    val outputModel = new OutputModel()
    outputModel.algorithm = "Time Series Features"
    outputModel.model_path = ""
    outputModel.category = "Feature Engineering"
    // Only non-empty names are joined, so with amountCol set and itemCol and categoryCol left
    // empty, three names appear.
    outputModel.features = List(userCol, dateCol, amountCol, itemCol, categoryCol).filter(_.nonEmpty).mkString(",")
    // A new random identifier is drawn on each run, so two runs with identical settings report
    // different ids.
    outputModel.model_uuid = UUID.randomUUID.toString
    outputModel.ml_technology = "Spark"
    outputModel.model_summary = outputModelSummary
    outputModel.title = "Time Series Features"
    outputModel.description = "Computes various time-series related features from a DataFrame containing transactional data"
    outputModel.visibility = Visibility.COLLAPSED

    // The model is registered before the frame is passed on, so it is recorded even when a
    // downstream node throws.
    jobContext.workflowctx.outModel(this, outputModel)
    passDataFrameToNextNodesAndExecute(jobContext, df)
  }

  /**
   * Gap back to the user's previous row by date, taken with lag over a per-user window; each
   * user's earliest row has no predecessor and gets null.
   */
  private def days_since_last_transaction(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    val windowUser = Window.partitionBy(userCol).orderBy(dateCol)
    val dfWithPrev = df.withColumn("prev_txn_ts", lag(col(dateCol), 1).over(windowUser))
    // datediff compares calendar dates only, so 23:00 followed by 01:00 the next day counts as 1
    // day although 2 hours passed.
    if (days_since_last_transaction_unit == "days")
      dfWithPrev.withColumn("days_since_last_transaction", datediff(col(dateCol), col("prev_txn_ts")).cast(IntegerType))
    else if (days_since_last_transaction_unit == "hours")
      // unix_timestamp gives seconds; a 5400-second gap divides to 1.5 and floors to 1, stored as
      // 1.0.
      dfWithPrev.withColumn("hours_since_last_transaction", floor((unix_timestamp(col(dateCol)) - unix_timestamp(col("prev_txn_ts"))) / lit(3600)).cast(DoubleType))
    else
      // Any other unit string adds no feature column and leaves only prev_txn_ts, which execute
      // drops.
      dfWithPrev
  }

  /**
   * Mirrors days_since_last_transaction with lead, so the gap runs forward and each user's latest
   * row gets null.
   */
  private def days_until_next_transaction(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    val windowUser = Window.partitionBy(userCol).orderBy(dateCol)
    val dfWithNext = df.withColumn("next_txn_ts", lead(col(dateCol), 1).over(windowUser))
    if (days_until_next_transaction_unit == "days")
      // The arguments are the reverse of the backward gap, so the result is zero or positive for
      // rows sorted by date.
      dfWithNext.withColumn("days_until_next_transaction", datediff(col("next_txn_ts"), col(dateCol)).cast(IntegerType))
    else if (days_until_next_transaction_unit == "hours")
      dfWithNext.withColumn("hours_until_next_transaction", floor((unix_timestamp(col("next_txn_ts")) - unix_timestamp(col(dateCol))) / lit(3600)).cast(DoubleType))
    else
      dfWithNext
  }

  /**
   * hour reads the timestamp's hour, 0 to 23; a null date gives null.
   */
  private def transaction_hour(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame =
    df.withColumn("transaction_hour", hour(col(dateCol)).cast(IntegerType))

  /**
   * Renumbers Spark's dayofweek, where 1 is Sunday and 7 is Saturday, so the chosen start day
   * becomes 0 and the other days follow as 1 to 6.
   */
  private def transaction_day_of_week(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    val weekStarts = Map("monday" -> 2, "tuesday" -> 3, "wednesday" -> 4, "thursday" -> 5, "friday" -> 6, "saturday" -> 7, "sunday" -> 1)
    val startDay = weekStarts.getOrElse(transaction_day_of_week_start.toLowerCase, 2)
    // Adding 7 before the modulo keeps the value non-negative: with Monday (2) as start, Sunday
    // gives (1 - 2 + 7) % 7 = 6 and Monday gives 0.
    df.withColumn("transaction_day_of_week", ((dayofweek(col(dateCol)) - lit(startDay) + lit(7)) % lit(7)).cast(IntegerType))
  }

  private def transaction_day_of_month(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame =
    df.withColumn("transaction_day_of_month", dayofmonth(col(dateCol)).cast(IntegerType))

  private def week_of_year(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame =
    // weekofyear numbers weeks running Monday to Sunday, giving values from 1 to 53.
    df.withColumn("week_of_year", weekofyear(col(dateCol)).cast(IntegerType))

  private def is_weekend(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame =
    // isin tests the configured dayofweek values; a row with a null date does not match and gets 0
    // rather than null.
    df.withColumn("is_weekend", when(dayofweek(col(dateCol)).isin(weekendDays: _*), lit(1)).otherwise(lit(0)).cast(IntegerType))

  private def is_month_start(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    // Re-parses the setting checked in execute; with the default 2, days 1 and 2 give 1 and day 3
    // gives 0.
    val startDays = month_start_days.toInt
    df.withColumn("is_month_start", when(dayofmonth(col(dateCol)) <= lit(startDays), lit(1)).otherwise(lit(0)).cast(IntegerType))
  }

  private def is_month_end(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    // With 28, the 27th gives 0 and the 28th through the 31st give 1.
    val endDays = month_end_days.toInt
    df.withColumn("is_month_end", when(dayofmonth(col(dateCol)) >= lit(endDays), lit(1)).otherwise(lit(0)).cast(IntegerType))
  }

  /**
   * Distance from the user's earliest row to the current one. The frame runs from the partition
   * start to the current row, so first returns the earliest timestamp in date order and that
   * earliest row itself gets 0.
   */
  private def time_since_first_transaction(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    val windowUser = Window.partitionBy(userCol).orderBy(dateCol).rowsBetween(Window.unboundedPreceding, Window.currentRow)
    val dfWithFirst = df.withColumn("first_txn_ts", first(col(dateCol)).over(windowUser))
    if (time_since_first_transaction_unit == "days")
      // As in days_since_last_transaction, the days branch counts calendar days and the hours
      // branch floors whole hours.
      dfWithFirst.withColumn("time_since_first_transaction_days", datediff(col(dateCol), col("first_txn_ts")).cast(IntegerType))
    else if (time_since_first_transaction_unit == "hours")
      dfWithFirst.withColumn("time_since_first_transaction_hours", floor((unix_timestamp(col(dateCol)) - unix_timestamp(col("first_txn_ts"))) / lit(3600)).cast(DoubleType))
    else
      dfWithFirst
  }

  /**
   * Mean amount over the user's rows whose epoch_seconds lie within days*86400 seconds before the
   * current row, the current row included; rows sharing a timestamp fall in each other's frames.
   */
  private def rolling_amount_mean(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    val days = rolling_amount_mean_window.toInt
    // With window 7 a row at second t averages the user's rows in [t - 604800, t]; avg skips null
    // amounts and gives null when every amount in range is null.
    val windowSpec = Window.partitionBy(userCol).orderBy("epoch_seconds").rangeBetween(-days * 86400, 0L)
    df.withColumn(s"rolling_amount_mean_${days}d", avg(col(amountCol)).over(windowSpec).cast(DoubleType))
  }

  /**
   * Same frame as rolling_amount_mean; count(lit(1)) counts rows rather than values, and the
   * current row lies in its own frame, so the count starts at 1.
   */
  private def rolling_transaction_count(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    val days = rolling_transaction_count_window.toInt
    val windowSpec = Window.partitionBy(userCol).orderBy("epoch_seconds").rangeBetween(-days * 86400, 0L)
    df.withColumn(s"rolling_transaction_count_${days}d", count(lit(1)).over(windowSpec).cast(IntegerType))
  }

  private def time_of_day_bin(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    // The bins are hours 0-5 night, 6-11 morning, 12-17 afternoon and 18-23 evening. A null hour
    // fails every comparison and lands in "evening". The hour is an expression, not a column, so
    // an input column named hour is kept.
    val hr = hour(col(dateCol))
    // The when branches are tried in order, so each needs only an upper bound: hour 7 fails the
    // first test and passes the second, giving morning.
    df.withColumn("time_of_day_bin",
        when(hr < lit(6), lit("night"))
          .when(hr < lit(12), lit("morning"))
          .when(hr < lit(18), lit("afternoon"))
          .otherwise(lit("evening"))
          .cast(StringType))
  }

  private def season(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    // Months 9-11 fall through to "autumn", and so does a null month. As in time_of_day_bin, an
    // input column named month is kept.
    val mon = month(col(dateCol))
    // Branches are tried in order and each lists three months, so month 4 misses the winter list
    // and matches spring.
    df.withColumn("season",
        when(mon.isin(Seq(12, 1, 2): _*), lit("winter"))
          .when(mon.isin(Seq(3, 4, 5): _*), lit("spring"))
          .when(mon.isin(Seq(6, 7, 8): _*), lit("summer"))
          .otherwise(lit("autumn"))
          .cast(StringType))
  }

  /**
   * Partitioning by user and item together makes lag find that user's previous row for the same
   * item; rows with a null item share one partition per user, since window partitioning groups
   * nulls together.
   */
  private def days_since_last_same_item(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    val windowSpec = Window.partitionBy(userCol, itemCol).orderBy(dateCol)
    val dfWithPrev = df.withColumn("prev_item_txn_ts", lag(col(dateCol), 1).over(windowSpec))
    if (days_since_last_same_item_unit == "days")
      // Same day and hour arithmetic as days_since_last_transaction; the first row for each user
      // and item gets null.
      dfWithPrev.withColumn("days_since_last_same_item", datediff(col(dateCol), col("prev_item_txn_ts")).cast(IntegerType))
    else if (days_since_last_same_item_unit == "hours")
      dfWithPrev.withColumn("hours_since_last_same_item", floor((unix_timestamp(col(dateCol)) - unix_timestamp(col("prev_item_txn_ts"))) / lit(3600)).cast(DoubleType))
    else
      dfWithPrev
  }

  private def days_since_last_same_category(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    // Works like days_since_last_same_item with the category column in place of the item column.
    val windowSpec = Window.partitionBy(userCol, categoryCol).orderBy(dateCol)
    val dfWithPrev = df.withColumn("prev_cat_txn_ts", lag(col(dateCol), 1).over(windowSpec))
    if (days_since_last_same_category_unit == "days")
      dfWithPrev.withColumn("days_since_last_same_category", datediff(col(dateCol), col("prev_cat_txn_ts")).cast(IntegerType))
    else if (days_since_last_same_category_unit == "hours")
      dfWithPrev.withColumn("hours_since_last_same_category", floor((unix_timestamp(col(dateCol)) - unix_timestamp(col("prev_cat_txn_ts"))) / lit(3600)).cast(DoubleType))
    else
      dfWithPrev
  }

  /**
   * With an orderBy and no explicit frame, the window runs from the partition start to the current
   * row, so avg over it gives the mean of all of the user's gaps so far.
   */
  private def avg_time_between_txns(df: org.apache.spark.sql.DataFrame): org.apache.spark.sql.DataFrame = {
    val windowSpec = Window.partitionBy(userCol).orderBy(dateCol)
    val dfWithPrev = df.withColumn("prev_txn_ts", lag(col(dateCol), 1).over(windowSpec))
    if (avg_time_between_txns_unit == "days") {
      // Rows 2 days and then 4 days apart give gaps null, 2, 4 and averages null, 2.0, 3.0,
      // because avg ignores the earliest row's null gap.
      val dfWithGap = dfWithPrev.withColumn("txn_gap", datediff(col(dateCol), col("prev_txn_ts")).cast(IntegerType))
      dfWithGap.withColumn("avg_time_between_txns_days", avg(col("txn_gap")).over(windowSpec).cast(DoubleType))
    } else if (avg_time_between_txns_unit == "hours") {
      // Here the floored hour gap is cast to an integer before averaging; the running average
      // itself is still cast to double.
      val dfWithGap = dfWithPrev.withColumn("txn_gap", floor((unix_timestamp(col(dateCol)) - unix_timestamp(col("prev_txn_ts"))) / lit(3600)).cast(IntegerType))
      dfWithGap.withColumn("avg_time_between_txns_hours", avg(col("txn_gap")).over(windowSpec).cast(DoubleType))
    } else
      // Any other unit adds no feature, only prev_txn_ts, which execute later drops.
      dfWithPrev
  }

  /**
   * Builds the schema from the settings alone: input columns first, then one column per enabled
   * feature in the order execute adds them.
   */
  override def getOutputSchema(workflow: Workflow, inputSchema: FireSchema): FireSchema = {
    val schema = new FireSchema()
    
    // Copy the input columns, which execute passes on in their order, then the configured columns missing from the input;
    // those fall back to TIMESTAMP for the date column, STRING otherwise
    (inputSchema.colNames ++ List(userCol, dateCol, amountCol, itemCol, categoryCol).filter(_.nonEmpty)).distinct.foreach { col =>
      // indexOf returns -1 for a configured column absent from the input, which selects the
      // fallback branch below.
      val idx = inputSchema.colNames.indexOf(col)
      val (colType, colFormat, mlType) =
        // The bounds checks guard against type lists shorter than the name list; a missing ML type
        // defaults to TEXT.
        if (idx >= 0 && idx < inputSchema.colTypes.length) {
          val mlType = if (idx < inputSchema.colMLTypes.length) inputSchema.colMLTypes(idx) else FireSchema.MLType.TEXT
          (inputSchema.colTypes(idx), inputSchema.colFormats(idx), mlType)
        } else {
          (if (col == dateCol) FireSchema.Type.TIMESTAMP else FireSchema.Type.STRING, "", FireSchema.MLType.TEXT)
        }
      // distinct on the combined list keeps a key column that is also an input column from being
      // added twice.
      schema.addColumn(col, colType, colFormat, mlType)
    }

    // Add new features based on what is enabled
    if (enable_days_since_last_transaction) {
      // The days unit maps to an INTEGER column named in days, matching the datediff cast in
      // execute; any other unit gives the hours name with DOUBLE.
      schema.addColumn(if (days_since_last_transaction_unit == "days") "days_since_last_transaction" else "hours_since_last_transaction", 
                     if (days_since_last_transaction_unit == "days") FireSchema.Type.INTEGER else FireSchema.Type.DOUBLE, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_days_until_next_transaction) {
      schema.addColumn(if (days_until_next_transaction_unit == "days") "days_until_next_transaction" else "hours_until_next_transaction", 
                     if (days_until_next_transaction_unit == "days") FireSchema.Type.INTEGER else FireSchema.Type.DOUBLE, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_transaction_hour) {
      schema.addColumn("transaction_hour", FireSchema.Type.INTEGER, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_transaction_day_of_week) {
      schema.addColumn("transaction_day_of_week", FireSchema.Type.INTEGER, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_transaction_day_of_month) {
      schema.addColumn("transaction_day_of_month", FireSchema.Type.INTEGER, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_week_of_year) {
      schema.addColumn("week_of_year", FireSchema.Type.INTEGER, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_is_weekend) {
      schema.addColumn("is_weekend", FireSchema.Type.INTEGER, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_is_month_start) {
      schema.addColumn("is_month_start", FireSchema.Type.INTEGER, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_is_month_end) {
      schema.addColumn("is_month_end", FireSchema.Type.INTEGER, "", FireSchema.MLType.NUMERIC)
    }

    // The name is built from the unit string, giving time_since_first_transaction_days or
    // time_since_first_transaction_hours for the two units execute handles.
    if (enable_time_since_first_transaction) {
      schema.addColumn("time_since_first_transaction_" + time_since_first_transaction_unit, 
                     if (time_since_first_transaction_unit == "days") FireSchema.Type.INTEGER else FireSchema.Type.DOUBLE, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_rolling_amount_mean) {
      // The window string is inserted as typed; with 7 the column is rolling_amount_mean_7d.
      schema.addColumn(s"rolling_amount_mean_${rolling_amount_mean_window}d", FireSchema.Type.DOUBLE, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_rolling_transaction_count) {
      schema.addColumn(s"rolling_transaction_count_${rolling_transaction_count_window}d", FireSchema.Type.INTEGER, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_time_of_day_bin) {
      // Bins and seasons are strings, so they get TEXT rather than NUMERIC.
      schema.addColumn("time_of_day_bin", FireSchema.Type.STRING, "", FireSchema.MLType.TEXT)
    }

    if (enable_season) {
      schema.addColumn("season", FireSchema.Type.STRING, "", FireSchema.MLType.TEXT)
    }

    if (enable_days_since_last_same_item) {
      schema.addColumn(if (days_since_last_same_item_unit == "days") "days_since_last_same_item" else "hours_since_last_same_item", 
                     if (days_since_last_same_item_unit == "days") FireSchema.Type.INTEGER else FireSchema.Type.DOUBLE, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_days_since_last_same_category) {
      schema.addColumn(if (days_since_last_same_category_unit == "days") "days_since_last_same_category" else "hours_since_last_same_category", 
                     if (days_since_last_same_category_unit == "days") FireSchema.Type.INTEGER else FireSchema.Type.DOUBLE, "", FireSchema.MLType.NUMERIC)
    }

    if (enable_avg_time_between_txns) {
      // DOUBLE for either unit, since execute casts the running mean to double in both branches.
      schema.addColumn("avg_time_between_txns_" + avg_time_between_txns_unit, FireSchema.Type.DOUBLE, "", FireSchema.MLType.NUMERIC)
    }
    
    schema.setColMLTypes()
    schema
  }

  /**
   * Writes PySpark statements into sb that repeat execute's steps on the workflow's input and
   * output frame names, indented by numTabs. Setting values are pasted into the Python source as
   * they stand.
   */
  override def generatePysparkCode(sb: StringBuffer, wf: Workflow, numTabs: Int): Unit = {
    val inputDF = CodeGenerationUtil.getfirstinputdf(wf, this)
    val outputDF = CodeGenerationUtil.getoutputdf(wf, this)

    // The import list covers every function used below, whichever features are on; stripMargin
    // removes the leading margin up to the pipe so the Window import starts its own line.
    CodeGenerationUtil.addCode(sb, s"""from pyspark.sql.functions import col, to_timestamp, unix_timestamp, datediff, lag, lead, hour, dayofweek, dayofmonth, weekofyear, month, avg, count, first, floor, when, lit
                    |from pyspark.sql.window import Window""".stripMargin, numTabs)
    // Same in-place timestamp cast as execute, assigned to the output frame name that each later
    // line reassigns.
    CodeGenerationUtil.addCode(sb, s"${outputDF} = ${inputDF}.withColumn('${dateCol}', col('${dateCol}').cast('timestamp'))", numTabs)

    if (enable_days_since_last_transaction || enable_days_until_next_transaction || enable_time_since_first_transaction || enable_rolling_amount_mean || enable_rolling_transaction_count || enable_days_since_last_same_item || enable_days_since_last_same_category || enable_avg_time_between_txns) {
      // window_user is defined whenever any of these features is on; the backward gap, forward gap
      // and average-gap lines refer to it. epoch_seconds is added under this same condition and
      // dropped at the end.
      CodeGenerationUtil.addCode(sb, s"window_user = Window.partitionBy('${userCol}').orderBy('${dateCol}')", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('epoch_seconds', unix_timestamp(col('${dateCol}')).cast('long'))", numTabs)
    }

    if (enable_days_since_last_transaction) {
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('prev_txn_ts', lag(col('${dateCol}'), 1).over(window_user))", numTabs)
      if (days_since_last_transaction_unit == "days") {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('days_since_last_transaction', datediff(col('${dateCol}'), col('prev_txn_ts')).cast('int'))", numTabs)
      } else {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('hours_since_last_transaction', floor((unix_timestamp(col('${dateCol}')) - unix_timestamp(col('prev_txn_ts'))) / lit(3600)).cast('double'))", numTabs)
      }
    }

    if (enable_days_until_next_transaction) {
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('next_txn_ts', lead(col('${dateCol}'), 1).over(window_user))", numTabs)
      if (days_until_next_transaction_unit == "days") {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('days_until_next_transaction', datediff(col('next_txn_ts'), col('${dateCol}')).cast('int'))", numTabs)
      } else {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('hours_until_next_transaction', floor((unix_timestamp(col('next_txn_ts')) - unix_timestamp(col('${dateCol}'))) / lit(3600)).cast('double'))", numTabs)
      }
    }

    if (enable_transaction_hour) {
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('transaction_hour', hour(col('${dateCol}')).cast('int'))", numTabs)
    }

    if (enable_transaction_day_of_week) {
      val weekStarts = "{'monday': 2, 'tuesday': 3, 'wednesday': 4, 'thursday': 5, 'friday': 6, 'saturday': 7, 'sunday': 1}"
      CodeGenerationUtil.addCode(sb, s"week_starts = ${weekStarts}", numTabs)
      // The dictionary lookup is emitted so Python resolves the start day when the script runs,
      // with the same fallback of 2 for Monday.
      CodeGenerationUtil.addCode(sb, s"start_day = week_starts.get('${transaction_day_of_week_start.toLowerCase}', 2)", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('transaction_day_of_week', ((dayofweek(col('${dateCol}')) - start_day + 7) % 7).cast('int'))", numTabs)
    }

    if (enable_transaction_day_of_month) {
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('transaction_day_of_month', dayofmonth(col('${dateCol}')).cast('int'))", numTabs)
    }

    if (enable_week_of_year) {
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('week_of_year', weekofyear(col('${dateCol}')).cast('int'))", numTabs)
    }

    if (enable_is_weekend) {
      // The Scala array is written as a Python list literal, so the default becomes [1, 7].
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('is_weekend', when(dayofweek(col('${dateCol}')).isin([${weekendDays.mkString(", ")}]), lit(1)).otherwise(lit(0)).cast('int'))", numTabs)
    }

    if (enable_is_month_start) {
      // The setting is pasted unparsed as the literal inside lit, so the default yields lit(2).
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('is_month_start', when(dayofmonth(col('${dateCol}')) <= lit(${month_start_days}), lit(1)).otherwise(lit(0)).cast('int'))", numTabs)
    }

    if (enable_is_month_end) {
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('is_month_end', when(dayofmonth(col('${dateCol}')) >= lit(${month_end_days}), lit(1)).otherwise(lit(0)).cast('int'))", numTabs)
    }

    if (enable_time_since_first_transaction) {
      // A separate window with an explicit row frame mirrors time_since_first_transaction instead
      // of reusing window_user.
      CodeGenerationUtil.addCode(sb, s"window_first_txn = Window.partitionBy('${userCol}').orderBy('${dateCol}').rowsBetween(Window.unboundedPreceding, Window.currentRow)", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('first_txn_ts', first(col('${dateCol}')).over(window_first_txn))", numTabs)
      if (time_since_first_transaction_unit == "days") {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('time_since_first_transaction_days', datediff(col('${dateCol}'), col('first_txn_ts')).cast('int'))", numTabs)
      } else {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('time_since_first_transaction_hours', floor((unix_timestamp(col('${dateCol}')) - unix_timestamp(col('first_txn_ts'))) / lit(3600)).cast('double'))", numTabs)
      }
    }

    if (enable_rolling_amount_mean) {
      // The offset stays a Python expression, so the default 7 becomes -7 * 86400, evaluated to
      // -604800 when the script runs.
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.partitionBy('${userCol}').orderBy('epoch_seconds').rangeBetween(-${rolling_amount_mean_window} * 86400, 0)", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('rolling_amount_mean_${rolling_amount_mean_window}d', avg(col('${amountCol}')).over(window_spec).cast('double'))", numTabs)
    }

    if (enable_rolling_transaction_count) {
      // window_spec is reassigned by each block that uses it, so each withColumn must come right
      // after its own definition.
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.partitionBy('${userCol}').orderBy('epoch_seconds').rangeBetween(-${rolling_transaction_count_window} * 86400, 0)", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('rolling_transaction_count_${rolling_transaction_count_window}d', count(lit(1)).over(window_spec).cast('int'))", numTabs)
    }

    if (enable_time_of_day_bin) {
      CodeGenerationUtil.addCode(sb, s"hr = hour(col('${dateCol}'))", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('time_of_day_bin', when(hr < lit(6), lit('night')).when(hr < lit(12), lit('morning')).when(hr < lit(18), lit('afternoon')).otherwise(lit('evening')).cast('string'))", numTabs)
    }

    if (enable_season) {
      CodeGenerationUtil.addCode(sb, s"mon = month(col('${dateCol}'))", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('season', when(mon.isin([12, 1, 2]), lit('winter')).when(mon.isin([3, 4, 5]), lit('spring')).when(mon.isin([6, 7, 8]), lit('summer')).otherwise(lit('autumn')).cast('string'))", numTabs)
    }

    if (enable_days_since_last_same_item) {
      // Overwrites window_spec with a user-and-item partition; the rolling blocks above have
      // already used their own version.
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.partitionBy('${userCol}', '${itemCol}').orderBy('${dateCol}')", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('prev_item_txn_ts', lag(col('${dateCol}'), 1).over(window_spec))", numTabs)
      if (days_since_last_same_item_unit == "days") {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('days_since_last_same_item', datediff(col('${dateCol}'), col('prev_item_txn_ts')).cast('int'))", numTabs)
      } else {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('hours_since_last_same_item', floor((unix_timestamp(col('${dateCol}')) - unix_timestamp(col('prev_item_txn_ts'))) / lit(3600)).cast('double'))", numTabs)
      }
    }

    if (enable_days_since_last_same_category) {
      CodeGenerationUtil.addCode(sb, s"window_spec = Window.partitionBy('${userCol}', '${categoryCol}').orderBy('${dateCol}')", numTabs)
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('prev_cat_txn_ts', lag(col('${dateCol}'), 1).over(window_spec))", numTabs)
      if (days_since_last_same_category_unit == "days") {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('days_since_last_same_category', datediff(col('${dateCol}'), col('prev_cat_txn_ts')).cast('int'))", numTabs)
      } else {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('hours_since_last_same_category', floor((unix_timestamp(col('${dateCol}')) - unix_timestamp(col('prev_cat_txn_ts'))) / lit(3600)).cast('double'))", numTabs)
      }
    }

    // Uses window_user with no frame, so the emitted average is the same running mean as in
    // avg_time_between_txns.
    if (enable_avg_time_between_txns) {
      CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('prev_txn_ts', lag(col('${dateCol}'), 1).over(window_user))", numTabs)
      if (avg_time_between_txns_unit == "days") {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('txn_gap', datediff(col('${dateCol}'), col('prev_txn_ts')).cast('int'))", numTabs)
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('avg_time_between_txns_days', avg(col('txn_gap')).over(window_user).cast('double'))", numTabs)
      } else {
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('txn_gap', floor((unix_timestamp(col('${dateCol}')) - unix_timestamp(col('prev_txn_ts'))) / lit(3600)).cast('int'))", numTabs)
        CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.withColumn('avg_time_between_txns_hours', avg(col('txn_gap')).over(window_user).cast('double'))", numTabs)
      }
    }

    // Drop intermediate columns
    CodeGenerationUtil.addCode(sb, s"${outputDF} = ${outputDF}.drop('epoch_seconds', 'prev_txn_ts', 'next_txn_ts', 'first_txn_ts', 'prev_item_txn_ts', 'prev_cat_txn_ts', 'txn_gap')", numTabs)
  }
}
