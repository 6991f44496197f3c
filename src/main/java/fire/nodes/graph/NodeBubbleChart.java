/*
 * Builds bubble-chart data from the node's DataFrame. It picks an optional label column plus x, y
 * and optional color and size columns, narrows the DataFrame to them, takes up to the display
 * limit of rows, and turns each picked column into one series of values. The narrowed DataFrame
 * replaces this.dataFrame and is what downstream nodes receive.
 */
package fire.nodes.graph;

import fire.context.JobContext;
import fire.output.GraphType;
import fire.output.OutputBubbleChart;
import fire.schemautil.SchemaUtil;
import fire.util.MaxValuesToDisplay;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeBubbleChart extends NodeGraph implements Serializable {
	private static final long serialVersionUID = 1L;
	public String maxValuesToDisplay;
	public String bubbles = "";
	public String xCoordinate = "";
	public String yCoordinate = "";
	public String color = "";
	public String size = "";
	public boolean isStreaming = false;
	public String chartColors = "";
	public String description = "";
	public String descriptionColor = "";
	public String titleColor = "";

	public NodeBubbleChart(int id, String name) {
		super(id, name);
	}

	public NodeBubbleChart() {
		super();
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		//----------------------
		//get the actual title either from node or generated parameter
		//----------------------
		String newTitle = "";
		// A title beginning with "$loop_" is looked up as a generated parameter for this node; any
		// other title is used as it is.
		if (title.startsWith("$loop_"))
		{
			newTitle = jobContext.getNodeGeneratedParameterValue(id, "title", title);
		}
		else
		{
			newTitle = title;
		}
		
		// There are always two series, x and y; color adds a third, and size adds a fourth only
		// when color is also set, so a size given without a color is not charted.
		int yColsLength = 2;

		if (color != null && color.trim().length() > 0) {
			yColsLength++;
			if (size != null && size.trim().length() > 0)
				yColsLength++;
		}

		String yCols[] = new String[yColsLength];
		// ylabels is the same array as yCols, so the chart's series labels are the column names
		// filled in below.
		String ylabels[] =yCols; 

		if (this.xlabel == null || this.xlabel.trim().length() == 0)
			this.xlabel = xCoordinate;
		if (this.ylabel == null || this.ylabel.trim().length() == 0)		
			this.ylabel = yCoordinate;
		yCols[0] = xCoordinate;
		yCols[1] = yCoordinate;

		if (yColsLength == 3) {
			yCols[2] = color;
		} else if (yColsLength == 4) {
			yCols[2] = color;
			yCols[3] = size;
		}

		Dataset<Row> newDataFrame = null;
		if (bubbles != null && bubbles.trim().length() > 0) {
			// With a bubbles column, the selection starts with that column and rows are sorted by
			// it; without one, selectExpr treats each entry as a SQL expression.
			newDataFrame = this.dataFrame.select(bubbles, yCols).sort(bubbles);
		} else {
			newDataFrame = this.dataFrame.selectExpr(yCols);
		}
		this.dataFrame = newDataFrame;

		int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);
		Row rows[] = (Row[]) this.dataFrame.take(numRowsToDisplay);
		long count = rows.length;
		String x[] = new String[(int) count];

		// These index labels are placeholders, overwritten by both branches below.
		for (int i = 0; i < x.length; i++) {
			x[i] = "" + i;
		}

		if (bubbles != null && bubbles.length() > 0) {
			int xindex = SchemaUtil.getColumnIndex(this.dataFrame, bubbles);
			if (xindex < 0) {
				String cols[] = this.dataFrame.columns();
				throw new Exception("Could not find the bubbles : " + bubbles + " in the input Dataframe. " + Arrays.toString(cols));
			}

			for (int i = 0; i < rows.length; i++) {
				x[i] = "" + rows[i].getAs(xindex);
			}
		} else {
			for (int i = 0; i < rows.length; i++) {
				x[i] = "";
			}
		}

		int colIndexes[] = SchemaUtil.getColumnIndexes(this.dataFrame, yCols);

		// The array is laid out series-first: y[0] holds x values, y[1] y values, then color and
		// size, each with one entry per taken row.
		Object y[][] = new Object[yCols.length][(int) count];

		for (int i = 0; i < colIndexes.length; i++) {
			for (int j = 0; j < rows.length; j++) {
				String cell = "" + rows[j].getAs(colIndexes[i]);
				try {
					// For non-numeric cells, series 2 (color) keeps the text, so categorical
					// colors work, while x, y and size fall back to 0.
					y[i][j] = Double.parseDouble(cell);
				} catch (Exception ex) {
					// the color column may hold non-numeric values
					if(i == 2)
						y[i][j] = cell;
					else
						y[i][j] = 0;
				}

			}
		}

		GraphType graphTypes[] = { GraphType.BUBBLECHART };

		OutputBubbleChart graph = new OutputBubbleChart(id, "Output Graph");

		graph.x = x;
		graph.title = newTitle;
		graph.xlabel = this.xlabel;
		graph.ylabel = this.ylabel;

		graph.y = y;
		graph.graphTypes = graphTypes;
		graph.isStreaming = this.isStreaming;
		graph.ylabels = ylabels;
		graph.chartColors=this.chartColors;
		graph.description = this.description;
		graph.descriptionColor = this.descriptionColor;
		graph.titleColor = this.titleColor;

		jobContext.workflowctx().outputBubbleChart(this, graph);
		
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);

	}
}
