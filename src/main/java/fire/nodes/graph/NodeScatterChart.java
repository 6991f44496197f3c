/*
 * Turns the node's input rows into a scatter chart. nonStreaming selects the x column and the y
 * columns, orders them, and takes a limited number of rows. It converts each y cell to a double,
 * hands an OutputGraph to the workflow context, and passes the reduced frame on to the next nodes.
 * execute always runs nonStreaming. streaming builds the same chart but keeps xValues and yValues
 * across calls as a sliding buffer, so each call shifts old points out and appends the newest
 * batch.
 */
package fire.nodes.graph;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.GraphType;
import fire.output.OutputGraph;
import fire.schemautil.SchemaUtil;
import fire.util.MaxValuesToDisplay;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeScatterChart extends NodeGraph implements Serializable{

	private static final long serialVersionUID = 1L;

	public String ylabel="";

	public String xlabel="";

	public String xCol="";


	public String ySortCol = "";

	public String[] yCols = {"c1", "c2"};
	/**
	 * Entries take the form column:newName and set the y legends by position.
	 */
	public String[] reNameYColumns = {};

	public boolean isStreaming=false;
	public boolean material = false;
	public boolean dualAxis = false;

	// Number of rows to display.
	public String maxValuesToDisplay;

	// in streaming line chart, before plotting we have to get the old values first and then append it with new values and then plot.
	public transient String[] xValues = null;
	public transient double[][] yValues = null;
	public String chartColors = "";



	public String description="";
	public String descriptionColor="";
	public String titleColor="";


	public NodeScatterChart(int i, String nm) {
		super(i, nm);
	}

	public NodeScatterChart() {
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		boolean streamingWorkflow = jobContext.workflow.isStreamingWorkflow();
		boolean streamingGraph = false;
		if (streamingWorkflow && isStreaming) {
			streamingGraph = true;
		}

		nonStreaming(jobContext);

	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		String temp = "";
		temp = outputDF + " = " + inputDF + "\n";
		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}

	/**
	 * The default x label is written back into the field, so later runs keep it even if xCol
	 * changes.
	 */
	public void nonStreaming(JobContext jobContext) throws Exception {
		if (xlabel == null || xlabel.trim().length() == 0) {
			xlabel = xCol;
		}

		Dataset<Row> newDataFrame;
		// With ySortCol set, rows are ordered by that column descending, otherwise ascending by
		// xCol (or kept in input order when xCol is empty). Only the first numRowsToDisplay rows
		// of that order are plotted.
		boolean noXCol = xCol == null || xCol.isEmpty();
		// With no x column the y columns are selected as Column objects, because the string form
		// of select needs a first column name.
		Dataset<Row> selected = noXCol
				? dataFrame.select(Arrays.stream(yCols).map(dataFrame::col).toArray(Column[]::new))
				: dataFrame.select(xCol, yCols);
		if (ySortCol.trim().isEmpty()) {
			newDataFrame = noXCol ? selected : selected.sort(xCol);
		} else {
			newDataFrame = selected.sort(new Column[]{dataFrame.col(ySortCol).desc()});
		}
		// The node's dataFrame is replaced here, so every later step and the downstream nodes see
		// only the selected, ordered columns.
		dataFrame = newDataFrame;

		int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);

		// take runs a Spark job and brings at most numRowsToDisplay rows to the driver; every
		// array below is sized by the number actually returned.
		Row[] rows = (Row[]) dataFrame.take(numRowsToDisplay);
		long count = rows.length;

		// The default x labels are row positions "0", "1", and so on; they remain when there is no
		// x column.
		String[] x = new String[(int) count];
		for (int i = 0; i < x.length; i++) {
			x[i] = "" + i;
		}

		if (xCol != null && xCol.length() > 0) {
			// When xCol is set it is the first selected column, so the lookup normally gives 0; a
			// negative index means the name did not match the frame.
			int xindex = SchemaUtil.getColumnIndex(dataFrame, xCol);
			if (xindex < 0) {
				String[] columns = dataFrame.columns();
				throw new Exception(
						"Cound not find the xCol : " + xCol + " in the input Dataframe. " + Arrays.toString(columns));
			}
			for (int i = 0; i < rows.length; i++) {
				x[i] = "" + rows[i].getAs(xindex);
			}
		}

		// Creating Y
		// ======================================

		int[] colIndexes = SchemaUtil.getColumnIndexes(dataFrame, yCols);

		// One row per y column and one entry per taken row, so y[i][j] is y column i at taken row
		// j.
		double[][] y = new double[yCols.length][(int) count];
		for (int i = 0; i < colIndexes.length; i++) {
			for (int j = 0; j < rows.length; j++) {
				String str = "" + rows[j].getAs(colIndexes[i]);
				if (str == null) {
					y[i][j] = 0;
				} else {
					// A null cell concatenates to the text "null", which fails to parse like any
					// other non-numeric text, so both become 0; for example 3 gives 3.0 and "abc"
					// gives 0.
					try {
						y[i][j] = Double.parseDouble(str);
					} catch (Exception ex) {
						y[i][j] = 0;
					}
				}
			}
		}

		GraphType[] graphTypes = new GraphType[] { GraphType.SCATTERCHART };
		OutputGraph graph = new OutputGraph(id,"Output Graph");

		graph.x = x;
		graph.title = title;
		graph.xlabel = xlabel;
		graph.ylabel = ylabel;
		graph.y = y;
		graph.graphTypes = graphTypes;
		graph.isStreaming = isStreaming;
		graph.chartColors = chartColors;
		graph.material = material;
		graph.dualAxis = dualAxis;
		
		graph.description = description;
		graph.descriptionColor = descriptionColor;
		graph.titleColor = titleColor;
		
		String[] ylabels = yCols;
		ArrayList<String> updatedYLegends = new ArrayList<String>();

		// each entry is "column:newName"; the new name becomes the legend
		if (reNameYColumns.length > 0) {
			for (String element : reNameYColumns) {
				String[] splitList = element.split(":");
				updatedYLegends.add(splitList[1]);
			}
			String[] renamed = updatedYLegends.toArray(new String[0]);
			// Renames apply by position, not by matching the column name. With yCols {c1, c2, c3}
			// and {"c1:Sales"}, renamed is [Sales], which is shorter, so ylabels becomes [Sales,
			// c2, c3]. The clone leaves the yCols field untouched, and an entry with no colon
			// throws at the split index.
			if (renamed.length >= ylabels.length) {
				ylabels = renamed;
			} else {
				ylabels = yCols.clone();
				System.arraycopy(renamed, 0, ylabels, 0, renamed.length);
			}
		}
		graph.ylabels = ylabels;

		jobContext.workflowctx().outGraph(this,graph);
		
		// The frame passed on is the selected and sorted one, not the node's original input.
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);

	}

	/**
	 * Keeps a rolling window of five batches: valuesToKeep is five times the number of rows taken
	 * this call.
	 */
	private void streaming(JobContext jobContext) throws Exception {

		int WINDOWS_TO_KEEP = 5;
		long valuesToKeep = 0;

		xlabel = "Values";

		int numToTake = 500;
		int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);

		Row[] rows = (Row[]) dataFrame.take(numRowsToDisplay);
		long count = rows.length;
		// An empty batch leaves the buffers as they were and only passes the frame on.
		if (count == 0) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			return;
		}
		// For example, a batch of 100 rows keeps 500 points.
		valuesToKeep = count * WINDOWS_TO_KEEP;

		// create buffer arrays if does not exist already
		int currentSize = 0;
		if (xValues != null) {
			currentSize = xValues.length;
		}

		// Missing or too-small buffers are replaced by fresh arrays, which drops earlier points
		// and starts with null x values and zero y values; a larger buffer is kept at its size.
		if (currentSize < valuesToKeep) {
			xValues = new String[(int) valuesToKeep];
			yValues = new double[yCols.length][(int) valuesToKeep];
		}

		String[] x = new String[(int) count];
		for (int i = 0; i < x.length; i++) {
			x[i] = "" + i;
		}

		if (xCol != null && xCol.length() > 0) {
			int xindex = SchemaUtil.getColumnIndex(dataFrame, xCol);
			if (xindex < 0) {
				String[] columns = dataFrame.columns();
				throw new Exception(
						"Cound not find the xCol : " + xCol + " in the input Dataframe. " + Arrays.toString(columns));
			}
			for (int i = 0; i < rows.length; i++) {
				x[i] = "" + rows[i].getAs(xindex);
			}
		}

		// Creating Y
		// ======================================

		int[] colIndexes = SchemaUtil.getColumnIndexes(dataFrame, yCols);

		double[][] y = new double[yCols.length][(int) count];
		for (int i = 0; i < colIndexes.length; i++) {
			for (int j = 0; j < rows.length; j++) {
				String str = "" + rows[j].getAs(colIndexes[i]);
				if (str == null) {
					y[i][j] = 0;
				} else {
					try {
						y[i][j] = Double.parseDouble(str);
					} catch (Exception ex) {
						y[i][j] = 0;
					}
				}
			}
		}

		// shift the buffered values left and append the new window at the end
		for (int i = 0; i < xValues.length - x.length; i++) {
			// With a buffer of 10 and a batch of 3, entries 3 to 9 move to 0 to 6, and the new
			// batch then fills 7 to 9.
			xValues[i] = xValues[i + x.length];
		}

		int xIdx = 0;
		for (int i = xValues.length - x.length; i < xValues.length; i++) {
			xValues[i] = x[xIdx];
			xIdx++;
		}

		for (int i = 0; i < yCols.length; i++) {
			for (int j = 0; j < xValues.length - x.length; j++) {
				yValues[i][j] = yValues[i][j + x.length];
			}
		}

		int startIdx = xValues.length - x.length;
		int endIdx = xValues.length;
		for (int i = 0; i < yCols.length; i++) {
			xIdx = 0;
			for (int j = startIdx; j < endIdx; j++) {
				yValues[i][j] = y[i][xIdx];
				xIdx++;
			}
		}

		// The chart type comes from the inherited graphType field, not from SCATTERCHART.
		GraphType[] graphTypes = new GraphType[] { this.graphType };
		OutputGraph graph = new OutputGraph(id,"Output Graph");

		graph.x = xValues;
		graph.title = title;
		graph.xlabel = xlabel;
		graph.ylabel = ylabel;
		graph.y = yValues;
		graph.graphTypes = graphTypes;
		graph.isStreaming = isStreaming;
		graph.chartColors = chartColors;
		graph.material = material;
		graph.dualAxis = dualAxis;
		
		graph.description = description;
		graph.descriptionColor = descriptionColor;
		graph.titleColor = titleColor;

		// Legends here are the raw y column names; reNameYColumns is not applied.
		String[] ylabels = yCols;
		graph.ylabels = ylabels;

		jobContext.workflowctx().outGraph(this,graph);
		
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);

	}

}
