/*
 * Builds a scatter chart with one set of points per cluster. The cluster column is cast to text
 * and its distinct values are collected. For each value the input frame is filtered, and its x and
 * y cells come to the driver as pairs of doubles forming one Cluster. The clusters and display
 * settings go into an OutputScatterClusterChart for the workflow context, and the unchanged input
 * frame goes to the next nodes. execute always runs nonStreaming.
 */
package fire.nodes.graph;

import fire.context.JobContext;
import fire.output.Cluster;
import fire.output.GraphType;
import fire.output.OutputScatterClusterChart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeScatterClusterChart extends NodeGraph implements Serializable{
    private static final long serialVersionUID = 1L;
    public String xlabel="";
    public String ylabel="";
    public String xCol = "";
    public String yCol = "";
    public String clusterColumn = "";
    public String title = "";
    public String titleColor="";

    public String description="";
    public String descriptionColor="";
    public boolean centroid = false;

    public boolean isStreaming=false;

    public String chartColors="";

    public NodeScatterClusterChart(int i, String nm) {
        super(i, nm);
    }

    public NodeScatterClusterChart() {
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

    /**
     * Axis labels default to the column names and are written back into the fields.
     */
    public void nonStreaming(JobContext jobContext) throws Exception {
        if(xlabel == null || xlabel.trim().length() == 0) {
            xlabel = xCol;
        }
        if(ylabel == null || ylabel.trim().length() == 0) {
            ylabel = yCol;
        }

        GraphType[] graphTypes = new GraphType[] { GraphType.SCATTERCLUSTERCHART };


        Dataset<Row> sortedDataFrame = dataFrame.sort(functions.col(clusterColumn));
        Dataset<Row> convertedDataFrame = sortedDataFrame.withColumn(clusterColumn, functions.col(clusterColumn).cast("string"));

        // The sorted, cast frame serves only to list the cluster names, and the distinct step runs
        // a Spark job.
        List<String> clusterNames = convertedDataFrame.select(functions.col(clusterColumn)).distinct().as(Encoders.STRING()).collectAsList();
        Cluster[] clusters = new Cluster[clusterNames.size()];

        // one cluster of (x, y) points per distinct value of the cluster column
        int index = 0;
        for(String clusterName : clusterNames ) {
            // Each cluster runs its own filter and collect against the original frame, so k
            // distinct values mean k more Spark jobs, and every row reaches the driver.
            Dataset<Row> clusterData = dataFrame.filter(functions.col(clusterColumn).equalTo(clusterName));

            List<double[]> dataPoints = new ArrayList<>();

            clusterData.collectAsList().forEach(row -> {
                // The casts require the x and y columns to hold double values; another numeric
                // type throws ClassCastException, and a null cell throws when unboxed.
                double x = (Double) row.getAs(xCol);
                double y = (Double) row.getAs(yCol);
                dataPoints.add(new double[]{x, y});
            });
            clusters[index++] = new Cluster(clusterName, dataPoints);
        }

        OutputScatterClusterChart graph = new OutputScatterClusterChart(id, "Output Scatter Cluster Chart");

        graph.graphTypes = graphTypes;
        graph.xlabel = xlabel;
        graph.ylabel = ylabel;
        graph.title = title;
        graph.titleColor = titleColor;
        graph.description = description;
        graph.descriptionColor = descriptionColor;

        graph.clusters = clusters;
        graph.centroid = centroid;
        graph.chartColors = chartColors;

        jobContext.workflowctx().outGraph(this,graph);

        // The original frame is passed on, not the sorted or cast one.
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

}
