/*
 * Builds a Spark decision-tree classifier from the node's public fields. It then either hands the
 * unfitted estimator to downstream nodes or fits it on the incoming DataFrame itself. execute
 * first tries the pipeline-stage, estimator and param-grid hand-offs; if any reports success it
 * only forwards the data. Otherwise it optionally splits the rows, fits the tree, and publishes an
 * OutputModel with the tree text, feature importances, parameter summary and training metrics,
 * plus validation metrics when a split was made. generatePysparkCode writes equivalent PySpark
 * source instead of running anything.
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

import org.apache.spark.ml.classification.DecisionTreeClassificationModel;
import org.apache.spark.ml.classification.DecisionTreeClassifier;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.ParamGridBuilder;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructField;

public class NodeDecisionTreeClassifier extends NodePredictor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set on the estimator only when non-blank; otherwise the estimator keeps its own default
	 * column names.
	 */
	public String probabilityCol;
	public String rawPredictionCol;

	/**
	 * execute calls each setter only when the value differs from the literal it is compared
	 * against (5, 32, "gini", 0.0, 1), so a field equal to that literal leaves the estimator's
	 * default untouched. A null seed leaves the seed unset and is written as None in generated
	 * Python.
	 */
	public int maxDepth;
	public int maxBins;
	public String impurity;
	public double minInfoGain;
	public int minInstancesPerNode;
	public Long seed;

	/**
	 * Applied only when checkpointInterval is not 10, maxMemoryInMB is not 256, and cacheNodeIds
	 * is true.
	 */
	public int checkpointInterval;
	public int maxMemoryInMB;
	public boolean cacheNodeIds;

	/**
	 * Parsed into number arrays for the tuning grid; a string that parses to an empty array adds
	 * no axis for that parameter.
	 */
	public String minInfoGainGrid = null;
	public String maxBinsGrid = null;
	public String maxDepthGrid = null;

	/**
	 * minWeightFractionPerNode is applied only when non-null and non-zero, and weightCol only when
	 * non-blank.
	 */
	public Double minWeightFractionPerNode;
	public String weightCol;

	/**
	 * Passed unchanged to every metrics call.
	 */
	public String path = "";

	/**
	 * Chart legends, titles and flags forwarded to SparkTrainMetrics; the ROC fields and axis
	 * labels reach only the binary-metrics call.
	 */
	public String confusionMatrixTargetLegend = "Target";
	public String confusionMatrixPredictedLabelLegend = "PredictedLabel";
	public String confusionMatrixCountLegend = "Count";
	public String cmChartTitle="";
	public String cmChartDescription="";
	public String confusionMatrixRowDescription="";
	public boolean output_confusion_matrix_chart=false;
	public boolean output_roc_chart=false;
	public String roc_title = "Output ROC Curve";
	public String roc_description = "Receiver operating characteristic (ROC) curve";
	public String xlabel="False Positive Rate (specificity)";
	public String ylabel="True Positive Rate (sensitivity)";
	/**
	 * Fraction of rows used for training; only values strictly between 0 and 1 cause a split, so
	 * the default 1.0 trains on every row and produces no validation metrics.
	 */
	public double splitRatio = 1.0;
	
	public NodeDecisionTreeClassifier() {
		// do not delete
	}

	public NodeDecisionTreeClassifier(int id, String name) {
		super(id, name);
	}
	
	/**
	 * Builds the cross product of whichever grids are non-empty, e.g. two minInfoGain values and
	 * three maxDepth values give six ParamMaps, then returns what the inherited overload reports,
	 * which execute treats as a hand-off flag.
	 */
	public boolean passParamMapToNextNodes(JobContext jobContext, DecisionTreeClassifier tc) {
		ParamGridBuilder gridBuilder = new ParamGridBuilder();
		double[] minInfoGainGridDouble = ParseDouble.toDoubleArray(minInfoGainGrid);
		if(minInfoGainGridDouble.length > 0)
			gridBuilder.addGrid(tc.minInfoGain(), minInfoGainGridDouble);

		int[] maxBinsInt = ParseInt.toIntArray(maxBinsGrid);
		if(maxBinsInt.length > 0)
			gridBuilder.addGrid(tc.maxBins(), maxBinsInt);

		int[] maxDepthInt = ParseInt.toIntArray(maxDepthGrid);
		if(maxDepthInt.length > 0)
			gridBuilder.addGrid(tc.maxDepth(), maxDepthInt);
		
		ParamMap[] paramGrid = gridBuilder.build();
		return passParamMapToNextNodes(jobContext, paramGrid);
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outDF = CodeGenerationUtil.getoutputdf(wf, this);

		String im = "from pyspark.ml.classification import DecisionTreeClassifier, DecisionTreeClassificationModel\n";
		String cacheNodeId;
		// Java would print a boolean as true/false, which Python does not accept, so the literal
		// is spelled out.
		if (cacheNodeIds) {
			cacheNodeId = "True";
		} else {
			cacheNodeId = "False";
		}
		im += "dt = DecisionTreeClassifier(labelCol=\"" + labelCol + "\", featuresCol=\"" + featuresCol + "\", predictionCol=\""
				+ predictionCol + "\", maxDepth=" + maxDepth + ", maxBins=" + maxBins + ", impurity=\"" + impurity
				+ "\", minInfoGain=" + minInfoGain + ", minInstancesPerNode=" + minInstancesPerNode + ", seed= " + (seed != null ? seed : "None") + " "
				+ ",checkpointInterval=" + checkpointInterval + ", maxMemoryInMB=" + maxMemoryInMB + " , cacheNodeIds =" + cacheNodeId;

		// Omitted when unset so the PySpark default applies.
		if (minWeightFractionPerNode != null) {
			im += ", minWeightFractionPerNode=" + minWeightFractionPerNode;
		}

		if (weightCol != null && !weightCol.isEmpty()) {
			im += ", weightCol=\"" + weightCol + "\"";
		}

		im += ")\n";
		im += "spark_model = dt.fit(" + inputDF + ")\n";

		// add the code to the buffer
		CodeGenerationUtil.addCode(sb, im, numTabs);
		// Fitting adds no columns, so the output DataFrame is simply an alias of the input.
		CodeGenerationUtil.addCode(sb, (outDF + "=" + inputDF), numTabs);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Each setter below is guarded, so only non-default or non-blank settings reach the
		// estimator.
		DecisionTreeClassifier dtc = new DecisionTreeClassifier();

		dtc.setFeaturesCol(featuresCol);
		dtc.setLabelCol(labelCol);
		if(predictionCol != null && predictionCol.trim().length() > 0)
			dtc.setPredictionCol(predictionCol);

		if(maxDepth != 5)
			dtc.setMaxDepth(maxDepth);

		if(maxBins != 32)
			dtc.setMaxBins(maxBins);
		
		if(impurity != null && !impurity.equals("gini"))
			dtc.setImpurity(impurity);
		
		if(minInfoGain != 0.0)
			dtc.setMinInfoGain(minInfoGain);
		
		if(minInstancesPerNode != 1)
			dtc.setMinInstancesPerNode(minInstancesPerNode);

		if(seed != null)
			dtc.setSeed(seed);		

		if(probabilityCol != null && probabilityCol.trim().length() > 0)
			dtc.setProbabilityCol(probabilityCol);
		
		if(rawPredictionCol != null && rawPredictionCol.trim().length() > 0)
			dtc.setRawPredictionCol(rawPredictionCol);

		if (checkpointInterval != 10) {
			dtc.setCheckpointInterval(checkpointInterval);
		}

		if (maxMemoryInMB != 256) {
			dtc.setMaxMemoryInMB(maxMemoryInMB);
		}

		if (cacheNodeIds) {
			dtc.setCacheNodeIds(cacheNodeIds);
		}
		
		if(minWeightFractionPerNode != null && minWeightFractionPerNode != 0.0) {
			dtc.setMinWeightFractionPerNode(minWeightFractionPerNode);
		}
		
		if(weightCol != null && weightCol.trim().length() > 0) {
			dtc.setWeightCol(weightCol);
		}
		// All three hand-offs are invoked each time because they are separate statements; any
		// single true result skips training.
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, dtc);
		
		boolean passedEstimator = passEstimatorToNextNodes(jobContext, dtc);
		
		boolean passedParamMap = passParamMapToNextNodes(jobContext, dtc);
		
		if(passedToPipeline || passedEstimator || passedParamMap) {
			// If DataFrame list is populated, passes this data to next nodes.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			return;
		}

		// With no input DataFrame nothing is trained or forwarded.
		if (dataFrame != null) {
			StructField field = SchemaUtil.getStructField(dataFrame, featuresCol);
			// Maps feature-vector index to source column name, read from the features column's
			// metadata, and used later to label importances.
			HashMap<Integer, String> fieldMapping = SchemaUtil.getColumnMapping(field);

			Dataset<Row> trainDF = dataFrame;
			Dataset<Row> valDF = null;
			if(splitRatio > 0.0 && splitRatio < 1.0) {
				// A fixed seed makes the split repeat the same rows on every run, e.g. 0.8 gives
				// weights {0.8, 0.2}.
				long splitSeed = 42L;
				Dataset<Row>[] splits = dataFrame.randomSplit(new double[] {splitRatio, 1.0 - splitRatio}, splitSeed);
				trainDF = splits[0];
				// Guards against a missing second split by using an empty DataFrame with the same
				// schema.
				valDF = splits.length > 1 ? splits[1] : dataFrame.limit(0);
			}			
			
			ModelTrainingTimeUtil modelTrainTimeUtil =new ModelTrainingTimeUtil();
			// Timing brackets only the fit, not the metric computation that follows.
			modelTrainTimeUtil.setStartModelTrain(System.currentTimeMillis());

			DecisionTreeClassificationModel dtcmodel = dtc.fit(trainDF);

			modelTrainTimeUtil.setEndModelTrain(System.currentTimeMillis());
			// The textual tree goes to the collapsed job output.
			String treeString = dtcmodel.toDebugString();
			jobContext.workflowctx().out(this, "Tree Structure:\n\n" + treeString + "\n", 99, Visibility.COLLAPSED);

			// Distinct labels are counted on the training part only; two or fewer, including a
			// single label, select the binary metrics path.
			long uniqueLabels = trainDF.select(labelCol).distinct().count();
			jobContext.workflowctx().out("Number of Unique Labels:" + uniqueLabels);

			// pass model to next node
			FireMLModel fireMLModel = passSparkMLModelToNextNodes(jobContext, dtcmodel);
			OutputModel outputModel = new OutputModel();
			outputModel.algorithm = "Spark DecisionTreeClassifier";
			outputModel.model_path = "";
			outputModel.category = "Classification";
			outputModel.features = outputModelFeatures();
			outputModel.model_uuid = fireMLModel.uuid;
			outputModel.ml_technology = FireMLModel.getFireModel(fireMLModel.type);
			outputModel.features_importance = getFeaturesImportance(dtcmodel, fieldMapping);
			
			// Binary metrics take the extra ROC arguments; multiclass metrics get only the
			// confusion-matrix settings.
			if(uniqueLabels <= 2) {
				outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsBinaryDecisionTreeClassification(dtcmodel,
						jobContext,
						trainDF,
						labelCol,
						mlmodel,
						dtcmodel.getRawPredictionCol(),
						this,
						path,
						confusionMatrixTargetLegend,
						confusionMatrixPredictedLabelLegend,
						confusionMatrixCountLegend,
						confusionMatrixRowDescription,
						output_confusion_matrix_chart,
						cmChartTitle,
						cmChartDescription,
						output_roc_chart,
						roc_title,
						roc_description,
						xlabel,
						ylabel,
						"Training Metrics");
			} else {
				outputModel.train_metrics = SparkTrainMetrics.getTrainMetricsMulticlassDecisionTreeClassification(dtcmodel,
						jobContext,
						trainDF,
						labelCol,
						mlmodel,
						dtcmodel.getRawPredictionCol(),
						this,
						path,
						confusionMatrixTargetLegend,
						confusionMatrixPredictedLabelLegend,
						confusionMatrixCountLegend,
						confusionMatrixRowDescription,
						output_confusion_matrix_chart,
						cmChartTitle,
						cmChartDescription,
						"Training Metrics");
			}
			
			// count() runs a Spark job; a random split can leave the validation part empty, in
			// which case no validation metrics are set.
			if (valDF != null && valDF.count() > 0) {
				if (uniqueLabels <= 2) {
					outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsBinaryDecisionTreeClassification(dtcmodel,
							jobContext,
							valDF,
							labelCol,
							mlmodel,
							dtcmodel.getRawPredictionCol(),
							this,
							path,
							confusionMatrixTargetLegend,
							confusionMatrixPredictedLabelLegend,
							confusionMatrixCountLegend,
							confusionMatrixRowDescription,
							output_confusion_matrix_chart,
							cmChartTitle,
							cmChartDescription,
							output_roc_chart,
							roc_title,
							roc_description,
							xlabel,
							ylabel,
							"Validation Metrics");
				} else {
					outputModel.validation_metrics = SparkTrainMetrics.getTrainMetricsMulticlassDecisionTreeClassification(dtcmodel,
							jobContext,
							valDF,
							labelCol,
							mlmodel,
							dtcmodel.getRawPredictionCol(),
							this,
							path,
							confusionMatrixTargetLegend,
							confusionMatrixPredictedLabelLegend,
							confusionMatrixCountLegend,
							confusionMatrixRowDescription,
							output_confusion_matrix_chart,
							cmChartTitle,
							cmChartDescription,
							"Validation Metrics");
				}
			}
			
			// The summary reads parameters back from the fitted model, so skipped setters show the
			// estimator's defaults.
			outputModel.model_summary = getModelSummary(dtcmodel);
			outputModel.modelTraningTime = modelTrainTimeUtil.getModelTrainingTime();
			outputModel.title = "Decision Tree Classifier Model";
			outputModel.description = "Add description";
			jobContext.workflowctx().outModel(this, outputModel);

			// If DataFrame list is populated, passes this data to next nodes.
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
	}

	/**
	 * Returns a list of name/value rows for the fitted model's parameters, rendered with
	 * String.valueOf.
	 */
	public OutputModelSummary getModelSummary(DecisionTreeClassificationModel model) {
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
		content.add(new StringString("minWeightFractionPerNode", String.valueOf(model.getMinWeightFractionPerNode())));
		
		// Tested against the node's field, not the model, so the WeightCol row appears only when
		// this node set one.
		if(weightCol != null && weightCol.trim().length() > 0) {
			content.add(new StringString("WeightCol", String.valueOf(model.getWeightCol())));
		}
		
		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}

	/**
	 * Joins the assembled feature column names with ", " and ends with a space, e.g. [a, b]
	 * becomes "a, b "; a null result from SchemaUtil gives an empty string.
	 */
	public String outputModelFeatures() throws Exception {
		String[] colNames = SchemaUtil.getColNamesForVectorAssembler(dataFrame, featuresCol);
		String featuresColumns = "";
		if (colNames != null) {
			for (int i = 0; i < colNames.length; i++) {
				if (i == colNames.length - 1) {
					featuresColumns = featuresColumns + colNames[i] + " ";
				} else {
					featuresColumns = featuresColumns + colNames[i] + ", ";
				}
			}
		}
		return featuresColumns;
	}

	/**
	 * Writes one line per vector index as "name, percent", multiplying each importance by 100. An
	 * index absent from fieldMapping is printed as the text null.
	 */
	public String getFeaturesImportance(DecisionTreeClassificationModel model, HashMap<Integer, String> fieldMapping)
			throws Exception {
		Vector v = model.featureImportances();
		String feature_importance = "";
		double[] array = v.toArray();

		for (int i = 0; i < array.length; i++) {
			feature_importance = feature_importance + fieldMapping.get(i) + ", " + String.valueOf(array[i] * 100) + " \n";
		}

		return feature_importance;
	}

	/**
	 * Returns an array-typed summary with an empty content list.
	 */
	public OutputModelSummary getTrainMetrics() {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}
}
