/*
 * Trains a Spark naive Bayes classifier, or hands the configured estimator to a downstream node
 * that accepts it as a pipeline stage, an estimator or a parameter grid. When it trains here, it
 * can hold out part of the input for validation, times the fit, and passes the fitted model to
 * next nodes. It then records an output model with a summary, the feature list, theta-based
 * importances and metrics. generatePysparkCode writes equivalent PySpark text. In both branches
 * the untransformed input frame is what goes to next nodes.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.OutputModel;
import fire.output.OutputModelSummary;
import fire.schemautil.SchemaUtil;
import fire.util.mlmodel.SparkTrainMetrics;
import fire.workflowengine.Workflow;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.spark.ml.classification.NaiveBayes;
import org.apache.spark.ml.classification.NaiveBayesModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeNaiveBayes extends NodePredictor implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Passed as is to setModelType; later, any value containing "multinomial" selects the
	 * multiclass metrics and every other value selects the binary ones.
	 */
	public String modelType = "multinomial";
	public String rawPredictionCol;
	public double smoothing = 1.0;
	public double[] thresholds;
	public String weightCol;
	public String path = "";
	/**
	 * Fraction of rows used for training. A split happens only for values strictly between 0 and
	 * 1; for example 0.8 trains on about 80% and validates on the rest. The default 1.0, or any
	 * value outside that range, trains on the whole frame and produces no validation metrics.
	 */
	public double splitRatio=1.0;
	public NodeNaiveBayes()
	{
		
	}
	public NodeNaiveBayes(int id, String name) {
		super(id, name);
	}
	
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outDF = CodeGenerationUtil.getoutputdf(wf, this);
		String im = "from pyspark.ml.classification import NaiveBayes\n";
		// The generated constructor carries the label, features and prediction columns, smoothing
		// and model type; smoothing is printed with Java's double formatting, so 1.0 appears as
		// "1.0".
		im += "nb = NaiveBayes(labelCol=\"" + labelCol + "\", featuresCol=\"" + featuresCol + "\", predictionCol=\""
				+ predictionCol + "\", smoothing=" + smoothing + ", modelType=\"" + modelType + "\"";
		if (weightCol != null && !weightCol.isEmpty())
			im += ", weightCol=\"" + weightCol + "\"";
		im += ")\n";
		im += "spark_model = nb.fit(" + inputDF + ")\n";
		CodeGenerationUtil.addCode(sb, im, numTabs);

		// The output frame in the generated code is the input frame itself; the fitted model is
		// only held in spark_model.
		CodeGenerationUtil.addCode(sb, outDF + "=" + inputDF, numTabs);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		NaiveBayes nb = new NaiveBayes();
		nb.setModelType(modelType);
		// Each setter is applied only for a non-blank value, so blank or null settings leave
		// Spark's own defaults in place.
		if (labelCol != null && labelCol.trim().length() > 0)
			nb.setLabelCol(labelCol);
		if (featuresCol != null && featuresCol.trim().length() > 0)
			nb.setFeaturesCol(featuresCol);
		if (predictionCol != null && predictionCol.trim().length() > 0)
			nb.setPredictionCol(predictionCol);
		if (rawPredictionCol != null && rawPredictionCol.trim().length() > 0)
			nb.setRawPredictionCol(rawPredictionCol);
		// 1.0 is Spark's default smoothing, so it is set explicitly only when it differs.
		if (smoothing != 1.0)
			nb.setSmoothing(smoothing);
		if (thresholds != null && thresholds.length > 0)
			nb.setThresholds(thresholds);
		if (weightCol != null && weightCol.trim().length() > 0)
			nb.setWeightCol(weightCol);

		// All three hand-offs run as separate statements, so each downstream kind is offered the
		// estimator even if an earlier one accepted it; training happens here only when none did.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, nb);
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, nb);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, nb);
		if (!passedToPipeline && !passedEstimator && !passedParamMap) {
			
			Dataset<Row> trainDF = dataFrame;
			Dataset<Row> valDF = null;

			if (splitRatio > 0.0 && splitRatio < 1.0) {
					// The fixed seed makes the split repeatable for the same data and
					// partitioning.
					long splitSeed = 42;
					Dataset<Row>[] splits = dataFrame.randomSplit(new double[] { splitRatio, 1.0 - splitRatio },
							splitSeed);
					trainDF = splits[0];
					// randomSplit with two weights yields two frames; the fallback gives an empty
					// frame, which the later count check treats as no validation set.
					valDF = splits.length > 1 ? splits[1] : dataFrame.limit(0);
				}
			
			// The timer brackets only the fit call, not the metrics or the output bookkeeping.
			ModelTrainingTimeUtil modelTrainTimeUtil = new ModelTrainingTimeUtil();
			
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());
			NaiveBayesModel naiveBayesModel = nb.fit(trainDF);
			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
			
			SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
			
			// The returned wrapper supplies the uuid and technology type recorded in the output
			// model below.
			FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, naiveBayesModel);
			
			OutputModel outputModel = new OutputModel();
			outputModel.algorithm = "Spark NaiveBayes";
			outputModel.model_path = "";
			outputModel.category = "Classification";
			outputModel.features = outputModelFeatures();
			outputModel.model_summary = getModelSummary(naiveBayesModel);
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.features_importance = getFeaturesImportance(naiveBayesModel);
			// Training metrics are computed on trainDF, which is the full frame when no split was
			// made.
			if(naiveBayesModel.getModelType().contains("multinomial"))	
			{
				outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsNaiveBayesMulticlassClassification(naiveBayesModel, jobContext, trainDF, this, this.path);
			} else {
				outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsNaiveBayesBinaryClassification(naiveBayesModel, jobContext, trainDF, this, this.path);
			}

			// count() runs a Spark job, and validation metrics are computed only when the hold-out
			// set has at least one row.
			if (valDF != null && valDF.count() > 0) {
				if(naiveBayesModel.getModelType().contains("multinomial"))	
				{
					outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsNaiveBayesMulticlassClassification(naiveBayesModel, jobContext, valDF, this, this.path);
				} else {
					outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsNaiveBayesBinaryClassification(naiveBayesModel, jobContext, valDF, this, this.path);
				}
			}
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "NaiveBayes Model";
			outputModel.description = "Add description";
			jobContext.workflowctx().outModel(this, outputModel);
			
			// The frame is handed on first and the next nodes are run afterwards, with the
			// original input, not predictions.
			passDataFrameToNextNodes(jobContext, dataFrame);
			executeNextNodes(jobContext, dataFrame);
		}
		else {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);	
		}
	}
	
	/**
	 * Builds name/value pairs from the fitted model's own params: four fixed entries, plus
	 * WeightCol only when this node's weightCol is non-blank.
	 */
	public OutputModelSummary getModelSummary(NaiveBayesModel model) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();

		content.add(new StringString("ModelType",String.valueOf(model.getModelType())));
		content.add(new StringString("Smoothing",String.valueOf(model.getSmoothing())));
		content.add(new StringString("FeaturesCol",String.valueOf(model.getFeaturesCol())));
		content.add(new StringString("LabelCol",String.valueOf(model.getLabelCol())));
		if(weightCol != null && weightCol.trim().length() > 0)
			content.add(new StringString("WeightCol",String.valueOf(model.getWeightCol())));
		

		outputModelSummary.contentArray = content;

		return outputModelSummary;
	}
	
	/**
	 * Joins the feature names with ", " and ends with a single space; for example ["age","income"]
	 * gives "age, income ". A null name array gives "".
	 */
	public String outputModelFeatures() throws Exception {

		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
		String featuresColumns = "";
		if (colNames != null) {
			for (int i = 0; i < colNames.length; i++) {
				if (i == colNames.length - 1)
					featuresColumns += colNames[i] + " ";
				else
					featuresColumns += colNames[i] + ", ";
			}
		}
		return featuresColumns;
	}
	
	/**
	 * Pairs each feature name with the value at the same index of theta's first row, scaled
	 * by 100; 0.25 is reported as 25.0.
	 */
	public String getFeaturesImportance(NaiveBayesModel model) throws Exception {

		//coefficients
		double[] coefficients = model.theta().rowIter().next().toArray();
		// Names are matched to coefficients by position, so there must be at least as many
		// coefficients in theta's first row as there are names.
		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
		String feature_importance = "";
		int i = 0;
		for (String col : colNames) {
			// Each entry has the form "name, value \n"; for example "age, 25.0 \n".
			feature_importance += col + ", " + coefficients[i] * 100 + " \n";
			i++;
		}
		return feature_importance;
	}
	
}
