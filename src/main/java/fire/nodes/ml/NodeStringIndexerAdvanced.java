/*
 * Configures a single-column Spark StringIndexer and offers it downstream as a pipeline stage and
 * as a parameter holder. Only when neither is taken does it fit and apply the indexer here,
 * sending the fitted model and the transformed frame onward. Otherwise the input frame goes on
 * unchanged.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.StringIndexer;
import org.apache.spark.ml.feature.StringIndexerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeStringIndexerAdvanced extends NodeEstimator implements Serializable {

	public String inputCol;
	public String outputCol;
	public String handleInvalid;

	public NodeStringIndexerAdvanced() {
		super();
	}

	public NodeStringIndexerAdvanced(int i, String nm) {
		super(i, nm);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		StringIndexer nsi = new StringIndexer();
		nsi.setInputCol(inputCol);
		nsi.setOutputCol(outputCol);
		if (handleInvalid != null) {
			nsi.setHandleInvalid(handleInvalid);
		}

		// Both calls are made even when the first succeeds, so the indexer can reach a pipeline
		// and a parameter map at once.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, nsi);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, nsi);
		if (!passedToPipeline && !passedParamMap) {
			StringIndexerModel ssm = nsi.fit(dataFrame);
			Dataset<Row> outDf = ssm.transform(dataFrame);
			passSparkMLModelToNextNodes(jobContext, ssm);
			passDataFrameToNextNodes(jobContext, outDf);
			executeNextNodes(jobContext, outDf);
		} else {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}

	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Declared CATEGORICAL, unlike the NUMERIC index columns that NodeStringIndexer declares.
		inputSchema.addColumn(outputCol, FireSchema.Type.DOUBLE, FireSchema.MLType.CATEGORICAL);
		return inputSchema;
	}

}
