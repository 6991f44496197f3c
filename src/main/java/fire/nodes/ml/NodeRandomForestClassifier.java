/*
 * Wraps Spark's RandomForestClassifier as a workflow node: execute copies the node's public fields
 * onto a new estimator, then hands that estimator, a pipeline stage and a parameter grid to
 * downstream nodes. It fits a model on the incoming DataFrame itself only when all three hand-off
 * calls return false. A fit can split off a validation set by splitRatio. It reports the tree
 * dump, feature importances, a parameter summary and binary or multiclass metrics through the
 * job's workflow context, then passes the unchanged DataFrame on. generatePysparkCode emits
 * matching PySpark text for the same settings instead of running anything.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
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

import org.apache.spark.ml.classification.RandomForestClassificationModel;
import org.apache.spark.ml.classification.RandomForestClassifier;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;

/**
 * Fields are public and read directly at run time. Null or blank string fields are not applied,
 * and numeric fields are compared against fixed literals, so only values that differ from those
 * literals reach the estimator.
 */
public class NodeRandomForestClassifier extends NodePredictor implements Serializable{

	private static final long serialVersionUID = 1L;
	public String probabilityCol;
	public String rawPredictionCol;
	public int maxDepth;
	public String impurity; //Criterion used for information gain calculation (case-insensitive). Supported: "entropy" and "gini".
	public int maxBins;
	public Long seed;
	public double minInfoGain;	
	public int minInstancesPerNode;   //to split a node, each resulting child node must receive at least the minimum number of instances
	public String featureSubsetStrategy;
	public int numTrees;
	public double subsamplingRate;
	public int checkpointInterval;
	public int maxMemoryInMB;
	public boolean cacheNodeIds;
	/**
	 * Hyperparameter grids held as text and parsed by ParseDouble or ParseInt in
	 * passParamMapToNextNodes; a grid is added only when parsing yields at least one value.
	 */
	public String minInfoGainGrid = null;
	public String maxBinsGrid = null;
	public String maxDepthGrid = null;
	public String numTreesGrid = null;
	public double minWeightFractionPerNode;
	public boolean bootstrap;
	public String weightCol;
	/**
	 * Passed unchanged to every SparkTrainMetrics call, for both training and validation metrics.
	 */
	public String path = "";
	
	/**
	 * Labels and titles forwarded to the metrics helpers for the confusion matrix and ROC output;
	 * the ROC ones reach only the binary-label case.
	 */
	public String confusionMatrixTargetLegend = "Target";
	public String confusionMatrixPredictedLabelLegend = "PredictedLabel";
	public String confusionMatrixCountLegend = "Count";
	public String confusionMatrixRowDescription = "";
	public String cmChartTitle = "";
	public String cmChartDescription = "";
	public boolean output_confusion_matrix_chart = false;
	public boolean output_roc_chart = false;
	public String roc_title = "Output ROC Curve";
	public String roc_description = "Receiver operating characteristic (ROC) curve";
	public String xlabel = "False Positive Rate (specificity)";
	public String ylabel = "True Positive Rate (sensitivity)";
	
	/**
	 * Fraction of rows used for training. Values at or beyond 0 and 1, including the default 1.0,
	 * train on all rows and produce no validation metrics.
	 */
	public double splitRatio = 1.0;

	public NodeRandomForestClassifier(){
	}
	
	public NodeRandomForestClassifier(int id, String name){
	}
	
	/**
	 * Passes id and name to the parent and fixes the feature and label columns used by execute and
	 * by the generated code.
	 */
	public NodeRandomForestClassifier(int id, String name, String featuresCol,String labelCol){
		super(id,name);
		this.featuresCol = featuresCol;
		this.labelCol = labelCol;	
	}
	
