/*
 * Counts rows per value of one column and charts the counts with the node's configured graph type.
 * execute resolves the input DataFrame, groups and counts, sorts by group value, and converts up
 * to the display limit of rows into x labels and a single y series. The count table and the
 * original input both go downstream. The schema methods describe the count table as the group
 * column plus a LONG count, except for edges from the "input" anchor, which keep the input schema.
 */
package fire.nodes.graph;

import fire.context.JobContext;
import fire.output.GraphType;
import fire.output.OutputGraph;
import fire.util.MaxValuesToDisplay;
import fire.workflowengine.Edge;
import fire.workflowengine.EdgeDataFrameTuple;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.RelationalGroupedDataset;
import org.apache.spark.sql.Row;

public class NodeGraphGroupByColumn extends NodeGraph implements Serializable{
    private static final long serialVersionUID = 1L;

    public String maxValuesToDisplay;
    public String groupByColumn = "f1";
	public String chartColors = "";

    public String description = "";
	public String descriptionColor = "";
	public String titleColor = "";


    public NodeGraphGroupByColumn(int id, String name) {
        super(id, name);

    }

    public NodeGraphGroupByColumn() {
        super();
    }


    @Override
    public void execute(JobContext jobContext) throws Exception {

		//----------------------
		//get the actual title either from node or generated parameter
		//----------------------
		String newTitle = "";
		// A title beginning with "$loop_" is resolved as a generated parameter for this node;
		// otherwise the configured title is used.
		if (title.startsWith("$loop_"))
		{
			newTitle = jobContext.getNodeGeneratedParameterValue(id, "title", title);
		}
		else
		{
			newTitle = title;
		}
        

        // The x axis is always labeled with the grouping column's name, overwriting any configured
        // xlabel on the node itself.
        this.xlabel = groupByColumn;
	
		// use this.dataFrame, or else the DataFrame set via an input port
		Dataset<Row> inputDF = this.dataFrame;
		// this.dataFrame takes precedence; otherwise the "input" port is used, then the first
		// non-empty port list in the map's iteration order.
		if (inputDF == null) {
			ArrayList<EdgeDataFrameTuple> inputList = dataFrames.get("input");
			if (inputList == null || inputList.isEmpty()) {
				//Look for any non empty lists of DataFrames, and assume that is the one needed (for dynamicInPorts)
				for (ArrayList<EdgeDataFrameTuple> aList : dataFrames.values()) {
					if (!aList.isEmpty()) {
						inputList = aList;
						break;
					}
				}
			}

			if (inputList != null && !inputList.isEmpty()) inputDF = inputList.get(0).dataFrame;
		}
		if (inputDF == null)
			throw new Exception("No input DataFrame available for NodeGraphGroupByColumn (id=" + id + ")");
		

        RelationalGroupedDataset groupedDF = inputDF.groupBy(groupByColumn);

        // count() adds a "count" column after the group column; coalesce(1) reduces the result to
        // one partition, and orderBy makes the x axis ascend by group value.
        Dataset<Row> grouped = groupedDF.count().coalesce(1).orderBy(groupByColumn);

        int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);
        Row rows[] = (Row[]) grouped.take(numRowsToDisplay);

        long count = rows.length;
        String x[] = new String[(int) count];

        for (int i = 0; i < x.length; i++) {
            x[i] = "" + rows[i].getAs(0);
        }

        // There is only one series, so y has a single row indexed by group position.
        double y[][] = new double[1][(int) count];

        for (int i = 0; i < rows.length; i++) {
            // getLong reads the count column, which Spark produces as a long; rows (a,3),(b,5)
            // give x = {"a","b"} and y = {{3,5}}.
            y[0][i] = rows[i].getLong(1);
        }

        //------------------------------------------ Output ----------------------------------------------//

        GraphType graphTypes [] = {this.graphType};

        OutputGraph graph = new OutputGraph(id, "Output Graph");
        graph.x = x;
        graph.title = newTitle;
        graph.xlabel = this.xlabel;
        graph.y = y;
        graph.graphTypes = graphTypes;

        String ylabels[]= { this.ylabel };
        graph.ylabels = ylabels;
		graph.chartColors = this.chartColors;
        graph.description = this.description ;
		graph.descriptionColor = this.descriptionColor;
		graph.titleColor = this.titleColor;

        jobContext.workflowctx().outGraph(this, graph);
	
		// Downstream receives the count table along the "output" anchor and the original input
		// along the "input" anchor, matching getOutputSchemaForEdgeIdx.
		passDataFrameToNextNodes(jobContext, grouped, inputDF, "output", "input");
        executeNextNodes(jobContext, grouped);
	}


    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

        FireSchema newFireSchema =  inputSchema.getSchemaForColumns( groupByColumn );
        newFireSchema.addColumn("count", fire.workflowengine.FireSchema.Type.LONG, fire.workflowengine.FireSchema.MLType.NUMERIC);

        return newFireSchema;
    }

    /**
     * The method computes the Schema of the output DataFrame of this Node for the specified edgeIdx.
     * Edges leaving from the "input" anchor get the inputSchema unchanged.
     * @param workflow
     * @param inputSchema
     * @param edgeIdx
     * @return
     */
    @Override
    public FireSchema getOutputSchemaForEdgeIdx(Workflow workflow, FireSchema inputSchema, int edgeIdx)
    {
    	ArrayList<Edge> outputEdges = workflow.getEdges( this );
    	// Edges from the "input" anchor keep the input schema; an out-of-range edgeIdx or any
    	// other anchor gets the same count schema as getOutputSchema.
    	if( outputEdges != null && outputEdges.size() > edgeIdx )
    	{
    		Edge edge = outputEdges.get( edgeIdx );
    		String anchor = edge.sourceAnchor;
    		//in this case (of graph), there are two output anchors
    		if( anchor != null && anchor.equalsIgnoreCase("input") )
    			return inputSchema;
    	}

        FireSchema newFireSchema =  inputSchema.getSchemaForColumns( groupByColumn );
        newFireSchema.addColumn("count", fire.workflowengine.FireSchema.Type.LONG, fire.workflowengine.FireSchema.MLType.NUMERIC);

        return newFireSchema;
    }
}
