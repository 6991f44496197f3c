/*
 * Charts how many rows fall in each calendar month, separately for each of several date columns.
 * Each column in yCols is grouped by month and counted, and the counts are placed into a 12-slot
 * row per column. The result is drawn with the configured graph type, using the column names as
 * series labels, and the input DataFrame is passed on unchanged.
 */
package fire.nodes.graph;

import fire.context.JobContext;
import fire.output.GraphType;
import fire.output.OutputGraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.RelationalGroupedDataset;
import org.apache.spark.sql.Row;

public class NodeGraphMonthDistribution extends NodeGraph implements Serializable{
    private static final long serialVersionUID = 1L;

    public String xCol="";

    public String yCols[];

    public NodeGraphMonthDistribution(int id, String name, String yCols[]) {
        super(id, name);
        this.yCols = yCols;
    }

    public NodeGraphMonthDistribution() {
        super();
    }


    @Override
    public void execute(JobContext jobContext) throws Exception {

        this.xlabel = "Months";

        // One grouped count is made per column; collect() later pulls every group, which is at
        // most 12 months plus a null group.
        Dataset<Row> groupedCount[] = new Dataset[yCols.length];

        for (int i=0; i<yCols.length;i++) {
            RelationalGroupedDataset groupedDF = this.dataFrame.groupBy(org.apache.spark.sql.functions.month(org.apache.spark.sql.functions.col(yCols[i])));
            groupedCount[i] = groupedDF.count();
        }


        List<Row[]> rowList = new ArrayList<>();
        Row rows [];

        for (int i=0; i< groupedCount.length; i++) {
            rows = (Row[]) groupedCount[i].collect();
            rowList.add(rows);
        }

        String x [] = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

        // There is one row per date column and one slot per month; months with no rows stay 0.
        double y [][] = new double[yCols.length][12];

        for (int i=0; i<rowList.size(); i++) {
            for(int j = 0; j< rowList.get(i).length; j++) {
                // null dates have no month
                if (rowList.get(i)[j].isNullAt(0))
                    continue;
                // month() returns 1 to 12, so subtracting one gives the slot: a count of 40 for
                // March (3) lands in y[i][2].
                y [i] [rowList.get(i)[j].getInt(0) -1] = rowList.get(i)[j].getLong(1);
            }

        }

        //------------------------------------------ Output ----------------------------------------------//

        GraphType graphTypes [] = {this.graphType};

        OutputGraph graph = new OutputGraph(id, "Output Graph");
        graph.x = x;
        graph.title = this.title;
        graph.xlabel = this.xlabel;
        graph.y = y;
        graph.graphTypes = graphTypes;

        graph.ylabels = yCols;

        jobContext.workflowctx().outGraph(this, graph);
        
       
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
	}

}
