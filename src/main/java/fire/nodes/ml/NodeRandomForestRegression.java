/*
 * Builds a Spark RandomForestRegressor from the node's public fields, then either hands it
 * downstream as a pipeline stage, an estimator or a tuning grid, or trains it here. When it
 * trains, execute splits the incoming frame into training and validation parts and fits the model
 * on the training part. It then publishes the tree text, a parameter summary, the feature list,
 * feature importances, training metrics and, when validation rows exist, five regression metrics.
 * Last, it forwards the original input frame. outputModelFeatures and getFeaturesImportance both
 * call isPCAInWorkflow, so a PCA node earlier in the workflow replaces column names with
 * PCA1..PCAk labels.
 */
package fire.nodes.ml;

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
import fire.workflowengine.Node;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.regression.RandomForestRegressionModel;
import org.apache.spark.ml.regression.RandomForestRegressor;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeRandomForestRegression extends NodePredictor implements Serializable {

	
	
	private static final Logger logger = LoggerFactory.getLogger(NodeRandomForestRegression.class);
	
	
	public int maxDepth;
	public String impurity;
	public int maxBins;
	public Long seed;
	public double minInfoGain;
	public int minInstancesPerNode;
	public String featureSubsetStrategy;
	public int numTrees;
	/**
	 * These three defaults match the values execute compares against, so leaving them untouched
	 * means their setters are never called.
	 */
	public double subsamplingRate = 1.0;
	public int checkpointInterval = 10;
	public int maxMemoryInMB = 256;
	public boolean cacheNodeIds;
	/**
	 * Grid strings stay null unless set; each is parsed into an array, and an empty result adds no
	 * axis to the tuning grid.
	 */
	public String minInfoGainGrid = null;
	public String maxBinsGrid = null;
	public String maxDepthGrid = null;
	public String numTreesGrid = null;
	public double minWeightFractionPerNode;
	public boolean bootstrap;
	public String weightCol;
	/**
	 * Fraction of rows used for training; only values strictly between 0 and 1 trigger a split, so
	 * 0 or 1.0 train on the whole frame and produce no validation metrics.
	 */
	public double splitRatio = 0.8;

	public NodeRandomForestRegression() {
		super();
	}

	public NodeRandomForestRegression(int id, String name) {
		super(id, name);
	}

	public NodeRandomForestRegression(int id, String name, String featuresCol, String labelCol) {
		super(id, name);
		this.featuresCol = featuresCol;
		this.labelCol = labelCol;
	}

	
	/**
	 * Returns whatever the overloaded passParamMapToNextNodes reports, which execute treats as "a
	 * downstream node took the grid".
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, RandomForestRegressor rfr) {
		
		ParamGridBuilder gridBuilder = new ParamGridBuilder();
		double[] minInfoGainGridDouble = ParseDouble.toDoubleArray(minInfoGainGrid);
		if(minInfoGainGridDouble.length>0)
			gridBuilder.addGrid(rfr.minInfoGain(), minInfoGainGridDouble);
		
		int[] maxBinsInt = ParseInt.toIntArray(maxBinsGrid);
		if(maxBinsInt.length>0)
			gridBuilder.addGrid(rfr.maxBins(), maxBinsInt);
		
		int[] maxDepthInt = ParseInt.toIntArray(maxDepthGrid);
		if(maxDepthInt.length>0)
			gridBuilder.addGrid(rfr.maxDepth(), maxDepthInt);
		
		
		int[] numTreesInt = ParseInt.toIntArray(numTreesGrid);
		if(numTreesInt.length>0)
			gridBuilder.addGrid(rfr.numTrees(), numTreesInt);
		
		
		// ParamGridBuilder forms the cartesian product of the added axes, e.g. three maxDepth
		// values and two numTrees values yield six ParamMaps; with no axes added, build returns a
		// single empty ParamMap.
		ParamMap[] paramGrid = gridBuilder.build();
		return passParamMapToNextNodes(jobContext, paramGrid);
	}

	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		RandomForestRegressor rfr = new RandomForestRegressor();
		rfr.setLabelCol(labelCol);
		rfr.setFeaturesCol(featuresCol);
		if (predictionCol != null && predictionCol.trim().length() > 0)
			rfr.setPredictionCol(predictionCol);
		// Each setter below runs only when its field differs from the value it is compared
		// against, so untouched fields leave the estimator's own setting in place.
		if (maxDepth != 5)
			rfr.setMaxDepth(maxDepth);
		if ((maxBins != 32) && (maxBins != 0))
			rfr.setMaxBins(maxBins);
		if ((impurity != null) && (impurity != "variance"))
			rfr.setImpurity(impurity);
		if (seed != null)
			rfr.setSeed(seed);
		if (minInfoGain != 0)
			rfr.setMinInfoGain(minInfoGain);
		if ((minInstancesPerNode != 1) && (minInstancesPerNode != 0))
			rfr.setMinInstancesPerNode(minInstancesPerNode);
		if ((featureSubsetStrategy != null) && (featureSubsetStrategy != "auto"))
			rfr.setFeatureSubsetStrategy(featureSubsetStrategy);
		if (numTrees != 20)
			rfr.setNumTrees(numTrees);
		if (subsamplingRate != 1.0)
			rfr.setSubsamplingRate(subsamplingRate);
		if (checkpointInterval != 10)
			rfr.setCheckpointInterval(checkpointInterval);
		if (maxMemoryInMB != 256)
			rfr.setMaxMemoryInMB(maxMemoryInMB);
		if (cacheNodeIds)
			rfr.setCacheNodeIds(cacheNodeIds);
		if (minWeightFractionPerNode != 1.0)
			rfr.setMinWeightFractionPerNode(minWeightFractionPerNode);
		// Only false is pushed explicitly; true leaves the estimator's own bootstrap setting.
		if (!bootstrap)
			rfr.setBootstrap(bootstrap);
		if (weightCol != null && weightCol.trim().length() > 0)
			rfr.setWeightCol(weightCol);

		// All three hand-offs are attempted, since each result is stored before the combined test,
		// so one node can feed a pipeline, an estimator consumer and a tuner at once.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, rfr);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, rfr);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, rfr);
		// The model is trained here only when no downstream node accepted the stage, the estimator
		// or the grid; otherwise the frame is just forwarded.
		if (!(passedToPipeline || passedEstimator || passedParamMap)) {
			if (dataFrame != null) {
			StructField field = SchemaUtil.getStructField(dataFrame, featuresCol);
			// Maps a vector index to its source column name, used below to label the model output
			// and the feature importances.
			HashMap<Integer, String> fieldMapping = SchemaUtil.getColumnMapping(field);
			
			//Model train time util
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());

			Dataset<Row> trainDF = dataFrame;
			Dataset<Row> valDF = null;
			if (splitRatio > 0.0 && splitRatio < 1.0) {
				// A fixed seed gives the same train/validation split on repeated runs over
				// identically partitioned data.
				long splitSeed = 42L; 
				// With splitRatio 0.8 the weights are {0.8, 0.2}, so roughly 80% of rows go to
				// splits[0] for training.
				Dataset<Row>[] splits = dataFrame.randomSplit(new double[] {splitRatio, 1.0 - splitRatio}, splitSeed);
				trainDF = splits[0];
				valDF = (splits.length > 1) ? splits[1] : dataFrame.limit(0);
			}

			// Fitting uses only the training part, and the training metrics further down are also
			// computed on trainDF, not on the full frame.
			RandomForestRegressionModel rfrmodel = rfr.fit(trainDF);
			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());

			String treeString = rfrmodel.toDebugString();
			jobContext.workflowctx().out(this, "Tree Structure:\n\n" + treeString + "\n", 99, Visibility.COLLAPSED);
			jobContext.workflowctx().outRandomForestRegressionModel(this, rfrmodel, fieldMapping);

			// The returned model's uuid and type identify the model in the OutputModel record
			// below.
			FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, rfrmodel);

			OutputModel outputModel = new OutputModel();
			outputModel.algorithm = "Spark RandomForestRegression";
			outputModel.model_path = "";
			outputModel.category = "Regression";
			outputModel.features = outputModelFeatures(jobContext);
			outputModel.model_summary = getModelSummary(rfrmodel);
			outputModel.model_uuid =  fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.features_importance = getFeaturesImportance(rfrmodel, fieldMapping, jobContext);
			outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsRandomForestRegression(rfrmodel, jobContext, this, trainDF);
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "Random Forest Regression Model";
			outputModel.description = "Add description";

			// count runs a Spark job; an empty validation part, which is possible with small
			// inputs, leaves validation_metrics null.
			if (valDF != null && valDF.count() > 0) {
				Dataset<Row> pdf = rfrmodel.transform(valDF);
				OutputModelSummary validationSummary = new OutputModelSummary();
				validationSummary.contentType = "array";
				ArrayList<StringString> content = new ArrayList<StringString>();

				RegressionEvaluator evaluator = new RegressionEvaluator()
						.setPredictionCol(rfrmodel.getPredictionCol())
						.setLabelCol(rfrmodel.getLabelCol());
				// Six rows: a header row, then one row per metric in the same order as the content
				// list.
				String values[][]=new String[6][2];
				values[0][0]="Metrics";
				values[0][1]="Value";
				// One evaluator is reused, so its metric name must be switched before each
				// evaluate call.
				evaluator.setMetricName("rmse");
				double rmse = evaluator.evaluate(pdf);
				content.add(new StringString("RootMeanSquaredError", String.valueOf(rmse)));
				values[1][0]="RootMeanSquaredError";
				values[1][1]=String.valueOf(rmse);
				evaluator.setMetricName("mse");
				double mse = evaluator.evaluate(pdf);
				content.add(new StringString("MeanSquaredError", String.valueOf(mse))); 
				values[2][0]="MeanSquaredError";
				values[2][1]=String.valueOf(mse);
				evaluator.setMetricName("mae");
				double mae = evaluator.evaluate(pdf);
				content.add(new StringString("MeanAbsoluteError", String.valueOf(mae)));
				values[3][0]="MeanAbsoluteError";
				values[3][1]=String.valueOf(mae);
				evaluator.setMetricName("r2");
				double r2 = evaluator.evaluate(pdf);
				content.add(new StringString("R2", String.valueOf(r2)));	
				values[4][0]="R2";
				values[4][1]=String.valueOf(r2);
				evaluator.setMetricName("var");
				double var = evaluator.evaluate(pdf);
				content.add(new StringString("ExplainedVariance", String.valueOf(var)));
				values[5][0]="ExplainedVariance";
				values[5][1]=String.valueOf(var);
				validationSummary.contentArray = content;
				outputModel.validation_metrics = validationSummary;
				OutputTable outputTable = new OutputTable();
				outputTable.resultType=3;
				outputTable.id = this.id;
				outputTable.name = this.name;
				outputTable.title="Validation Metrics";
				outputTable.cellValues=values;
				outputTable.displayDataType = false;
				jobContext.workflowctx().outTable(this, outputTable);
			} else {
				outputModel.validation_metrics = null;
			}
			jobContext.workflowctx().outModel(this, outputModel);

			// The original input frame is forwarded, not the validation predictions.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			} 
		} else {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}

	/**
	 * Values are read from the fitted model, so the summary shows the effective parameters,
	 * including ones execute left at the estimator's own setting.
	 */
	public OutputModelSummary getModelSummary(RandomForestRegressionModel rfrmodel) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		content.add(new StringString("FeatureSubsetStrategy", rfrmodel.getFeatureSubsetStrategy()));
		content.add(new StringString("Impurity", rfrmodel.getImpurity()));
		content.add(new StringString("CacheNodeIds", String.valueOf(rfrmodel.getCacheNodeIds())));
		content.add(new StringString("MaxBins", String.valueOf(rfrmodel.getMaxBins())));
		content.add(new StringString("MaxDepth", String.valueOf(rfrmodel.getMaxDepth())));
		content.add(new StringString("MaxMemoryInMB", String.valueOf(rfrmodel.getMaxMemoryInMB())));
		content.add(new StringString("MinInfoGain", String.valueOf(rfrmodel.getMinInfoGain())));
		content.add(new StringString("MinInstancesPerNode", String.valueOf(rfrmodel.getMinInstancesPerNode())));
		content.add(new StringString("NumTrees", String.valueOf(rfrmodel.getNumTrees())));
		content.add(new StringString("Seed", String.valueOf(rfrmodel.getSeed())));
		content.add(new StringString("SubsamplingRate", String.valueOf(rfrmodel.getSubsamplingRate())));
		content.add(new StringString("LabelCol", String.valueOf(rfrmodel.getLabelCol())));
		content.add(new StringString("MinWeightFractionPerNode", String.valueOf(rfrmodel.getMinWeightFractionPerNode())));
		// WeightCol appears only when the node's own weightCol field is non-blank.
		if(weightCol!=null && weightCol.trim().length()>0) {
			content.add(new StringString("WeightCol", String.valueOf(rfrmodel.getWeightCol())));
		}
		content.add(new StringString("Bootstrap", String.valueOf(rfrmodel.getBootstrap())));
	

		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}

	/**
	 * Returns a comma-separated name list; when a PCA node precedes this one, names are
	 * synthesized from its k instead of being read from the schema.
	 */
	public String outputModelFeatures(JobContext jobContext) throws Exception {
		int pcaKs = isPCAInWorkflow(jobContext);
		String[] colNames = new String[0];
		
		if (pcaKs != -1) {
			colNames = new String[pcaKs];
			for (int i=1; i<=pcaKs;i++) {
				colNames[i-1] = "PCA" + i;
			}
		} else {
			colNames = SchemaUtil.getColNamesForVectorAssembler(this.dataFrame, this.featuresCol);
		}
		// For colNames {"a","b","c"} the loop builds "a, b, c " with a trailing space after the
		// last name.
		String featuresColumns = "";
		if (colNames != null) {
			for (int i = 0; i < colNames.length; i++) {
				if (i == (colNames.length - 1))
					featuresColumns += colNames[i] + " ";
				else
					featuresColumns += colNames[i] + ", ";
			}
		}

		return featuresColumns;
	}

	/**
	 * Emits one line per vector index, scaled to a percentage: an importance of 0.25 for index 2,
	 * mapped to "age", gives "age, 25.0 \n".
	 */
	public String getFeaturesImportance(RandomForestRegressionModel model, HashMap<Integer, String> fieldMapping, JobContext jobContext) throws Exception {
		Vector importances = model.featureImportances();
		String feature_importance = "";
		
		int pcaKs = isPCAInWorkflow(jobContext);
		double array[] = importances.toArray();
		for(int i=0;i<array.length;i++){
			if(pcaKs != -1) {
				// With PCA present the importances are labelled by position, e.g. index 0 becomes
				// "PCA1 , ...".
				feature_importance += "PCA"+(i+1) +" , " + String.valueOf(array[i] * 100) + " \n";

			} else {
				feature_importance += fieldMapping.get(i) + ", " + String.valueOf(array[i] * 100) + " \n";
			}

		}
		
		return feature_importance;
	}
	
	/**
	 * Returns the k of a node named exactly "PCA" among the nodes up to this one, or -1 when there
	 * is none; if several match, the last one in the list wins.
	 */
	private int isPCAInWorkflow(JobContext jobContext) {
		
		ArrayList<Node> parentNodes = jobContext.workflow.getAllNodesInWorkflowTillNode(this);
		int pcaKs = -1;
		for (Node node : parentNodes) {
			System.out.println(node.name);
			if (node.name.equals("PCA")) {
				NodePCA pca = (NodePCA)node;
				pcaKs = pca.k;
			}			
		}
		return pcaKs;
	}

	
}
