package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;

/**
 * Advanced data cleansing operations
 * (1) Remove null rows: Drop rows with null values in specified columns
 * (2) Remove null columns: Drop columns where all values are null
 * (3) Replace null values with blanks
 * (4) Replace null values with zero
 * (5) Remove white spaces
 * (6) Remove letters (a-z, A-Z)
 * (7) Remove digits (0-9)
 * (8) Remove signs (non-alphanumeric except spaces)
 * (9) Remove commas
 * (10) Modify case (uppercase, lowercase, titlecase)
 */
public class NodeDataCleansingAdvanced extends Node implements Serializable {

	/**
	 * Output columns follow the incoming frame's order. Non-input columns pass through untouched,
	 * and each cleaned input column keeps its name and original type.
	 */
	private static final long serialVersionUID = 1L;

	// (1) Remove null rows
	public boolean removeNullRows = false;
	/**
	 * When empty, the rows step falls back to inputCols. If that is empty too, a null in any
	 * column drops the row.
	 */
	public String[] nullRowsCols = new String[0]; // Columns to check for nulls (empty = input columns)

	// (2) Remove null columns
	public boolean removeNullColumns = false;
	/**
	 * When empty, every column of the frame at that point is checked.
	 */
	public String[] nullColsCols = new String[0]; // Columns to check for all-null (empty = all columns)

	// Input columns (used for remaining operations)
	public String[] inputCols = new String[0]; // Input columns to clean

	// (3) Replace missing values with blanks
	public String[] replaceWithBlanks = new String[0]; // Whether to replace with blanks (true/false)

	// (4) Replace missing values with zero
	public String[] replaceWithZero = new String[0]; // Whether to replace with zero (true/false)

	// (5) Remove white spaces
	public String[] removeWhitespaces = new String[0]; // Whether to remove whitespaces (true/false)

	// (6) Remove letters
	public String[] removeLetters = new String[0]; // Whether to remove letters (true/false)

	// (7) Remove digits
	public String[] removeDigits = new String[0]; // Whether to remove digits (true/false)

	// (8) Remove signs
	public String[] removeSigns = new String[0]; // Whether to remove signs (true/false)

	// (9) Remove commas
	public String[] removeCommas = new String[0]; // Whether to remove commas (true/false)

	// (10) Modify case
	public String[] modifyCases = new String[0]; // "uppercase", "lowercase", "titlecase", or "none"

	// ------------- Schema attributes (same lengths as outputColNames) -------------
	public String[] outputColNames = new String[0]; // Output columns names;
	/**
	 * outputColTypes and outputColFormats are read together with outputColNames by index in
	 * getOutputSchema, so all three must have the same length.
	 */
	public FireSchema.Type[] outputColTypes = new FireSchema.Type[0]; // Output columns types
	public String[] outputColFormats = new String[0]; // Output columns formats

	public NodeDataCleansingAdvanced() {
	}

