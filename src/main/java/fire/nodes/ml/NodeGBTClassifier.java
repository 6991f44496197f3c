/*
 * Wraps Spark's gradient-boosted tree classifier as a workflow node. execute builds a
 * GBTClassifier from the public fields and first offers it to downstream pipeline, estimator and
 * parameter-grid consumers; if any of them takes it, the incoming data frame is passed on without
 * fitting. Otherwise it fits on the node's dataFrame, optionally holding out a validation split,
 * and reports the tree structure, feature importances, training and validation metrics and a
 * parameter summary. It then hands the fitted model and the unchanged data frame to the next
 * nodes. generatePysparkCode emits PySpark source that builds and fits the classifier from many of
 * the same fields.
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

import org.apache.spark.ml.classification.GBTClassificationModel;
import org.apache.spark.ml.classification.GBTClassifier;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;

/**
 * Public fields hold the node's configuration; execute, generatePysparkCode and getModelSummary
 * all read them directly.
 */
public class NodeGBTClassifier extends NodePredictor implements Serializable{
	private static final long serialVersionUID = 1L;
	public int maxDepth;
	public String impurity;
	public int maxBins;
	public Long seed;
	public double minInfoGain;
	public int minInstancesPerNode;
	public double subsamplingRate;
	public String lossType;
	public double stepSize;
	public int maxIter;
	public int checkpointInterval;
	public int maxMemoryInMB;
	public boolean cacheNodeIds;
	/**
	 * Grid strings are parsed by ParseDouble and ParseInt in passParamMapToNextNodes; a string
	 * that parses to an empty array adds no grid axis.
	 */
	public String minInfoGainGrid=null;
	public String maxBinsGrid=null;
	public String maxDepthGrid=null;
	public String maxIterGrid=null;
	public String validationIndicatorCol;
	public String featureSubsetStrategy;
	public double minWeightFractionPerNode;
	public String weightCol;
	/**
	 * Passed unchanged to the SparkTrainMetrics calls together with the legend and chart fields
	 * below.
	 */
	public String path ="";
	public String confusionMatrixTargetLegend= "Target";
	public String confusionMatrixPredictedLabelLegend= "PredictedLabel";
	public String confusionMatrixCountLegend="Count";
	public String confusionMatrixRowDescription = "";
	public boolean output_confusion_matrix_chart = false;
	public boolean output_roc_chart = false;
	public String cmChartTitle = "";
	public String cmChartDescription ="";
	public String roc_title = "Output ROC Curve";
	public String roc_description = "Receiver operating characteristic (ROC) curve";
	public String xlabel = "False Positive Rate (specificity)";
	public String ylabel = "True Positive Rate (sensitivity)";
	/**
	 * Only values strictly between 0 and 1 split the data; the default 1.0 trains on the whole
	 * frame and produces no validation metrics.
	 */
	public double splitRatio = 1.0;
	
	public NodeGBTClassifier() {
		super();
	}
	
	public NodeGBTClassifier(int id, String name) {
		super(id, name);
	}
	
	

	@Override
	public void generatePysparkCode(StringBuffer code, Workflow wf,int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		// Python booleans are capitalised, so the Java flag is mapped to the literal True or
		// False.
		String cacheNodeIdsBool="False";
		if(cacheNodeIds) cacheNodeIdsBool="True";
		String im ="from pyspark.ml.classification import GBTClassifier\n";
		// A null or zero seed is written as None, so PySpark picks its own seed; execute likewise
		// skips setSeed for null or 0.
		im+="gbt = GBTClassifier("
				+ "labelCol=\""+labelCol+"\", "
				+ "featuresCol=\""+featuresCol+"\", "
				+ "predictionCol=\""+predictionCol+"\", "
				+ "maxDepth="+maxDepth+", "
				+ "maxBins="+maxBins+", "
				+ "seed= " + (seed!=null && seed!=0 ? seed : "None") + " , "
				+ " minInfoGain="+minInfoGain+", "
				+ "minInstancesPerNode="+minInstancesPerNode+", "
				+ "subsamplingRate="+subsamplingRate+", "
				+ "stepSize="+stepSize+", "
				+ "maxIter="+maxIter+", "
				+ "checkpointInterval="+checkpointInterval+", "
				+ "maxMemoryInMB="+maxMemoryInMB+", "
				+ "cacheNodeIds="+cacheNodeIdsBool+", "
				+ "minWeightFractionPerNode="+minWeightFractionPerNode;
		// weightCol is appended only when non-empty, so an empty string is never passed as a
		// column name.
		if(weightCol!=null && !weightCol.isEmpty())
		im+=", weightCol=\""+weightCol+"\"";
		im+= ")\n";
		// The fitted model stays in the spark_model variable; the output frame is just an alias of
		// the input frame.
		im+="spark_model = gbt.fit("+inputDF+")\n";
		CodeGenerationUtil.addCode(code,  im, numTabs);
		CodeGenerationUtil.addCode(code,outputDF+"="+inputDF, numTabs);
	}
	
