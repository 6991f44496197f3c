/*
 * Applies a StringIndexerModel received from an upstream node to the incoming frame, then passes
 * the model and the transformed frame to the next nodes.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.feature.StringIndexerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeStringIndexerAdvancedTransform extends NodeEstimator implements Serializable {

	public NodeStringIndexerAdvancedTransform() {
		super();
	}
 
	public NodeStringIndexerAdvancedTransform(int i, String nm) {
		super(i, nm);
	}
 
	public void execute(JobContext jobContext) throws Exception {
		// With no model received, nothing is transformed and no downstream node is executed from
		// here.
		if (mlmodel != null) {
			predictMLModel(jobContext);
		}
	}
	
	public void predictMLModel(JobContext jobContext) throws Exception {
		Model model = getMLModel();
		Dataset<Row> pdf = model.transform(dataFrame);
		passModelToNextNodes(jobContext, mlmodel);
		passDataFrameToNextNodesAndExecute(jobContext, pdf);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Reads the output column name from the received model, so this requires mlmodel to be set
		// and to wrap a StringIndexerModel.
		String outputCol = ((StringIndexerModel) mlmodel.model).getOutputCol();
		inputSchema.addColumn(outputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.CATEGORICAL);
		return inputSchema;
	}
}
