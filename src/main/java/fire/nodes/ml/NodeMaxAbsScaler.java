/*
 * Fits Spark's MaxAbsScaler on one vector column, or hands the unfitted scaler to downstream
 * pipeline or parameter-grid nodes. When neither takes it, execute fits and transforms the input,
 * registers the fitted model, then passes on and executes the transformed data.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.MaxAbsScaler;
import org.apache.spark.ml.feature.MaxAbsScalerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeMaxAbsScaler extends NodeEstimator implements Serializable
{

	public String inputCol;
	public String outputCol;
	
	public NodeMaxAbsScaler(){
		
	}
	
	public NodeMaxAbsScaler(int i, String name)
	{
		super(i,name);
	}
	
	@Override
    public void execute(JobContext jobContext) throws Exception {
		MaxAbsScaler nmas = new MaxAbsScaler();
		nmas.setInputCol(inputCol);
		nmas.setOutputCol(outputCol);
		
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, nmas);
	    boolean passedParamMap = passParamMapToNextNodes(jobContext, nmas);
	    // A delegated stage skips fitting, and the unscaled input goes downstream.
	    if (passedToPipeline||passedParamMap)
	    {
	    	passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	    }
	    else
	    {
	    	// Each feature is divided by its largest absolute value in the data, so values -4 and
	    	// 2 become -1 and 0.5.
	    	MaxAbsScalerModel mas = nmas.fit(dataFrame);
	    	Dataset<Row> outDf = mas.transform(dataFrame);
	    	passSparkMLModelToNextNodes(jobContext, mas);
	    	passDataFrameToNextNodes(jobContext, outDf);
	    	// Execute next nodes
	    	executeNextNodes(jobContext, outDf);
	    }
    }
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Add output vector column for the scaled values
		inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);	
		// The schema gains the column from this node's own outputCol setting.
		return inputSchema;
	}
	
}
