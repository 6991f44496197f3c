/*
 * Renders a hierarchy chart from a Spark dataset. execute always hands off to nonStreaming, which
 * narrows the frame to xCol and yCols, orders it, and takes up to a configured number of rows. It
 * turns those rows into numeric x positions and string y series, then publishes them as an
 * OutputHierarchyGraph through the workflow context. The narrowed, sorted frame is what is then
 * passed to the next nodes.
 */
package fire.nodes.graph;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.GraphType;
import fire.output.OutputHierarchyGraph;
import fire.schemautil.SchemaUtil;
import fire.util.MaxValuesToDisplay;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeHierarchyChart extends NodeGraph implements Serializable  {

	private static final long serialVersionUID = 1L;

	public String ylabel="";
	public String xlabel="";
	public String maxValuesToDisplay;

	public String xCol = "";
	public String ySortCol=""; // used for sorting the data based on this column in descending order
	public String[] yCols = {"c1","c2"};
	public boolean isStreaming=false;
	public boolean isSubPlots = false;

	public transient String[] xValues = null;
	public transient String[][] yValues = null;

	public String chartColors = "";
	public boolean stacked=false;
	public boolean colorRange=false;
	public boolean material=false;
	public boolean dualAxis=false;

	public String description="";
	public String descriptionColor="";
	public String titleColor="";

	public NodeHierarchyChart(int id, String name) {
		super(id, name);
	}

	public NodeHierarchyChart() {
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		boolean streamingWorkflow = jobContext.workflow.isStreamingWorkflow();
		boolean streamingGraph = false;
		if (streamingWorkflow && isStreaming) streamingGraph = true;
		nonStreaming(jobContext);
	}
	
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		// Pass the input dataframe through unchanged
		String temp = outputDF + " = "+inputDF+"\n";
		CodeGenerationUtil.addCode(sb, temp, numTabs);
	}
	
	public void nonStreaming(JobContext jobContext) throws Exception {
		// A blank xlabel falls back to xCol, and the field itself is overwritten, so the fallback
		// stays for later runs.
		if(xlabel==null || xlabel.trim().length()==0) {
			xlabel = xCol;
		}
		Dataset<Row> newDataFrame;
		  // With no ySortCol the rows are ordered by xCol ascending (or kept in input order when
		  // xCol is empty); otherwise they are ordered by
		  // ySortCol descending. Only xCol and yCols are kept, so the index lookups below work on
		  // this narrowed frame.
		  boolean noXCol = xCol == null || xCol.isEmpty();
		  Dataset<Row> selected = noXCol
		      ? dataFrame.select(Arrays.stream(yCols).map(dataFrame::col).toArray(Column[]::new))
		      : dataFrame.select(xCol, yCols);
		  if (ySortCol.trim().isEmpty()) {
		      newDataFrame = noXCol ? selected : selected.sort(xCol);
		  } else {
		    // ySortCol is resolved against the frame as it was before narrowing.
		    newDataFrame = selected.sort(dataFrame.col(ySortCol).desc());
 		  }
		  
		  // Replacing the field means downstream nodes receive only xCol and yCols, in sorted
		  // order.
		  dataFrame = newDataFrame;
		  
		// The number of rows comes from the maxValuesToDisplay setting, and rows may hold fewer if
		// the frame is smaller.
		int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);  
		Row[] rows = (Row[]) dataFrame.take(numRowsToDisplay);

		long count = rows.length;

		// Without xCol, x is just the row position, so three rows give 0.0, 1.0 and 2.0.
		Double[] x = new Double[(int)count];
		for (int i = 0; i < x.length; i++) {
			x[i] = (double) i;
		}

		if (xCol != null && xCol.length() > 0) {
			int xindex = SchemaUtil.getColumnIndex(dataFrame, xCol);
			if (xindex < 0) {
				String[] columns = dataFrame.columns();
				throw new Exception("Could not find the xCol : " + xCol + " in the input Dataframe. " + Arrays.toString(columns));
			}
			for (int i = 0; i < rows.length; i++) {
				// Each xCol cell is parsed from its text, so a null cell or a non-numeric string
				// such as "abc" makes the whole node fail.
				x[i] = Double.valueOf(rows[i].getAs(xindex).toString());
			}
		}

		// Indexes refer to the narrowed frame, so when xCol is present the first y column is at
		// index 1.
		int[] colIndexes = SchemaUtil.getColumnIndexes(dataFrame, yCols);

		String[][] y = new String[yCols.length][(int) count];
		for (int i = 0; i < colIndexes.length; i++) {
			for (int j = 0; j < rows.length; j++) {
			        // String concatenation keeps each cell's text as it is and turns a null cell
			        // into the text null.
			        String str = "" + "" + rows[j].getAs(colIndexes[i]);
				if (str == null) {
					y[i][j] = "0";
				} else {
					try {
						 y[i][j] = str;
					} catch (Exception ex) {
						y[i][j] = "0";
					}
				}
			}
		}

		GraphType[] graphTypes = {GraphType.HIERARCHYCHART};
		OutputHierarchyGraph graph = new OutputHierarchyGraph(id, "Output Hierarchy Graph");
		graph.x = x;
		graph.title = title;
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

		// Legends are the raw y column names, one for each series and in the same order as y.
		String[] ylabels = yCols;

		graph.ylabels = ylabels;
		// The graph is published before any downstream node runs.
		jobContext.workflowctx().outGraph(this, graph);
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

}
