/*
 * Reads label/value pairs from the first five rows of the input and publishes them as a gauge,
 * together with the configured color bands, scale and tick count; the DataFrame itself is passed
 * on unchanged.
 */
package fire.nodes.graph;

import fire.context.JobContext;
import fire.output.OutputGauge;
import fire.workflowengine.Node;

import org.apache.spark.sql.Row;

public class NodeGauge extends Node {
    private static final long serialVersionUID = 1L;
    public String title="";
    public String keyCol="";
    public String valueCol = "";

    /**
     * Band bounds use the same scale as min and max; the defaults give green 0-75, yellow 75-90
     * and red 90-100.
     */
    public int redfrom=90;
    public int redTo=100;
    public int yellowfrom=75;
    public int yellowTo=90;
    public int greenFrom=0;
    public int greenTo=75;

    public int min = 0;
    public int max = 100;

    public int minorTicks = 5;
    
    public String description = "";
    public String descriptionColor = "";
    public String titleColor = "";

    public NodeGauge(int id, String name) {
        super(id, name);
    }

    public NodeGauge() {
        super();
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        // Only the first five rows are shown, whatever the size of the DataFrame.
        Row rows[] = (Row[]) this.dataFrame.select(keyCol, valueCol  ).take(5);

        //----------------------------- Output -----------------------------//

        long count = rows.length;

        // Row 0 is a header, so the table has one more row than the data: three input rows give a
        // 4x2 array.
        String data [][] = new String[(int) count + 1][2];

        data[0][0] = "Label";
        data[0][1] = "Value";

        for (int j = 0; j < count; j++) {
            // String.valueOf turns a null cell into the text "null" rather than failing.
            String key = String.valueOf(rows[j].get(0));
            String value = String.valueOf(rows[j].get(1));
            data[j + 1][0] = key;
            data[j + 1][1] = value;

        }

        OutputGauge outputGauge =  new OutputGauge();
        outputGauge.id = id;
        outputGauge.title = title;
        outputGauge.data =data;

        outputGauge.redfrom = redfrom;
        outputGauge.redTo = redTo;
        outputGauge.yellowfrom = yellowfrom;
        outputGauge.yellowTo = yellowTo;
        outputGauge.greenFrom = greenFrom;
        outputGauge.greenTo = greenTo;
        outputGauge.min = min;
        outputGauge.max = max;
        outputGauge.minorTicks = minorTicks;
		outputGauge.description = this.description;
		outputGauge.descriptionColor = this.descriptionColor;
		outputGauge.titleColor = this.titleColor;

        jobContext.workflowctx().outputGauge(this, outputGauge);
        
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
	
    }


}
