/*
 * Cleans selected columns of one DataFrame. It first keeps only the requested names that exist,
 * then may drop rows with nulls in them, drop those that are entirely null, and fill nulls with
 * blanks or zero. String edits then run in one select, in a fixed order: trim, whitespace
 * normalizing, whitespace removal, letter, number and punctuation removal, then case change; only
 * string-typed columns are edited. generatePysparkCode writes PySpark statements for the
 * configured steps, each rebinding the input variable.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeDataCleansing extends Node implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeDataCleansing.class);

	public String[] inputCols;
	public boolean removeNullRows=false;
	public boolean removeNullColumns=false;
	public boolean replaceWithBlanks=false;
	public boolean replaceWithZero=false;
	public boolean allWhiteSpace=false;
	public boolean letters=false;
	public boolean numbers=false;
	public boolean punctuation=false;
	public String lettersExceptions="";	// characters to include exceptions for letters, numbers and punctuations
	public String numbersExceptions="";
	public String punctuationExceptions="";
	public boolean trimWhitespace=false;
	public boolean removeTabsLineBreaks=false;
	/**
	 * Case and spaces are ignored when matching, so "Title Case" works; "default" or any other
	 * value leaves case alone.
	 */
	public String modifyCase=""; // values titlecase, uppercase, lowercase

	public NodeDataCleansing() {
	}

	public NodeDataCleansing(int id, String name) {
		super(id, name);
	}

	/**
	 * Filters inputCols to names present in the DataFrame, keeping their order. Blank names are
	 * dropped silently and unknown names are logged; matching is exact and case-sensitive.
	 */
	private static String[] getExistingColumns(Dataset<Row> df, String[] inputCols, Logger logger) {

		if (inputCols == null || inputCols.length == 0) {
			return new String[0];
		}

		Set<String> dfCols = new HashSet<>(Arrays.asList(df.columns()));
		List<String> validCols = new ArrayList<>();

		for (String col : inputCols) {
			if (col == null || col.trim().isEmpty()) {
				continue;
			}

			if (dfCols.contains(col)) {
				validCols.add(col);
			} else {
				logger.warn("Column not found in runtime DataFrame: " + col + " - skipping");
			}
		}

		return validCols.toArray(new String[0]);
	}

	public void execute(JobContext jobContext) throws Exception {
		logger.info("Executing NodeDataCleansing");

		// apply null related steps
		Dataset<Row> outDf=dataFrame;

		// All later steps use only these names, so configured columns absent at run time are
		// skipped rather than handed to Spark.
		String[] validInputCols = getExistingColumns(outDf, inputCols, logger);

		// With no column to act on, every step is skipped, including row and column removal.
		if (validInputCols.length == 0) {
			logger.warn("No matching columns found — passing original DataFrame unchanged");
			passDataFrameToNextNodesAndExecute(jobContext, outDf);
            return;
		}

		// DROP rows with nulls
		if (removeNullRows) {
			if (validInputCols.length == 0) {
				outDf = outDf.na().drop("any"); // drop if ANY column is null
			} else {
				// drop(String[]) removes a row if any listed column is null; nulls in other
				// columns are ignored.
				outDf = outDf.na().drop(validInputCols); // drop if nulls in specified columns
			}
		}

		// Remove entire columns that contain only null values
		if (removeNullColumns) {
			outDf = removeNullColumnsViaSelect(outDf,validInputCols);
			// From here the fills and transformations act only on the selected columns that remain.
			Set<String> remainingCols = new HashSet<>(Arrays.asList(outDf.columns()));
			// Columns dropped above are removed from the list so the fills and edits below name
			// only columns that still exist.
			validInputCols = Arrays.stream(validInputCols).filter(remainingCols::contains).toArray(String[]::new);
		}

		// Replace null with empty string in specified columns
		if (replaceWithBlanks) {
			// A string fill changes only string-typed columns among those listed; others keep
			// their nulls.
			outDf = outDf.na().fill("", validInputCols);
		}

		// Replace null with zero in specified columns
		if (replaceWithZero) {
			// The long fill reaches only numeric columns in the list, so string columns are not
			// set to "0".
			outDf = outDf.na().fill(0L, validInputCols);
		}

		// cleansing
		outDf = applyStringTransformations(
				outDf,
				validInputCols,
				trimWhitespace,
				removeTabsLineBreaks,
				allWhiteSpace,
				letters,
				lettersExceptions,
				numbers,
				numbersExceptions,
				punctuation,
				punctuationExceptions,
				modifyCase
		);
		passDataFrameToNextNodesAndExecute(jobContext,outDf);
	}

	// Escapes characters that have a special meaning inside a regex character class
	private static String escapeRegexSpecialChars(String input) {
		// Blank or whitespace-only input yields no exceptions at all.
		if (input == null || input.trim().isEmpty()) {
			return "";
		}

		StringBuilder escaped = new StringBuilder();
		for (char c : input.toCharArray()) {
			// Each listed character would otherwise act as class syntax: '-' forms a range, '^'
			// negates, '&&' intersects and ']' closes. E.g. "a-b" becomes a\-b, so a, - and b are
			// excepted rather than the range a to b.
			switch (c) {
				case '.':
				case '^':
				case '$':
				case '*':
				case '+':
				case '?':
				case '(':
				case ')':
				case '[':
				case ']':
				case '{':
				case '}':
				case '\\':
				case '|':
				case '-':
				case ':':
				case '&':
				case '#':
					escaped.append('\\').append(c);
					break;
				default:
					escaped.append(c);
					break;
			}
		}
		return escaped.toString();
	}

	public static Dataset<Row> applyStringTransformations(
			Dataset<Row> df,
			String[] inputCols,
			boolean trimWhitespace,
			boolean normalizeWhitespace,
			boolean removeAllWhitespace,
			boolean removeLetters,
			String lettersExceptions,
			boolean removeNumbers,
			String numbersExceptions,
			boolean removePunctuation,
			String punctuationExceptions,
			String modifyCase) {

		// With no flag set and a case option that is blank or "default", the DataFrame is returned
		// as is.
		if (!trimWhitespace && !normalizeWhitespace && !removeAllWhitespace &&
				!removeLetters && !removeNumbers && !removePunctuation &&
				(modifyCase == null || modifyCase.trim().isEmpty() || modifyCase.trim().equals("default"))) {
			return df;
		}

		List<Column> columns = new ArrayList<>();
		// A set gives quick membership checks while iterating every DataFrame column.
		Set<String> colsToTransform = new HashSet<>(Arrays.asList(inputCols));

		// Pre-build letters pattern
		String lettersPattern = null;
		if (removeLetters) {
			lettersPattern = "\\p{L}"; // Default: all letters from all alphabets using Unicode categories
			if (lettersExceptions != null && !lettersExceptions.trim().isEmpty()) {
				String escapedExceptions = escapeRegexSpecialChars(lettersExceptions);
				// Character-class intersection: any letter except the listed ones, e.g. exceptions
				// "xY" turn "xyzY" into "xY".
				lettersPattern = "[\\p{L}&&[^" + escapedExceptions + "]]";
			}
		}

		// Pre-build numbers pattern
		String numbersPattern = null;
		if (removeNumbers) {
			numbersPattern = "\\p{N}"; // Default: all numbers from all scripts using Unicode categories
			if (numbersExceptions != null && !numbersExceptions.trim().isEmpty()) {
				String escapedExceptions = escapeRegexSpecialChars(numbersExceptions);
				// The same intersection for digits, e.g. exception "7" turns "a17b" into "a7b".
				numbersPattern = "[\\p{N}&&[^" + escapedExceptions + "]]";
			}
		}

		// Pre-build punctuation pattern
		String punctPattern = null;
		if (removePunctuation) {
			if(punctuationExceptions !=null && !punctuationExceptions.trim().isEmpty()) {
				String escapedExceptions = escapeRegexSpecialChars(punctuationExceptions);
				// \p{S} adds symbols such as $ and +, so "$5+" becomes "5"; listed exceptions
				// survive.
				punctPattern = "[\\p{P}\\p{S}&&[^" + escapedExceptions + "]]";
			}else
				punctPattern = "[\\p{P}\\p{S}]"; // Default: punctuation and symbols
		}

		// Normalize case type
		final String normalizedCaseType = (modifyCase != null) ?
				modifyCase.trim().replace(" ", "").toLowerCase() : "";

		StructType schema = df.schema();
		// Iterates the DataFrame's columns rather than inputCols, so the output keeps the original
		// order and untouched columns pass through.
		for (String colName : df.columns()) {
			if (colsToTransform.contains(colName)) {
				DataType dt = schema.apply(colName).dataType();
				// Selected columns that are not strings are kept unchanged, since the regex and
				// case functions target text.
				if (!(dt instanceof StringType)) {
					columns.add(functions.col(colName));
				} else {
					Column transformedCol = functions.col(colName);

					if (trimWhitespace) {
						transformedCol = functions.trim(transformedCol);
					}

					if (normalizeWhitespace) {
						// Tabs, carriage returns and newlines become spaces, runs of spaces collapse, then ends are
						// trimmed: "a\t\tb " gives "a b".
						transformedCol = functions.regexp_replace(transformedCol, "\\t", " ");
						transformedCol = functions.regexp_replace(transformedCol, "\\n", " ");
						transformedCol = functions.regexp_replace(transformedCol, "\\r", " ");
						transformedCol = functions.regexp_replace(transformedCol, " +", " ");
						transformedCol = functions.trim(transformedCol);
					}

					if (removeAllWhitespace) {
						// \s removes spaces, tabs and line breaks anywhere in the value.
						transformedCol = functions.regexp_replace(transformedCol, "\\s", "");
					}

					// Remove letters based on pre-built pattern
					if (removeLetters && lettersPattern != null) {
						transformedCol = functions.regexp_replace(transformedCol, lettersPattern, "");
					}

					// Remove numbers based on pre-built pattern
					if (removeNumbers && numbersPattern != null) {
						transformedCol = functions.regexp_replace(transformedCol, numbersPattern, "");
					}

					// Remove punctuation based on pre-built pattern
					if (removePunctuation && punctPattern != null) {
						transformedCol = functions.regexp_replace(transformedCol, punctPattern, "");
					}

					if (!normalizedCaseType.isEmpty()) {
						switch (normalizedCaseType) {
							case "uppercase":
								transformedCol = functions.upper(transformedCol);
								break;
							case "lowercase":
								transformedCol = functions.lower(transformedCol);
								break;
							case "titlecase":
								transformedCol = functions.initcap(transformedCol);
								break;
							// Unknown case values leave the column as transformed so far.
							default:
								break;
						}
					}
					// The alias restores the original name, which the chained functions would
					// otherwise replace with an expression name.
					columns.add(transformedCol.alias(colName));
				}
			} else {
				columns.add(functions.col(colName));
			}
		}
		// One select applies every column expression in a single projection.
		return df.select(columns.toArray(new Column[0]));
	}

	/**
	 * Precondition: inputCols holds at least one existing column, since the first aggregate is
	 * taken by index; execute returns early on an empty list.
	 */
	public static Dataset<Row> removeNullColumnsViaSelect(Dataset<Row> df,String[] inputCols) {
		String[] columnsToCheck = inputCols;
		Set<String> checkSet = new HashSet<>(Arrays.asList(columnsToCheck));

		// Build aggregation expressions to count non-null values
		List<Column> aggExprs = new ArrayList<>();
		for (String colName : columnsToCheck) {
			// count(col) counts non-null values and is aliased to the column name, so the result
			// row can be read by name.
			aggExprs.add(functions.count(functions.col(colName)).alias(colName));
		}

		// Get count of non-null values for each column
		Row countRow = df.agg(
				aggExprs.get(0),
				aggExprs.subList(1, aggExprs.size()).toArray(new Column[0])
		).first();

		// Find columns with non-zero non-null counts
		Set<String> columnsToKeep = new HashSet<>();
		for (String colName : columnsToCheck) {
			// Counts come back as Long, so the check is a boxed comparison; a column whose count
			// is 0, meaning every value is null, is left out.
			if (!countRow.getAs(colName).equals(0L)) {
				columnsToKeep.add(colName);
			}
		}

		// Build list of columns to select
		List<Column> finalColumns = new ArrayList<>();
		for (String colName : df.columns()) {
			// Keep column if it's not in our check list OR if it has non-null values
			if (!checkSet.contains(colName) || columnsToKeep.contains(colName)) {
				finalColumns.add(functions.col(colName));
			}
		}

		// Single select operation
		return df.select(finalColumns.toArray(new Column[0]));
	}

	// Builds a Python list literal of double-quoted column names.
	private static String toPythonList(String[] cols) {
		// E.g. {a, b} yields ["a", "b"] and an empty array yields [].
		StringBuilder list = new StringBuilder("[");
		for (int i = 0; i < cols.length; i++) {
			if (i > 0) {
				list.append(", ");
			}
			list.append('"').append(cols[i]).append('"');
		}
		return list.append(']').toString();
	}

	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {


		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

		// Generate imports
		CodeGenerationUtil.addCode(sb, "from pyspark.sql.functions import col, regexp_replace, upper, lower, initcap, trim", numTabs);

		// Uses the configured inputCols directly, without the existence check that execute
		// applies.
		if (removeNullRows) {
			// An empty list drops rows with a null in any column.
			if (inputCols.length == 0) {
				CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".na.drop('any')", numTabs);
			} else {
				CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".na.drop(subset=" + toPythonList(inputCols) + ")", numTabs);
			}
		}


		if (replaceWithBlanks) {
			CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".na.fill('', subset=" + toPythonList(inputCols) + ")", numTabs);
		}

		if (replaceWithZero) {
			CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".na.fill(0, subset=" + toPythonList(inputCols) + ")", numTabs);
		}

		// Statements are emitted column by column in the same step order as
		// applyStringTransformations; case changes follow for all columns afterwards.
		for (String colName : inputCols) {


			if (trimWhitespace) {
				CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", trim(col(\"" + colName + "\")))", numTabs);

			}


			if (removeTabsLineBreaks) {
				// Tabs, newlines and carriage returns become a space, runs of spaces collapse,
				// then the value is trimmed.
				CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", regexp_replace(col(\"" + colName + "\"), \"[\\t\\n\\r]+\", \" \"))", numTabs);
				CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", regexp_replace(col(\"" + colName + "\"), \" +\", \" \"))", numTabs);
				CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", trim(col(\"" + colName + "\")))", numTabs);

			}

			if (allWhiteSpace) {
				CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", regexp_replace(col(\"" + colName + "\"), \"\\s+\", \"\"))", numTabs);
			}

			// Remove letters (including exceptions)
			if (letters) {
				String lettersPattern = "\\p{L}"; // Default: all letters from all alphabets using Unicode categories
				// The pattern text is built as in applyStringTransformations and inlined into a
				// double-quoted Python string.
				if (!lettersExceptions.trim().isEmpty()) {
					String escapedExceptions = escapeRegexSpecialChars(lettersExceptions);
					lettersPattern = "[\\p{L}&&[^" + escapedExceptions + "]]";
				}
				CodeGenerationUtil.addCode(sb,
						inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", regexp_replace(col(\"" + colName + "\"), \"" + lettersPattern + "\", \"\"))",
						numTabs
				);
			}

