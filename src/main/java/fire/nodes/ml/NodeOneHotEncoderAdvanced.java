/*
 * Fits a single-column Spark OneHotEncoder unless a downstream node takes it as a pipeline stage
 * or param map, in which case the input frame is forwarded unchanged. When fitting here, it
 * transforms the input and passes the fitted OneHotEncoderModel to next nodes. The encoded frame
 * is then passed on and the next nodes are executed. getOutputSchema declares the output as a
 * numeric vector column.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.OneHotEncoder;
import org.apache.spark.ml.feature.OneHotEncoderModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeOneHotEncoderAdvanced extends NodeEstimator implements Serializable {

	public String inputCol;
	public String outputCol;

	public NodeOneHotEncoderAdvanced() {

	}

	public NodeOneHotEncoderAdvanced(int id, String name) {
		super(id, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		OneHotEncoder nohe = new OneHotEncoder();
		nohe.setInputCol(inputCol);
		nohe.setOutputCol(outputCol);

		// pass pipeline stage to next
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, nohe);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, nohe);

		// if the encoder has not been passed on, fit it and transform the data
		// frame here
		if (!passedToPipeline && !passedParamMap) {
			OneHotEncoderModel ohe = nohe.fit(dataFrame);
			Dataset<Row> outDf = ohe.transform(dataFrame);
			// The model is handed over before executeNextNodes, so next nodes already hold it when
			// they run.
			passSparkMLModelToNextNodes(jobContext, ohe);
			passDataFrameToNextNodes(jobContext, outDf);
			executeNextNodes(jobContext, outDf);
		} else
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Mutates and returns the same schema object it was given.
		inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.NUMERIC);
		return inputSchema;
	}
}
