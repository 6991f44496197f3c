/*
 * Builds a Spark BisectingKMeans from the public fields, then either hands it downstream or fits
 * it. If any next node takes it as a pipeline stage, estimator or param map, the frame is passed
 * on unfitted. Otherwise the fitted model is reported with feature column names and passed to the
 * next nodes, and the input frame follows.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.schemautil.SchemaUtil;

import java.io.Serializable;

import org.apache.spark.ml.clustering.BisectingKMeans;
import org.apache.spark.ml.clustering.BisectingKMeansModel;

public class NodeBisectingKMeans extends NodeEstimator implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String featuresCol;
	public int k;
	public int maxIter;
	public String predictionCol;
	public Long seed;
	public double minDivisibleClusterSize;
	public String distanceMeasure;
	public String weightCol;
	public String initMode;
	public String initSteps;
	
	public NodeBisectingKMeans()
	{
	}
	
	public NodeBisectingKMeans(int id, String name) {
		super(id, name);
	}	
	
	@Override
	public void execute(JobContext jobContext) throws Exception{
		BisectingKMeans bkm=new BisectingKMeans();
		bkm.setFeaturesCol(this.featuresCol);
		if(this.predictionCol != null && this.predictionCol.trim().length() > 0)
			bkm.setPredictionCol(this.predictionCol);
		// Values equal to Spark's defaults (20, 4 and 1.0) skip the setter, and a seed of 0 is
		// treated as unset.
		if(this.maxIter != 20) //Default value
			bkm.setMaxIter(this.maxIter);
		if(this.k != 4)  //Default value
			bkm.setK(this.k);
		if(this.minDivisibleClusterSize != 1.0) //Default value
			bkm.setMinDivisibleClusterSize(this.minDivisibleClusterSize);
		if(this.seed != null && this.seed != 0) {
			bkm.setSeed(this.seed);
		}
		if(this.distanceMeasure != null && this.distanceMeasure.trim().length() > 0) 
			bkm.setDistanceMeasure(this.distanceMeasure);
		if(this.weightCol != null && this.weightCol.trim().length() > 0)
			bkm.setWeightCol(this.weightCol);
		
		// Each offer is stored in its own variable before the OR, so all three run even when the
		// first succeeds.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, bkm);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, bkm);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, bkm);
		if (passedToPipeline || passedEstimator || passedParamMap)
		{
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
		else
		{
			//Fit clustering model
			BisectingKMeansModel kmodel= bkm.fit(dataFrame);
			// The column names behind featuresCol, as SchemaUtil resolves them, label the model
			// output.
			String []colNames=SchemaUtil.getColNamesForVectorAssembler(dataFrame, this.featuresCol);
			jobContext.workflowctx().outKMeansHierarchicalModel(this,colNames, kmodel);
			passSparkMLModelToNextNodes(jobContext, kmodel);
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
		

	}
	

}
