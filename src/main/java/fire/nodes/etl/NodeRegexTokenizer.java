/*
 * Splits a string column into an array-of-strings column with Spark ML's RegexTokenizer and passes
 * the widened DataFrame to the next nodes. gaps chooses whether the pattern marks separators or
 * the tokens themselves. getOutputSchema adds the same output column to the given schema as an
 * ARRAY with a JSON type description.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.RegexTokenizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeRegexTokenizer extends Node implements Serializable
{

	private static final long serialVersionUID = 1L;
	public String inputCol;
	public String outputCol;
	public String pattern;
	public boolean gaps = false;

	public NodeRegexTokenizer()
	{

	}

	public NodeRegexTokenizer(int nodeId, String name)
	{
		super(nodeId, name);
	}

	public NodeRegexTokenizer(int nodeId, String name, String inputCol, String pattern, boolean gaps,
			String outputCol)
	{
		super(nodeId, name);
		this.inputCol = inputCol;
		this.pattern = pattern;
		this.gaps = gaps;
		this.outputCol = outputCol;
	}

	@Override
	public void execute(JobContext jobContext) throws Exception
	{
		RegexTokenizer regexTokenizer = null;
		Dataset<Row> out = null;
		// With gaps true, the pattern matches the separators between tokens, so it must be set.
		if (gaps == true)
		{
			regexTokenizer = new RegexTokenizer().setInputCol(inputCol).setOutputCol(outputCol)
					.setPattern(pattern).setGaps(true);
			out = regexTokenizer.transform(dataFrame);
		} else
		{
			regexTokenizer = new RegexTokenizer().setInputCol(inputCol).setOutputCol(outputCol);
			// With gaps false and a pattern, the pattern matches the tokens themselves. For
			// example, "\w+" on "Hi, there" gives ["hi", "there"], lower-cased by RegexTokenizer's
			// default. With no pattern, RegexTokenizer's defaults apply: gaps stays true and the
			// text is split on whitespace.
			if (pattern != null && !pattern.isEmpty())
				regexTokenizer.setPattern(pattern).setGaps(false);
			out = regexTokenizer.transform(dataFrame);
		}
		// call next node and start its processing.
		passDataFrameToNextNodesAndExecute(jobContext, out);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema)
	{
		// For outputCol "words", the format is
		// {"words":{"type":"array","elementType":"string","containsNull":true}}.
		String format = "{\"" + outputCol + "\":{\"type\":\"array\",\"elementType\":\"string\",\"containsNull\":true}}";

		// Adds the column to the passed-in schema object itself and returns that same object.
		inputSchema.addColumn(outputCol, FireSchema.Type.ARRAY, format, FireSchema.MLType.TEXT);
		return inputSchema;
	}
}
