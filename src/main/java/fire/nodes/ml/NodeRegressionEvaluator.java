/*
 * Evaluates a regression prediction frame, or hands a configured RegressionEvaluator to downstream
 * nodes when one accepts it. On the evaluation path it resolves a model uuid, computes RMSE, MSE,
 * MAE, R2 and explained variance, each with its own evaluator over the incoming frame. It then
 * reports them as a model-evaluation record and a table and forwards the frame unchanged.
 * generatePysparkCode emits equivalent PySpark that prints the same five metrics.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.OutputModelEvaluation;
import fire.output.OutputModelSummary;
import fire.output.OutputTable;
import fire.util.ChampionModelUtil;
import fire.workflowengine.Workflow;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.spark.ml.evaluation.RegressionEvaluator;

public class NodeRegressionEvaluator extends NodeEvaluator implements Serializable {

	private static final long serialVersionUID = 1L;

	public String labelCol;
	public String predictionCol;
	public String metricName;
	/**
	 * Empty by default; execute overwrites it with the resolved uuid, so later runs on the same
	 * instance reuse that value.
	 */
	public String modelUUID = "";
	/**
	 * When true, a champion model lookup is tried before any other uuid source.
	 */
	public boolean useChampion = false;

	public NodeRegressionEvaluator() {
		super();
	}

	public NodeRegressionEvaluator(int id, String name) {
		super(id, name);
	}

	public NodeRegressionEvaluator(int id, String name, String labelCol, String metricName) {
		super(id, name);
		this.metricName = metricName;
		this.labelCol = labelCol;
	}
	
	public NodeRegressionEvaluator(int id, String name, String labelCol, String predictionCol, String metricName) {
		super(id, name);
		this.metricName = metricName;
		this.labelCol = labelCol;
		this.predictionCol = predictionCol;
	}

	//Pyspark Code
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) {
		// Emitted code is wrapped in an emptiness check, and numTabs is raised so the following
		// lines nest under that if.
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		CodeGenerationUtil.addCode(sb, "if not (" + inputDF + ".rdd.isEmpty()):", numTabs);
		numTabs++;
		CodeGenerationUtil.addCode(sb, "from pyspark.ml.evaluation import RegressionEvaluator", numTabs);
		CodeGenerationUtil.addCode(sb, "regression_evaluator = RegressionEvaluator(  predictionCol=\""+predictionCol+"\",  labelCol=\""+labelCol+"\", metricName=\""+metricName+"\")", numTabs);
		// Each emitted evaluate call overrides metricName through a param map, so the configured
		// metricName only affects the emitted constructor.
		CodeGenerationUtil.addCode(sb, "rmse_evalutated_metric = regression_evaluator.evaluate("+inputDF+", {regression_evaluator.metricName: \"rmse\"}) ",numTabs);
		CodeGenerationUtil.addCode(sb, "mse_evalutated_metric = regression_evaluator.evaluate("+inputDF+", {regression_evaluator.metricName: \"mse\"})", numTabs);
		CodeGenerationUtil.addCode(sb, "r2_evalutated_metric = regression_evaluator.evaluate("+inputDF+", {regression_evaluator.metricName: \"r2\"})",numTabs);
		CodeGenerationUtil.addCode(sb, "mae_evalutated_metric = regression_evaluator.evaluate("+inputDF+", {regression_evaluator.metricName: \"mae\"})",numTabs);
		CodeGenerationUtil.addCode(sb, "var_evalutated_metric = regression_evaluator.evaluate("+inputDF+", {regression_evaluator.metricName: \"var\"}) ",numTabs);
		CodeGenerationUtil.addCode(sb, "print(\"RMSE:\"+str(rmse_evalutated_metric)+\", MSE:\"+str(mse_evalutated_metric)+\", R2: \"+str(r2_evalutated_metric)+\", MAE: \"+str(mae_evalutated_metric)+\",VAR: \"+str(var_evalutated_metric)) ",numTabs);
	}

	/**
	 * Resolution order: champion uuid (when useChampion), then the modelUUID field, then the
	 * incoming mlmodel, then mojoModel, and finally a fresh random uuid, so a uuid is always
	 * returned.
	 */
	private String resolveModelUuid(JobContext jobContext) {
		if (useChampion) {
			try {
				ChampionModelUtil.ChampionModelResponse resp = ChampionModelUtil.fetchChampionModel(jobContext.postBackUrl, jobContext.jobId);
				if (resp != null && resp.getChampionModelUuid() != null && !resp.getChampionModelUuid().trim().isEmpty()) {
					return resp.getChampionModelUuid().trim();
				}
			} catch (Exception e) {
				jobContext.workflowctx().out(this, "Champion model lookup failed, falling back: " + e.getMessage());
			}
		}
		if (modelUUID != null && !modelUUID.trim().isEmpty()) {
			return modelUUID.trim();
		}
		if (mlmodel != null && mlmodel.uuid != null && !mlmodel.uuid.isEmpty()) {
			return mlmodel.uuid;
		}
		if (mojoModel != null && mojoModel.uuid != null && !mojoModel.uuid.isEmpty()) {
			return mojoModel.uuid;
		}
		return UUID.randomUUID().toString();
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {
		// Empty input is forwarded, running downstream nodes before the message is written, and no
		// metrics are computed.
		if(dataFrame.isEmpty()) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			jobContext.workflowctx().out(this, "Input data is empty!.");
			return;
		}
		RegressionEvaluator evaluator = new RegressionEvaluator();

		if((labelCol != null) && (labelCol.trim().length()>0))
			evaluator.setLabelCol(labelCol);
		if((predictionCol != null) && (predictionCol.trim().length()>0))
			evaluator.setPredictionCol(predictionCol);
		// Without a metric name the evaluator keeps Spark's default, rmse.
		if((metricName != null) && (metricName.length()>0))
			evaluator.setMetricName(metricName);


		// A downstream consumer of the evaluator ends this node's work after forwarding the frame.
		boolean passedEvaluator = passEvaluatorToNextNodes(jobContext, evaluator);
		if (passedEvaluator) {
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
			return;
		}
		// The resolved uuid is stored back into the field as well as used for the output record.
		modelUUID = resolveModelUuid(jobContext);
		OutputModelEvaluation outputModelEvaluation =  new OutputModelEvaluation();
		outputModelEvaluation.model_uuid=modelUUID;
		long total_count = dataFrame.count();
		outputModelEvaluation.total_count=String.valueOf(total_count);
		
		double rmse = evaluate("rmse");
		double mse = evaluate("mse");
		double mae = evaluate("mae");
		double r2 = evaluate("r2");
		double var = evaluate("var");
		outputModelEvaluation.test_metrics=getTestMetrics(rmse,mse,mae,r2,var);
		
		// The headline metric is always RMSE, whatever metricName is configured.
		outputModelEvaluation.metrics = String.valueOf(rmse);
		outputModelEvaluation.metrics_type = "RMSE";

		jobContext.workflowctx().outModelEvaluation(this, outputModelEvaluation);
		
		// Same layout as the validation table in the training node: a header row, then five metric
		// rows.
		String result[][]=new String[6][2];
		result[0][0]="Metrics";
		result[0][1]="Value";
		result[1][0]="RootMeanSquaredError";
		result[1][1]=String.valueOf(rmse);
		result[2][0]="MeanSquaredError";
		result[2][1]=String.valueOf(mse);
		result[3][0]="MeanAbsoluteError";
		result[3][1]=String.valueOf(mae);
		result[4][0]="R2";
		result[4][1]=String.valueOf(r2);
		result[5][0]="ExplainedVariance";
		result[5][1]=String.valueOf(var);
		
		OutputTable outputTable = new OutputTable();
		outputTable.id=id;
		outputTable.name=name;
		outputTable.title="Test Model Metrics";
		outputTable.cellValues=result;
		outputTable.resultType=3;
		outputTable.displayDataType=false;
		jobContext.workflowctx().outTable(this, outputTable);
		
		
		String mt="RootMeanSquaredError: "+rmse+"\n"+
		"MeanSquaredError:     "+mse+" \n"+
		"MeanAbsoluteError:    "+mae+" \n"+
		"R2:                   "+r2+"\n"+
		"ExplainedVariance:    "+var;
		
		
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	/**
	 * Builds a fresh evaluator per call from labelCol and predictionCol, so the five calls in
	 * execute each run their own pass over dataFrame; a null or empty name leaves the default
	 * rmse.
	 */
	public double evaluate(String name) {
		RegressionEvaluator evaluator = new RegressionEvaluator();
		
		if((labelCol != null) && (labelCol.trim().length()>0))
			evaluator.setLabelCol(labelCol);
		if((predictionCol != null) && (predictionCol.trim().length()>0))
			evaluator.setPredictionCol(predictionCol);
		if((name != null) && (name.length()>0))
			evaluator.setMetricName(name);
		
		
		return evaluator.evaluate(dataFrame);

	}//Evaluate Function
	
	/**
	 * Packs the five metrics as label/value pairs in the same order and with the same labels as
	 * the table rows.
	 */
	public  OutputModelSummary getTestMetrics(double rmse, double mse, double mae, double r2, double var) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		content.add(new StringString("RootMeanSquaredError",String.valueOf(rmse)));
		content.add(new StringString("MeanSquaredError",String.valueOf(mse)));
		content.add(new StringString("MeanAbsoluteError",String.valueOf(mae)));
		content.add(new StringString("R2", String.valueOf(r2)));
		content.add(new StringString("ExplainedVariance", String.valueOf(var)));

		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}

}
