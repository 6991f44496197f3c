/*
 * Computes per-group box-plot statistics with Spark SQL and publishes them as a graph. execute
 * first resolves an input DataFrame and registers it as a temp view. It then runs one grouped
 * aggregate query that returns the max, the min and three approximate percentiles for each group
 * value. Up to the display limit of those rows are copied into an OutputGraph, with one x label
 * and one five-number y row per group. Both the aggregate result and the original input are handed
 * to downstream nodes. The two schema methods describe the aggregate's columns, and
 * getOutputSchemaForEdgeIdx returns the input schema for edges leaving the "input" anchor.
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
import org.apache.spark.sql.Row;

public class NodeBoxPlot extends NodeGraph implements Serializable{
    private static final long serialVersionUID = 1L;

    /**
     * Text setting that MaxValuesToDisplay converts into the number of aggregated rows taken for
     * the chart.
     */
    public String maxValuesToDisplay;
    public String groupByColumn = "f1";
    public String valueColumn = "f2";

    public String description = "";
    public String descriptionColor = "";
    public String titleColor = "";
    public String chartColors = "";


    public NodeBoxPlot(int id, String name) {
        super(id, name);

    }

    public NodeBoxPlot() {
        super();
    }

    /**
     * Wraps a column name in backticks and doubles any embedded backtick, so the name stays a
     * single identifier inside the generated SQL: a`b becomes `a``b`, and a null name becomes
     * `null`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }


    @Override
    public void execute(JobContext jobContext) throws Exception {

        /**
         * Get the input Dataframe to operate on
         * First try to see if this.dataFrame is set (via method calls when previous nodes executed), if not, look if one set via input port
         */
        Dataset<Row> inputDF = this.dataFrame;
        // this.dataFrame takes precedence; the port lists are consulted only when it is null.
        if (inputDF == null) {
            ArrayList<EdgeDataFrameTuple> inputList = dataFrames.get("input");
            // When the "input" port has nothing, the first non-empty list found while iterating
            // all ports is used, so the choice follows the map's iteration order.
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
            throw new Exception("No input DataFrame available for NodeBoxPlot (id=" + id + ")");


        // Naming the view after the node id keeps box-plot nodes with different ids from replacing
        // each other's view in the same session.
        String temptable = "temp_boxplot_" + this.id;
        inputDF.registerTempTable(temptable);
        String sql;

        String groupCol = quoteIdentifier(groupByColumn);
        String valueCol = quoteIdentifier(valueColumn);

        // Result columns come back in this order: group value, max, min, then the 25th, 50th and
        // 75th percentiles. Rows whose group value is null are excluded, so there is one row per
        // non-null group.
        sql = "SELECT " + groupCol + ", max(" + valueCol + ") as " + quoteIdentifier("max_" + valueColumn) + " , min(" + valueCol + ") as " + quoteIdentifier("min_" + valueColumn) + " ,percentile_approx(" + valueCol + ", 0.25) as second_q, percentile_approx(" + valueCol + ", 0.50) as third_q,"+" "+" percentile_approx(" + valueCol + ", 0.75) as fourth_q "+" from " + temptable + " where " + groupCol + " is not null"+ " group by " + groupCol;

        System.out.println(sql);
        Dataset<Row> result = jobContext.session().sql(sql);

        result.show(false);

        int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);

        // Only the first numRowsToDisplay groups reach the chart, and since the query has no ORDER
        // BY, their order is whatever the aggregate produces.
        Row rows[] = (Row[]) result.take(numRowsToDisplay);


        long count = rows.length;
        String x[] = new String[(int) count];

        for (int i = 0; i < x.length; i++) {
            x[i] = "" + rows[i].getAs(0);
        }

        // Each group gets one row of five numbers in query column order, y[i] = {max, min, p25,
        // p50, p75}; for a group holding 1..9 that is {9, 1, about 3, about 5, about 7}.
        double y[][] = new double[(int) count][5];

        for (int i = 0; i < rows.length; i++) {

            String value1 = "" + rows[i].getAs(1);
            String value2 = "" + rows[i].getAs(2);
            String value3 = "" + rows[i].getAs(3);
            String value4 = "" + rows[i].getAs(4);
            String value5 = "" + rows[i].getAs(5);

            // Each cell is rendered to text and reparsed as a double, so any numeric column type
            // works. A null aggregate, such as the max of a group whose values are all null,
            // becomes "null", and parseDouble then throws and ends execute.
            y[i][0] = Double.parseDouble(value1);
            y[i][1] = Double.parseDouble(value2);
            y[i][2] = Double.parseDouble(value3);
            y[i][3] = Double.parseDouble(value4);
            y[i][4] = Double.parseDouble(value5);
        }

        //------------------------------------------ Output ----------------------------------------------//

        GraphType graphTypes [] = {GraphType.BOXPLOT};

        OutputGraph graph = new OutputGraph(id, "Output Graph");
        graph.x = x;
        graph.title = this.title;
        graph.xlabel = this.xlabel;
        graph.y = y;
        graph.graphTypes = graphTypes;
        graph.description = this.description;
        graph.descriptionColor = this.descriptionColor;
        graph.titleColor = this.titleColor;
        graph.chartColors = this.chartColors;


        // OutputGraph holds y labels as an array; this node supplies exactly one, the configured
        // ylabel.
        String ylabels[]= { this.ylabel };
        graph.ylabels = ylabels;
        System.out.println("==== "+graph.toJSON());
        jobContext.workflowctx().outGraph(this, graph);

        // Downstream receives both the aggregated result and the original input, paired with the
        // "output" and "input" anchor names, which matches getOutputSchemaForEdgeIdx returning the
        // input schema for "input" edges.
        passDataFrameToNextNodes(jobContext, result, inputDF, "output", "input");
        executeNextNodes(jobContext, result);
    }

    /**
     * The method computes the Schema of the output DataFrame of this Node.
     *
     * @param workflow
     * @param inputSchema
     * @return
     */
    @Override
    public fire.workflowengine.FireSchema getOutputSchema( Workflow workflow, FireSchema inputSchema ) {

        // The aggregate's schema is the group column's entry copied from the input schema,
        // followed by five DOUBLE columns named as in the SQL aliases.
        FireSchema newFireSchema =  inputSchema.getSchemaForColumns( groupByColumn );

        newFireSchema.addColumn( "max_"+valueColumn, fire.workflowengine.FireSchema.Type.DOUBLE, fire.workflowengine.FireSchema.MLType.NUMERIC);
        newFireSchema.addColumn( "min_"+valueColumn, fire.workflowengine.FireSchema.Type.DOUBLE, fire.workflowengine.FireSchema.MLType.NUMERIC );
        newFireSchema.addColumn( "second_q", fire.workflowengine.FireSchema.Type.DOUBLE, fire.workflowengine.FireSchema.MLType.NUMERIC );
        newFireSchema.addColumn( "third_q", fire.workflowengine.FireSchema.Type.DOUBLE, fire.workflowengine.FireSchema.MLType.NUMERIC);
        newFireSchema.addColumn( "fourth_q", fire.workflowengine.FireSchema.Type.DOUBLE, fire.workflowengine.FireSchema.MLType.NUMERIC);

        return newFireSchema;
    }

    /**
     * The method computes the Schema of the output DataFrame of this Node for the specified edgeIdx.
     * Edges leaving from the "input" anchor get the inputSchema unchanged.
     *
     * @param workflow
     * @param inputSchema
     * @param edgeIdx
     * @return
     */
    @Override
    public FireSchema getOutputSchemaForEdgeIdx(Workflow workflow, FireSchema inputSchema, int edgeIdx) {
        ArrayList<Edge> outputEdges = workflow.getEdges(this);
        // When edgeIdx is out of range, or the edge's source anchor is anything other than "input"
        // (compared case-insensitively), the aggregate schema below is returned.
        if (outputEdges != null && outputEdges.size() > edgeIdx) {
            Edge edge = outputEdges.get(edgeIdx);
            String anchor = edge.sourceAnchor;
            //In this case (of boxplot), there are two output anchors
            if (anchor != null && anchor.equalsIgnoreCase("input")) return inputSchema;
        }

        FireSchema newFireSchema =  inputSchema.getSchemaForColumns( groupByColumn );

        newFireSchema.addColumn( "max_"+valueColumn, fire.workflowengine.FireSchema.Type.DOUBLE, fire.workflowengine.FireSchema.MLType.NUMERIC);
        newFireSchema.addColumn( "min_"+valueColumn, fire.workflowengine.FireSchema.Type.DOUBLE, fire.workflowengine.FireSchema.MLType.NUMERIC );
        newFireSchema.addColumn( "second_q", fire.workflowengine.FireSchema.Type.DOUBLE, fire.workflowengine.FireSchema.MLType.NUMERIC );
        newFireSchema.addColumn( "third_q", fire.workflowengine.FireSchema.Type.DOUBLE, fire.workflowengine.FireSchema.MLType.NUMERIC);
        newFireSchema.addColumn( "fourth_q", fire.workflowengine.FireSchema.Type.DOUBLE, fire.workflowengine.FireSchema.MLType.NUMERIC);

        return newFireSchema;
    }
}
