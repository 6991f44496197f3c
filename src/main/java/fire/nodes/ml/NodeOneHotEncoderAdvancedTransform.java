/*
 * Applies an upstream-supplied model, held in mlmodel, to the incoming frame, then forwards both
 * the model and the transformed frame. Without a model, execute does nothing, so no frame is
 * passed and no next node runs. getOutputSchema reads the output column from the model, which it
 * expects to be a OneHotEncoderModel.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.feature.OneHotEncoderModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeOneHotEncoderAdvancedTransform extends NodeEstimator implements Serializable {

	public NodeOneHotEncoderAdvancedTransform() {

	}

	public NodeOneHotEncoderAdvancedTransform(int id, String name) {
		super(id, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// With mlmodel null, execution stops at this node.
		if (mlmodel != null)
			predictMLModel(jobContext);
	}

	public void predictMLModel(JobContext jobContext) throws Exception {
		Model model = getMLModel();
		Dataset<Row> pdf = model.transform(dataFrame);
		passModelToNextNodes(jobContext, mlmodel);
		passDataFrameToNextNodesAndExecute(jobContext, pdf);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Requires mlmodel to be set and to wrap a OneHotEncoderModel; otherwise the cast or
		// dereference throws.
		String outputCol = ((OneHotEncoderModel)mlmodel.model).getOutputCol();
		inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC);
        return inputSchema;
	}
}