	/**
	 * Builds one ParamMap per combination of the parsed grid values. For example, three maxDepth
	 * values and two maxIter values give 3 x 2 = 6 maps. With every grid empty, Spark's builder
	 * returns a single empty ParamMap.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, GBTClassifier gc) {
		ParamGridBuilder gridBuilder = new ParamGridBuilder();
		//parse minInfoGainGrid
		double[] minInfoGainGridDouble = ParseDouble.toDoubleArray(minInfoGainGrid);
		if(minInfoGainGridDouble.length>0)
		gridBuilder.addGrid(gc.minInfoGain(),  minInfoGainGridDouble);
		//parse maxBins
		int[] maxBinsInt= ParseInt.toIntArray(maxBinsGrid);
		if(maxBinsInt.length>0)
		gridBuilder.addGrid(gc.maxBins(),  maxBinsInt);
		//parse maxDepth
		int[] maxDepthInt= ParseInt.toIntArray(maxDepthGrid);
		if(maxDepthInt.length>0)
		gridBuilder.addGrid(gc.maxDepth(),  maxDepthInt);
		//parse maxIter
		int[] maxIterInt= ParseInt.toIntArray(maxIterGrid);
		if(maxIterInt.length>0)
		gridBuilder.addGrid(gc.maxIter(),  maxIterInt);
				
		ParamMap[] paramGrid = gridBuilder.build();
		return passParamMapToNextNodes(jobContext, paramGrid);
	}
	@Override
	public void execute(JobContext jobContext) throws Exception {
		
		
		//step 1 : Set all the parameters to GBTClassifier
		GBTClassifier gbtc = new GBTClassifier();
		
		
			// Label and features columns are always set, unlike the parameters below.
			gbtc.setLabelCol(this.labelCol);
		
		
			gbtc.setFeaturesCol(this.featuresCol);
		
		// Each parameter is set only when it differs from the value it is compared against, so
		// leaving a field at that value keeps GBTClassifier's own default.
		if(maxDepth!=5)
				gbtc.setMaxDepth(maxDepth);
		
		if(maxBins!=32)
				gbtc.setMaxBins(maxBins);
			
		if(impurity!=null && !impurity.equals("gini"))
			gbtc.setImpurity(impurity);
		
		if(maxIter!=20)
			gbtc.setMaxIter(maxIter);
		
		if(stepSize!=0.1)
			gbtc.setStepSize(stepSize);
		
		if(lossType!="logistic" && lossType!=null && lossType.trim().length()>0)
			gbtc.setLossType(lossType);
		
		if(minInfoGain!=0)
				gbtc.setMinInfoGain(minInfoGain);
		
		// Zero is skipped as well as 1, so setMinInstancesPerNode never receives 0, which Spark
		// rejects because it requires at least 1.
		if(minInstancesPerNode!=1 && minInstancesPerNode !=0)
				gbtc.setMinInstancesPerNode(minInstancesPerNode);
		
		// A null or zero seed leaves the estimator's default seed in place.
		if(seed!=null && seed!=0)
			gbtc.setSeed(seed);
		
		if(predictionCol!=null && predictionCol.trim().length()>0)
				gbtc.setPredictionCol(predictionCol);
		
		if(subsamplingRate!=1)
			gbtc.setSubsamplingRate(subsamplingRate);
		
		
		if(checkpointInterval!=10)
			gbtc.setCheckpointInterval(checkpointInterval);
		
		if(maxMemoryInMB!=256)
			gbtc.setMaxMemoryInMB(maxMemoryInMB);
		
		// Only true is applied; false leaves the estimator default untouched.
		if(cacheNodeIds)
				gbtc.setCacheNodeIds(cacheNodeIds);
		
		if(validationIndicatorCol!=null && validationIndicatorCol.trim().length()>0)
			gbtc.setValidationIndicatorCol(validationIndicatorCol);
		
		if(featureSubsetStrategy!=null && !featureSubsetStrategy.equals("auto"))
			gbtc.setFeatureSubsetStrategy(featureSubsetStrategy);
		
		if(minWeightFractionPerNode!=0)
			gbtc.setMinWeightFractionPerNode(minWeightFractionPerNode);
		
		if(weightCol!=null && weightCol.trim().length()>0)
			gbtc.setWeightCol(weightCol);
		
		
		
		//step 2 : Check if there is pipeline stage waiting
				boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, gbtc);
		
		//step 3 : Check if there is estimator waiting
				boolean passedEstimator = passEstimatorToNextNodes(jobContext, gbtc);
				
			
		
		//step 4 : Check if there is paramMap waiting
				boolean passedParamMap = passParamMapToNextNodes(jobContext, gbtc);
		
		//step 5 : If none of the above steps, perform next steps
				if(passedToPipeline || passedEstimator || passedParamMap) {
					// A downstream consumer has taken the estimator or grid, so nothing is fitted
					// here and the data flows through unchanged.
					passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
					return;
				}
		
		//step 6 : If dataFrame have value, means this node is not preceded by a pipeline node or an estimator node.
				if (dataFrame != null) {

					Dataset<Row> trainDF = dataFrame;
					Dataset<Row> valDF = null;

					// Optional train/validation split based on splitRatio
					if (splitRatio > 0.0 && splitRatio < 1.0) {
						// The fixed seed makes the split repeatable for the same input. With
						// splitRatio 0.8, the weights are {0.8, 0.2}, so about 80% of rows train
						// and 20% validate.
						long splitSeed = 42L;
						org.apache.spark.sql.Dataset<Row>[] splits = dataFrame.randomSplit(new double[] { splitRatio, 1.0 - splitRatio }, splitSeed);
						trainDF = splits[0];
						// randomSplit with two weights yields two frames; the empty limit(0) frame
						// is only a fallback so valDF is never null after a split.
						valDF = splits.length > 1 ? splits[1] : dataFrame.limit(0);
					}

					// The recorded time covers only the fit call, not the metrics or output steps
					// that follow.
					ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
					modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
					
					GBTClassificationModel gbtModel = gbtc.fit(trainDF);
					modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
					
					//output GBT Classification Model
					String treeString = gbtModel.toDebugString();
					jobContext.workflowctx().out(this, "Tree Structure:\n\n"+treeString+"\n", 99, Visibility.COLLAPSED);

					// fieldMapping maps feature-vector indices to source column names and is used
					// for feature importances and for the model output.
					StructField structfield = SchemaUtil.getStructField(dataFrame, featuresCol);
					java.util.HashMap<Integer,String> fieldMapping = SchemaUtil.getColumnMapping(structfield);
					// Labels are counted on the whole frame, not the training split. Two or fewer
					// distinct values select binary metrics for both the training and validation
					// sets, and more select multiclass.
					long uniqueLabels = dataFrame.select(labelCol).distinct().count();
					jobContext.workflowctx().out("Number of Unique Labels:"+uniqueLabels);
					
					//pass fitted model to next node
					FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, gbtModel);
					
					OutputModel outputModel = new OutputModel();
					outputModel.algorithm = "Spark GBTClassifier";
					outputModel.model_path = "";
					outputModel.category = "Classification";
					outputModel.features = outputModelFeatures();
					outputModel.model_uuid = fireMLModel.uuid;
					outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
					outputModel.features_importance = getFeaturesImportance(gbtModel,fieldMapping);
					
					if(uniqueLabels<=2) {
						outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsBinaryClassification(gbtModel, jobContext, trainDF, labelCol, mlmodel, gbtModel.getRawPredictionCol(), this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend, confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription, output_roc_chart, roc_title, roc_description, xlabel, ylabel, "Training Metrics");
					} else {
						outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsMulticlassClassification(gbtModel, jobContext, trainDF, labelCol, mlmodel, gbtModel.getRawPredictionCol(), this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend, confusionMatrixRowDescription,"Training Metrics");
					}
					
					// count() runs a Spark job; an empty validation split gets no validation
					// metrics.
					if(valDF != null && valDF.count() > 0) {
						if(uniqueLabels<=2) {
							outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsBinaryClassification(gbtModel, jobContext, valDF, labelCol, mlmodel, gbtModel.getRawPredictionCol(), this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend, confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription, output_roc_chart, roc_title, roc_description, xlabel, ylabel, "Validation Metrics");
						} else {
							outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsMulticlassClassification(gbtModel, jobContext, valDF, labelCol, mlmodel, gbtModel.getRawPredictionCol(), this, path, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend, confusionMatrixRowDescription,"Validation Metrics");
						}
					}
					
					outputModel.model_summary = getModelSummary(gbtModel);
					outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
					outputModel.title = "GBT Classifier Model";
					outputModel.description = "Add description";		
					jobContext.workflowctx().outModel(this, outputModel);
					
					jobContext.workflowctx().outGBTClassificationModel(this, gbtModel,fieldMapping);
					
					passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
				}
	}
	
	/**
	 * Reports the node's own field values rather than values read back from the model, except
	 * WeightCol, which comes from the model. maxIter is reported under NumTrees, and
	 * String.valueOf turns null fields into the text "null".
	 */
	public OutputModelSummary getModelSummary(GBTClassificationModel model) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<>();
		// impurity is added as is, so a null field yields a null value here rather than "null".
		content.add(new StringString("Impurity" , impurity));
		content.add(new StringString("CacheNodeIds" , String.valueOf(cacheNodeIds)));
		content.add(new StringString("MaxBins" , String.valueOf(maxBins)));
		content.add(new StringString("MaxDepth" , String.valueOf(maxDepth)));
		content.add(new StringString("MaxMemoryInMB" , String.valueOf(maxMemoryInMB)));
		content.add(new StringString("MinInfoGain" , String.valueOf(minInfoGain)));
		content.add(new StringString("MinInstancesPerNode" , String.valueOf(minInstancesPerNode)));
		content.add(new StringString("NumTrees" , String.valueOf(maxIter)));
		content.add(new StringString("Seed" , String.valueOf(seed)));
		content.add(new StringString("SubsamplingRate" , String.valueOf(subsamplingRate)));
		content.add(new StringString("StepSize" , String.valueOf(stepSize)));
		content.add(new StringString("LossType" , String.valueOf(lossType)));
		content.add(new StringString("ValidationIndicatorCol" , String.valueOf(validationIndicatorCol)));
		content.add(new StringString("FeatureSubsetStrategy" , String.valueOf(featureSubsetStrategy)));
		// WeightCol is listed only when it was set on the estimator in execute, using the same
		// non-blank test.
		if(weightCol!=null && weightCol.trim().length()>0)
			content.add(new StringString("WeightCol" , String.valueOf(model.getWeightCol())));
		content.add(new StringString("MinWeightFractionPerNode" , String.valueOf(minWeightFractionPerNode)));
		
		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}
	
	public String outputModelFeatures() throws Exception {
		// Joins the assembled column names with ", " and leaves a trailing space, so [a, b, c]
		// becomes "a, b, c ". A null name array yields an empty string.
		String colNames[] =SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
		String featuresColumns = "";
		if(colNames!=null) {
			for (int i = 0; i < colNames.length; i++) {
				if(i==colNames.length-1) 
					featuresColumns += colNames[i]+" ";
				else
					featuresColumns += colNames[i]+", ";
			}
		}
		return featuresColumns;
	}
	
	/**
	 * Writes one line per importance entry as "name, percent". For example, 0.25 at index 0 mapped
	 * to "age" gives "age, 25.0 ". An index absent from fieldMapping prints "null" as its name.
	 */
	public String getFeaturesImportance(GBTClassificationModel model, HashMap<Integer, String> fieldMapping) throws Exception {
		Vector v = model.featureImportances();
		String feature_importance="";
		double[] array = v.toArray();
		for (int i = 0; i < array.length; i++) {
			feature_importance+=fieldMapping.get(i)+", "+array[i]*100+" \n"; 
		}
		return feature_importance;
	}
}
