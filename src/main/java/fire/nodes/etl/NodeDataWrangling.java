/*
 * Applies a small rule language to a Spark frame. The rules string is split on semicolons, and
 * each trimmed rule is sent by its leading keyword to rename a column, drop a column, filter rows
 * by value length, or add a substring column. Rules run in order, each on the frame left by the
 * one before. A malformed or unknown rule leaves the frame unchanged. getOutputSchema adds the
 * substring column when any rule starts with substring, naming it the same way columnSubString
 * does.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeDataWrangling extends Node implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Semicolon-separated rules, e.g. "rename column:a to b;drop column:c"; execute calls trim on
	 * it, so it must be non-null when the node runs.
	 */
	public String rules;
	/**
	 * Name of the column that substring rules write; null or blank means "substring_column".
	 */
	public String newOutputCol;

	public NodeDataWrangling() {
	}

	public NodeDataWrangling(int nodeId, String name, String rules) {
		super(nodeId, name);
		this.rules = rules;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// A trailing semicolon yields an empty rule, which processLine passes through unchanged.
		String ruleArray[] = rules.trim().split(";");
		String line = null;
		Dataset<Row> df = dataFrame;
		for (String tempLine : ruleArray) {
			line = tempLine.trim();
			df = processLine(df, line, jobContext);
		}
		passDataFrameToNextNodesAndExecute(jobContext, df);
	}

	/**
	 * Dispatch is by prefix only, so the called method checks the token count; any line matching
	 * no keyword returns df as is.
	 */
	private Dataset<Row> processLine(Dataset<Row> df, String line, JobContext jobContext) {

		// rename column:<col> to <newCol>
		if (line.startsWith("rename")) {
			return rename(df, line);
		}
		// drop column:<col>
		else if (line.startsWith("drop")) {
			return dropColumn(df, line);
		}
		// delete column:<col> <operator> <length>
		// keeps the rows whose value length satisfies the criteria
		else if (line.startsWith("delete")) {
			return deleteRows(df, line, jobContext);
		}
		// substring column:<col> <startPos> <len>
		else if (line.startsWith("substring")) {
			return columnSubString(df, line, jobContext);
		}

		return df;
	}

	private Dataset<Row> rename(Dataset<Row> df, String line) {
		// rename column:<colActual> to <newColName>
		// e.g rename column:decimal3 to decimalColumn3
		if (!line.contains(" to ")) {
			return df;
		}

		// Tokens are split on single spaces, so extra spaces change the count and skip the rule.
		// Example: "rename column:decimal3 to decimalColumn3" gives four tokens and renames
		// decimal3 to decimalColumn3.
		String tokens[] = line.trim().split(" ");
		if (tokens.length != 4) {
			return df;
		}
		String origCol = tokens[1]; // column:decimal3
		String temp[] = origCol.split(":");
		if (temp.length != 2) {
			return df;
		}
		String origcol = temp[1]; // decimal3
		String finalCol = tokens[3]; // decimalColumn3

		return df.withColumnRenamed(origcol, finalCol);
	}

	private Dataset<Row> dropColumn(Dataset<Row> df, String line) {
		String tokens[] = line.trim().split(" ");
		if (tokens.length != 2) {
			return df;
		}
		String col = tokens[1]; // column:tempreture

		String temp[] = col.split(":");
		if (temp.length != 2) {
			return df;
		}

		String colToDrop = temp[1]; // tempreture

		return df.drop(colToDrop);
	}

	/**
	 * Keeps the rows whose value length meets the condition: "delete column:tempreture < 10" keeps
	 * values shorter than 10 characters. A null value has a null length, and the filter keeps no
	 * such row under any operator.
	 */
	private Dataset<Row> deleteRows(Dataset<Row> df, String line, JobContext jobContext) {

		// delete column:tempreture < 10
		String tokens[] = line.trim().split(" ");

		if (tokens.length != 4) {
			return df;
		}

		String criteria = tokens[2]; // <
		String value = tokens[3]; // 10

		String temp[] = tokens[1].split(":");
		if (temp.length != 2) {
			return df;
		}
		String inCol = temp[1]; // tempreture

		String tempTable = "inputtable_" + id;
		df.registerTempTable(tempTable);

		// select rows where length(tempreture) < 10
		Column lengthCol = functions.length(df.col(inCol));
		Column valueCol = functions.lit(value);
		Column condition;
		switch (criteria) {
		case "<":
			condition = lengthCol.lt(valueCol);
			break;
		case "<=":
			condition = lengthCol.leq(valueCol);
			break;
		case ">":
			condition = lengthCol.gt(valueCol);
			break;
		case ">=":
			condition = lengthCol.geq(valueCol);
			break;
		case "=":
		case "==":
			condition = lengthCol.equalTo(valueCol);
			break;
		case "!=":
		case "<>":
			condition = lengthCol.notEqual(valueCol);
			break;
		case "<=>":
			condition = lengthCol.eqNullSafe(valueCol);
			break;
		// An unknown operator leaves every row in place.
		default:
			return df;
		}

		return df.where(condition);

	}

	private Dataset<Row> columnSubString(Dataset<Row> df, String line, JobContext jobContext) {
		String tokens[] = line.trim().split(" ");
		if (tokens.length != 4) {
			return df;
		}

		// Both numbers are parsed before the column token is checked, so a non-numeric value
		// throws NumberFormatException and fails the job instead of skipping the rule.
		Integer startPos = Integer.parseInt(tokens[2]); // 1
		Integer len = Integer.parseInt(tokens[3]); // 9

		String temp[] = tokens[1].split(":");
		if (temp.length != 2) {
			return df;
		}
		String inCol = temp[1]; // Column_12

		// Positions are 1-based in Spark: "substring column:Column_12 1 9" takes the first nine
		// characters.
		Column substring_column = df.col(inCol).substr(startPos, len);

		// The result goes to newOutputCol (the column getOutputSchema adds), or to
		// "substring_column" when none is set, replacing any existing column with that name.
		String outCol = (newOutputCol == null || newOutputCol.trim().isEmpty()) ? "substring_column" : newOutputCol.trim();
		return df.withColumn(outCol, substring_column);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Several substring rules still add only one column, since they all write the same name.
		// The schema passed in is changed in place and returned.
		boolean hasSubstring = false;
		if (rules != null) {
			for (String rule : rules.trim().split(";")) {
				if (rule.trim().startsWith("substring")) {
					hasSubstring = true;
				}
			}
		}
		if (hasSubstring) {
			String outCol = (newOutputCol == null || newOutputCol.trim().isEmpty()) ? "substring_column" : newOutputCol.trim();
			inputSchema.addColumn(outCol, FireSchema.Type.STRING, FireSchema.MLType.TEXT);
		}
		return inputSchema;
	}

}