// Remove numbers (including exceptions)
			if (numbers) {
				String numbersPattern = "\\p{N}"; // Default: all numbers from all scripts using Unicode categories
				if (!numbersExceptions.trim().isEmpty()) {
					String escapedExceptions = escapeRegexSpecialChars(numbersExceptions);
					numbersPattern = "[\\p{N}&&[^" + escapedExceptions + "]]";
				}
				CodeGenerationUtil.addCode(sb,
						inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", regexp_replace(col(\"" + colName + "\"), \"" + numbersPattern + "\", \"\"))",
						numTabs
				);
			}

// Remove punctuation (including exceptions)
			if (punctuation) {
				// This initial value is overwritten on both branches, so symbols are removed too,
				// as at run time.
				String punctPattern = "\\p{P}"; // Default: punctuation
				if (!punctuationExceptions.trim().isEmpty()) {
					String escapedExceptions = escapeRegexSpecialChars(punctuationExceptions);
					punctPattern = "[\\p{P}\\p{S}&&[^" + escapedExceptions + "]]";
				} else {
					punctPattern = "[\\p{P}\\p{S}]"; // Default: punctuation and symbols
				}
				CodeGenerationUtil.addCode(sb,
						inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", regexp_replace(col(\"" + colName + "\"), \"" + punctPattern + "\", \"\"))",
						numTabs
				);
			}
		}


		// Case transformations
		if (modifyCase.trim().replace(" ", "").equalsIgnoreCase("uppercase")) {
			for (String colName : inputCols) {
				CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", upper(col(\"" + colName + "\")))", numTabs);
			}
		} else if (modifyCase.trim().replace(" ", "").equalsIgnoreCase("lowercase")) {
			for (String colName : inputCols) {
				CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", lower(col(\"" + colName + "\")))", numTabs);
			}
		} else if (modifyCase.trim().replace(" ", "").equalsIgnoreCase("titlecase")) {
			for (String colName : inputCols) {
				CodeGenerationUtil.addCode(sb, inputDF + " = " + inputDF + ".withColumn(\"" + colName + "\", initcap(col(\"" + colName + "\")))", numTabs);
			}
		}
		
		// The output variable is bound to the input variable as left by the last rebinding.
		CodeGenerationUtil.addCode(sb, outputDF+ " = " + inputDF,numTabs);
	}
}
