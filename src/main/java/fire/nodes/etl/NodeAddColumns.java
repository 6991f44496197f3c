/*
 * Appends optional columns to a DataFrame: the current date, the current timestamp, and one
 * constant string, integer and double column. Each column is gated by its flag plus a non-blank
 * name, and for constants also a non-blank value. The same gates appear three times:
 * generatePysparkCode writes equivalent PySpark statements into a buffer, execute applies them to
 * the inherited dataFrame and hands the result downstream, and getOutputSchema adds matching
 * schema entries. All three append in the same order (date, time, string, integer, double), so the
 * schema and the data line up.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.functions;

public class NodeAddColumns extends NodeETL implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each flag defaults to false and each name to empty, so a freshly built node adds no columns.
	 */
	public boolean addCurrentDateCol = false;
	public String currentDateColName = "";

	public boolean addCurrentTimeCol = false;
	public String currentTimeColName = "";

	public boolean addConstantStringCol1 = false;
	public String constantStringColName1 = "";
	public String constantStringColValue1 = "";

	/**
	 * Integer and double constants are held as text and parsed only when execute runs, so a bad
	 * value surfaces then, not when the field is set.
	 */
	public boolean addConstantIntCol1 = false;
	public String constantIntColName1 = "";
	public String constantIntColValue1 = "";

	public boolean addConstantDoubleCol1 = false;
	public String constantDoubleColName1 = "";
	public String constantDoubleColValue1 = "";

	public NodeAddColumns() {
		super();
	}

	public NodeAddColumns(int nodeId, String name) {
		super(nodeId, name);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {

		// The generated code reads the upstream DataFrame variable and assigns this node's output
		// variable only at the end.
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

		CodeGenerationUtil.addCode(sb, "import pyspark.sql.functions as F", numTabs);
		// Every emitted step reassigns temp_df, so the steps chain in order and the result is
		// bound to the output name only at the end.
		CodeGenerationUtil.addCode(sb, "temp_df = " + inputDF, numTabs);

		// The name is checked after trimming but emitted as written, only escaped for the Python
		// literal.
		if (addCurrentDateCol && currentDateColName != null && currentDateColName.trim().length() > 0) {
			CodeGenerationUtil.addCode(sb, "temp_df = temp_df.withColumn(\"" + pyStringContent(currentDateColName)
					+ "\", F.current_date())", numTabs);
		}

		if (addCurrentTimeCol && currentTimeColName != null && currentTimeColName.trim().length() > 0) {
			CodeGenerationUtil.addCode(sb, "temp_df = temp_df.withColumn(\"" + pyStringContent(currentTimeColName)
					+ "\", F.current_timestamp())", numTabs);
		}

		if (addConstantStringCol1 && constantStringColName1 != null && constantStringColName1.trim().length() > 0
				&& constantStringColValue1 != null && constantStringColValue1.trim().length() > 0) {
			// The constant is wrapped in str() and F.lit, so every row gets the same string value,
			// emitted untrimmed.
			CodeGenerationUtil.addCode(sb, "temp_df = temp_df.withColumn(\"" + pyStringContent(constantStringColName1)
					+ "\",F.lit(str(\"" + pyStringContent(constantStringColValue1) + "\")))", numTabs);

		}

		if (addConstantIntCol1 && constantIntColName1 != null && constantIntColName1.trim().length() > 0
				&& constantIntColValue1 != null && constantIntColValue1.trim().length() > 0) {
			// strip() to support trailing spaces
			String temp = "temp_df = temp_df.withColumn(\"temp\", F.lit(str(\"" + pyStringContent(constantIntColValue1) + "\").strip())).withColumn(\""
					+ pyStringContent(constantIntColName1) + "\", F.col(\"temp\").cast(IntegerType())).drop(\"temp\")";
			CodeGenerationUtil.addCode(sb, "from pyspark.sql.types import IntegerType", numTabs);
			CodeGenerationUtil.addCode(sb, temp, numTabs);

		}

		if (addConstantDoubleCol1 && constantDoubleColName1 != null && constantDoubleColName1.trim().length() > 0
				&& constantDoubleColValue1 != null && constantDoubleColValue1.trim().length() > 0) {
			// strip() to support trailing spaces
			String temp = "temp_df = temp_df.withColumn(\"temp\", F.lit(str(\"" + pyStringContent(constantDoubleColValue1) + "\").strip())).withColumn(\""
					+ pyStringContent(constantDoubleColName1) + "\", F.col(\"temp\").cast(DoubleType())).drop(\"temp\")";
			CodeGenerationUtil.addCode(sb, "from pyspark.sql.types import DoubleType", numTabs);
			CodeGenerationUtil.addCode(sb, temp, numTabs);
		}

		CodeGenerationUtil.addCode(sb, outputDF + " = temp_df", numTabs);

	}

	/**
	 * Escapes text for the inside of a double-quoted Python literal. Backslash and quote get a
	 * backslash, control characters and DEL become hex escapes, and everything else passes
	 * through. For example a"b becomes a\"b and a tab becomes \x09. Callers check for null first,
	 * since value.length() needs a non-null string.
	 */
	private static String pyStringContent(String value) {
		StringBuilder out = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if (c == '\\') {
				out.append("\\\\");
			} else if (c == '"') {
				out.append("\\\"");
			} else if (c < 0x20 || c == 0x7f) {
				out.append(String.format("\\x%02x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		// Selecting all existing columns plus the new one appends it at the end under the trimmed
		// name.
		if (addCurrentDateCol && currentDateColName != null && currentDateColName.trim().length() > 0) {
			dataFrame = dataFrame.select(functions.col("*"),
					functions.lit(functions.current_date()).as(currentDateColName.trim()));
		} else if (addCurrentDateCol && (currentDateColName == null || currentDateColName.isEmpty())) {
			throw new IllegalArgumentException("Please add currentDateColName");
		}

		if (addCurrentTimeCol && currentTimeColName != null && currentTimeColName.trim().length() > 0) {
			dataFrame = dataFrame.select(functions.col("*"),
					functions.lit(functions.current_timestamp()).as(currentTimeColName.trim()));
		} else if (addCurrentTimeCol && (currentTimeColName == null || currentTimeColName.isEmpty())) {
			throw new IllegalArgumentException("Please add currentTimeColName");
		}

		// With a valid name, a blank value skips the column without an error. The else branch runs
		// only when the flag is off or the name fails the check, and it reports a missing name
		// first, then a missing value.
		if (addConstantStringCol1 && constantStringColName1 != null && constantStringColName1.trim().length() > 0) {
			if (constantStringColValue1 != null && constantStringColValue1.trim().length() > 0) {
				dataFrame = dataFrame.withColumn(constantStringColName1.trim(), functions.lit(constantStringColValue1.trim()));
			}
		} else {

			if (addConstantStringCol1 && (constantStringColName1 == null || constantStringColName1.isEmpty())) {
				throw new IllegalArgumentException("Please add constantStringColName1");
			}
			if (addConstantStringCol1 && (constantStringColValue1 == null || constantStringColValue1.isEmpty())) {
				throw new IllegalArgumentException("Please add constantStringColValue1");
			}
		}

		if (addConstantIntCol1 && constantIntColName1 != null && constantIntColName1.trim().length() > 0) {
			if (constantIntColValue1 != null && constantIntColValue1.trim().length() > 0) {
				// The text is trimmed and then parsed, so " 42 " gives 42. "4.2", or a value past
				// the int range, throws NumberFormatException out of execute before anything
				// reaches the downstream nodes.
				dataFrame = dataFrame.withColumn(constantIntColName1.trim(),
						functions.lit(Integer.parseInt(constantIntColValue1.trim())));
			}
		} else {

			if (addConstantIntCol1 && (constantIntColName1 == null || constantIntColName1.isEmpty())) {
				throw new IllegalArgumentException("Please add constantIntColName1");
			}
			if (addConstantIntCol1 && (constantIntColValue1 == null || constantIntColValue1.isEmpty())) {
				throw new IllegalArgumentException("Please add constantIntColValue1");
			}
		}

		if (addConstantDoubleCol1 && constantDoubleColName1 != null && constantDoubleColName1.trim().length() > 0) {
			if (constantDoubleColValue1 != null && constantDoubleColValue1.trim().length() > 0) {
				// Double.parseDouble runs on the trimmed text, so "3.5" gives 3.5 and non-numeric
				// text throws NumberFormatException.
				dataFrame = dataFrame.withColumn(constantDoubleColName1.trim(),
						functions.lit(Double.parseDouble(constantDoubleColValue1.trim())));
			}
		} else {

			if (addConstantDoubleCol1 && (constantDoubleColName1 == null || constantDoubleColName1.isEmpty())) {
				throw new IllegalArgumentException("Please add constantDoubleColName1");
			}
			if (addConstantDoubleCol1 && (constantDoubleColValue1 == null || constantDoubleColValue1.isEmpty())) {
				throw new IllegalArgumentException("Please add constantDoubleColValue1");
			}

		}

		// The widened DataFrame is handed to the downstream nodes through the inherited helper.
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);

	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

		// These gates repeat execute's add conditions, including the non-blank value for
		// constants, so the declared columns match the ones added. The input schema is changed in
		// place and returned.
		if (addCurrentDateCol && currentDateColName != null && currentDateColName.trim().length() > 0) {
			inputSchema.addColumn(currentDateColName.trim(), FireSchema.Type.DATE, FireSchema.MLType.NUMERIC);
		}
		if (addCurrentTimeCol && currentTimeColName != null && currentTimeColName.trim().length() > 0) {
			inputSchema.addColumn(currentTimeColName.trim(), FireSchema.Type.TIMESTAMP, FireSchema.MLType.NUMERIC);
		}
		if (addConstantStringCol1 && constantStringColName1 != null && constantStringColName1.trim().length() > 0
				&& constantStringColValue1 != null && constantStringColValue1.trim().length() > 0) {
			// Every added column, including this string one, is tagged NUMERIC as its ML type.
			inputSchema.addColumn(constantStringColName1.trim(), FireSchema.Type.STRING, FireSchema.MLType.NUMERIC);
		}
		if (addConstantIntCol1 && constantIntColName1 != null && constantIntColName1.trim().length() > 0
				&& constantIntColValue1 != null && constantIntColValue1.trim().length() > 0) {
			inputSchema.addColumn(constantIntColName1.trim(), FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
		}
		if (addConstantDoubleCol1 && constantDoubleColName1 != null && constantDoubleColName1.trim().length() > 0
				&& constantDoubleColValue1 != null && constantDoubleColValue1.trim().length() > 0) {
			inputSchema.addColumn(constantDoubleColName1.trim(), FireSchema.Type.DOUBLE, FireSchema.MLType.NUMERIC);
		}
		return inputSchema;
	}

}
