/*
 * Builds a Spark gradient-boosted-tree regressor from the node's public fields. It first offers
 * the unfitted estimator downstream as a pipeline stage, as an estimator and as a parameter grid.
 * Only when none of those hand-offs is accepted does it fit the model itself. In that case it
 * optionally splits the input frame by splitRatio, trains on the training part and publishes a
 * model record with summary, feature importances, training metrics and, when validation rows
 * exist, validation metrics. The unchanged input frame then goes to the next nodes.
 * generatePysparkCode emits a Python equivalent of the same estimator setup.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.output.OutputTable;
import fire.output.Visibility;
import fire.schemautil.SchemaUtil;
import fire.util.mlmodel.SparkTrainMetrics;
import fire.util.parse.ParseDouble;
import fire.util.parse.ParseInt;
import fire.workflowengine.Workflow;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.regression.GBTRegressionModel;
import org.apache.spark.ml.regression.GBTRegressor;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;

public class NodeGBTRegression extends NodePredictor implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Hyperparameters copied onto the GBTRegressor in execute; most are applied only when they
	 * differ from a fixed value there (for example maxDepth 5, maxBins 32), so an equal value
	 * leaves the estimator's own setting in place.
	 */
	public int maxDepth;
	public String impurity;
	public int maxBins;
	public Long seed;
	public double minInfoGain;
	public int minInstancesPerNode;
	public double subsamplingRate;
	public int checkpointInterval;

	public int maxMemoryInMB;
	public boolean cacheNodeIds;

	public String lossType;
	public double stepSize;
	public int maxIter;
	
	/**
	 * Grid text parsed by ParseDouble/ParseInt in passParamMapToNextNodes; a parse that yields an
	 * empty array adds no grid axis for that parameter.
	 */
	public String minInfoGainGrid = null;
	public String maxBinsGrid = null;
	public String maxDepthGrid = null;
	public String maxIterGrid = null;

	public String validationIndicatorCol;
	public String featureSubsetStrategy;
	public double minWeightFractionPerNode;
	public String weightCol;
	
	/**
	 * Any value outside the open range (0, 1), including 1.0 or a negative value, also trains on
	 * the whole frame and skips validation metrics.
	 */
	public double splitRatio = 0.8; // train split ratio [0.0 - 1.0], 0 - no split
	
	 
	public NodeGBTRegression() {}

	public NodeGBTRegression(int id, String name) {
		super(id, name);		
	}
	
	/**
	 * Builds a parameter grid over gr's own params, so downstream tuning changes this estimator's
	 * settings, then delegates to the ParamMap[] overload; its boolean is one of the three flags
	 * execute uses to decide whether to train locally. Grids from minInfoGainGrid [0.0, 0.1] and
	 * maxDepthGrid [3, 5] give the cartesian product, 4 ParamMaps.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, GBTRegressor gr) {

		ParamGridBuilder gridBuilder = new ParamGridBuilder();
		
		double minInfoGainGridDouble[] = ParseDouble.toDoubleArray(minInfoGainGrid);
		if(minInfoGainGridDouble.length > 0)
			gridBuilder.addGrid(gr.minInfoGain(), minInfoGainGridDouble );
		
		int maxBinsInt[] = ParseInt.toIntArray(maxBinsGrid);
		if(maxBinsInt.length > 0)
			gridBuilder.addGrid(gr.maxBins(), maxBinsInt );
		
		int maxDepthInt[] = ParseInt.toIntArray(maxDepthGrid);
		if(maxDepthInt.length > 0)
			gridBuilder.addGrid(gr.maxDepth(), maxDepthInt );
		
		int maxIterInt[] = ParseInt.toIntArray(maxIterGrid);
		if(maxIterInt.length > 0)
			gridBuilder.addGrid(gr.maxIter(), maxIterInt );
		
		ParamMap[] paramGrid = gridBuilder.build();
		return passParamMapToNextNodes(jobContext, paramGrid);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception{

		// Variable names of the input and output frames in the generated script, resolved from the
		// workflow's wiring for this node.
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

		// The generated PySpark code emits only a subset of the fields and leaves the output frame
		// equal to the input frame.
		String im = "from pyspark.ml.regression import GBTRegressor \n";

		// A null or zero seed is rendered as Python None, matching execute, which treats 0 as no
		// explicit seed.
		im = im + "gbt_reg = GBTRegressor(featuresCol=\"" + this.featuresCol + "\", labelCol=\"" + this.labelCol +"\", predictionCol=\""+this.predictionCol +  "\", lossType=\""+ this.lossType + "\", maxIter=" + this.maxIter + ", stepSize=" + this.stepSize +", subsamplingRate=" + this.subsamplingRate + ", maxDepth=" + this.maxDepth + ", maxBins=" + this.maxBins +", minInstancesPerNode=" + this.minInstancesPerNode +", minInfoGain=" + this.minInfoGain +", checkpointInterval=" + this.checkpointInterval +", seed= " + (this.seed != null && this.seed != 0 ? this.seed : "None") + " )\n";

		im = im+"spark_model = gbt_reg.fit("+inputDF+")\n";

		CodeGenerationUtil.addCode(sb, im, numTabs);
		// The output variable is simply bound to the input frame, so downstream generated code
		// sees the data unchanged while the fitted model stays in spark_model.
		CodeGenerationUtil.addCode(sb, outputDF+"="+inputDF, numTabs);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		GBTRegressor gbtr = new GBTRegressor();
		gbtr.setLabelCol(this.labelCol);
		gbtr.setFeaturesCol(this.featuresCol);
		// A blank prediction column keeps the estimator's own prediction column name.
		if(this.predictionCol != null && this.predictionCol.trim().length() > 0 )
			gbtr.setPredictionCol(this.predictionCol);

		if(this.maxDepth != 5)
			gbtr.setMaxDepth(this.maxDepth);

		if(this.maxBins != 32)
			gbtr.setMaxBins(this.maxBins);


		if(this.impurity != null && !this.impurity.equals("variance"))
			gbtr.setImpurity(this.impurity);


		// Zero is treated like null here, so a seed of 0 can never be set explicitly.
		if(this.seed != null  && this.seed != 0)
			gbtr.setSeed(this.seed);

		if(this.maxIter != 20)
			gbtr.setMaxIter(this.maxIter);

		// Exact double comparison; a stepSize parsed from "0.1" equals the literal and is left
		// unset.
		if(this.stepSize != 0.1)
			gbtr.setStepSize(this.stepSize);

		if(this.lossType != null && !this.lossType.equals("squared"))
			gbtr.setLossType(this.lossType);
		
		if(this.minInfoGain != 0.0)
			gbtr.setMinInfoGain(this.minInfoGain);

		if(this.minInstancesPerNode != 1)
			gbtr.setMinInstancesPerNode(this.minInstancesPerNode);
		
		if(this.subsamplingRate != 1.0)
			gbtr.setSubsamplingRate(this.subsamplingRate);		
		
		if(this.checkpointInterval != 10)
			gbtr.setCheckpointInterval(this.checkpointInterval);
		
		if(this.maxMemoryInMB != 256)
			gbtr.setMaxMemoryInMB(this.maxMemoryInMB);
		
		// Only true is applied; false leaves the estimator's own setting.
		if(this.cacheNodeIds)
			gbtr.setCacheNodeIds(this.cacheNodeIds);
		
		if(this.validationIndicatorCol != null && this.validationIndicatorCol.trim().length() > 0 )
			gbtr.setValidationIndicatorCol(this.validationIndicatorCol);
		
		if(this.featureSubsetStrategy != null && !this.featureSubsetStrategy.equals("auto") )
			gbtr.setFeatureSubsetStrategy(this.featureSubsetStrategy);
		
		if(this.minWeightFractionPerNode != 0.0)
			gbtr.setMinWeightFractionPerNode(this.minWeightFractionPerNode);
		
		if(this.weightCol != null && this.weightCol.trim().length() > 0 )
			gbtr.setWeightCol(this.weightCol);
		
		// All three hand-offs are attempted as separate statements before the check below, so each
		// one runs whatever the others return; local training happens only when all three return
		// false.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, gbtr);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, gbtr);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, gbtr);

		if( !(passedToPipeline | passedEstimator | passedParamMap)){

			// With no input frame nothing is trained and nothing is passed to the next nodes.
			if(dataFrame != null){
				
				// Maps each feature-vector index to its source column name, so importances can be
				// labelled by column rather than by position.
				StructField field = SchemaUtil.getStructField(dataFrame, this.featuresCol); 
				HashMap<Integer,String> fieldMapping = SchemaUtil.getColumnMapping(field);
				ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
				modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
				
				Dataset<Row> trainDF = dataFrame; 
		        Dataset<Row> valDF = null;
		        
		        if(this.splitRatio > 0.0 && this.splitRatio < 1.0) {
		        	// The fixed seed makes the same frame split identically on every run. With
		        	// splitRatio 0.8 the weights are {0.8, 0.2}, so roughly 80% of rows train the
		        	// model.
		        	long splitSeed = 42L;
			        Dataset<Row>[] splits = dataFrame.randomSplit(new double[] {this.splitRatio, 1.0 - this.splitRatio}, splitSeed);
			        trainDF = splits[0];
			        valDF = (splits.length > 1) ? splits[1] : dataFrame.limit(0); // Empty validation set if split produces only train
		        }
		        
				// The model sees only the training part; the full frame is still what is passed on
				// at the end.
				GBTRegressionModel gbtModel =  gbtr.fit(trainDF);
				modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
				
				String treeString = gbtModel.toDebugString();
				jobContext.workflowctx().out(this, "Tree Structure:\n\n" + treeString + "\n", 99, Visibility.COLLAPSED);
				
				// The returned wrapper supplies the uuid and type recorded in the model output
				// below.
				FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, gbtModel);
				
				OutputModel outputModel = new OutputModel();
				outputModel.algorithm = "Spark GBTRegression";
				outputModel.model_path = "";
				outputModel.category = "Regression";
				outputModel.features = outputModelFeatures();
				outputModel.model_summary = getModelSummary(gbtModel);
				outputModel.model_uuid = fireMLModel.uuid;
				outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
				outputModel.features_importance = getFeaturesImportance(gbtModel, fieldMapping);
				// Training metrics are computed on trainDF, so after a split they describe the
				// training rows only.
				outputModel.train_metrics = SparkTrainMetrics.getGBTRegressionTrainMetrics(gbtModel, jobContext, this, trainDF); 
				outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
				outputModel.title = "GBT Regression Model";
				outputModel.description = "Add description";
				
				// Compute and register validation metrics if validation data available
				if(valDF != null && valDF.count() > 0) {
					// Scoring adds the prediction column; the evaluator reads the model's own
					// prediction and label column names, so a custom predictionCol is honoured.
					Dataset<Row> pdf = gbtModel.transform(valDF);
					OutputModelSummary validationSummary = new OutputModelSummary();
					validationSummary.contentType = "array";
					ArrayList<StringString> content = new ArrayList<StringString>();
					RegressionEvaluator evaluator = new RegressionEvaluator()
					  .setPredictionCol(gbtModel.getPredictionCol())
					  .setLabelCol(gbtModel.getLabelCol());
					
					// Row 0 is the header and rows 1 to 5 hold the five metrics; the same figures
					// also go into content, which is attached to the model record, while this
					// table is shown separately.
					String[][] values = new String[6][2];
					values[0][0] = "Metrics";
					values[0][1] = "Value";
					// Get Validation metrics
					evaluator.setMetricName("rmse");
					double rmse = evaluator.evaluate(pdf);
					content.add(new StringString("RootMeanSquaredError", String.valueOf(rmse)));
					values[1][0] = "RootMeanSquaredError";
					values[1][1] = String.valueOf(rmse);
					
					evaluator.setMetricName("mse");
					double mse = evaluator.evaluate(pdf);
					content.add(new StringString("MeanSquaredError", String.valueOf(mse)));
					values[2][0] = "MeanSquaredError";
					values[2][1] = String.valueOf(mse);
					
					evaluator.setMetricName("mae");
					double mae = evaluator.evaluate(pdf);
					content.add(new StringString("MeanAbsoluteError", String.valueOf(mae)));
					values[3][0] = "MeanAbsoluteError";
					values[3][1] = String.valueOf(mae);
					
					evaluator.setMetricName("r2");
					double r2 = evaluator.evaluate(pdf);
					content.add(new StringString("R2", String.valueOf(r2)));
					values[4][0] = "R2";
					values[4][1] = String.valueOf(r2);
					
					evaluator.setMetricName("var");
					double var = evaluator.evaluate(pdf);
					content.add(new StringString("ExplainedVariance", String.valueOf(var)));
					values[5][0] = "ExplainedVariance";
					values[5][1] = String.valueOf(var);
					
					// Add content to output
					validationSummary.contentArray = content;
					outputModel.validation_metrics = validationSummary;
					
					OutputTable outputTable = new OutputTable();
					outputTable.resultType = 3;
					outputTable.id = this.id;
					outputTable.name = this.name;
					outputTable.title = "Validation Metrics";
					outputTable.cellValues = values;
					outputTable.displayDataType = false;
					jobContext.workflowctx().outTable(this, outputTable);
				} else {
					// Without a split, or with an empty validation part, the model record carries
					// no validation metrics.
					outputModel.validation_metrics = null;
				}
				
				// Published only after validation_metrics has been assigned in either branch.
				jobContext.workflowctx().outModel(this, outputModel);
				jobContext.workflowctx().outGBTRegressionModel(this, gbtModel, fieldMapping);
				// Passes the full, unsplit input frame, not trainDF.
				passDataFrameToNextNodesAndExecute(jobContext, dataFrame);   
				
			}
		}else{
			// Downstream took the estimator or grid, so no model is fitted here and the frame is
			// passed on as is.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);   
		}
	}

	/**
	 * Apart from WeightCol, every entry reports the node's own field values rather than values
	 * read back from the fitted model. A null seed or impurity shows as "null" or a null value.
	 * NumTrees shows maxIter, since each boosting iteration adds one tree.
	 */
	public OutputModelSummary getModelSummary(GBTRegressionModel model){

		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		
		content.add(new StringString("Impurity", this.impurity));
		content.add(new StringString("CacheNodeIds", String.valueOf(this.cacheNodeIds)));
		content.add(new StringString("MaxBins", String.valueOf(this.maxBins)));
		content.add(new StringString("MaxDepth", String.valueOf(this.maxDepth)));
		content.add(new StringString("MaxMemoryInMB", String.valueOf(this.maxMemoryInMB)));
		content.add(new StringString("MinInfoGain", String.valueOf(this.minInfoGain)));
		content.add(new StringString("MinInstancesPerNode", String.valueOf(this.minInstancesPerNode)));
		content.add(new StringString("NumTrees", String.valueOf(this.maxIter)));
		content.add(new StringString("Seed", String.valueOf(this.seed)));
		content.add(new StringString("SubsamplingRate", String.valueOf(this.subsamplingRate)));
		content.add(new StringString("StepSize", String.valueOf(this.stepSize)));
		content.add(new StringString("LossType", String.valueOf(this.lossType)));
		content.add(new StringString("ValidationIndicatorCol", String.valueOf(this.validationIndicatorCol)));
		content.add(new StringString("FeatureSubsetStrategy", String.valueOf(this.featureSubsetStrategy)));
		
		if(this.weightCol != null && this.weightCol.trim().length() > 0 )
			content.add(new StringString("WeightCol", String.valueOf(model.getWeightCol())));
		
		content.add(new StringString("MinWeightFractionPerNode", String.valueOf(this.minWeightFractionPerNode)));

		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}

	/**
	 * Joins the feature column names with ", " and a trailing space after the last; ["a", "b"]
	 * gives "a, b ". A null name array gives an empty string.
	 */
	public String outputModelFeatures() throws Exception{

		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, this.featuresCol);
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
	
	/**
	 * Emits one line per vector index, "name, percent", with the importance scaled by 100; an
	 * importance of 0.25 for column "age" gives "age, 25.0". An index missing from fieldMapping
	 * prints null as its name.
	 */
	public String getFeaturesImportance(GBTRegressionModel model, HashMap<Integer,String> fieldMapping) throws Exception{

		Vector importance = model.featureImportances();
		String feature_importance = "";
		double array[] = importance.toArray(); 
		
		for(int i = 0; i < array.length; i++){
			feature_importance = feature_importance + fieldMapping.get(i) + ", " + array[i]*100 + " \n";
		}
		
		return feature_importance;
	}
}
