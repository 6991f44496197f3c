/*
 * Rescales incoming data with a fitted MinMaxScaler model supplied by an earlier node, then
 * forwards the model and the transformed rows and runs the next nodes. Without a model, execute
 * returns without transforming anything or running downstream nodes.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.feature.MinMaxScalerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeMinMaxScalerTransform extends NodeTransformer implements Serializable {
	private static final Logger logger= LoggerFactory.getLogger(NodeMinMaxScalerTransform.class);	
	private static final long serialVersionUID = 1L;

	public NodeMinMaxScalerTransform(){
		
	}
	
	public NodeMinMaxScalerTransform(int i, String nm){
		super(i,nm);
	}
	
	@Override
    public void execute(JobContext jobContext) throws Exception {
        if (mlmodel!=null)
            
            predictMLModel(jobContext);
    }
    
    public void predictMLModel(JobContext jobContext) throws Exception
    {
        // getMLModel supplies the Spark model held by mlmodel; transform adds the rescaled vector
        // column alongside the input columns.
        Model model = getMLModel();
        Dataset<Row> pdf = model.transform(dataFrame);
        passModelToNextNodes(jobContext, mlmodel);
        passDataFrameToNextNodesAndExecute(jobContext, pdf);
    }

    @Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {		
		// Add the model's output column to the schema
		String outputCol = ((MinMaxScalerModel)mlmodel.model).getOutputCol();
		inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
		return inputSchema;
	}
	
}
