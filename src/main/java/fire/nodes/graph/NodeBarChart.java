/*
 * Renders a bar chart from the node's input DataFrame and publishes it as an OutputGraph through
 * the workflow context. It optionally narrows and sorts the data, takes a capped number of rows to
 * the driver, turns the x column into string labels and each y column into a row of doubles, then
 * hands the same DataFrame to the next nodes. The streaming variant keeps a rolling buffer of
 * recent batches in the transient xValues/yValues arrays, so the chart shows several windows at
 * once. PySpark generation emits only a pass-through assignment.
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

import org.apache.spark.sql.Row;

/**
 * <p>Bar Chart Node.</p>
 */
public class NodeBarChart extends NodeGraph implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String ylabel = "";
	public String xlabel = "";
	public String maxValuesToDisplay;
	public String xCol = "";
	public boolean xSortCol = true;
	public String ySortCol = "";
	/**
	 * Each name must exist in the input; the order here fixes the order of the y series and their
	 * legends.
	 */
	public String yCols[] = new String[]{"c1","c2"};
	/**
	 * Entries are "column:legend"; legends are applied by position in yCols, not by the column
	 * part before the colon.
	 */
	public String[] reNameYColumns = new String[0];
	public boolean isStreaming = false;
	public boolean isSubPlots = false;
	/**
	 * Rolling buffers used only by streaming; transient, so they start null after deserialization
	 * and are rebuilt on the first batch.
	 */
	public transient String[] xValues = null;
	public transient double[][] yValues = null;
	public String chartColors = "";
	public boolean stacked = false;
	public boolean colorRange = false;
	public boolean material = false;
	public boolean dualAxis = false;
	public String description = "";
	public String descriptionColor = "";
	public String titleColor = "";
	
	public NodeBarChart(int i, String nm) {
		super(i, nm);
	}

	public NodeBarChart() {
		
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
		
		// if the title is like $loop_01 etc, then the title is substituted with runtime value
		String newTitle = "";
		// Only a title that starts with the token is resolved, and then the whole title becomes
		// the runtime value.
		if (title.startsWith("$loop_") || title.startsWith("${loop_")) {
			newTitle = jobContext.getNodeGeneratedParameterValue(id, "title", title);
		} else {
			newTitle = title;
		}

		if (xlabel == null || xlabel.trim().length() == 0)
			xlabel = xCol;
		
		// An ascending x sort applies only when no y sort column is set and xCol is non-empty; a y
		// sort column wins and sorts descending. Both paths narrow the frame to x plus yCols,
		// which is also what later index lookups and downstream nodes see.
		if(xSortCol && ySortCol.trim().isEmpty() && xCol != null && !xCol.trim().isEmpty()) {
			dataFrame = dataFrame.select(xCol, yCols).sort(xCol);
		}
		else if(!ySortCol.trim().isEmpty()) {
			dataFrame = dataFrame.select(xCol, yCols).sort(dataFrame.col(ySortCol).desc());
		}

        // Caps how many rows are pulled to the driver for plotting.
        int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);
		Row[] rows = (Row[]) dataFrame.take(numRowsToDisplay);
		long count = rows.length;

		// Default labels are row positions "0", "1", ..., used when no xCol is given.
		String x[] = new String[(int) count];
		for(int i = 0; i < x.length; i++) {
			x[i] = "" + i;
		}
		if (xCol != null && xCol.length() > 0) {
			int xindex = SchemaUtil.getColumnIndex(dataFrame, xCol);
			if (xindex < 0) {
				String cols[] = dataFrame.columns();
				throw new Exception("Could not find the xCol : " + xCol + " in the input Dataframe. " + Arrays.toString(cols));
			}
			for(int i = 0; i < rows.length; i++) {
				x[i] = "" + rows[i].getAs(xindex);
			}
		}
		
        int[] colIndexes = SchemaUtil.getColumnIndexes(dataFrame, yCols);
		// y is indexed [series][row]. A value that does not parse as a double is plotted as 0, so
		// "abc" becomes 0 and "3" becomes 3.0.
		double y[][] = new double[yCols.length][(int) count];
		for(int i = 0; i < colIndexes.length; i++) {
			for(int j = 0; j < rows.length; j++) {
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
		
		GraphType graphTypes[] = new GraphType[] {graphType};
		OutputGraph graph = new OutputGraph(id,"Output Graph");
		graph.x = x;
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
		String ylabels[] = yCols;
		
		// renamed legends are given as "column:legend"
		ArrayList<String> updatedYLegends = new ArrayList<>();
		// An entry without a colon splits into one element, so reading index 1 throws.
		if(reNameYColumns.length > 0) {
			for(String element: reNameYColumns) {
				String splitList[] = element.split(":");
				updatedYLegends.add(splitList[1]);
			}
			// Example: yCols {"c1","c2"}, reNameYColumns {"c1:Sales"}. toArray copies "Sales" into
			// the clone and sets the slot after it to null, giving ["Sales", null]. The next step
			// restores "c2" there, so the legends are ["Sales","c2"].
			ylabels = updatedYLegends.toArray(yCols.clone());
			if (updatedYLegends.size() < yCols.length) {
				ylabels[updatedYLegends.size()] = yCols[updatedYLegends.size()];
			}
		}
		graph.ylabels = ylabels;
		
		jobContext.workflowctx().outGraph(this, graph);

		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		
	}

	/**
	 * Keeps the last WINDOWS_TO_KEEP batches. A 100-row batch sizes both buffers to 500 slots.
	 * When the existing buffer is smaller, it is reallocated and its history is dropped; it never
	 * shrinks.
	 */
	private void streaming(JobContext jobContext) throws Exception {
		int WINDOWS_TO_KEEP = 5; //Keep last five windows
		long valuesToKeep = 0;
		xlabel = "Values";
		int numToTake = 500;
		int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);
		Row[] rows = (Row[]) dataFrame.take(numRowsToDisplay); 
		long count = rows.length;

		// An empty batch publishes no graph but still feeds the next nodes.
		if (count == 0) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			return;
		}

		valuesToKeep = count * WINDOWS_TO_KEEP;
		int currentSize = 0;
		if (xValues != null) 
			currentSize = xValues.length;
		
		if (currentSize < valuesToKeep) {
			xValues = new String[(int) valuesToKeep];
			yValues = new double[yCols.length][(int) valuesToKeep];
		}

		String x[] = new String[(int) count];
		for(int i = 0; i < x.length; i++) {
			x[i] = "" + i;
		}
		if (xCol != null && xCol.length() > 0) {
			int xindex = SchemaUtil.getColumnIndex(dataFrame, xCol);
			if (xindex < 0) {
				String cols[] = dataFrame.columns();
				throw new Exception("Could not find the xCol : " + xCol + " in the input Dataframe. " + Arrays.toString(cols));
			}
			for(int i = 0; i < rows.length; i++) {
				x[i] = "" + rows[i].getAs(xindex);
			}
		}
		
        int[] colIndexes = SchemaUtil.getColumnIndexes(dataFrame, yCols);
		double y[][] = new double[yCols.length][(int) count];
		for(int i = 0; i < colIndexes.length; i++) {
			for(int j = 0; j < rows.length; j++) {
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
		
		//Add x to xValues. Move the old xValues
		for(int i = 0; i < xValues.length - x.length; i++) {
			xValues[i] = xValues[i+x.length];
		}
		int xIdx = 0;
		for(int i = (xValues.length - x.length); i < xValues.length; i++) {
			xValues[i] = x[xIdx];
			xIdx++;
		}

		//Add y values to yValues
		for(int i = 0; i < yCols.length; i++) {
			for(int j = 0; j < xValues.length - x.length; j++) {
				yValues[i][j] = yValues[i][j+x.length];
			}
		}

		// The new batch fills the tail: with a 500-slot buffer and 100 new rows, slots 400 to 499.
		int startIdx = xValues.length - x.length;
		int endIdx = xValues.length;
		for(int i = 0; i < yCols.length; i++) {
			xIdx = 0;
			for(int j = startIdx; j < endIdx; j++) {
				yValues[i][j] = y[i][xIdx];
				xIdx++;
			}
		}

		GraphType graphTypes[] = new GraphType[] {graphType};
		OutputGraph graph = new OutputGraph(id, "Output Graph");
		graph.x = xValues;
		graph.title = title;
		graph.xlabel = xlabel;
		graph.ylabel = ylabel;
		graph.y = yValues;
		graph.graphTypes = graphTypes;
		graph.isStreaming = isStreaming;
		graph.chartColors = chartColors;
		graph.stacked = stacked;
		graph.colorRange = colorRange;
		graph.material = material;
		graph.dualAxis = dualAxis;
		graph.description = description;
		graph.descriptionColor = descriptionColor;
		String ylabels[] = yCols;
		graph.ylabels = ylabels;

		jobContext.workflowctx().outGraph(this, graph);
		/**** Pass the dataframe to the next node *****/
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);

	}
}
