/*
 * Fits Spark's MinMaxScaler on one vector column to rescale each feature into [min, max], or gives
 * the unfitted scaler to downstream pipeline or grid nodes. Fitting happens only when neither pass
 * call reports that it took the stage; the fitted model and transformed data are then passed on
 * before the next nodes run.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.MinMaxScaler;
import org.apache.spark.ml.feature.MinMaxScalerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeMinMaxScaler extends NodeEstimator implements Serializable {
	private static final long serialVersionUID = 1L;	
	public String inputCol;
	public String outputCol;
	/**
	 * Target range bounds, set on the scaler only when they differ from Spark's defaults of 1.0
	 * and 0.0.
	 */
	public double max = 1.0;
    public double min = 0.0;
	
	public NodeMinMaxScaler(){
		
	}
	
	public NodeMinMaxScaler(int i, String name){
		super(i,name);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		MinMaxScaler minmax = new MinMaxScaler();
		minmax.setInputCol(inputCol);
		minmax.setOutputCol(outputCol);
		if (max != 1.0)
			minmax.setMax(max);
		if (min != 0.0)
			minmax.setMin(min);
		
	    boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, minmax);	        
	    boolean passedParamMap = passParamMapToNextNodes(jobContext, minmax);
	        
	    if (passedToPipeline || passedParamMap) {	        	
	        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	    } else {	        	
	        // A value x of a feature whose observed range is [Emin, Emax] becomes
	        // (x-Emin)/(Emax-Emin)*(max-min)+min: with range 10 to 20 and bounds -1 to 1, 15 maps
	        // to 0.
	        MinMaxScalerModel minMaxScalerModel = minmax.fit(dataFrame);
	        Dataset<Row> outdf = minMaxScalerModel.transform(dataFrame);
	        passSparkMLModelToNextNodes(jobContext, minMaxScalerModel);
	        passDataFrameToNextNodes(jobContext, outdf);
	        // Execute next nodes
	        executeNextNodes(jobContext, outdf);
	    }
	}
	
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		// Declares the output column from this node's own setting, so no fitted model is needed
		// for the schema.
		inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);	
		return inputSchema;
	}
	
}
