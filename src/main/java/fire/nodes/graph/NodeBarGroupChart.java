/*
 * Builds a grouped (or stacked) bar chart by pivoting the input: rows are grouped by the x column,
 * each distinct value of the group column becomes a column, and the y column is summed into the
 * cells. Optionally each row is rescaled to percentages of its own total, and the x categories are
 * sorted. The result is published as an OutputBarGroupChart. The pivoted table, not the original
 * input, is passed on to the next nodes. PySpark generation emits only a pass-through assignment.
 */
package fire.nodes.graph;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.GraphType;
import fire.output.OutputBarGroupChart;
import fire.util.MaxValuesToDisplay;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;

/**
 * <p>Grouped Bar Chart Node.</p>
 */
public class NodeBarGroupChart extends NodeGraph implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ylabel = "";
	public String xlabel = "";
	public String maxValuesToDisplay;
	public String xCol = "";
	public String yCol = "";
	public String description = "";
	public String ySortCol = "";
	/**
	 * "desc" sorts x categories in reverse; any other non-empty value sorts them naturally; empty
	 * keeps Spark's row order.
	 */
	public String xSort="";
	/**
	 * Each distinct value of this column becomes one pivoted column and one bar group.
	 */
	public String groupByCol = "";
	public boolean isStreaming = false;
	public boolean isSubPlots = false;
	public transient String[] xValues = null;
	public transient String[][] yValues = null;
	public String chartColors = "";
	public boolean stacked = true;
	public boolean colorRange = false;
	public boolean material = false;
	public boolean dualAxis = false;

	/**
	 * When set, each x row's group values are replaced by their share of that row's total.
	 */
	public boolean percent = false;
	public String descriptionColor = "";
	public String titleColor = "";


	public NodeBarGroupChart(int i, String nm) {
		super(i, nm);
	}

	public NodeBarGroupChart() {

	}


	@Override
	public void execute(JobContext jobContext) throws Exception {
		boolean streamingWorkflow = jobContext.workflow.isStreamingWorkflow();
		boolean streamingGraph = false;
		if (streamingWorkflow && isStreaming) streamingGraph = true;
		nonStreaming(jobContext);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb,Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		String temp = outputDF + " = " + inputDF + "\n";
		CodeGenerationUtil.addCode(sb, temp, numTabs);

	}


	public void nonStreaming(JobContext jobContext) throws Exception {

		// if the title contains $loop_01 etc, those parts are substituted with runtime values
		String newTitle = "";
		// Every token anywhere in the title is replaced, not only a leading one. Braces are
		// stripped from the whole title first. Example: "Run ${loop_01} stats" becomes "Run
		// $loop_01 stats" before lookup. The (?!\w) lookahead stops replacing "$loop_1" from
		// altering "$loop_10".
		if (title.contains("$loop_") || title.contains("${loop_")) {
			String title1 = title.replaceAll("[{}]", ""); // Strip both '{' and '}'
			Pattern pattern = Pattern.compile("\\$loop_\\w+");
			Matcher matcher = pattern.matcher(title1);
			while (matcher.find()) {
				String extractedWord = matcher.group();
				String value = jobContext.getNodeGeneratedParameterValue(id, "title", extractedWord);
				title1 = title1.replaceAll(Pattern.quote(extractedWord) + "(?!\\w)", Matcher.quoteReplacement(value));
			}
			newTitle = title1;
		} else {
			newTitle = title;
		}

		if (xlabel == null || xlabel.trim().length() == 0)
			xlabel = xCol;

		// Group by xCol and pivot on groupByCol
        Dataset<Row> transformedData = dataFrame.groupBy(xCol).pivot(groupByCol).agg(functions.sum(yCol)).na().fill(0L);
        if(this.percent) {
			Dataset<Row> newDf = transformedData;
			String[] newCols = newDf.columns();
			List<Row> rows = newDf.collectAsList();
			List<Row> updatedRows = new ArrayList<>();

			// Summing an integral column yields Long values and a fractional one yields Double, so
			// both are widened before use. Example: cells 1 and 3 sum to 4 and become 25.0 and
			// 75.0, rounded to two decimals. A row totaling 0 gives NaN, which Math.round turns
			// into 0.0.
			for (int i = 0; i < rows.size(); i++) {
				Row row = rows.get(i);
				double sum = 0.0;

				for (int j = 0; j < newCols.length; j++) {
					if (!newCols[j].equals(xCol)) {
						// CAST: Handle long to double
						if (row.get(j) instanceof Long) {
							sum += (double) (long) row.get(j);
						} else {
							sum += (double) row.get(j);
						}
					}
				}

				List<Double> percentages = new ArrayList<>();
				for (int j = 0; j < newCols.length; j++) {
					if (!newCols[j].equals(xCol)) {
						double value;
						// CAST: Handle long to double
						if (row.get(j) instanceof Long) {
							value = (long) row.get(j);
						} else {
							value = (double) row.get(j);
						}
						double percent = (value / sum) * 100;
						double roundedPercentage = Math.round(percent * 100.0) / 100.0;
						percentages.add(roundedPercentage);
					}
				}

				// Rebuilds the row with the x value kept in its position and the percentages
				// filling the other positions in order.
				Object[] updatedValues = new Object[newCols.length];
				int columnIndex = 0;
				for (int j = 0; j < newCols.length; j++) {
					if (newCols[j].equals(xCol)) {
						updatedValues[j] = row.get(j);
					} else {
						updatedValues[j] = percentages.get(columnIndex);
						columnIndex++;
					}
				}
				updatedRows.add(RowFactory.create(updatedValues));
			}

			// The x field keeps its original type; every group field becomes a nullable double to
			// hold percentages.
			StructField[] fields = new StructField[newCols.length];
			for (int i = 0; i < newCols.length; i++) {
				if (newCols[i].equals(xCol)) {
					fields[i] = transformedData.schema().apply(xCol);
				} else {
					fields[i] = DataTypes.createStructField(newCols[i], DataTypes.DoubleType, true);
				}
			}
			StructType updatedSchema = DataTypes.createStructType(fields);

			transformedData = jobContext.sqlctx().createDataFrame(updatedRows, updatedSchema);
		}
		String[] columns = transformedData.columns();
		// Assumes the x column is first in the pivot output, so group names are read from column 1
		// onward.
		String[] group_values = new String[columns.length-1];
		int index = 0;
		for (int i = 1; i < columns.length; i++) {
			if(!columns[i].equals(xCol)) {
				group_values[index] = columns[i];
				index++;
			}
				
		}

		int row_count = (int) transformedData.count();
		int col_count = columns.length-1;
		// y is indexed [row][group], the transpose of NodeBarChart's [series][row]. Each cell is
		// parsed from its string form.
		Double[][] y = new Double[row_count][col_count];
		for (int i = 0; i < row_count; i++) {
			Row row = transformedData.collectAsList().get(i);
			for (int j = 0; j < col_count; j++) {
				Object value = row.get(j + 1);
				y[i][j] = Double.valueOf(value.toString());
			}
		}

		// x labels are collected separately and pair with y rows by position.
		Row[] transformed_rows = (Row[]) transformedData.select(xCol).collect();
		String[] x = new String[transformed_rows.length];
		// The sort type is picked from the first x value: String, Integer, or any other value
		// parsed as a Double. Each map records a value's original row index. The TreeMap's value
		// order then permutes y: x ["b","a","c"] ascending gives order [1,0,2], so y becomes y[1],
		// y[0], y[2].
		if (!xSort.isEmpty() && transformed_rows.length > 0) {
			if (transformed_rows[0].get(0) instanceof String) {

				Map<String, Integer> map_x = new HashMap<String, Integer>();
	
				for (int i = 0; i < transformed_rows.length; i++) {
					Object value = transformed_rows[i].get(0);
					map_x.put((String)value, i);
				}

				Map<String, Integer> sortedTreeMap = new TreeMap<String, Integer>(Comparator.naturalOrder());

				if (xSort.equals("desc")) {
					sortedTreeMap = new TreeMap<String, Integer>(Comparator.reverseOrder());
				}

				sortedTreeMap.putAll(map_x);

				String[] new_x = sortedTreeMap.keySet().toArray(new String[0]);
				Integer[] values_order = sortedTreeMap.values().toArray(new Integer[0]);

				Double[][] temp_y = new Double[row_count][col_count];
				int i = 0;
				for (Integer item : values_order) {
					temp_y[i] = y[item];
					i++;
				}

				x = new_x;
				y = temp_y;
				
			} else if(transformed_rows[0].get(0) instanceof Integer) {

				Map<Integer, Integer> map_x = new HashMap<Integer, Integer>();
	
				for (int i = 0; i < transformed_rows.length; i++) {
					Object value = transformed_rows[i].get(0);
					map_x.put(Integer.parseInt(value.toString()), i);
				}

				Map<Integer, Integer> sortedTreeMap = new TreeMap<Integer, Integer>(Comparator.naturalOrder());

				if (xSort.equals("desc")) {
					sortedTreeMap = new TreeMap<Integer, Integer>(Comparator.reverseOrder());
				}

				sortedTreeMap.putAll(map_x);

				Integer[] new_x = sortedTreeMap.keySet().toArray(new Integer[0]);
				Integer[] values_order = sortedTreeMap.values().toArray(new Integer[0]);

				Double[][] temp_y = new Double[row_count][col_count];
				int i = 0;
				for (Integer item : values_order) {
					temp_y[i] = y[item];
					i++;
				}

				int j = 0;
				for (Integer item : new_x) {
					x[j] = item.toString();
					j++;
				}
				
				y = temp_y;
			} else {

				// Values are re-rendered with Double.toString, so a long x value 5 is labeled
				// "5.0".
				Map<Double, Integer> map_x = new HashMap<Double, Integer>();
	
				for (int i = 0; i < transformed_rows.length; i++) {
					Object value = transformed_rows[i].get(0);
					map_x.put(Double.parseDouble(value.toString()), i);
				}

				Map<Double, Integer> sortedTreeMap = new TreeMap<Double, Integer>(Comparator.naturalOrder());

				if (xSort.equals("desc")) {
					sortedTreeMap = new TreeMap<Double, Integer>(Comparator.reverseOrder());
				}

				sortedTreeMap.putAll(map_x);

				Double[] new_x = sortedTreeMap.keySet().toArray(new Double[0]);
				Integer[] values_order = sortedTreeMap.values().toArray(new Integer[0]);

				Double[][] temp_y = new Double[row_count][col_count];
				int i = 0;
				for (Integer item : values_order) {
					temp_y[i] = y[item];
					i++;
				}

				int j = 0;
				for (Double item : new_x) {
					x[j] = item.toString();
					j++;
				}

				y = temp_y;

			}
		} else {
			// String.valueOf renders a null x value as "null".
			for(int i = 0; i < transformed_rows.length; i++) {
				Object value = transformed_rows[i].get(0);
				if (value instanceof String) {
					x[i] = (String) value;
				} else {
					x[i] = String.valueOf(value);
				}
			}
		}

		int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);
		Row[] rows = (Row[]) dataFrame.take(numRowsToDisplay);
		long count = rows.length;

		// The chart type is fixed here rather than taken from the node's graphType.
		GraphType graphTypes[] = new GraphType[] {GraphType.VERTICALBARGROUP};
		OutputBarGroupChart graph = new OutputBarGroupChart(id, "Output Bar Group Chart");
		graph.x = x;
		graph.group = group_values;
		graph.groupCol = groupByCol;
		graph.title = newTitle;
		graph.xlabel = xlabel;
		graph.ylabel = ylabel;
		graph.y = y;
		graph.graphTypes = graphTypes;
		graph.isStreaming = isStreaming;
		graph.chartColors = chartColors;
		graph.stacked = stacked;
		graph.colorRange = colorRange;
		graph.material = material;
		graph.dualAxis = dualAxis;
		graph.description = description;
		graph.descriptionColor = descriptionColor;
		graph.titleColor = titleColor;
		String ylabels[] = {yCol};
		graph.ylabels = ylabels;
		graph.percent = this.percent;
		String xlabels[] = {xCol};
		graph.xlables = xlabels;
		jobContext.workflowctx().outGraph(this, graph);
		// Downstream nodes receive the pivoted, and possibly percentage, table instead of the
		// original input.
		passDataFrameToNextNodesAndExecute(jobContext, transformedData);

	}
}
