/*
 * Configures a Spark Gaussian mixture estimator from the node's fields and first offers it
 * downstream as a pipeline stage, an estimator or a parameter grid. When none of those hand-offs
 * is accepted, it fits the model on the whole input frame, prints each component's weight and
 * publishes a model record with summary and training time. In either branch the unchanged input
 * frame is then passed to the next nodes.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.schemautil.SchemaUtil;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.ml.clustering.GaussianMixture;
import org.apache.spark.ml.clustering.GaussianMixtureModel;

public class NodeGaussianMixture extends NodeEstimator implements Serializable{
	private static final long serialVersionUID = 1L;

	public String featuresCol;
	public int k;
	public int maxIter;
	public String predictionCol;
	public Long seed;
	public double tol;

	public String probabilityCol;
	public String weightCol;
	public int aggregationDepth;


	public NodeGaussianMixture(){}

	public NodeGaussianMixture(int id, String name) {
		super(id, name);		
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		GaussianMixture gaussianMixture = new GaussianMixture();
		gaussianMixture.setFeaturesCol(featuresCol);
		if(this.predictionCol != null && this.predictionCol.trim().length() > 0 )
			gaussianMixture.setPredictionCol(predictionCol);
		
		// maxIter and tol are compared with the new estimator's current values, so only a
		// differing value is set; k and aggregationDepth are compared with the literal 2.
		if(this.maxIter != gaussianMixture.getMaxIter())
			gaussianMixture.setMaxIter(this.maxIter);
		if(this.k != 2)
			gaussianMixture.setK(k);
		if(this.tol != gaussianMixture.getTol())
			gaussianMixture.setTol(this.tol);
		// A seed of 0 or null leaves the estimator's own seed.
		if(this.seed!=null && this.seed!=0)
			gaussianMixture.setSeed(this.seed);
		if(this.probabilityCol != null && this.probabilityCol.trim().length() > 0 )
			gaussianMixture.setProbabilityCol(this.probabilityCol);
		if(this.weightCol != null && this.weightCol.trim().length() > 0 )
			gaussianMixture.setWeightCol(this.weightCol);
		if(this.aggregationDepth != 2)
			gaussianMixture.setAggregationDepth(this.aggregationDepth);

		// As in the other estimator nodes, all three hand-offs run, and local fitting happens only
		// if every one returns false.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, gaussianMixture);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, gaussianMixture);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, gaussianMixture);

		if( !(passedToPipeline | passedEstimator | passedParamMap)){ 
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
			// Fits on the whole input frame; there is no split and no null check on dataFrame
			// here.
			GaussianMixtureModel gaussianMixtureModel = gaussianMixture.fit(dataFrame);
			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
			
			String gaussian ="";
			// One output line per component; with k = 3 this prints "Gaussian 0" to "Gaussian 2",
			// each with its mixing weight taken from weights() at the same index.
			for(int i=0;i < gaussianMixtureModel.getK();i++){
				Double weight=gaussianMixtureModel.weights()[i];
				String line= "Gaussian "+i+": \n weight= "+weight;
				gaussian = line + "\n";
				jobContext.workflowctx().out(this, line);
			}
			
			FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, gaussianMixtureModel);
			
			String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, this.featuresCol);

			OutputModel outputModel = new OutputModel();
			outputModel.algorithm = "Spark GaussianMixture";
			outputModel.model_path = "";
			outputModel.category = "Clustering";		
			outputModel.features = outputModelFeatures(colNames);
			outputModel.model_summary = getModelSummary(gaussianMixtureModel);
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();			
			outputModel.title = "GaussianMixture Model";
			outputModel.description = "Add description";
			jobContext.workflowctx().outModel(this, outputModel);

			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);	
		}else{
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);                     
		}
	}

	/**
	 * Unlike the regression node, values are read back from the fitted model's getters. WeightCol
	 * is listed only when the node's weightCol is non-blank.
	 */
	public OutputModelSummary getModelSummary(GaussianMixtureModel model){

		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList content = new ArrayList<StringString>();
		content.add(new StringString("MaxIter", String.valueOf(model.getMaxIter())));
		content.add(new StringString("K", String.valueOf(model.getK())));
		content.add(new StringString("Tol", String.valueOf(model.getTol())));
		content.add(new StringString("Seed", String.valueOf(model.getSeed())));
		content.add(new StringString("FeaturesCol", String.valueOf(model.getFeaturesCol())));
		content.add(new StringString("AggregationDepth", String.valueOf(model.getAggregationDepth())));
		content.add(new StringString("ProbabilityCol", String.valueOf(model.getProbabilityCol())));

		if(this.weightCol != null && this.weightCol.trim().length() > 0 )
			content.add(new StringString("WeightCol", String.valueOf(model.getWeightCol())));

		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}

	/**
	 * Same joining rule as the regression node: ["x", "y", "z"] gives "x, y, z ", and a null array
	 * gives an empty string.
	 */
	public String outputModelFeatures(String[] colNames) {

		String featuresColumns  = "";

		if(colNames != null ){
			for(int i = 0; i < colNames.length; i++){
				if(i == colNames.length - 1)
					featuresColumns = featuresColumns + colNames[i] + " ";
				else	
					featuresColumns = featuresColumns + colNames[i] + ", ";
			}
		}

		return featuresColumns;
	}
}
