/*
 * Trains a Spark logistic regression classifier from node settings, or hands the configured
 * estimator and a hyperparameter grid to downstream pipeline or cross-validation nodes instead of
 * fitting. execute builds the estimator and calls the three pass methods, and only when none
 * reports that a downstream node took the stage does it fit on the incoming data, optionally after
 * a seeded train/validation split. After fitting, it gathers binary or multiclass metrics, a
 * parameter summary and signed percentage feature importances into an OutputModel for the workflow
 * context, then forwards the unchanged input data. isMultinomial decides which form of metrics,
 * intercept and importances applies.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.schemautil.SchemaUtil;
import fire.util.mlmodel.SparkTrainMetrics;
import fire.util.parse.ParseDouble;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.ml.classification.LogisticRegression;
import org.apache.spark.ml.classification.LogisticRegressionModel;
import org.apache.spark.ml.classification.LogisticRegressionTrainingSummary;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeLogisticRegression extends NodePredictor implements Serializable {

	private static final long serialVersionUID = 1L;
	public String rawPredictionCol;
	public String probabilityCol;
	public int maxIter;
	public double regParam;
	public boolean fitIntercept;
	public boolean standardization;
	public double elasticNetParam;
	public double tol;
	public double threshold;
	/**
	 * A null or blank weightCol leaves training unweighted; the same test decides whether the
	 * summary lists the weight column.
	 */
	public String weightCol; 
	public String family; 
	public int aggregationDepth;
	public String regParamGrid = null;
	public String elasticNetGrid = null;
	/**
	 * Passed with the legends and chart settings below to every SparkTrainMetrics call; the ROC
	 * settings reach only the binary metrics.
	 */
	public String path = "";
	public String confusionMatrixTargetLegend = "Target";
	public String confusionMatrixPredictedLabelLegend = "PredictedLabel";
	public String confusionMatrixCountLegend = "Count";
	public String confusionMatrixRowDescription = "";
	public boolean output_confusion_matrix_chart =false;
	public boolean output_roc_chart =false;	
	public String roc_title = "Output ROC Curve";
	public String roc_description = "Receiver operating characteristic (ROC) curve";
	public String xlabel = "False Positive Rate (specificity)";
	public String ylabel = "True Positive Rate (sensitivity)";
	public String cmChartTitle = "";
	public String cmChartDescription = "";
	/**
	 * Fraction of rows used for training; only values strictly between 0 and 1 split the data, so
	 * the default 1.0, or 0, trains on all rows and skips validation.
	 */
	public double splitRatio = 1.0;
	
	public NodeLogisticRegression() {
		
	}

	public NodeLogisticRegression(int i, String nm) {
		super(i, nm);
		
	}
	
	/* 
	 * Extract the parameter passed onto the subsequent pipeline stages
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, LogisticRegression lr) {
		
		// The builder forms the cross product of the added grids: 3 regParam values and 2
		// elasticNet values give 6 ParamMaps, and with neither grid build() returns a single empty
		// ParamMap.
		ParamGridBuilder gridBuilder = new ParamGridBuilder();
		
		// Check if the hyperParameters are included
		double[] regParamGridDouble = ParseDouble.toDoubleArray(regParamGrid);
		if (regParamGridDouble.length>0)
			gridBuilder.addGrid(lr.regParam(), regParamGridDouble);
		
		double[] elasticNetGridDouble = ParseDouble.toDoubleArray(elasticNetGrid);
		if (elasticNetGridDouble.length>0)
			gridBuilder.addGrid(lr.elasticNetParam(), elasticNetGridDouble);
		
		ParamMap[] paramGrid = gridBuilder.build();
		
		// The boolean from the inherited overload feeds the fit-or-delegate decision in execute.
		return passParamMapToNextNodes(jobContext, paramGrid);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Create  Model
		LogisticRegression lr = new LogisticRegression();

		//Compulsory parameters for processing
		lr.setFeaturesCol(featuresCol);
		lr.setLabelCol(labelCol);
	    
		//Optional parameters given by the users
	    if (maxIter!=100)
	    	lr.setMaxIter(maxIter);
	    // Like the maxIter check above, each optional setter is skipped when the field equals
	    // Spark's own default (100 iterations, fitIntercept and standardization true, regParam 0,
	    // elasticNet 0, tol 1e-6, threshold 0.5, aggregationDepth 2), so an unchanged field leaves
	    // the estimator's default param in place.
	    if(!fitIntercept)
	    	lr.setFitIntercept(fitIntercept);
	    if(!standardization)
	    	lr.setStandardization(standardization);
	    if(regParam!=0)
	    	lr.setRegParam(regParam);
	    if(elasticNetParam!=0)
	    	lr.setElasticNetParam(elasticNetParam);
	    if(tol!=1E-6)
	    	lr.setTol(tol);
	    // Column names are applied only when non-blank; otherwise Spark's default output column
	    // names stay in use.
	    if(predictionCol!=null && predictionCol.trim().length()>0)
	    	lr.setPredictionCol(predictionCol);
	    if(probabilityCol!=null && probabilityCol.trim().length()>0)
	    	lr.setProbabilityCol(probabilityCol);
	    if(rawPredictionCol!=null && rawPredictionCol.trim().length()>0)
	    	lr.setRawPredictionCol(rawPredictionCol);
	    if(weightCol!=null && weightCol.trim().length()>0)
	    	lr.setWeightCol(weightCol);
	    if(threshold!=0.5)
	    	lr.setThreshold(threshold);
	    // A blank family keeps Spark's "auto", which fits a multinomial model only for more than two classes.
	    if(family!=null && family.trim().length()>0)
	    	lr.setFamily(family);
	    if(aggregationDepth!=2)
	    	lr.setAggregationDepth(aggregationDepth);
	    
	    // Determine whether the Model is to be added within a pipeline
	    boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, lr);
	    
	    // Determine whether the Model is to be added within a crossvalidator
	    boolean passedEstimator = passEstimatorToNextNodes(jobContext, lr);
	    
	    // Determine whether the Model is to be added within a crossvalidation
	    boolean passedParamMap = passParamMapToNextNodes(jobContext, lr);

	    // All three pass methods have already run, so each gets its chance to register the
	    // estimator; when any of them reports true, nothing is fitted here and the input rows go
	    // downstream unchanged.
	    if (passedToPipeline || passedEstimator || passedParamMap) {	
	    	passDataFrameToNextNodesAndExecute(jobContext, dataFrame);	
	    }
	    else {
			// With no input data nothing is fitted and this branch executes no next node.
			if (dataFrame!=null) {
				Dataset<Row> trainDF = dataFrame;
				Dataset<Row> valDF = null;

				if (splitRatio > 0.0 && splitRatio < 1.0) {
					// The fixed seed makes the split repeatable: splitRatio 0.8 gives weights
					// {0.8, 0.2}, so roughly 80% of rows train the model and the rest validate it.
					long splitSeed = 42L;
					Dataset<Row>[] splits = dataFrame.randomSplit(new double[]{splitRatio, 1.0 - splitRatio}, splitSeed);
					trainDF = splits[0];
					valDF = (splits.length > 1 ? splits[1] : dataFrame.limit(0));
				}
	    	
				// Only the fit call is timed, not the metrics computed afterwards.
				ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();		
				modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
		
				LogisticRegressionModel model = lr.fit(trainDF);
				
				modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
			
				// Registers the fitted model for downstream nodes; its uuid and type label the
				// OutputModel.
				FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, model);

				//Add outputModel to be displayed in the UI
				OutputModel outputModel = new OutputModel();
				outputModel.algorithm = "Spark LogisticRegression";
				outputModel.model_path = "";
				outputModel.category = "Classification";
				outputModel.features = outputModelFeatures();
				outputModel.model_uuid = fireMLModel.uuid;
				outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
				// Importances and the metric branches below depend on the fitted family; training
				// metrics use trainDF, so after a split they cover only the training share of
				// rows.
				outputModel.features_importance = getFeaturesImportance(model);
		        
				// Get the training metrics
				if(model.getFamily().contains("binomial"))
					outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsLogisticRegressionBinaryClassification(model, jobContext, trainDF, this, path,
							confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend,
							confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription, 
							output_roc_chart, roc_title, roc_description, xlabel, ylabel, "Training Metrics");
				else if(isMultinomial(model))
					outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsLogisticRegressionMulticlassClassification(model, jobContext, trainDF, this, path,
							confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend,
							confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription, "Training Metrics");					
				else
					outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsLogisticRegressionBinaryClassification(model, jobContext, trainDF, this, path,
							confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend,
							confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription, 
							output_roc_chart, roc_title, roc_description, xlabel, ylabel, "Training Metrics");

				// Get the validation metrics if available
				if (valDF != null && valDF.count() > 0) {
					// Validation runs only when the split left rows; count() starts a Spark job.
					// As for training, multinomial models get multiclass metrics, while "binomial" and
					// two-class "auto" both get binary metrics with the ROC options.
					if(model.getFamily().contains("binomial"))
						outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsLogisticRegressionBinaryClassification(model, jobContext, valDF, this, path,
								confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend,
								confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription, 
								output_roc_chart, roc_title, roc_description, xlabel, ylabel, "Validation Metrics");					
					else if(isMultinomial(model))
						outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsLogisticRegressionMulticlassClassification(model, jobContext, valDF, this, path,
								confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend,
								confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription, "Validation Metrics");					
					else
						outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsLogisticRegressionBinaryClassification(model, jobContext, valDF, this, path,
								confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend,
								confusionMatrixRowDescription, output_confusion_matrix_chart, cmChartTitle, cmChartDescription, 
								output_roc_chart, roc_title, roc_description, xlabel, ylabel, "Validation Metrics");
				}
		        				
				// model.summary() is available because the model was fitted in this same run.
				outputModel.model_summary = getModelSummary(model);			
		        outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();  
		        outputModel.title = "Logistic Regression Model";
				outputModel.description = "Add description";
		              
		        // The OutputModel is published before downstream nodes run, and they receive the
		        // original input, not trainDF or predictions.
		        jobContext.workflowctx().outModel(this, outputModel);
		        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			}
	    }
			
	}	
	
	/**
	 * Builds label/value pairs of the fitted params, the training summary's label column, and the
	 * intercept and coefficients; multinomial models report interceptVector and coefficientMatrix
	 * because Spark's scalar intercept and coefficients vector apply only to binomial models.
	 */
	public OutputModelSummary getModelSummary(LogisticRegressionModel model) { 
		// Get the model summary from an already fitted LogisticRegressionModel
		LogisticRegressionTrainingSummary logisticRegressionTrainingSummary = model.summary();
		// Output the model summary
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<>();
		content.add(new StringString("MaxIter", String.valueOf(model.getMaxIter())));
		content.add(new StringString("RegParam", String.valueOf(model.getRegParam())));
		content.add(new StringString("ElasticNetParam", String.valueOf(model.getElasticNetParam())));
		content.add(new StringString("FitIntercept", String.valueOf(model.getFitIntercept())));
		content.add(new StringString("Standardization", String.valueOf(model.getStandardization())));
		content.add(new StringString("Tol", String.valueOf(model.getTol())));
		content.add(new StringString("Threshold", String.valueOf(model.getThreshold())));
		content.add(new StringString("Label Column", String.valueOf(logisticRegressionTrainingSummary.labelCol())));
		content.add(new StringString("Family", String.valueOf(model.getFamily())));
		content.add(new StringString("Aggregation Depth", String.valueOf(model.getAggregationDepth())));
		// The WeightCol row appears only when this node's weightCol is non-blank.
		if (weightCol!=null && weightCol.trim().length()>0)
			content.add(new StringString("WeightCol", String.valueOf(model.getWeightCol())));
		if(isMultinomial(model))
			content.add(new StringString("Intercept ", String.valueOf(model.interceptVector().toString())));
		else
			content.add(new StringString("Intercept", String.valueOf(model.intercept())));
		if(isMultinomial(model))
			content.add(new StringString("Coefficient Matrix", String.valueOf(model.coefficientMatrix())));
		else
			content.add(new StringString("Coefficients", String.valueOf(model.coefficients())));

		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}	

	/**
	 * Joins the feature names behind featuresCol with ", " and a trailing space, so names a and b
	 * give "a, b "; when SchemaUtil returns null the result is empty.
	 */
	public String outputModelFeatures() throws Exception {
		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
		String featuresColumns = "";
		if (colNames!=null) {
			for (int i=0; i < colNames.length; i++) {
				if (i==colNames.length-1)
					featuresColumns = featuresColumns + colNames[i] + " ";
				else
					featuresColumns = featuresColumns + colNames[i] + ", ";
			}
		}
		return featuresColumns;
	}

	/**
	 * Returns one "name, percent" line per feature; for binary models each signed coefficient is
	 * divided by the sum of absolute coefficients, so [2, -1, 1] gives a sum of 4 and 50, -25, 25.
	 */
	public String getFeaturesImportance(LogisticRegressionModel model) throws Exception {    	
    	String feature_importance = "";
		if(isMultinomial(model)) {
			// coefficientMatrix is numClasses by numFeatures and toArray is column-major, so
			// feature j's value for class i sits at j*numClasses+i.
			double[] coefficients = model.coefficientMatrix().toArray();
			int numClasses = model.numClasses();
        	int numFeatures = coefficients.length / numClasses;
        	double[] featureImportance = new double[numFeatures];
        	for (int j = 0; j < numFeatures; j++) {
        		// Averages feature j across classes: with 3 classes and values 0.3, -0.6, 0.9 the
        		// average is 0.2.
        		double avgCoefficient = 0.0;
				for (int i = 0; i < numClasses; i++) 
					avgCoefficient += coefficients[j * numClasses + i];
				avgCoefficient /= numClasses;
				featureImportance[j] = avgCoefficient;
        	}
        	// Normalizing coefficients
			double absoluteSum = 0.0;
			// Signs can cancel inside each class average, but the denominator sums absolute
			// averages, so percentages keep their signs.
			for(int i = 0; i < featureImportance.length; i++)
				absoluteSum = absoluteSum + Math.abs(featureImportance[i]);
			for (int j = 0; j < numFeatures; j++) {
				// Names are matched by position, which requires the assembler column order to
				// match coefficient order.
				String columnName = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol)[j];
                feature_importance += columnName + ", " + (featureImportance[j] / absoluteSum) * 100.0 + "\n";
            }
		} 
		else {
			double[] coefficients = model.coefficients().toArray();
		    double absoluteSum = 0.0;
		    for(int i = 0; i < coefficients.length; i++)
		    	absoluteSum = absoluteSum + Math.abs(coefficients[i]);
		    String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
		    for(int i = 0; i < coefficients.length; i++)
		    	feature_importance += colNames[i] + ", " + coefficients[i] * 100.0 / absoluteSum + "\n";
		}
    	return feature_importance;
    }

	/**
	 * An explicit "multinomial", or "auto" with more than two label classes, counts as
	 * multinomial; "binomial" and two-class "auto" do not.
	 */
	private static boolean isMultinomial(LogisticRegressionModel model) {
		String fam = model.getFamily();
		return fam.contains("multinomial") || (fam.equals("auto") && model.numClasses() > 2);
	}


}
