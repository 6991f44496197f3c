/*
 * Scores a binary classifier's prediction frame with Spark's BinaryClassificationEvaluator and
 * publishes the results. If passEvaluatorToNextNodes reports that a downstream node took the
 * evaluator, execute only passes the frame on. Otherwise it computes AUROC, AUPR, Gini, accuracy,
 * precision, recall, F1 and a (label, prediction, count) table, then sends optional charts, a
 * confusion matrix, a model-evaluation record filed under the id from resolveModelUuid, and a
 * metrics table to the workflow context. execute fills cmGraphObj and rocGraphObj before
 * getTestMetrics reads them. generatePysparkCode emits Python that prints some of these metrics.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.OutputConfusionMatrixChart;
import fire.output.OutputModelEvaluation;
import fire.output.OutputModelSummary;
import fire.output.OutputRocCurve;
import fire.output.OutputTable;
import fire.util.ChampionModelUtil;
import fire.util.mlmodel.MlModelUtil;
import fire.util.mlmodel.SparkTrainMetrics;
import fire.workflowengine.Workflow;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeBinaryClassificationEvaluator extends NodeEvaluator implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String labelCol;
	public String rawPredictionCol;
	/**
	 * Compared against labelCol for accuracy and for the TP, FP and FN counts, and used as the
	 * second groupBy column of the confusion table.
	 */
	public String predictionCol="prediction";
	
	/**
	 * execute overwrites this with the resolved id, so a later run on the same instance starts
	 * from that value.
	 */
	public String modelUUID="";
	/**
	 * When non-empty, the confusion table rows are written here as CSV.
	 */
	public String path="";
	public String confusionMatrixTargetLegend = "Target";
	public String confusionMatrixPredictedLabelLegend="PredictedLabel";
	public boolean output_confusion_matrix_chart=false;
	public boolean output_roc_chart=false;	
	public String confusionMatrixCountLegend="Count";	
	public String confusionMatrixRowDescription="";
	public String cmChartTitle = "";
	public String cmChartDescription = "";
	/**
	 * execute sets these when the matching output flag is on, and getTestMetrics reads them to
	 * embed the chart JSON.
	 */
	public OutputConfusionMatrixChart cmGraphObj = null;
	public OutputRocCurve rocGraphObj = null;
	public String roc_title="Output ROC Curve";
	public String roc_description="Receiver operating characteristic (ROC) curve";
	public String xlabel = "False Positive Rate (specificity)";
	public String ylabel = "True Positive Rate (sensitivity)";

	/**
	 * When true, resolveModelUuid asks ChampionModelUtil for this job's champion before trying any
	 * other source.
	 */
	public boolean useChampion = false;	
	
	public NodeBinaryClassificationEvaluator()
	{
		super();	
	}
	
	public NodeBinaryClassificationEvaluator(int id, String name) {
		super(id, name);		
	}
	
	public NodeBinaryClassificationEvaluator(int id, String name, String labelCol) {
		super(id, name);
		this.labelCol = labelCol;		
	}

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception{
		String inputDF=CodeGenerationUtil.getfirstinputdf(wf,this);
		String outDF=CodeGenerationUtil.getoutputdf(wf,this);
		String stmt="from pyspark.ml.evaluation import BinaryClassificationEvaluator \n";
		stmt=stmt+"evaluator = BinaryClassificationEvaluator() \n";
		stmt=stmt+"evaluator.setLabelCol(\""+this.labelCol+"\") \n";
		// labelCol is always emitted, but rawPredictionCol is set only when non-blank; otherwise
		// the evaluator keeps its default column.
		if(rawPredictionCol != null && rawPredictionCol.trim().length() > 0)
			stmt=stmt+"evaluator.setRawPredictionCol(\""+this.rawPredictionCol+"\") \n";
		stmt=stmt+"print('Evaluation Metrics:') \n";
		stmt=stmt+"print('Area Under ROC:', evaluator.evaluate("+inputDF+", {evaluator.metricName: 'areaUnderROC'})) \n";
		// Gini is derived as 2 * AUROC - 1, so AUROC 0.8 gives 0.6; the emitted code evaluates
		// AUROC a second time to get it.
		stmt=stmt+"print('Gini:', 2 * (evaluator.evaluate("+inputDF+", {evaluator.metricName: 'areaUnderROC'}))-1) \n";
		stmt=stmt+"print('Area Under PR:', evaluator.evaluate("+inputDF+", {evaluator.metricName: 'areaUnderPR'})) \n";
		stmt=stmt+"prediction = "+inputDF+".select(\""+this.labelCol+"\", \""+this.predictionCol+"\") \n";
		stmt=stmt+"correct_predictions = prediction.filter(prediction[\""+this.labelCol+"\"] == prediction[\""+this.predictionCol+"\"]).count() \n";
		stmt=stmt+"accuracy = float(correct_predictions) / prediction.count() \n";
		stmt=stmt+"print('Accuracy:', accuracy) \n";
		// The output frame is bound to the unchanged input frame.
		stmt=stmt+outDF+"="+inputDF+"\n";
		CodeGenerationUtil.addCode(sb,stmt,numTabs);
	}

	/**
	 * Resolve the model UUID for tracking. 
	 * If useChampion is TRUE, fetches the champion model for this workflow.
	 * Otherwise falls back to modelUUID field or mlmodel/mojoModel uuid.
	 */
	private String resolveModelUuid(JobContext jobContext)
	{
		// If "use champion" is checked, prefer the champion model UUID
		if (this.useChampion)
		{
			try {
				ChampionModelUtil.ChampionModelResponse response = ChampionModelUtil.fetchChampionModel(
					jobContext.postBackUrl, jobContext.jobId);
				// A null response, or a null or blank champion id, falls through to the modelUUID
				// and linked-model checks below.
				if (response != null && response.getChampionModelUuid() != null && !response.getChampionModelUuid().trim().isEmpty())
				{
					return response.getChampionModelUuid().trim();
				}
			} catch (Exception e) {
				// Fall through to normal resolution if champion lookup fails
				jobContext.workflowctx().out(this, "Champion model lookup failed, falling back: " + e.getMessage());
			}
		}
		
		// Normal resolution: use whatever is in modelUUID or linked model nodes
		if (this.modelUUID != null && !this.modelUUID.trim().isEmpty())
		{
			return this.modelUUID.trim();
		}
		else if (this.mlmodel != null && this.mlmodel.uuid != null && !this.mlmodel.uuid.isEmpty())
		{
			// Linked model ids are returned as stored, while modelUUID is trimmed first.
			return this.mlmodel.uuid;
		}
		else if (this.mojoModel != null && this.mojoModel.uuid != null && !this.mojoModel.uuid.isEmpty())
		{
			return this.mojoModel.uuid;
		}
		else
		{
			// No model or modelUUID set - generate a random UUID to track this evaluation separately
			return UUID.randomUUID().toString();
		}
	}

	@Override
	public void execute(JobContext jobContext) throws Exception{
		
		BinaryClassificationEvaluator evaluator=new BinaryClassificationEvaluator();
		// Blank column names leave Spark's defaults in place; the local labelCol below reads the
		// column the evaluator actually uses.
		if(labelCol != null && labelCol.trim().length() > 0)
			evaluator.setLabelCol(this.labelCol);
		if(rawPredictionCol != null && rawPredictionCol.trim().length() > 0)
			evaluator.setRawPredictionCol(this.rawPredictionCol);
		
		boolean passedEvaluator = passEvaluatorToNextNodes(jobContext, evaluator);
		
		if (passedEvaluator)
		{
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
		}
		else
		{				
			if (dataFrame == null)
			{
				// With no frame, the next nodes still run and receive null, and nothing is
				// reported.
				executeNextNodes(jobContext,dataFrame);
			}
			else
			{			
				// One evaluator is reused, and its metric name is switched between the two
				// evaluations.
				evaluator.setMetricName("areaUnderROC");
				double auroc = evaluator.evaluate(dataFrame);
				
				evaluator.setMetricName("areaUnderPR");
				double aupr = evaluator.evaluate(dataFrame);
				
				// AUROC 0.5 gives a Gini of 0, and AUROC 1.0 gives 1.
				double gini = 2 * auroc - 1;
				
				// This local shadows the field with the evaluator's effective label column, so the
				// select and filters use the same column as the AUROC and AUPR evaluations.
				String labelCol = evaluator.getLabelCol();
				Dataset<Row> prediction =  dataFrame.select(labelCol, predictionCol);
				long counttemp = prediction.count();				
				// Accuracy is matching rows over all rows, so 90 of 100 gives 0.9; an empty frame
				// makes it 0.0/0, which is NaN.
				double accuracy = ((double)(prediction.filter(prediction.col(labelCol).equalTo(prediction.col(this.predictionCol)))).count()) / counttemp;

				// Compute precision, recall, and F1 score
				// TP: label=1, prediction=1
				long tp = prediction.filter(prediction.col(labelCol).equalTo(1).and(prediction.col(this.predictionCol).equalTo(1))).count();
				// FP: label=0, prediction=1
				long fp = prediction.filter(prediction.col(labelCol).equalTo(0).and(prediction.col(this.predictionCol).equalTo(1))).count();
				// FN: label=1, prediction=0
				long fn = prediction.filter(prediction.col(labelCol).equalTo(1).and(prediction.col(this.predictionCol).equalTo(0))).count();
				
				// Labels are compared literally with 1 and 0, and zero denominators yield 0.0
				// instead of dividing. For example, tp=30, fp=10 and fn=20 give precision 0.75,
				// recall 0.6, and F1 = 2*0.45/1.35 ≈ 0.667.
				double precision = (tp + fp) > 0 ? (double)tp / (tp + fp) : 0.0;
				double recall = (tp + fn) > 0 ? (double)tp / (tp + fn) : 0.0;
				double f1 = (precision + recall) > 0 ? 2 * (precision * recall) / (precision + recall) : 0.0;

				// Each row is one distinct (label, prediction) pair with its count, in that column
				// order; the formatting methods read these through get(0), get(1) and get(2).
				Row[] rows = (Row[])dataFrame.groupBy(labelCol,predictionCol).count().collect();
				
				if(output_confusion_matrix_chart) {
					// Kept in the field so getTestMetrics can embed its JSON.
					cmGraphObj = SparkTrainMetrics.generateAndOutputConfusionMatrixChart(
							rows, 
							cmChartTitle,
							confusionMatrixPredictedLabelLegend,
							confusionMatrixTargetLegend, 
							cmChartDescription);
					jobContext.workflowctx().outGraph(this,cmGraphObj);
				}
				
				if(output_roc_chart) {
					// The ROC chart is built from the whole frame and the label column, not from
					// the grouped rows.
					rocGraphObj = SparkTrainMetrics.generateAndOutputRocChart(dataFrame,
							jobContext,
							labelCol, 
							roc_title, 
							roc_description, 
							xlabel, 
							ylabel,
							id
							);
					jobContext.workflowctx().outGraph(this,rocGraphObj);
				}
				
				if(this.path!=null && !this.path.isEmpty()) {
					MlModelUtil.saveRowsAsCSV(path, rows, jobContext);
					jobContext.workflowctx().out(this, "Saved Confusion Matrix to Path :" + path);
				}
				
				// The confusion matrix is always emitted, followed by the free-text row
				// description.
				jobContext.workflowctx().confusionMatrix(this, rows,this.confusionMatrixTargetLegend,this.confusionMatrixPredictedLabelLegend,this.confusionMatrixCountLegend);
				jobContext.workflowctx().out(this,this.confusionMatrixRowDescription);
				
				// Resolve model UUID for tracking
				this.modelUUID = resolveModelUuid(jobContext);
				OutputModelEvaluation outputModelEvaluation = new OutputModelEvaluation();
				outputModelEvaluation.model_uuid = modelUUID;
				// This counts the full frame again instead of reusing counttemp; both count the
				// same rows.
				long total_count = dataFrame.count();
				outputModelEvaluation.total_count = String.valueOf(total_count);
				formattedConfusionMatrix(rows,this.confusionMatrixTargetLegend,this.confusionMatrixPredictedLabelLegend,this.confusionMatrixCountLegend);
				// All whitespace is stripped from the legends, so the header line splits into
				// exactly three space-separated tokens, like the data lines.
				String confusion_matrix_unformatted = unformattedConfusionMatrix(rows,this.confusionMatrixTargetLegend,this.confusionMatrixPredictedLabelLegend,this.confusionMatrixCountLegend);
				
				outputModelEvaluation.test_metrics = getTestMetrics(accuracy, auroc, aupr, confusion_matrix_unformatted, gini, precision, recall, f1);
				// Accuracy is the single headline metric recorded for the evaluation.
				outputModelEvaluation.metrics = String.valueOf(accuracy);
				outputModelEvaluation.metrics_type = "Accuracy";
				jobContext.workflowctx().outModelEvaluation(this, outputModelEvaluation);
				
				//Metrics Table
				String[][] result = new String[8][2];
				result[0][0] = "Metrics";
				result[0][1] = "Value";
				result[1][0] = "Accuracy";
				result[1][1] = String.valueOf(accuracy);
				result[2][0] = "AreaUnderROC";
				result[2][1] = String.valueOf(auroc);
				result[3][0] = "AreaUnderPR";
				result[3][1] = String.valueOf(aupr);
				result[4][0] = "Gini";
				result[4][1] = String.valueOf(gini);
				result[5][0] = "Precision";
				result[5][1] = String.valueOf(precision);
				result[6][0] = "Recall";
				result[6][1] = String.valueOf(recall);
				result[7][0] = "F1 Score";
				result[7][1] = String.valueOf(f1);
				OutputTable outputTable = new OutputTable();
				outputTable.id = this.id;
				outputTable.name = this.name;
				outputTable.title = "Test Metrics";
				outputTable.cellValues = result;
				outputTable.resultType = 3;
				outputTable.displayDataType = false;
				jobContext.workflowctx().outTable(this, outputTable);
				
				// Downstream nodes receive the original, unmodified frame.
				executeNextNodes(jobContext,dataFrame);
			
			}
		}
	}
	
	
	
	
	/**
	 * Evaluates one metric on the current frame with a fresh evaluator. A blank name keeps Spark's
	 * default areaUnderROC, and "gini" selects areaUnderROC, so the value returned is the AUROC
	 * itself.
	 */
	public double evaluate(String name){		
		BinaryClassificationEvaluator evaluator=new BinaryClassificationEvaluator();
		if (name!=null && name.trim().length()>0)
		{
			if(name.equals("gini"))
				evaluator.setMetricName("areaUnderROC");
			else
				evaluator.setMetricName(name);								
		}
		
		if(labelCol != null && labelCol.trim().length() > 0)
			evaluator.setLabelCol(this.labelCol);
		
		if(rawPredictionCol != null && rawPredictionCol.trim().length() > 0)
			evaluator.setRawPredictionCol(this.rawPredictionCol);
	
		return evaluator.evaluate(dataFrame);
	}
	
	/**
	 * Uses a fixed header and fixed column padding; each row must hold label, prediction and count
	 * at positions 0, 1 and 2.
	 */
	public String formattedConfusionMatrix(Row[] rows)
	{
		String value = "Target PredictedLabel Count \n";
		for (Row row : rows)
		{
			value = value + row.get(0).toString() + "      " + row.get(1).toString() + "           " + row.get(2).toString() + "\n";
		}
		return value;
	}
	
	public String formattedConfusionMatrix(Row[] rows,String confusionMatrixTargetLegend,String confusionMatrixPredictedLabelLegend, String confusionMatrixCountLegend)
	{
		// Whitespace inside the legends is removed, so "Predicted Label" becomes "PredictedLabel"
		// and the header stays at three tokens.
		String value = confusionMatrixTargetLegend.replaceAll("\\s","") + " " + confusionMatrixPredictedLabelLegend.replaceAll("\\s","") + " " + confusionMatrixCountLegend.replaceAll("\\s","") + "\n";
		for (Row row : rows)
		{
			value = value + row.get(0).toString() + "      " + row.get(1).toString() + "           " + row.get(2).toString() + "\n";
		}
		return value;
	}
	
	/**
	 * Same layout as formattedConfusionMatrix, but separated by single spaces, so each line splits
	 * evenly into three tokens.
	 */
	public String unformattedConfusionMatrix(Row[] rows)
	{
		String value = "Target PredictedLabel Count \n";
		for (Row row : rows)
		{
			value = value + row.get(0).toString() + " " + row.get(1).toString() + " " + row.get(2).toString() + "\n";
		}
		return value;
	}
	
	/**
	 * execute puts this variant into the Confusion Matrix entry of the test metrics.
	 */
	public String unformattedConfusionMatrix(Row[] rows,String confusionMatrixTargetLegend,String confusionMatrixPredictedLabelLegend, String confusionMatrixCountLegend)
	{
		String value = confusionMatrixTargetLegend.replaceAll("\\s","") + " " + confusionMatrixPredictedLabelLegend.replaceAll("\\s","") + " " + confusionMatrixCountLegend.replaceAll("\\s","") + "\n";
		for (Row row : rows)
		{
			value = value + row.get(0).toString() + " " + row.get(1).toString() + " " + row.get(2).toString() + "\n";
		}
		return value;
	}
	
	/**
	 * Packs the metrics as ordered name/value pairs; when a chart flag is on, execute must already
	 * have set the matching chart object.
	 */
	public OutputModelSummary getTestMetrics(double accuracy, double areaUnderROC, double areaUnderPR, String confusion_matrix, double gini, double precision, double recall, double f1)
	{
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		content.add(new StringString("Accuracy", String.valueOf(accuracy)));
		content.add(new StringString("AreaUnderROC", String.valueOf(areaUnderROC)));
		content.add(new StringString("AreaUnderPR", String.valueOf(areaUnderPR)));
		content.add(new StringString("Gini", String.valueOf(gini)));
		content.add(new StringString("Precision", String.valueOf(precision)));
		content.add(new StringString("Recall", String.valueOf(recall)));
		content.add(new StringString("F1 Score", String.valueOf(f1)));
		content.add(new StringString("Confusion Matrix", confusion_matrix));
		outputModelSummary.contentArray = content;
		
		if(this.output_confusion_matrix_chart) {
			outputModelSummary.confusionMatrixChart=cmGraphObj.toJSON();
		}
		if(this.output_roc_chart) {
			outputModelSummary.rocChart=rocGraphObj.toJSON();
		}
		return outputModelSummary;
	}
}