	/**
	 * Writes two blocks to sb. The first is an import plus a RandomForestClassifier construction
	 * fitted into spark_model; the second assigns the input DataFrame to the output one, so
	 * downstream generated code sees the data unchanged. Only the parameters spelled out in the
	 * constructor string are emitted.
	 */
	public void generatePysparkCode(StringBuffer sb , Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outDF = CodeGenerationUtil.getoutputdf(wf, this);
		
		String im = "from pyspark.ml.classification import RandomForestClassifier, RandomForestClassificationModel \n";
		
		String cacheNodeIdsBool = "False";
		// Python needs the capitalised True/False literal rather than Java's lowercase form.
		if(cacheNodeIds==true)cacheNodeIdsBool="True";
		
		String predictionColumn = "prediction";
		// Null or blank column names fall back to the pyspark names, e.g. a predictionCol of "  "
		// yields "prediction".
		if(predictionCol!=null && predictionCol.trim().length() > 0)predictionColumn=predictionCol;
		
		String probabilityColumn = "probability";
		if(probabilityCol!=null && probabilityCol.trim().length() > 0)probabilityColumn=probabilityCol;
		
		String rawPredictionColumn = "rawPrediction";
		if(rawPredictionCol!=null && rawPredictionCol.trim().length() > 0)rawPredictionColumn=rawPredictionCol;
		
		// Numbers are wrapped in int() or float() so the Python side gets matching types. String
		// fields are quoted as they stand, so a null featureSubsetStrategy becomes the text null.
		im = im + "rfc = RandomForestClassifier( featuresCol=\""+featuresCol+"\", labelCol=\""+labelCol+"\", predictionCol=\""+predictionColumn+"\",probabilityCol=\""+probabilityColumn+"\",rawPredictionCol=\""+rawPredictionColumn+"\",maxDepth=int("+maxDepth+"), maxBins=int("+maxBins+"), minInstancesPerNode=int("+minInstancesPerNode+"), minInfoGain=float("+minInfoGain+")"
				   +",featureSubsetStrategy=\""+featureSubsetStrategy+"\",numTrees=int("+numTrees+"),subsamplingRate=float("+subsamplingRate+"),impurity=\""+impurity+"\", cacheNodeIds="+cacheNodeIdsBool
				   +") \n";		
		
		im = im + "spark_model = rfc.fit("+inputDF+") \n";
		
		CodeGenerationUtil.addCode( sb, im , numTabs );   
		CodeGenerationUtil.addCode( sb, outDF+"="+inputDF, numTabs );
	}
	
	/**
	 * Builds the cartesian product of whichever grids parsed to non-empty arrays and hands the
	 * ParamMap array to the inherited overload, returning its result. For example, two maxDepth
	 * values and three numTrees values give six ParamMaps; with no grids added the builder returns
	 * one empty ParamMap.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, RandomForestClassifier rfc) {
		ParamGridBuilder gridBuilder = new ParamGridBuilder();

		//minInfoGainGrid
		double[] minInfoGainGridDouble = ParseDouble.toDoubleArray(minInfoGainGrid);
		if (minInfoGainGridDouble.length > 0) {
			gridBuilder.addGrid(rfc.minInfoGain(), minInfoGainGridDouble);
		}

		//maxBinsGrid
		int[] maxBinsInt = ParseInt.toIntArray(maxBinsGrid);
		if (maxBinsInt.length > 0) {
			gridBuilder.addGrid(rfc.maxBins(), maxBinsInt);
		}
		
		//maxDepthGrid
		int[] maxDepthInt = ParseInt.toIntArray(maxDepthGrid);
		if (maxDepthInt.length > 0) {
			gridBuilder.addGrid(rfc.maxDepth(), maxDepthInt);
		}

		//numTreesGrid
		int[] numTreesInt = ParseInt.toIntArray(numTreesGrid);
		if (numTreesInt.length > 0) {
			gridBuilder.addGrid(rfc.numTrees(), numTreesInt);
		}

		//Create ParamMap object array
		ParamMap[] paramGrid = gridBuilder.build();

		//Passing the array of ParamMap to the next nodes
		return passParamMapToNextNodes(jobContext, paramGrid);
	}
	
	/**
	 * Each optional setter below runs only when its field differs from the literal it is checked
	 * against; otherwise the estimator keeps its own value.
	 */
	public void execute(JobContext jobContext) throws Exception{
		RandomForestClassifier rfc = new RandomForestClassifier();
		
		rfc.setLabelCol( labelCol );
		rfc.setFeaturesCol( featuresCol );
		
		if(maxDepth!=5)rfc.setMaxDepth( maxDepth );
		if(maxBins!=32)rfc.setMaxBins( maxBins );
		
		if(impurity!=null && impurity != "gini")rfc.setImpurity( impurity );
		if(minInfoGain!=0.0)rfc.setMinInfoGain( minInfoGain );    
	    // Both 0 and 1 are skipped, so an int field left at 0 is never sent.
	    if(minInstancesPerNode!=0 && minInstancesPerNode != 1)rfc.setMinInstancesPerNode( minInstancesPerNode );
	    if(seed!=null) rfc.setSeed(seed); 
	    if(predictionCol!=null && predictionCol.trim().length() > 0)rfc.setPredictionCol( predictionCol );
	    if(probabilityCol!=null && probabilityCol.trim().length() > 0)rfc.setProbabilityCol( probabilityCol );
	    if(rawPredictionCol!=null && rawPredictionCol.trim().length() > 0) rfc.setRawPredictionCol( rawPredictionCol );
	    
	    if(featureSubsetStrategy!=null && featureSubsetStrategy != "auto") rfc.setFeatureSubsetStrategy( featureSubsetStrategy );
	    if(numTrees!=20) rfc.setNumTrees( numTrees );    
	    if(subsamplingRate!=1.0) rfc.setSubsamplingRate( subsamplingRate );
	    if(checkpointInterval!=10) rfc.setCheckpointInterval( checkpointInterval );
	    if(maxMemoryInMB!=256) rfc.setMaxMemoryInMB( maxMemoryInMB );
	    
	    if(cacheNodeIds== true)rfc.setCacheNodeIds( cacheNodeIds );
	    if(minWeightFractionPerNode!=1.0 ) rfc.setMinWeightFractionPerNode( minWeightFractionPerNode );
	    if(bootstrap == false)rfc.setBootstrap( bootstrap );
		if(weightCol!=null && weightCol.trim().length() > 0)rfc.setWeightCol( weightCol );
	    
		// All three hand-offs run before the test, because each result is stored first. If any of
		// them returns true, the node only forwards the DataFrame and trains nothing.
		boolean passedToPipeline = this.passPipelineStageToNextNodes(jobContext, rfc);
		boolean passedEstimator = this.passEstimatorToNextNodes(jobContext, rfc);
		boolean passedParamMap = this.passParamMapToNextNodes(jobContext, rfc);
		if (passedToPipeline || passedEstimator || passedParamMap) {
			this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame) ;
			return;
		}
		