	public NodeDataCleansingAdvanced(int nodeId, String name) {
		super(nodeId, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		Dataset<Row> df = dataFrame;
		// Snapshot of the incoming column names. The null-row and null-column filters test against
		// this set.
		Set<String> dfCols = new HashSet<>(Arrays.asList(df.columns()));
		List<String> validInputColsList = new ArrayList<>();
		List<Integer> validIdx = new ArrayList<>();
		for (int i = 0; i < inputCols.length; i++) {
			String c = inputCols[i];
			if (dfCols.contains(c)) {
				validInputColsList.add(c);
				validIdx.add(i);
			} else {
				System.out.println("NodeDataCleansingAdvanced: Column not found in DataFrame, skipping: " + c);
			}
		}
		// The field and the per-column flag arrays are overwritten so later steps see only columns
		// present in the frame. A missing name is logged and skipped rather than failing the job.
		inputCols = validInputColsList.toArray(new String[0]);
		replaceWithBlanks = keepFlags(replaceWithBlanks, validIdx);
		replaceWithZero = keepFlags(replaceWithZero, validIdx);
		removeWhitespaces = keepFlags(removeWhitespaces, validIdx);
		removeLetters = keepFlags(removeLetters, validIdx);
		removeDigits = keepFlags(removeDigits, validIdx);
		removeSigns = keepFlags(removeSigns, validIdx);
		removeCommas = keepFlags(removeCommas, validIdx);
		modifyCases = keepFlags(modifyCases, validIdx);

		// store original column types
		Map<String, DataType> originalTypes = new HashMap<>();
		// Types are captured before cleaning, because every cleaned column is cast to string and
		// cast back to this type at the end.
		for (String c : inputCols) {
			originalTypes.put(c, df.schema().apply(c).dataType());
		}

		// -------------------------------------------------------------
		// Operation (1): Remove null rows
		// -------------------------------------------------------------
		if (removeNullRows) {
			String[] cols = (nullRowsCols != null && nullRowsCols.length > 0) ? nullRowsCols : inputCols;
			if (cols.length == 0) {
				// "any" drops a row if any of its columns is null.
				df = df.na().drop("any");
			} else {
				// Only names present in the incoming frame are passed on. If none remain, no rows
				// are dropped.
				String[] safeCols = Arrays.stream(cols)
						.filter(dfCols::contains)
						.toArray(String[]::new);
				if (safeCols.length > 0) {
					// With no mode given, a row is dropped if any of these columns is null.
					df = df.na().drop(safeCols);
				}
			}
		}

		// -------------------------------------------------------------
		// Operation (2): Remove null columns
		// -------------------------------------------------------------
		if (removeNullColumns) {
			String[] colsToCheck;
			if (nullColsCols != null && nullColsCols.length > 0) {
				colsToCheck = Arrays.stream(nullColsCols)
						.filter(dfCols::contains)
						.toArray(String[]::new);
			} else {
				colsToCheck = df.columns();
			}

			if (colsToCheck.length > 0) {
				List<Column> aggExprs = new ArrayList<>();
				for (String c : colsToCheck) {
					// count(col) counts non-null values only, so a count of 0 means the column is
					// entirely null. On an empty frame every count is 0, so every checked column
					// is removed.
					aggExprs.add(functions.count(functions.col(c)).alias(c));
				}
				// agg takes one Column plus varargs, so the list is split into head and rest. All
				// counts come back in a single row from one pass.
				Row countRow = df.agg(aggExprs.get(0),
						aggExprs.subList(1, aggExprs.size()).toArray(new Column[0]))
						.first();

				Set<String> keepCols = new HashSet<>();
				for (String c : colsToCheck) {
					// count yields a Long, so the comparison is against 0L. Comparing against an
					// Integer 0 would never be equal.
					if (!countRow.getAs(c).equals(0L)) {
						keepCols.add(c);
					}
				}

				List<Column> finalCols = new ArrayList<>();
				Set<String> checkSet = new HashSet<>(Arrays.asList(colsToCheck));
				for (String c : df.columns()) {
					// Unchecked columns are always kept, and the frame's column order is
					// preserved.
					if (!checkSet.contains(c) || keepCols.contains(c)) {
						finalCols.add(functions.col(c));
					}
				}
				df = df.select(finalCols.toArray(new Column[0]));
			}
		}

		// -------------------------------------------------------------
		// Operation (3): Replace missing values with blanks
		// -------------------------------------------------------------
		Set<String> remainingCols = new HashSet<>(Arrays.asList(df.columns()));
		for (int i = 0; i < inputCols.length; i++) {
			String c = inputCols[i];
			if (!remainingCols.contains(c)) {
				continue;
			}
			// A flag is on only when it equals "true" exactly. A flag array shorter than inputCols
			// leaves the trailing columns untouched.
			if (i < replaceWithBlanks.length && "true".equals(replaceWithBlanks[i])) {
				// A string fill only touches string columns, so a non-string column listed here
				// keeps its nulls.
				df = df.na().fill("", new String[] { c });
			}

			// -------------------------------------------------------------
			// Operation (4): Replace missing values with zero
			// -------------------------------------------------------------
			if (i < replaceWithZero.length && "true".equals(replaceWithZero[i])) {
				// A numeric fill only touches numeric columns. If both flags are set on a string
				// column, the blank fill has already removed its nulls.
				df = df.na().fill(0L, new String[] { c });
			}
		}

		// -------------------------------------------------------------
		// Apply remaining column-specific operations
		// -------------------------------------------------------------
		Map<String, Integer> inputIndex = new HashMap<>();
		// Maps each column name to its position in the per-column flag arrays.
		for (int i = 0; i < inputCols.length; i++) {
			inputIndex.put(inputCols[i], i);
		}

		List<Column> finalCols = new ArrayList<>();
		for (String c : df.columns()) {
			if (!inputIndex.containsKey(c)) {
				finalCols.add(functions.col(c));
			} else {
				int idx = inputIndex.get(c);
				// Casting to string lets the regex steps run on any column type.
				Column expr = functions.col(c).cast("string");

				// Operation (5): Remove white spaces
				if (idx < removeWhitespaces.length && "true".equals(removeWhitespaces[idx])) {
					// The steps run in this fixed order. For example, "a, b1" with whitespace and
					// digit removal becomes "a,b".
					expr = functions.regexp_replace(expr, "\\s+", "");
				}

				// Operation (6): Remove letters
				if (idx < removeLetters.length && "true".equals(removeLetters[idx])) {
					expr = functions.regexp_replace(expr, "[a-zA-Z]+", "");
				}

				// Operation (7): Remove digits
				if (idx < removeDigits.length && "true".equals(removeDigits[idx])) {
					expr = functions.regexp_replace(expr, "[0-9]+", "");
				}

				// Operation (8): Remove signs (non-alphanumeric except spaces)
				if (idx < removeSigns.length && "true".equals(removeSigns[idx])) {
					// Whitespace survives this step. For example, "a-b c!" becomes "ab c".
					expr = functions.regexp_replace(expr, "[^a-zA-Z0-9\\s]+", "");
				}

				// Operation (9): Remove commas
				if (idx < removeCommas.length && "true".equals(removeCommas[idx])) {
					expr = functions.regexp_replace(expr, ",+", "");
				}

				// Operation (10): Modify case
				if (idx < modifyCases.length) {
					// Spaces are stripped and matching ignores case, so "Upper Case" selects
					// uppercase. "none" or any other value leaves the case unchanged.
					String m = modifyCases[idx].replace(" ", "");
					if ("uppercase".equalsIgnoreCase(m)) {
						expr = functions.upper(expr);
					}
					if ("lowercase".equalsIgnoreCase(m)) {
						expr = functions.lower(expr);
					}
					if ("titlecase".equalsIgnoreCase(m)) {
						expr = functions.initcap(expr);
					}
				}

				// Cast back to original type
				expr = expr.cast(originalTypes.get(c));

				finalCols.add(expr.alias(c));
			}
		}

		// -------------------------------------------------------------
		// Apply all transformations
		// -------------------------------------------------------------
		df = df.select(finalCols.toArray(new Column[0]));

		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		// Emits a PySpark script performing the same steps on the configured column names as
		// given. Cleaned columns are left as strings.
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

		// -------------------------------------------------------------
		// imports & DataFrame reference
		// -------------------------------------------------------------
		CodeGenerationUtil.addCode(sb,
				"from pyspark.sql.functions import col, regexp_replace, upper, lower, initcap, count",
				numTabs);
		// Each later statement rebinds df, so steps apply cumulatively.
		CodeGenerationUtil.addCode(sb, "df = " + inputDF, numTabs);

		// -------------------------------------------------------------
		// Operation (1): Remove null rows
		// -------------------------------------------------------------
		if (removeNullRows) {
			String[] cols = (nullRowsCols != null && nullRowsCols.length > 0) ? nullRowsCols : inputCols;
			if (cols.length == 0) {
				CodeGenerationUtil.addCode(sb, "df = df.na.drop('any')", numTabs);
			} else {
				CodeGenerationUtil.addCode(sb, "df = df.na.drop(subset=['" + String.join("', '", cols) + "'])", numTabs);
			}
		}

		// -------------------------------------------------------------
		// Operation (2): Remove null columns
		// -------------------------------------------------------------
		if (removeNullColumns) {
			// Here the fallback is every column of the frame.
			String[] colsToCheck = (nullColsCols != null && nullColsCols.length > 0) ? nullColsCols : null;
			if (colsToCheck == null) {
				CodeGenerationUtil.addCode(sb,
						"cnt = df.agg(*[count(col(c)).alias(c) for c in df.columns]).first()", numTabs);
				CodeGenerationUtil.addCode(sb, "df = df.select([c for c in df.columns if cnt[c] != 0])", numTabs);
			} else if (colsToCheck.length > 0) {
				String aggExpr = String.join(", ",
						java.util.Arrays.stream(colsToCheck)
								.map(c -> "count(col(\'" + c + "\')).alias(\'" + c + "\')")
								.toArray(String[]::new));
				// cnt is a Row, and cnt[c] reads each count by its alias.
				CodeGenerationUtil.addCode(sb, "cnt = df.agg(" + aggExpr + ").first()", numTabs);
				CodeGenerationUtil.addCode(sb,
						"df = df.select([c for c in df.columns if c not in "
								+ "['" + String.join("', '", colsToCheck) + "']"
								+ " or cnt[c] != 0])",
						numTabs);
			}
		}

		// -------------------------------------------------------------
		// Operation (3): Replace missing values with blanks
		// -------------------------------------------------------------
		for (int i = 0; i < inputCols.length; i++) {
			if (i < replaceWithBlanks.length && "true".equals(replaceWithBlanks[i])) {
				CodeGenerationUtil.addCode(sb, "df = df.na.fill('', ['" + inputCols[i] + "'])", numTabs);
			}

			// -------------------------------------------------------------
			// Operation (4): Replace missing values with zero
			// -------------------------------------------------------------
			if (i < replaceWithZero.length && "true".equals(replaceWithZero[i])) {
				CodeGenerationUtil.addCode(sb, "df = df.na.fill(0, ['" + inputCols[i] + "'])", numTabs);
			}
		}

		// -------------------------------------------------------------
		// apply column-specific cleansing operations
		// -------------------------------------------------------------
		for (int i = 0; i < inputCols.length; i++) {
			String c = inputCols[i];
			String expr = "col(\'" + c + "\').cast(\'string\')";

			// Operation (5): Remove white spaces
			if (i < removeWhitespaces.length && "true".equals(removeWhitespaces[i])) {
				// Each backslash is doubled once for Java and once for the Python literal. The
				// Java text \\\\s+ becomes '\\s+' in Python, which is the regex \s+.
				expr = "regexp_replace(" + expr + ", '\\\\s+', '')";
			}

			// Operation (6): Remove letters
			if (i < removeLetters.length && "true".equals(removeLetters[i])) {
				expr = "regexp_replace(" + expr + ", '[a-zA-Z]+', '')";
			}

			// Operation (7): Remove digits
			if (i < removeDigits.length && "true".equals(removeDigits[i])) {
				expr = "regexp_replace(" + expr + ", '[0-9]+', '')";
			}

			// Operation (8): Remove signs (non-alphanumeric except spaces)
			if (i < removeSigns.length && "true".equals(removeSigns[i])) {
				expr = "regexp_replace(" + expr + ", '[^a-zA-Z0-9\\\\s]+', '')";
			}

			// Operation (9): Remove commas
			if (i < removeCommas.length && "true".equals(removeCommas[i])) {
				expr = "regexp_replace(" + expr + ", ',+', '')";
			}

			// Operation (10): Modify case
			if (i < modifyCases.length) {
				String m = modifyCases[i].replace(" ", "");
				if ("uppercase".equalsIgnoreCase(m)) {
					expr = "upper(" + expr + ")";
				}
				if ("lowercase".equalsIgnoreCase(m)) {
					expr = "lower(" + expr + ")";
				}
				if ("titlecase".equalsIgnoreCase(m)) {
					expr = "initcap(" + expr + ")";
				}
			}

			CodeGenerationUtil.addCode(sb, "df = df.withColumn(\'" + c + "\', " + expr + ")", numTabs);
		}

		CodeGenerationUtil.addCode(sb, outputDF + " = df", numTabs);
	}

	private static String[] keepFlags(String[] flags, List<Integer> idx) {
		List<String> out = new ArrayList<>();
		for (int i : idx) {
			if (i >= flags.length) {
				break;
			}
			out.add(flags[i]);
		}
		return out.toArray(new String[0]);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// The schema comes only from the configured output arrays; inputSchema is not consulted.
		FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
		schema.setColMLTypes(); // Set ML Type for each attribute
		return schema;
	}

}
