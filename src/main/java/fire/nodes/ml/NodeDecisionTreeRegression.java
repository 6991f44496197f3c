/*
 * Builds a Spark decision tree regressor from the node's public fields. In execute it either hands
 * the regressor downstream as a pipeline stage, an estimator and a tuning grid, or fits it itself.
 * When none of those hand-offs is taken, it may hold back part of the data for validation and fits
 * on the rest. It then reports the tree text, a parameter summary, feature importances and
 * training and validation metrics before passing the unchanged input data on. generatePysparkCode
 * emits a Python snippet that fits the same estimator.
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
import org.apache.spark.ml.regression.DecisionTreeRegressionModel;
import org.apache.spark.ml.regression.DecisionTreeRegressor;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;

public class NodeDecisionTreeRegression extends NodePredictor implements Serializable  {

	private static final long serialVersionUID = 1L;

	// parameter for Spark api
	public int maxDepth;
	public int maxBins;
	public String impurity;
	public double minInfoGain;
	public int minInstancesPerNode;
	/**
	 * A null or zero seed keeps Spark's own seed in execute.
	 */
	public Long seed;
	public int checkpointInterval;
	public int maxMemoryInMB;
	public boolean cacheNodeIds;
	/**
	 * These grid strings are parsed in passParamMapToNextNodes into candidate values for tuning;
	 * null by default.
	 */
	public String minInfoGainGrid = null;
	public String maxBinsGrid = null;
	public String maxDepthGrid = null;
	public Double minWeightFractionPerNode;
	public String weightCol;
	public double splitRatio = 0.8; // Split 80% of data for training and 20 % for validation. 
	// If splitRatio is not between 0 and 1, no data will be split.
	
	public NodeDecisionTreeRegression() {
		
	}

	public NodeDecisionTreeRegression(int id, String name) {
		super(id, name);
	}

	/**
	 * Adds one grid for each parameter whose string parses to at least one value, then returns the
	 * superclass result for the built ParamMap array, which execute uses to decide whether to fit
	 * locally.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext,DecisionTreeRegressor tr) {
		ParamGridBuilder gridBuilder = new ParamGridBuilder();
		
		double[] minInfoGainGridDouble = ParseDouble.toDoubleArray(this.minInfoGainGrid);
		if (minInfoGainGridDouble.length > 0) {
			gridBuilder.addGrid(tr.minInfoGain(), minInfoGainGridDouble);
		}
		
		int[] maxBinsInt = ParseInt.toIntArray(this.maxBinsGrid);
		if (maxBinsInt.length > 0) {
			gridBuilder.addGrid(tr.maxBins(), maxBinsInt);
		}
		
		int[] maxDepthInt = ParseInt.toIntArray(this.maxDepthGrid);
		if (maxDepthInt.length > 0) {
			gridBuilder.addGrid(tr.maxDepth(), maxDepthInt);
		}

		
		// ParamGridBuilder takes the cartesian product, so two maxDepth values and two maxBins
		// values give four ParamMaps.
		ParamMap[] paramGrid = gridBuilder.build();
		return super.passParamMapToNextNodes(jobContext, paramGrid);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {

		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outDF = CodeGenerationUtil.getoutputdf(wf, this);

		String im = "from pyspark.ml.regression import DecisionTreeRegressor, DecisionTreeRegressionModel \n";
		// Python boolean literals are capitalized, so the Java flag is spelled out as True or
		// False rather than concatenated.
		String cacheNodeIdsBool = "False";
		if (cacheNodeIds) {
			cacheNodeIdsBool = "True";
		}
		// Falls back to Spark's default column name so the generated constructor always names a
		// prediction column.
		String predictionColumn = "prediction";
		
		if (predictionCol != null && predictionCol.trim().length() > 0) {
			predictionColumn = predictionCol;
		}
		
		// Unlike execute, every listed parameter is written explicitly, wrapped in int() or
		// float(), even when it holds its default value.
		im += "dtr = DecisionTreeRegressor( featuresCol=\"" + featuresCol 
				+ "\", labelCol=\"" + labelCol
				+ "\", predictionCol=\"" + predictionColumn 
				+ "\",maxDepth=int(" + maxDepth
				+ "), maxBins=int(" + maxBins 
				+ "), minInstancesPerNode=int(" + minInstancesPerNode
				+ "), minInfoGain=float(" + minInfoGain + ")"
				+ ",maxMemoryInMB=int(" + maxMemoryInMB 
				+ "), cacheNodeIds=" + cacheNodeIdsBool
				+ ",checkpointInterval=int(" + checkpointInterval
				+ "), impurity=\"" + impurity
				+ "\") \n";
		
		im += "spark_model = dtr.fit("+inputDF+") \n";
		
		CodeGenerationUtil.addCode(sb, im , numTabs);
		// The generated code only fits spark_model and binds the output dataframe to the input
		// one, as execute passes its input data on unchanged.
		CodeGenerationUtil.addCode(sb, outDF + "=" + inputDF, numTabs);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		DecisionTreeRegressor dtr = new DecisionTreeRegressor();
		dtr.setFeaturesCol(featuresCol);
		dtr.setLabelCol(labelCol);
		if (predictionCol != null && predictionCol.trim().length() > 0) {
			dtr.setPredictionCol(predictionCol);
		}
		// Each setter below runs only when the field differs from the value it is compared with,
		// which is Spark's default for that parameter, so unset fields keep the estimator's
		// defaults; e.g. maxDepth 5 skips the call, 8 sets it.
		if (maxDepth != 5) {
			dtr.setMaxDepth(maxDepth);
		}
		if (maxBins != 32) {
			dtr.setMaxBins(maxBins);
		}
		if (impurity != null && !impurity.equals("variance")) {
			dtr.setImpurity(impurity);
		}
		// Unboxes the Long; zero is treated like null and keeps Spark's seed.
		if (seed != null && seed != 0) {
			dtr.setSeed(seed);
		}
		if (minInfoGain != 0) {
			dtr.setMinInfoGain(minInfoGain);
		}
		if (minInstancesPerNode != 1) {
			dtr.setMinInstancesPerNode(minInstancesPerNode);
		}
		if (checkpointInterval != 10) {
			dtr.setCheckpointInterval(checkpointInterval);
		}
		if (maxMemoryInMB != 256) {
			dtr.setMaxMemoryInMB(maxMemoryInMB);
		}
		if (cacheNodeIds) {
			dtr.setCacheNodeIds(cacheNodeIds);
		}
		if (minWeightFractionPerNode != null && minWeightFractionPerNode != 0) {
			dtr.setMinWeightFractionPerNode(minWeightFractionPerNode);
		}
		if (weightCol != null && weightCol.trim().length() > 0) {
			dtr.setWeightCol(weightCol);
		}
		
		// Each hand-off is stored in its own variable before the check, so all three are attempted
		// even when an earlier one succeeds.
		boolean passedToPipeline 	= super.passPipelineStageToNextNodes(jobContext, dtr);
		boolean passedEstimator 	= super.passEstimatorToNextNodes(jobContext, dtr);
		boolean passedParamMap  	= this.passParamMapToNextNodes(jobContext,dtr);
		
		// If any downstream node took the estimator, fitting is left to it and the input data
		// moves on untrained.
		if (passedToPipeline || passedEstimator || passedParamMap) {
			// passed to pipeline stage, estimator, parammap
			super.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		} else {
			// With no input dataframe there is nothing to fit, and downstream nodes are not
			// executed.
			if (dataFrame == null) {
				return;
			}

			// The features column's metadata becomes an index-to-name map, used later to label
			// feature importances.
			StructField field = SchemaUtil.getStructField(dataFrame, featuresCol);
			HashMap< Integer, String > fieldMapping = SchemaUtil.getColumnMapping(field);
			
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
			// Timing covers only the split and the fit, not schema lookups or reporting.
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
			
			Dataset<Row> trainDF = dataFrame;
			Dataset<Row> valDF = null;
			
			// Splits only for a ratio strictly between 0 and 1; e.g. 0.8 gives weights {0.8, 0.2},
			// and the fixed seed 42 puts the same rows in each part across runs. Any other ratio
			// trains on all rows and leaves valDF null, which skips validation below.
			if (splitRatio > 0 && splitRatio < 1 ) {
				long splitSeed = 42L;
				Dataset< Row> [ ] splits = dataFrame.randomSplit(new double[] { splitRatio, 1.0 - splitRatio }, splitSeed);
				trainDF = splits[0];
				valDF = ( ( splits.length > 1 ) ? splits[1] : dataFrame.limit(0) );
			}
			
			DecisionTreeRegressionModel dtrmodel = dtr.fit(trainDF);
			
			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
			
			String treeString = dtrmodel.toDebugString();
			jobContext.workflowctx().out(this, "Tree Structure:\n\n"+treeString+"\n", 99, Visibility.COLLAPSED);

			// The fitted model goes downstream first; its uuid and type are then copied into the
			// output record.
			FireMLModel fireMLModel = super.passSparkMLModelToNextNodes(jobContext, dtrmodel);
			
			OutputModel outputModel = new OutputModel();
			outputModel.algorithm = "Spark DecisionTreeRegression";
			outputModel.model_path = "";
			outputModel.category = "Regression";
			outputModel.features = outputModelFeatures();
			outputModel.model_summary = getModelSummary(dtrmodel);
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.features_importance = getFeaturesImportance(dtrmodel, fieldMapping);
			// Training metrics use trainDF only, so with a split they exclude the held-out rows.
			outputModel.train_metrics = SparkTrainMetrics.getDecisionTreeRegressionTrainMetrics(dtrmodel, jobContext, this,trainDF);
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "Decision Tree Regression Model";
			outputModel.description = "Add description";
			
			// count() runs a Spark job over the held-out part; an empty part gets no validation
			// metrics.
			if( null != valDF && valDF.count() > 0l ) {
				
				//compute evaluation metrics here
				Dataset<Row> pdf = dtrmodel.transform(valDF);
				OutputModelSummary validationSummary = new OutputModelSummary();
				validationSummary.contentType = "array";
				ArrayList< StringString > content = new ArrayList< StringString >();
				// One evaluator is reused by switching its metric name before each evaluate call,
				// and it reads the model's own prediction and label columns so a custom
				// predictionCol is honoured.
				RegressionEvaluator evaluator = new RegressionEvaluator().setPredictionCol(dtrmodel.getPredictionCol()).setLabelCol(dtrmodel.getLabelCol());
				// Row 0 is the header and rows 1 to 5 hold the five metrics, which are mirrored in
				// the content list for the model record.
				int noOfMetrics = 6;
				String[][] values = new String[noOfMetrics][2];
				values[0][0] = "Metrics";
				values[0][1] = "Value";
				
				evaluator.setMetricName("rmse");
				double rmse = evaluator.evaluate(pdf);
				content.add(new StringString("RootMeanSquaredError" , String.valueOf(rmse)));
				values[1][0] = "RootMeanSquaredError";
				values[1][1] =  String.valueOf(rmse);

				evaluator.setMetricName("mse");
				double mse = evaluator.evaluate(pdf);
				content.add(new StringString("MeanSquaredError" , String.valueOf(mse)));
				values[2][0] = "MeanSquaredError";
				values[2][1] =  String.valueOf(mse);
				
				evaluator.setMetricName("mae");
				double mae = evaluator.evaluate(pdf);
				content.add(new StringString("MeanAbsoluteError" , String.valueOf(mae)));
				values[3][0] = "MeanAbsoluteError";
				values[3][1] =  String.valueOf(mae);
								
				evaluator.setMetricName("r2");
				double r2 = evaluator.evaluate(pdf);
				content.add(new StringString("R2" , String.valueOf(r2)));
				values[4][0] = "R2";
				values[4][1] =  String.valueOf(r2);
				
				evaluator.setMetricName("var");
				double var = evaluator.evaluate(pdf);
				content.add(new StringString("ExplainedVariance" , String.valueOf(var)));
				values[5][0] = "ExplainedVariance";
				values[5][1] =  String.valueOf(var);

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
				
				outputModel.validation_metrics = null;
			}
			
			jobContext.workflowctx().outModel(this, outputModel);
			// Downstream nodes receive the original dataframe, validation rows included, not
			// predictions.
			super.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}

	/**
	 * Reads parameter values back from the fitted model, so the summary shows what Spark used,
	 * defaults included; WeightCol appears only when the node's own weightCol field is set.
	 */
	public OutputModelSummary getModelSummary(DecisionTreeRegressionModel model) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";

		ArrayList<StringString> content = new ArrayList<StringString>();

		content.add(new StringString("Impurity", model.getImpurity()));
		content.add(new StringString("CacheNodeIds", String.valueOf(model.getCacheNodeIds())));
		content.add(new StringString("MaxBins", String.valueOf(model.getMaxBins())));
		content.add(new StringString("MaxDepth", String.valueOf(model.getMaxDepth())));
		content.add(new StringString("MaxMemoryInMB", String.valueOf(model.getMaxMemoryInMB())));
		content.add(new StringString("MinInfoGain", String.valueOf(model.getMinInfoGain())));
		content.add(new StringString("MinInstancesPerNode", String.valueOf(model.getMinInstancesPerNode())));
		content.add(new StringString("Seed", String.valueOf(model.getSeed())));
		content.add(new StringString("LabelCol", String.valueOf(model.getLabelCol())));
		content.add(new StringString("MinWeightFractionPerNode", String.valueOf(model.getMinWeightFractionPerNode())));
		if (weightCol != null && weightCol.trim().length() > 0) {
			content.add(new StringString("WeightCol", String.valueOf(model.getWeightCol())));
		}
		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}

	/**
	 * Joins the vector assembler input names with ", " and follows the last one with a single
	 * space; e.g. {"age","income"} gives "age, income ". A null array gives an empty string.
	 */
	public String outputModelFeatures() throws Exception {
		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
		String featuresColumns = "";
		if (colNames != null) {
			for (int i = 0; i < colNames.length; i++) {
				if (i == colNames.length - 1) {
					featuresColumns += colNames[i] + " ";
				} else {
					featuresColumns += colNames[i] + ", ";
				}
			}
		}
		return featuresColumns;
	}

	/**
	 * Emits one line per feature index as "name, percent \n", scaling each importance by 100; e.g.
	 * 0.25 at index 0 mapped to "age" gives "age, 25.0 \n". An index missing from fieldMapping
	 * prints as "null".
	 */
	public String getFeaturesImportance(
			DecisionTreeRegressionModel model,
			HashMap< Integer, String > fieldMapping) throws Exception {
		
		Vector v = model.featureImportances();
		String feature_importance = "";
		double[] array = v.toArray();
		for (int i = 0; i < array.length; i++) {
			feature_importance += fieldMapping.get(i) + ", " + array[i] * 100 + " \n";
		}
		return feature_importance;
	}
}
