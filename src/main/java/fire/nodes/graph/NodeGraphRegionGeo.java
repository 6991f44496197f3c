/*
 * Sends up to the display limit of rows from two columns, a region and its value, to a region geo
 * chart, together with the region, display mode and resolution settings; the DataFrame is passed
 * downstream unchanged.
 */
package fire.nodes.graph;

import fire.context.JobContext;
import fire.output.DisplayMode;
import fire.output.OutputRegionGeoGraph;
import fire.output.Resolution;
import fire.schemautil.SchemaUtil;
import fire.util.MaxValuesToDisplay;

import java.io.Serializable;

import org.apache.spark.sql.Row;

public class NodeGraphRegionGeo extends NodeGraph implements Serializable{
    private static final long serialVersionUID = 1L;

    public String maxValuesToDisplay;
    public String col1 = "country";
    public String col2 = "popularity";

    public String region = "world";
    public DisplayMode displayMode = DisplayMode.regions;
    public Resolution resolution = Resolution.countries;

	public String description = "";
	public String descriptionColor = "";
	public String titleColor = "";
	
    public NodeGraphRegionGeo(int id, String name) {
        super(id, name);

    }

    public NodeGraphRegionGeo() {
        super();
    }


    @Override
    public void execute(JobContext jobContext) throws Exception {

        this.xlabel = "Values";

        int numRowsToDisplay = MaxValuesToDisplay.getMaxValuesToDisplay(maxValuesToDisplay);
        // Whole rows are taken, and the two columns are then located within them by index.
        Row rows[] = (Row[]) this.dataFrame.take(numRowsToDisplay);

        long count = rows.length;

        String yCols[] = { col1, col2 };

        int colIndexes[] = SchemaUtil.getColumnIndexes( this.dataFrame,yCols );
        
        //------------------------------------------ Output ----------------------------------------------//

        String data[][] = new String[(int) count][yCols.length];

        for (int i=0; i<rows.length; i++) {
            for (int j=0; j<yCols.length; j++ ) {
                // If a column is not found (negative index), position j is used instead, so the
                // row's first or second column stands in.
                int colIndex = colIndexes[j] >= 0 ? colIndexes[j] : j;
                // Null cells stay null in the data table rather than becoming the text "null".
                String cell = rows[i].isNullAt(colIndex) ? null : rows[i].get(colIndex).toString();
                data[i][j] = cell;
            }
        }

        OutputRegionGeoGraph graph = new OutputRegionGeoGraph(id, "Output Geo Graph");

        graph.title = this.title;

        graph.region = this.region;
        
        graph.displayMode = this.displayMode;

        graph.resolution = this.resolution;

        graph.setColumns(col1, col2);
        
        graph.data = data;

		graph.description = this.description;
		graph.descriptionColor = this.descriptionColor;
		graph.titleColor = this.titleColor;

        jobContext.workflowctx().outRegionGeoGraph(this, graph);

		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
    }

}
