/*
 * Applies an already fitted MaxAbsScaler model received from upstream to the incoming data, then
 * forwards that model and the scaled rows. execute does nothing, and runs no next node, when no
 * model was received; getOutputSchema reads the output column name from the model, so mlmodel must
 * hold a MaxAbsScalerModel.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.feature.MaxAbsScalerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeMaxAbsScalerTransform extends NodeEstimator implements Serializable
{
	public NodeMaxAbsScalerTransform(){
		
	}
	
	public NodeMaxAbsScalerTransform(int i, String name)
	{
		super(i,name);
	}
	
	@Override
    public void execute(JobContext jobContext) throws Exception {
        if (mlmodel!=null)
            
            predictMLModel(jobContext);
    }
    
    public void predictMLModel(JobContext jobContext) throws Exception
    {
        Model model = getMLModel();
        Dataset<Row> pdf = model.transform(dataFrame);
        // The same model object is forwarded so later nodes can reuse it.
        passModelToNextNodes(jobContext, mlmodel);
        passDataFrameToNextNodesAndExecute(jobContext, pdf);
    }
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {		
		// Add the model's output column to the schema
		String outputCol = ((MaxAbsScalerModel)mlmodel.model).getOutputCol();
		inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC);
		return inputSchema;
	}
}
