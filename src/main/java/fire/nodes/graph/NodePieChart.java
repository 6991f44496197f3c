/*
 * Renders a pie chart from a Spark dataset in one of two modes chosen by execute. The rolling mode
 * runs only when the workflow is streaming and isStreaming is set; otherwise a one-off snapshot is
 * drawn. The snapshot path resolves loop parameters in the title, narrows and sorts the frame, and
 * takes up to a configured number of rows. It then turns xCol into string labels and yCols into
 * nullable Double series, applies optional legend renames, and publishes an OutputPieChart with
 * ChartOptions. The streaming path keeps xValues and yValues in transient fields between batches,
 * shifting old values left and appending the new ones. Both paths pass the frame to the next nodes
 * after publishing.
 */
package fire.nodes.graph;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.ChartOptions;
import fire.output.GraphType;
import fire.output.OutputPieChart;
import fire.schemautil.SchemaUtil;
import fire.util.MaxValuesToDisplay;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodePieChart extends NodeGraph implements Serializable  {

	private static final long serialVersionUID = 1L;

	public String maxValuesToDisplay;

	public String xCol = "";
	public String[] yCols = {"c1","c2"};
	public String[] reNameYColumns = new String[0];
	//This property is used when we want to sort the given output
	public String ySortCol="";
	public boolean isStreaming = false;
	public boolean isSubPlots = false;
	public transient String[] xValues = null;
	public transient double[][] yValues = null;
	public boolean is3D = false;
	public String[] category;
	public String library="google";
	public String legend = "top";
	public String tooltip = "value";
	public boolean datalabels = false;
	public boolean total = false;
	public String fontSize = "14px";
	public String formatter = "value";

	public String chartColors = "";
	public String description = "";
	public String descriptionColor = "";
	public String titleColor = "";
	public Integer markerSize = 12;

	public NodePieChart(int id, String name) {
		super(id, name);
	}

	public NodePieChart() {
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		boolean streamingWorkflow = jobContext.workflow.isStreamingWorkflow();
		boolean streamingGraph = false;
		if (streamingWorkflow && isStreaming) streamingGraph = true;
		if (streamingGraph) {
			streaming(jobContext);
		} else {
			nonStreaming(jobContext);
		}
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
		String newTitle="";
		// Both $loop_name and ${loop_name} forms are handled. All braces are stripped from the
		// whole title first, so "Sales ${loop_region}" becomes "Sales $loop_region" before
		// "$loop_region" is looked up for this node's title parameter.
		if(title.contains("$loop_") || title.contains("${loop_")) {
			// Replace loop parameters in the title with their generated values
			String titleWithoutBraces = title.replaceAll("[{}]", "");
			Pattern pattern = Pattern.compile("\\$loop_\\w+");
			Matcher matcher = pattern.matcher(titleWithoutBraces);
			while (matcher.find()) {
				String extractedWord = matcher.group();
				String value = jobContext.getNodeGeneratedParameterValue(id, "title", extractedWord);
				// The negative lookahead stops $loop_a from matching inside $loop_ab, and
				// quoteReplacement keeps any $ or backslash in the value as literal text.
				titleWithoutBraces = titleWithoutBraces.replaceAll(Pattern.quote(extractedWord) + "(?!\\w)", Matcher.quoteReplacement(value));
			}
			newTitle=titleWithoutBraces;
		}
		else {
			newTitle=title;
		}
		// A blank xlabel falls back to xCol, and this overwrites the field for later runs.
		if(xlabel==null || xlabel.trim().length()==0) {
			xlabel = xCol;
		}
		
		Dataset<Row> newDataFrame;
		  boolean noXCol = xCol == null || xCol.isEmpty();
		  Dataset<Row> selected = noXCol
		      ? dataFrame.select(Arrays.stream(yCols).map(dataFrame::col).toArray(Column[]::new))
		      : dataFrame.select(xCol, yCols);
		  if (ySortCol.trim().isEmpty()) {
		      // Unless ySortCol is set, the rows are ordered by xCol (kept in input order when xCol is
		      // empty). The frame is narrowed to xCol and yCols before the index lookups below.
		      newDataFrame = noXCol ? selected : selected.sort(xCol);
		  } else {
		    newDataFrame = selected.sort(dataFrame.col(ySortCol).desc());
 		  }
		  
		  // Downstream nodes receive this narrowed, sorted frame rather than the original input.
		  dataFrame = newDataFrame;
		int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);  
		Row[] rows = (Row[]) dataFrame.take(numRowsToDisplay);
		
		long count = rows.length;

		// Without xCol, the slice labels are row positions such as "0", "1" and "2".
		String[] x = new String[(int)count];
		for (int i=0; i< x.length; i++) {
			x[i] = ""+i;
		}

		if (xCol != null && xCol.length() > 0) {
			int xindex = SchemaUtil.getColumnIndex(dataFrame, xCol);
			if (xindex < 0) {
				String[] columns = dataFrame.columns();
				throw new Exception("Cound not find the xCol : " + xCol + " in the input Dataframe. " + Arrays.toString(columns));
			}
			for (int i=0; i<rows.length; i++) {
				// Concatenation turns a null xCol cell into the label null.
				x[i] = ""+rows[i].getAs(xindex);
			}
		}

		int[] colIndexes = SchemaUtil.getColumnIndexes(dataFrame, yCols);

		// Boxed Doubles let missing values stay null: "12.5" becomes 12.5, while a null cell or
		// text like "n/a" becomes null.
		Double[][] y = new Double[yCols.length][(int)count];
		for (int i=0; i<colIndexes.length; i++) {
			for (int j=0; j<rows.length; j++) {
				Object value = rows[j].getAs(colIndexes[i]);
				if (value == null) {
					y[i][j] = null;
				} else {
    				try {
						y[i][j] = Double.parseDouble(value.toString());
					} catch (Exception ex) {
						y[i][j] = null;
					}
				}
			}
		}
	
		
		// The node's configured graphType is used here rather than a fixed type.
		GraphType[] graphTypes = {graphType};
		OutputPieChart graph = new OutputPieChart(id, "Output Graph");
		graph.x = x;
		graph.title = newTitle;
		graph.xlabel = xlabel;
		graph.ylabel = ylabel;
		graph.y = y;
		graph.graphTypes = graphTypes;
		graph.isStreaming = isStreaming;
		graph.chartColors = chartColors;
		graph.description = description;
		graph.descriptionColor = descriptionColor;
		graph.titleColor = titleColor;
		graph.markerSize = markerSize;
		graph.is3D=is3D;
		graph.category = category;

		String[] ylabels = yCols;

		//Check reNameYColumns Value is present or not
                ArrayList<String> updatedYLegends = new ArrayList<String>();
                // Renames are applied by position, not by the name before the colon. From each
                // entry, only the text between the first and second colon is kept, so "c1:Revenue"
                // gives Revenue. An entry with no colon throws ArrayIndexOutOfBoundsException.
                if(reNameYColumns.length > 0 ) {
                //Then update ylabels or legend values for each column
                   for(String element : reNameYColumns) {
                      //Split each element with : symbol, ex: c1:column 1
                      String[] splitList = element.split(":");
                     //Get the rename string value and add it into updatedYLegends declared above
                      updatedYLegends.add(splitList[1]);
                   }
                   //Update ylabels values to ylegends values with existing values
                   String[] mergedLabels = updatedYLegends.toArray(ylabels.clone());
                   // When the list is shorter than the array, toArray sets the slot just past the
                   // copied items to null, and this line puts the original name back. For example,
                   // yCols {c1,c2,c3} with one rename give {Revenue,null,c3}, which becomes
                   // {Revenue,c2,c3}. More renames than yCols produce a new, longer array.
                   if (updatedYLegends.size() < ylabels.length) {
                      mergedLabels[updatedYLegends.size()] = ylabels[updatedYLegends.size()];
                   }
                   ylabels = mergedLabels;
                }

		graph.ylabels = ylabels;

		// legend, tooltip, total and datalabels go straight into the options, while fontSize and
		// formatter go into the nested DataLabels.
		ChartOptions chartOptions = new ChartOptions();
		
		chartOptions.legendPosition = legend;
		chartOptions.tooltip = tooltip;
		chartOptions.total = total;
		chartOptions.label = datalabels;

		ChartOptions.DataLabels dl = new ChartOptions.DataLabels();		
		dl.fontSize = fontSize;		
		dl.formatter = formatter;

		chartOptions.datalabels = dl;
		graph.chartOptions = chartOptions;
		graph.library = library;
		jobContext.workflowctx().outGraph(this, graph);

        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}


	/**
	 * Keeps a rolling window over successive batches in the transient xValues and yValues fields,
	 * which survive between calls on the same instance but not serialization.
	 */
	private void streaming(JobContext jobContext) throws Exception {
		// The window holds five times the current batch size, so a batch of 20 rows gives 100
		// slots.
		final int WINDOWS_TO_KEEP = 5;

		long valuesToKeep = 0;
    // In streaming mode xlabel is overwritten with this fixed text on every run.
    xlabel = "Values";

		int numToTake = 500;
		
		int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);  
		Row[] rows = (Row[]) dataFrame.take(numRowsToDisplay);

		long count = rows.length;
		// An empty batch leaves the window unchanged and just forwards the frame.
		if (count == 0) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			return;
		}
		valuesToKeep = count * WINDOWS_TO_KEEP;

		int currentSize = 0;
		if(xValues!=null) {
			currentSize = xValues.length;
		}

		// The buffers are reallocated only when they are too small, which drops earlier values.
		// For example, a first batch of 20 sets up 100 slots, and a later batch of 10 reuses them.
		if(currentSize < valuesToKeep) {
			xValues = new String[(int)valuesToKeep];
			yValues = new double[yCols.length][(int)valuesToKeep];
		}

		String[] x = new String[(int)count];
		for (int i=0; i< x.length; i++) {
			x[i] = ""+i;
		}

		if(xCol != null && xCol.length() > 0) {
			int xindex = SchemaUtil.getColumnIndex(dataFrame, xCol);
			if (xindex < 0) {
				String[] columns = dataFrame.columns();
				throw new Exception("Cound not find the xCol : "+xCol+" in the input Dataframe. "+ Arrays.toString(columns));
			}
			for (int i=0; i<rows.length; i++) {
				x[i] = ""+rows[i].getAs(xindex);
			}
		}

		int[] colIndexes = SchemaUtil.getColumnIndexes(dataFrame, yCols);

		// Unparsable cells become 0 here. A null cell turns into the text null, which fails to
		// parse and so also gives 0.
		double[][] y = new double[yCols.length][(int)count];
		for (int i=0; i<colIndexes.length; i++) {
			for (int j=0; j<rows.length; j++) {
				String str = "" + rows[j].getAs(colIndexes[i]);
				if (str == null) {
					y[i][j] = 0;
				} else {
					try {
						y[i][j] = Double.parseDouble(str);
					} catch(Exception ex) {
						y[i][j] = 0;
					}
				}
			}
		}

		// Shift the kept window left and append the new values at the end
		for (int i=0; i< xValues.length - x.length; i++) {
			xValues[i] = xValues[i+x.length];
		}

		// With 100 slots and a batch of 20, old slots 20 to 99 have moved to 0 to 79, and the new
		// labels fill slots 80 to 99.
		int xIdx=0;
		for (int i=xValues.length - x.length; i<xValues.length; i++) {
			xValues[i] = x[xIdx];
			xIdx++;
		}

		// Every y series is shifted by the same amount so it stays aligned with xValues.
		for (int i=0; i< yCols.length; i++) {
			for (int j=0; j< xValues.length - x.length; j++) {
				yValues[i][j] = yValues[i][j+x.length];
			}
		}

		int startIdx = xValues.length - x.length;
		int endIdx = xValues.length;

		for(int i=0; i< yCols.length; i++) {
			xIdx=0;
			for (int j=startIdx; j< endIdx; j++) {
				yValues[i][j] = y[i][xIdx];
				xIdx++;
			}
		}


	// The primitive window is boxed into Double[][] because OutputPieChart.y takes that type.
	Double[][] yValuesWrapper = new Double[yValues.length][yValues[0].length];
	for(int i=0; i< yValues.length; i++) {
		for(int j=0;j<yValues[i].length;j++){
			yValuesWrapper[i][j] = yValues[i][j];
		}
	}

	GraphType[] graphTypes= {graphType};
	OutputPieChart graph = new OutputPieChart(id, "Output Graph");
	graph.x = xValues;
	// Here the title is used as written, and the labels are the raw yCols without loop
	// substitution or renames.
	graph.title = title;
	graph.xlabel = xlabel;
	graph.y = yValuesWrapper;
	graph.graphTypes = graphTypes;
	graph.isStreaming = isStreaming;
	graph.chartColors = chartColors;
	graph.description = description;
	graph.descriptionColor = descriptionColor;
	graph.titleColor = titleColor;

	String[] ylabels = yCols;
	graph.category=category;
	graph.is3D=is3D;
	graph.ylabels = ylabels;

	ChartOptions chartOptions = new ChartOptions();

	chartOptions.legendPosition = legend;
	chartOptions.tooltip = tooltip;
	chartOptions.total = total;
	chartOptions.label = datalabels;

	ChartOptions.DataLabels dl = new ChartOptions.DataLabels();
	dl.fontSize = fontSize;
	dl.formatter = formatter;

	chartOptions.datalabels = dl;
	graph.chartOptions = chartOptions;
	graph.library = library;
	// The whole window is published on each batch, not just the newest values.
	jobContext.workflowctx().outGraph(this, graph);

	passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

}