	    // With no input DataFrame, nothing is trained or forwarded.
	    if (dataFrame != null) {
			StructField field = SchemaUtil.getStructField(dataFrame, this.featuresCol);
			// Maps feature-vector positions to column names; used to label the importances and the
			// reported forest.
			HashMap<Integer, String> fieldMapping = SchemaUtil.getColumnMapping(field);
			
			Dataset<Row> trainDF = dataFrame;
			Dataset<Row> valDF = null;
			// split into training and validation sets only for a ratio strictly between 0 and 1
			if ((splitRatio > 0) && (splitRatio < 1)) {
				long splitSeed = 42;
				// The fixed seed 42 makes the split repeatable across runs. For example,
				// splitRatio 0.8 gives weights {0.8, 0.2}, so roughly 80% of rows go to training.
				Dataset<Row>[] splits = dataFrame.randomSplit(new double[]{splitRatio, 1 - splitRatio}, splitSeed);
				trainDF = splits[0];
				valDF = splits.length > 1 ? splits[1] : dataFrame.limit(0);
			}
			
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();

			// Timing brackets only the fit call, not the debug string or the metrics.
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
			RandomForestClassificationModel rfcmodel =  rfc.fit(trainDF); 
			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
			String treeString = rfcmodel.toDebugString();
			jobContext.workflowctx().out(this, "Tree Structure:\n\n" + treeString + "\n", 99, Visibility.COLLAPSED);
			// Counted on the training rows only, and decides binary versus multiclass metrics
			// below. For example, labels {0,1} give 2 and binary metrics; labels {0,1,2} give 3
			// and multiclass metrics.
			long uniqueLabels = trainDF.select(labelCol).distinct().count();

			jobContext.workflowctx().out("Number of Unique Labels:" + uniqueLabels);
			// The returned FireMLModel supplies the uuid and technology recorded in the output
			// model.
			FireMLModel fireMLModel = this.passSparkMLModelToNextNodes(jobContext, rfcmodel);
			
			OutputModel outputModel = new OutputModel();
			
			outputModel.algorithm = "Spark RandomForestClassifier";
			outputModel.model_path = "";
			outputModel.category = "Classification";
			outputModel.features = outputModelFeatures();
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.features_importance = getFeaturesImportance(rfcmodel, fieldMapping);
			if (uniqueLabels <= 2)
			{
				outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsRandomForestBinaryClassification(rfcmodel, jobContext, trainDF, 
					this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend,
					confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription,
					output_roc_chart, roc_title, roc_description, xlabel, ylabel, "Training Metrics");
			}
			else 
			{
				outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsRandomForestMulticlassClassification(rfcmodel, jobContext, trainDF, 
					this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend,
					confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription,
					"Training Metrics");
			}

			// Validation metrics appear only when a split happened and left at least one row;
			// count() runs a Spark job over valDF.
			if (valDF != null && valDF.count() > 0)
			{
				if (uniqueLabels <= 2)
				{
					outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsRandomForestBinaryClassification(rfcmodel, jobContext, valDF, 
						this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend,
						confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription,
						output_roc_chart, roc_title, roc_description, xlabel, ylabel, "Validation Metrics");
				}
				else 
				{
					outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsRandomForestMulticlassClassification(rfcmodel, jobContext, valDF, 
						this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend,
						confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription,
						"Validation Metrics");
				}
			}
			outputModel.model_summary = getModelSummary(rfcmodel);
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "Random Forest Classifier";
			outputModel.description = "Add description";
			
			// Reports the model summary and then the forest with its field mapping, before
			// downstream nodes run on the full, unsplit DataFrame.
			jobContext.workflowctx().outModel(this, outputModel);
			jobContext.workflowctx().outRandomForestClassificationModel(this, rfcmodel, fieldMapping);
			this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame) ;
		}
	}

	/**
	 * Returns name/value pairs read back from the fitted model, so the values reflect the
	 * parameters the estimator carried rather than the node's fields. WeightCol appears only when
	 * the node's weightCol is non-blank.
	 */
	public OutputModelSummary getModelSummary(RandomForestClassificationModel model) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		content.add(new StringString("FeatureSubsetStrategy",model.getFeatureSubsetStrategy()));
		content.add(new StringString("Impurity", model.getImpurity()));
		content.add(new StringString("CacheNodeIds", String.valueOf(model.getCacheNodeIds())));
		content.add(new StringString("MaxBins", String.valueOf(model.getMaxBins())));
		content.add(new StringString("MaxDepth", String.valueOf(model.getMaxDepth())));
		content.add(new StringString("MaxMemoryInMB", String.valueOf(model.getMaxMemoryInMB())));
		content.add(new StringString("MinInfoGain", String.valueOf(model.getMinInfoGain())));
		content.add(new StringString("MinInstancesPerNode", String.valueOf(model.getMinInstancesPerNode())));
		content.add(new StringString("NumTrees", String.valueOf(model.getNumTrees())));
		content.add(new StringString("Seed", String.valueOf(model.getSeed())));
		content.add(new StringString("SubsamplingRate", String.valueOf(model.getSubsamplingRate())));
		content.add(new StringString("LabelCol", String.valueOf(model.getLabelCol())));
		content.add(new StringString("CheckpointInterval", String.valueOf(model.getCheckpointInterval())));
		content.add(new StringString("MinWeightFractionPerNode", String.valueOf(model.getMinWeightFractionPerNode())));
		if (weightCol != null && weightCol.trim().length() > 0)
			content.add(new StringString("WeightCol", String.valueOf(model.getWeightCol())));
		content.add(new StringString("Bootstrap", String.valueOf(model.getBootstrap())));
		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}
	
	/**
	 * Joins the vector's source column names with ", " and ends with a single space, e.g. [a, b,
	 * c] gives "a, b, c ". Returns an empty string when no names are found.
	 */
	public String outputModelFeatures() throws Exception {
		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
		String featuresColumns = "";
		if (colNames != null)
		{
			for(int i=0;i<colNames.length;i++)
			{
				if (i == colNames.length -1)
					featuresColumns = featuresColumns + colNames[i] + " ";
				else
					featuresColumns = featuresColumns + colNames[i] + ", ";
			}
		}
		return featuresColumns;
	}
	
	/**
	 * Emits one line per vector index as the name followed by importance times 100. For example,
	 * index 0 mapped to age with importance 0.25 gives "age, 25.0 \n"; an index absent from
	 * fieldMapping prints as null.
	 */
	public String getFeaturesImportance(RandomForestClassificationModel model, HashMap<Integer, String> fieldMapping) throws Exception {
		Vector v = model.featureImportances();
		String feature_importance = "";
		double[] array = v.toArray();
		for (int i = 0; i < array.length; i++)
		{
			feature_importance = feature_importance + fieldMapping.get(i) + ", " + String.valueOf(array[i]*100) + " \n";
		}
		return feature_importance;
	}
}
