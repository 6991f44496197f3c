/*
 * Adds one derived column per enabled flag, each a date or time part of inputCol, named inputCol
 * plus a suffix such as _year or _monthname. execute appends the columns with Spark functions,
 * generatePysparkCode writes matching PySpark statements, and getOutputSchema declares them. All
 * three test the flags in the same order, so the appended columns line up with the declared
 * schema. Every part is typed INTEGER and NUMERIC except the month name, which is STRING and TEXT.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * Extract fields (year, month, day, etc) from Date or Timestamp column
 */
public class NodeDateTimeFieldExtract extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Source column for every extraction and the prefix of each new column name.
	 */
	public String inputCol;
	/**
	 * Each flag adds one column; with all flags off the frame and schema pass through unchanged.
	 */
	public boolean extractYear = false;
	public boolean extractMonth = false;
	public boolean extractDayOfMonth = false;
	public boolean extractHour = false;
	public boolean extractMinute = false;
	public boolean extractSecond = false;
	public boolean extractWeekOfYear = false;
	public boolean extractDayOfWeek = false;
	public boolean extractDayOfYear = false;
	public boolean extractMonthName = false;

	public NodeDateTimeFieldExtract() {
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

		// The generated code is built as one multi-line string and handed to addCode once at the
		// end.
		String temp = "from pyspark.sql.functions import year, month, dayofmonth, hour, minute, second, weekofyear, dayofweek, to_date, dayofyear, date_format\n";

		if (extractYear) {
			// Each statement rebinds the input frame's variable, so later statements build on it.
			// With inputDF df1 and inputCol ts this emits df_stmt=df1.withColumn("ts_year",
			// year(df1["ts"])) and then df1=df_stmt.
			String stmt = "df_stmt=" + inputDF + ".withColumn(\"" + inputCol + "_year\", year(" + inputDF + "[\""
					+ inputCol + "\"]))\n";
			stmt = stmt + inputDF + "=df_stmt\n";
			temp = temp + stmt;
		}

		if (extractMonth) {
			String stmt = "df_stmt=" + inputDF + ".withColumn(\"" + inputCol + "_month\", month(" + inputDF + "[\""
					+ inputCol + "\"]))\n";
			stmt = stmt + inputDF + "=df_stmt\n";
			temp = temp + stmt;
		}

		if (extractDayOfMonth) {
			String stmt = "df_stmt=" + inputDF + ".withColumn(\"" + inputCol + "_dayofmonth\", dayofmonth(" + inputDF + "[\""
					+ inputCol + "\"]))\n";
			stmt = stmt + inputDF + "=df_stmt\n";
			temp = temp + stmt;
		}

		if (extractHour) {
			String stmt = "df_stmt=" + inputDF + ".withColumn(\"" + inputCol + "_hour\", hour(" + inputDF + "[\""
					+ inputCol + "\"]))\n";
			stmt = stmt + inputDF + "=df_stmt\n";
			temp = temp + stmt;
		}

		if (extractMinute) {
			String stmt = "df_stmt=" + inputDF + ".withColumn(\"" + inputCol + "_minute\", minute(" + inputDF + "[\""
					+ inputCol + "\"]))\n";
			stmt = stmt + inputDF + "=df_stmt\n";
			temp = temp + stmt;
		}

		if (extractSecond) {
			String stmt = "df_stmt=" + inputDF + ".withColumn(\"" + inputCol + "_second\", second(" + inputDF + "[\""
					+ inputCol + "\"]))\n";
			stmt = stmt + inputDF + "=df_stmt\n";
			temp = temp + stmt;
		}

		if (extractWeekOfYear) {
			String stmt = "df_stmt=" + inputDF + ".withColumn(\"" + inputCol + "_weekofyear\", weekofyear(" + inputDF + "[\""
					+ inputCol + "\"]))\n";
			stmt = stmt + inputDF + "=df_stmt\n";
			temp = temp + stmt;
		}

		if (extractDayOfWeek) {
			String stmt = "df_stmt=" + inputDF + ".withColumn(\"" + inputCol + "_dayofweek\", dayofweek(" + inputDF + "[\""
					+ inputCol + "\"]))\n";
			stmt = stmt + inputDF + "=df_stmt\n";
			temp = temp + stmt;
		}

		if (extractDayOfYear) {
			String stmt = "df_stmt=" + inputDF + ".withColumn(\"" + inputCol + "_dayofyear\", dayofyear(" + inputDF + "[\""
					+ inputCol + "\"]))\n";
			stmt = stmt + inputDF + "=df_stmt\n";
			temp = temp + stmt;
		}

		if (extractMonthName) {
			// The pattern MMMM yields the full month name, e.g. January, matching the expression
			// in execute.
			String stmt = "df_stmt=" + inputDF + ".withColumn(\"" + inputCol + "_monthname\", date_format(" + inputDF + "[\""
					+ inputCol + "\"], \'MMMM\'))\n";
			stmt = stmt + inputDF + "=df_stmt\n";
			temp = temp + stmt;
		}

		// The output variable is bound to the input variable, which by this point holds every
		// added column.
		temp = temp + outputDF + " = " + inputDF + "\n";

		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}

	public NodeDateTimeFieldExtract(int nodeId, String name) {
		super(nodeId, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Each select keeps all current columns and appends one more, so new columns follow the
		// input ones in flag order. A name that already exists is added again, not replaced.
		Dataset<Row> newDf = dataFrame;

		if (this.extractYear) {
			// newDf.col resolves against the frame built so far, which still holds inputCol
			// because no step drops it.
			newDf = newDf
					.select(functions.col("*"), functions.year(newDf.col(this.inputCol)).alias(this.inputCol + "_year"));
		}

		if (this.extractMonth) {
			newDf = newDf
					.select(functions.col("*"), functions.month(newDf.col(this.inputCol)).alias(this.inputCol + "_month"));
		}

		if (this.extractDayOfMonth) {
			newDf = newDf
					.select(functions.col("*"), functions.dayofmonth(newDf.col(this.inputCol)).alias(this.inputCol + "_dayofmonth"));
		}

		if (this.extractHour) {
			newDf = newDf
					.select(functions.col("*"), functions.hour(newDf.col(this.inputCol)).alias(this.inputCol + "_hour"));
		}

		if (this.extractMinute) {
			newDf = newDf
					.select(functions.col("*"), functions.minute(newDf.col(this.inputCol)).alias(this.inputCol + "_minute"));
		}

		if (this.extractSecond) {
			newDf = newDf
					.select(functions.col("*"), functions.second(newDf.col(this.inputCol)).alias(this.inputCol + "_second"));
		}

		// Spark's weekofyear uses ISO 8601 weeks, which start on Monday.
		if (this.extractWeekOfYear) {
			newDf = newDf
					.select(functions.col("*"), functions.weekofyear(newDf.col(this.inputCol)).alias(this.inputCol + "_weekofyear"));
		}

		// Spark numbers weekdays from 1 for Sunday to 7 for Saturday.
		if (this.extractDayOfWeek) {
			newDf = newDf
					.select(functions.col("*"), functions.dayofweek(newDf.col(this.inputCol)).alias(this.inputCol + "_dayofweek"));
		}

		if (this.extractDayOfYear) {
			newDf = newDf
					.select(functions.col("*"), functions.dayofyear(newDf.col(this.inputCol)).alias(this.inputCol + "_dayofyear"));
		}

		if (this.extractMonthName) {
			newDf = newDf
					.select(functions.col("*"), functions.date_format(newDf.col(this.inputCol), "MMMM").alias(this.inputCol + "_monthname"));
		}

		passDataFrameToNextNodesAndExecute(jobContext, newDf);

	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The schema passed in is changed in place and returned, so its names and types must stay
		// in step with the columns execute appends.
		if (this.extractYear)
			inputSchema.addColumn(this.inputCol + "_year", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);

		if (this.extractMonth)
			inputSchema.addColumn(this.inputCol + "_month", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);

		if (this.extractDayOfMonth)
			inputSchema.addColumn(this.inputCol + "_dayofmonth", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);

		if (this.extractHour)
			inputSchema.addColumn(this.inputCol + "_hour", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);

		if (this.extractMinute)
			inputSchema.addColumn(this.inputCol + "_minute", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);

		if (this.extractSecond)
			inputSchema.addColumn(this.inputCol + "_second", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);

		if (this.extractWeekOfYear)
			inputSchema.addColumn(this.inputCol + "_weekofyear", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);

		if (this.extractDayOfWeek)
			inputSchema.addColumn(this.inputCol + "_dayofweek", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);

		if (this.extractDayOfYear)
			inputSchema.addColumn(this.inputCol + "_dayofyear", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);

		if (this.extractMonthName)
			inputSchema.addColumn(this.inputCol + "_monthname", FireSchema.Type.STRING, FireSchema.MLType.TEXT);

		return inputSchema;
	}

}
