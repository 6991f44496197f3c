/*
 * Computes training metrics for trained Spark ML classifiers and regressors and sends them to a
 * workflow node. Each getTrainMetrics method first runs the model's transform on the given dataset
 * and then scores that output with a Spark evaluator. Binary methods also group the output by
 * label and prediction, collect the pair counts, and pass them to computeBinaryPRF and to the
 * confusion-matrix chart builder. Some methods build a ROC chart from the output's probability
 * column. Results go to jobContext.workflowctx() as confusion matrices, graphs and metric tables,
 * and each method also returns an OutputModelSummary of name/value pairs. Linear regression reads
 * the model's stored training summary instead of a dataset, and getTestMetrics only packages
 * numbers the caller has already computed.
 */
package fire.util.mlmodel;

import fire.context.JobContext;
import fire.mlmodels.FireMLModel;
import fire.output.GraphType;
import fire.output.OutputConfusionMatrixChart;
import fire.output.OutputModelSummary;
import fire.output.OutputRocCurve;
import fire.output.OutputTable;
import fire.output.Visibility;
import fire.workflowengine.Node;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.spark.api.java.function.Function;
import org.apache.spark.ml.classification.DecisionTreeClassificationModel;
import org.apache.spark.ml.classification.GBTClassificationModel;
import org.apache.spark.ml.classification.LogisticRegressionModel;
import org.apache.spark.ml.classification.NaiveBayesModel;
import org.apache.spark.ml.classification.RandomForestClassificationModel;
import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.regression.DecisionTreeRegressionModel;
import org.apache.spark.ml.regression.GBTRegressionModel;
import org.apache.spark.ml.regression.LinearRegressionModel;
import org.apache.spark.ml.regression.LinearRegressionTrainingSummary;
import org.apache.spark.ml.regression.RandomForestRegressionModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.types.DataTypes;

/**
 * Every method is static and takes all its inputs as arguments. The only state shared between
 * calls is the pair of static chart fields and the SQL function that generateAndOutputRocChart
 * registers on the job's SQL context.
 */
public class SparkTrainMetrics {
	
	
	/**
	 * Coerce a Row cell to a double whether it arrived as a Number or a numeric String.
	 * Null or unparsable cells give NaN.
	 */
	private static double asDouble(org.apache.spark.sql.Row row, int idx) {
		Object o = row.get(idx);
		if (o == null) return Double.NaN;
		if (o instanceof Number) return ((Number) o).doubleValue();
		// Any other object is parsed from its toString text, so a String cell "3.5" gives 3.5 and
		// "abc" gives NaN instead of throwing.
		try { return Double.parseDouble(o.toString()); } catch (NumberFormatException e) { return Double.NaN; }
	}

	/**
	 * Format a confusion-matrix label (cell of actual/predicted column 0 or 1) for use as
	 * a key. Whole-valued numbers are rendered as integers ("1.0" becomes "1"); other
	 * numbers fall back to {@code Double.toString}, and null becomes the empty string.
	 */
	private static String asLabelKey(Object o) {
		if (o == null) return "";
		if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			// The check makes an Integer 1 and a Double 1.0 both produce "1", so a label column
			// and a prediction column of different numeric types still yield equal keys. A value
			// of 2.5 stays "2.5", and NaN or infinity keep their Double.toString form.
			if (!Double.isNaN(d) && !Double.isInfinite(d) && d == Math.floor(d)) {
				return String.valueOf((long) d);
			}
			return String.valueOf(d);
		}
		// Non-numeric cells are used as they are, so a String "1.0" keeps that text and does not
		// equal the key "1" produced from a numeric 1.
		return o.toString();
	}

	/**
	 * Compute binary precision, recall, and F1 from confusion-matrix rows
	 * (actual, predicted, count) using TP/FP/FN accounting.
	 *
	 * Returns a 3-element array {@code [precision, recall, f1Score]}. The positive class
	 * is "1" when that label is present, otherwise the largest label in sort order.
	 * A metric whose denominator is zero is reported as 0.
	 */
	private static double[] computeBinaryPRF(org.apache.spark.sql.Row[] rows) {
		// A TreeSet sorts the keys as strings, so last() is the largest key in string order, which
		// puts "9" after "10". For labels "0" and "2" with no "1", the positive class is "2".
		TreeSet<String> classes = new TreeSet<String>();
		for (org.apache.spark.sql.Row row : rows) {
			classes.add(asLabelKey(row.get(0)));
			classes.add(asLabelKey(row.get(1)));
		}
		// If rows is empty, the positive class falls back to "1". Every count then stays 0, and
		// the zero-denominator guards make all three metrics 0.
		String positive = classes.contains("1") ? "1" : (classes.isEmpty() ? "1" : classes.last());
		double tp = 0, fp = 0, fn = 0;
		for (org.apache.spark.sql.Row row : rows) {
			boolean actualPos = asLabelKey(row.get(0)).equals(positive);
			boolean predPos = asLabelKey(row.get(1)).equals(positive);
			// Counts come from groupBy(...).count()
			long count = ((Number) row.get(2)).longValue();
			// The count column comes from groupBy(...).count() and is read as a Number. True
			// negatives are not counted because none of the three metrics uses them.
			if (actualPos && predPos) tp += count;
			else if (!actualPos && predPos) fp += count;
			else if (actualPos && !predPos) fn += count;
		}
		// Worked example: with tp=40, fp=10 and fn=20, precision is 40/50 = 0.8, recall is 40/60 ≈
		// 0.667, and F1 is 2·0.8·0.667/1.467 ≈ 0.727.
		double precision = (tp + fp > 0) ? tp / (tp + fp) : 0;
		double recall = (tp + fn > 0) ? tp / (tp + fn) : 0;
		// F1 is the harmonic mean of precision and recall. If both are 0, the guard returns 0
		// instead of dividing 0 by 0.
		double f1Score = (precision + recall > 0) ? 2 * precision * recall / (precision + recall) : 0;
		return new double[] { precision, recall, f1Score };
	}

	/**
	 * These fields are static, so every call in the JVM shares them. The methods that build charts
	 * keep each chart in a local variable of the same name and do not read or set these fields.
	 */
	public static OutputConfusionMatrixChart cmGraphObj = null;
	public static OutputRocCurve rocGraphObj = null;
	
	/**
	 * Binary metrics for a gradient-boosted tree classifier. labelCol and rawPredictionCol come
	 * from the caller, and the prediction column name comes from the model. Steps run in this
	 * order: evaluator metrics, count-based accuracy, precision/recall/F1, the optional
	 * confusion-matrix chart and then the ROC chart, the confusion matrix and its description, the
	 * optional CSV file, the summary, and finally the metrics table.
	 */
	public static OutputModelSummary getTrainMetricsBinaryClassification(GBTClassificationModel model,JobContext jobContext,final Dataset<Row> dataFrame,String labelCol,FireMLModel mlmodel,String rawPredictionCol,Node node,String path,String confusionMatrixTargetLegend,String confusionMatrixPredictedLabelLegend,String confusionMatrixCountLegend,String confusionMatrixRowDescription,boolean output_confusion_matrix_chart,String cmChartTitle,String cmChartDescription,boolean output_roc_chart,String roc_title,String roc_description,String xlabel,String ylabel,String title) {
		OutputConfusionMatrixChart cmGraphObj = null;
		OutputRocCurve rocGraphObj = null;
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		 
		 // transform adds the model's output columns to dataFrame. The result is not cached, so
		 // each evaluate, count and groupBy below is a separate Spark action that runs the
		 // transformation again.
		 Dataset<Row> pdf = model.transform(dataFrame);
		 String predictionCol = model.getPredictionCol();
		 BinaryClassificationEvaluator evaluator = new BinaryClassificationEvaluator();
		 evaluator.setLabelCol(labelCol);
		 evaluator.setRawPredictionCol(rawPredictionCol);
		 evaluator.setMetricName("areaUnderROC");
	     // The evaluator reads the column named by rawPredictionCol, so that name must match a
	     // column that the model's transform produced.
	     double auroc = evaluator.evaluate(pdf);
	     content.add(new StringString("AreaUnderROC",String.valueOf(auroc)));
	     
	     evaluator.setMetricName("areaUnderPR");
	     double aupr = evaluator.evaluate(pdf);
	     content.add(new StringString("AreaUnderPR",String.valueOf(aupr)));
	     
	    // Gini is derived from AUC as 2·AUC − 1. For example, AUC 0.85 gives 0.7, and AUC 0.5
	    // gives 0.
	    double gini = 2*auroc -1 ;
	     
	     content.add(new StringString("Gini",String.valueOf(gini)));
	     
	     double accuracy;
	     double precision;
		 double recall;
		 double f1Score;
	     
	     Dataset<Row> prediction = pdf.select(labelCol,predictionCol);
	     // Accuracy is the number of rows where label equals prediction, divided by the total row
	     // count. For example, 90 matching rows out of 120 give 0.75. Because the division is done
	     // in double, an empty dataset gives 0.0/0.0, which is NaN.
	     accuracy = (double)prediction.filter(prediction.col(labelCol)
	                .equalTo(prediction.col(predictionCol))).count() / (double)prediction.count();
	     content.add(new StringString("Accuracy",String.valueOf(accuracy)));

		 // Each collected row is (label, prediction, count) for one distinct pair, so there are at
		 // most n² rows for n classes. The same array feeds computeBinaryPRF, the chart, the
		 // workflow confusion matrix and the CSV file.
		 org.apache.spark.sql.Row[] rows = (org.apache.spark.sql.Row[])pdf.groupBy(labelCol , predictionCol).count().collect();
		 double[] confusionScores = computeBinaryPRF(rows);
		 precision = confusionScores[0];
		 recall = confusionScores[1];
		 f1Score = confusionScores[2];
	     
	     content.add(new StringString("Precision",String.valueOf(precision)));
	     content.add(new StringString("Recall",String.valueOf(recall)));
	     content.add(new StringString("F1 Score",String.valueOf(f1Score)));
	    
	     // The chart is built from the same grouped rows and is emitted to the node before the ROC
	     // chart and the confusion matrix.
	     if(output_confusion_matrix_chart) {
	    	 cmGraphObj = generateAndOutputConfusionMatrixChart(rows, cmChartTitle, confusionMatrixPredictedLabelLegend, confusionMatrixTargetLegend, cmChartDescription);
		 	 jobContext.workflowctx().outGraph(node, cmGraphObj);
	     }
	    
		 if (output_roc_chart) {
		      // The ROC chart reads the probability column of pdf, not rawPredictionCol, and uses
		      // node.id as the chart id.
		      rocGraphObj = generateAndOutputRocChart(pdf, jobContext, labelCol, roc_title, roc_description, xlabel, ylabel,node.id);
		      jobContext.workflowctx().outGraph(node, rocGraphObj); 
		    } 
		 // The legends label the confusion matrix's target, predicted and count axes. The row
		 // description is written to the node right after it.
		 jobContext.workflowctx().confusionMatrix(node, rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
		 jobContext.workflowctx().out(node,confusionMatrixRowDescription);
		 // The CSV file is written only when a non-empty path is given, and the saved location is
		 // reported in the workflow output.
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 // The summary entries keep the order they were added: AreaUnderROC, AreaUnderPR, Gini,
		 // Accuracy, Precision, Recall, F1 Score. The table below puts Accuracy first instead.
		 outputModelSummary.contentArray = content;
		 // Chart JSON is attached only for charts that were requested and built. Otherwise these
		 // summary fields keep whatever OutputModelSummary sets by default.
		 if(cmGraphObj != null) {
			 outputModelSummary.confusionMatrixChart = cmGraphObj.toJSON();
		 }
		 if(rocGraphObj != null) {
			 outputModelSummary.rocChart = rocGraphObj.toJSON();
		 }
		 
		 // The table has a header row plus seven metric rows, each holding a name and its value as
		 // text.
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
		 result[7][1] = String.valueOf(f1Score);
		 
		 OutputTable outputTable = new OutputTable();
		  outputTable.id = node.id;
		  outputTable.name = node.name;
		  outputTable.title = title;
		  outputTable.cellValues = result;
		  outputTable.resultType = 3;
		  outputTable.displayDataType = false;
		  jobContext.workflowctx().outTable(node, outputTable);

		 return outputModelSummary;
	}
	
	/**
	 * Multiclass metrics for a gradient-boosted tree classifier. The evaluator reads the model's
	 * own label and prediction column names, while the grouped counts use the labelCol argument,
	 * so both must name the same column for the outputs to agree. This method builds no charts and
	 * no metrics table; it emits only the confusion matrix, its description and the optional CSV
	 * file.
	 */
	public static OutputModelSummary getTrainMetricsMulticlassClassification(GBTClassificationModel model,JobContext jobContext,final Dataset<Row> dataFrame,String labelCol,FireMLModel mlmodel,String rawPredictionCol,Node node,String path,String confusionMatrixTargetLegend,String confusionMatrixPredictedLabelLegend,String confusionMatrixCountLegend,String confusionMatrixRowDescription,String title) {
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		 ArrayList<StringString> content = new ArrayList<StringString>();
		 
		 // The transformed output is not cached, so each of the seven evaluate calls below runs
		 // the model over dataFrame again.
		 Dataset<Row> pdf = model.transform(dataFrame);
		 String predictionCol = model.getPredictionCol();
		 MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator();
		 evaluator.setLabelCol(model.getLabelCol());
		 evaluator.setPredictionCol(model.getPredictionCol());
		 evaluator.setMetricName("accuracy");
	     // Here accuracy comes from the multiclass evaluator, not from the two-count ratio that
	     // the binary methods use.
	     double accuracy1 = evaluator.evaluate(pdf);
	     content.add(new StringString("Accuracy",String.valueOf(accuracy1)));
	     
	     
	     // The evaluator object is reused by switching its metric name before each evaluate call.
	     // Each call returns one double that is added to the summary in order.
	     evaluator.setMetricName("f1");
	     double f1 = evaluator.evaluate(pdf);
	     content.add(new StringString("F1",String.valueOf(f1)));
	     
	     evaluator.setMetricName("weightedPrecision");
	     double weightedPrecision = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedPrecision",String.valueOf(weightedPrecision)));
	     
	     evaluator.setMetricName("weightedRecall");
	     double weightedRecall = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedRecall",String.valueOf(weightedRecall)));
	     
	     evaluator.setMetricName("weightedTruePositiveRate");
	     double weightedTruePositiveRate = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedTruePositiveRate",String.valueOf(weightedTruePositiveRate)));
	     
	     evaluator.setMetricName("weightedFalsePositiveRate");
	     double weightedFalsePositiveRate = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedFalsePositiveRate",String.valueOf(weightedFalsePositiveRate)));
	     
	     
	     evaluator.setMetricName("weightedFMeasure");
	     double weightedFMeasure = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedFMeasure",String.valueOf(weightedFMeasure)));
	     
	  
		 // These grouped counts are used only for the workflow confusion matrix and the optional
		 // CSV file, not for any derived metric.
		 org.apache.spark.sql.Row[] rows = (org.apache.spark.sql.Row[])pdf.groupBy(labelCol , predictionCol).count().collect();
		 jobContext.workflowctx().confusionMatrix(node, rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
		 
		 jobContext.workflowctx().out(node,confusionMatrixRowDescription);
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 // The returned summary has seven entries and carries no chart JSON.
		 outputModelSummary.contentArray = content;
    	 
		 return outputModelSummary;
	}
	
	/**
	 * Binary metrics for a decision tree classifier. The metric steps match the gradient-boosted
	 * version, but here the ROC chart is built and emitted first, before any metric is computed.
	 * The graph order therefore becomes ROC chart, then confusion-matrix chart.
	 */
	public static OutputModelSummary getTrainMetricsBinaryDecisionTreeClassification(DecisionTreeClassificationModel model,JobContext jobContext,final Dataset<Row> dataFrame,String labelCol,FireMLModel mlmodel,String rawPredictionCol,Node node,String path,String confusionMatrixTargetLegend,String confusionMatrixPredictedLabelLegend,String confusionMatrixCountLegend,String confusionMatrixRowDescription,boolean output_confusion_matrix_chart,String cmChartTitle,String cmChartDescription,boolean output_roc_chart,String roc_title,String roc_description,String xlabel,String ylabel,String title) {
		OutputConfusionMatrixChart cmGraphObj = null;
		OutputRocCurve rocGraphObj = null;
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		 outputModelSummary.contentType = "array";
		 ArrayList<StringString> content = new ArrayList<StringString>();
		 
		 Dataset<Row> pdf = model.transform(dataFrame);
		 
		 // The ROC chart takes the model's own label column, while the evaluators and grouping
		 // below use the labelCol argument.
		 if(output_roc_chart) {
	        
			 rocGraphObj = generateAndOutputRocChart(pdf, jobContext, model.getLabelCol(), roc_title, roc_description, xlabel, ylabel,node.id); 
		      jobContext.workflowctx().outGraph(node, rocGraphObj);
		 }
		 
		 String predictionCol = model.getPredictionCol();
		 BinaryClassificationEvaluator evaluator = new BinaryClassificationEvaluator();
		 evaluator.setLabelCol(labelCol);
		 evaluator.setRawPredictionCol(rawPredictionCol);
		 evaluator.setMetricName("areaUnderROC");
	     // The evaluator scores the column named by rawPredictionCol in the transformed output and
	     // reports area under the ROC curve.
	     double auroc = evaluator.evaluate(pdf);
	     content.add(new StringString("AreaUnderROC",String.valueOf(auroc)));
	     
	     evaluator.setMetricName("areaUnderPR");
	     double aupr = evaluator.evaluate(pdf);
	     content.add(new StringString("AreaUnderPR",String.valueOf(aupr)));
	     
	    // For example, AUC 0.9 gives a Gini of 0.8. AUC values below 0.5 make Gini negative.
	    double gini = 2*auroc -1 ;
	     
	     content.add(new StringString("Gini",String.valueOf(gini)));
	     
	     double accuracy;
	     double precision;
		 double recall;
		 double f1Score;
	     
	     // Only the label and prediction columns are kept for the accuracy ratio, and two counts
	     // are taken over this projection.
	     Dataset<Row> prediction = pdf.select(labelCol,predictionCol);
	     accuracy = (double)prediction.filter(prediction.col(labelCol)
	                .equalTo(prediction.col(predictionCol))).count() / (double)prediction.count();
	     content.add(new StringString("Accuracy",String.valueOf(accuracy)));
	     
	     
		 // The same grouped rows drive the precision/recall/F1 scores, the optional chart, the
		 // workflow confusion matrix and the CSV file.
		 org.apache.spark.sql.Row[] rows = (org.apache.spark.sql.Row[])pdf.groupBy(labelCol , predictionCol).count().collect();
		 
		 // The positive class is chosen inside computeBinaryPRF from the label keys it sees: "1"
		 // when present, otherwise the largest key in string order.
		 double[] confusionScores = computeBinaryPRF(rows);
		 precision = confusionScores[0];
		 recall = confusionScores[1];
		 f1Score = confusionScores[2];
	     
	     content.add(new StringString("Precision",String.valueOf(precision)));
	     content.add(new StringString("Recall",String.valueOf(recall)));
	     content.add(new StringString("F1 Score",String.valueOf(f1Score)));
	    
	     if(output_confusion_matrix_chart) {
	    	 cmGraphObj = generateAndOutputConfusionMatrixChart(rows, cmChartTitle, confusionMatrixPredictedLabelLegend, confusionMatrixTargetLegend, cmChartDescription);
		 	 jobContext.workflowctx().outGraph(node, cmGraphObj);
	     }
	    
		 // The legend strings passed here are the same ones used as axis labels on the
		 // confusion-matrix chart above.
		 jobContext.workflowctx().confusionMatrix(node, rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
		 jobContext.workflowctx().out(node,confusionMatrixRowDescription);
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 outputModelSummary.contentArray = content;
		 
		 if(cmGraphObj != null) {
			 outputModelSummary.confusionMatrixChart = cmGraphObj.toJSON();
		 }
		 if(rocGraphObj != null) {
			 outputModelSummary.rocChart = rocGraphObj.toJSON();
		 }
		 
		 // The layout matches the gradient-boosted binary table: a header row, then Accuracy,
		 // AreaUnderROC, AreaUnderPR, Gini, Precision, Recall and F1 Score.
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
		 result[7][1] = String.valueOf(f1Score);
		 
		 OutputTable outputTable = new OutputTable();
		  outputTable.id = node.id;
		  outputTable.name = node.name;
		  outputTable.title = title;
		  outputTable.cellValues = result;
		  outputTable.resultType = 3;
		  outputTable.displayDataType = false;
		  jobContext.workflowctx().outTable(node, outputTable);
		 return outputModelSummary;
	}
	
	/**
	 * Multiclass metrics for a decision tree classifier. It computes the same seven evaluator
	 * metrics as the gradient-boosted multiclass method, adds an optional confusion-matrix chart,
	 * and emits a metrics table. The grouped counts use the labelCol argument, while the evaluator
	 * uses the model's column names.
	 */
	public static OutputModelSummary getTrainMetricsMulticlassDecisionTreeClassification(DecisionTreeClassificationModel model,JobContext jobContext,final Dataset<Row> dataFrame,String labelCol,FireMLModel mlmodel,String rawPredictionCol,Node node,String path,String confusionMatrixTargetLegend,String confusionMatrixPredictedLabelLegend,String confusionMatrixCountLegend,String confusionMatrixRowDescription,boolean output_confusion_matrix_chart,String cmChartTitle,String cmChartDescription,String title) {
		OutputConfusionMatrixChart cmGraphObj = null;
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		 outputModelSummary.contentType = "array";
		 ArrayList<StringString> content = new ArrayList<StringString>();
		 
		 Dataset<Row> pdf = model.transform(dataFrame);
		
		 String predictionCol = model.getPredictionCol();
		 MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator();
		 evaluator.setLabelCol(model.getLabelCol());
		 evaluator.setPredictionCol(model.getPredictionCol());
		 evaluator.setMetricName("accuracy");
	     // This accuracy is the evaluator's own calculation over the whole transformed dataset.
	     double accuracy1 = evaluator.evaluate(pdf);
	     content.add(new StringString("Accuracy",String.valueOf(accuracy1)));
	     
	     
	     evaluator.setMetricName("f1");
	     double f1 = evaluator.evaluate(pdf);
	     content.add(new StringString("F1",String.valueOf(f1)));
	     
	     evaluator.setMetricName("weightedPrecision");
	     double weightedPrecision = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedPrecision",String.valueOf(weightedPrecision)));
	     
	     evaluator.setMetricName("weightedRecall");
	     double weightedRecall = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedRecall",String.valueOf(weightedRecall)));
	     
	     evaluator.setMetricName("weightedTruePositiveRate");
	     double weightedTruePositiveRate = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedTruePositiveRate",String.valueOf(weightedTruePositiveRate)));
	     
	     evaluator.setMetricName("weightedFalsePositiveRate");
	     double weightedFalsePositiveRate = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedFalsePositiveRate",String.valueOf(weightedFalsePositiveRate)));
	     
	     
	     evaluator.setMetricName("weightedFMeasure");
	     double weightedFMeasure = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedFMeasure",String.valueOf(weightedFMeasure)));
	     
	  
		 // Grouping is done after all evaluator runs, so it is a further pass over the transformed
		 // data.
		 org.apache.spark.sql.Row[] rows = (org.apache.spark.sql.Row[])pdf.groupBy(labelCol , predictionCol).count().collect();
		 
		 // The chart, when requested, is built from the grouped rows and emitted before the
		 // workflow confusion matrix.
		 if(output_confusion_matrix_chart) {
	    	 cmGraphObj = generateAndOutputConfusionMatrixChart(rows, cmChartTitle, confusionMatrixPredictedLabelLegend, confusionMatrixTargetLegend, cmChartDescription);
		 	 jobContext.workflowctx().outGraph(node, cmGraphObj);
	     }
		 jobContext.workflowctx().confusionMatrix(node, rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
		 jobContext.workflowctx().out(node,confusionMatrixRowDescription);
		 
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 outputModelSummary.contentArray = content;
		 
		 if(cmGraphObj != null) {
			 outputModelSummary.confusionMatrixChart = cmGraphObj.toJSON();
		 }
		 
		 // The eight table rows are the header followed by the seven evaluator metrics, in the
		 // same order as the summary.
		 String[][] result = new String[8][2];
		 result[0][0] = "Metrics";
		 result[0][1] = "Value";
		 result[1][0] = "Accuracy";
		 result[1][1] = String.valueOf(accuracy1);
		 result[2][0] = "F1";
		 result[2][1] = String.valueOf(f1);
		 result[3][0] = "WeightedPrecision";
		 result[3][1] = String.valueOf(weightedPrecision);
		 result[4][0] = "WeightedRecall";
		 result[4][1] = String.valueOf(weightedRecall);
		 result[5][0] = "WeightedTruePositiveRate";
		 result[5][1] = String.valueOf(weightedTruePositiveRate);
		 result[6][0] = "WeightedFalsePositiveRate";
		 result[6][1] = String.valueOf(weightedFalsePositiveRate);
		 result[7][0] = "WeightedFMeasure";
		 result[7][1] = String.valueOf(weightedFMeasure);
		 
		 OutputTable outputTable = new OutputTable();
		  outputTable.id = node.id;
		  outputTable.name = node.name;
		  outputTable.title = title;
		  outputTable.cellValues = result;
		  outputTable.resultType = 3;
		  outputTable.displayDataType = false;
		  jobContext.workflowctx().outTable(node, outputTable);
		 
		 return outputModelSummary;
	}

	/**
	 * Regression metrics taken from the linear model's stored training summary, with no dataset
	 * and no evaluator involved. The numbers therefore describe the data the model was fitted on.
	 * The table title is fixed as "Training Metrics".
	 */
	public static OutputModelSummary getLinearRegressionTrainMetrics(
			LinearRegressionModel model, JobContext jobContext, Node node) {

		// summary() works only on a model that still holds its training summary, such as one
		// returned by fit; Spark throws otherwise.
		LinearRegressionTrainingSummary linearRegressionTrainingSummary = model.summary();

		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		// Summary entries run RMSE, MSE, MAE, R2, ExplainedVariance, and the table below uses the
		// same order.
		content.add(new StringString("RootMeanSquaredError", String.valueOf(linearRegressionTrainingSummary.rootMeanSquaredError())));
		content.add(new StringString("MeanSquaredError", String.valueOf(linearRegressionTrainingSummary.meanSquaredError())));
		content.add(new StringString("MeanAbsoluteError", String.valueOf(linearRegressionTrainingSummary.meanAbsoluteError())));
		content.add(new StringString("R2", String.valueOf(linearRegressionTrainingSummary.r2())));
		content.add(new StringString("ExplainedVariance", String.valueOf(linearRegressionTrainingSummary.explainedVariance())));

		// The table has six rows: a header and five metrics. Each value is read again from the
		// training summary, not from the content list.
		String[][] values = new String[6][2];
		values[0][0] = "Metrics";
		values[0][1] = "Value";
		values[1][0] = "RootMeanSquaredError";
		values[1][1] = String.valueOf(linearRegressionTrainingSummary.rootMeanSquaredError());
		values[2][0] = "MeanSquaredError";
		values[2][1] = String.valueOf(linearRegressionTrainingSummary.meanSquaredError());
		values[3][0] = "MeanAbsoluteError";
		values[3][1] = String.valueOf(linearRegressionTrainingSummary.meanAbsoluteError());
		values[4][0] = "R2";
		values[4][1] = String.valueOf(linearRegressionTrainingSummary.r2());
		values[5][0] = "ExplainedVariance";
		values[5][1] = String.valueOf(linearRegressionTrainingSummary.explainedVariance());

		OutputTable outputTable = new OutputTable();
		outputTable.resultType = 3;
		outputTable.id = node.id;
		outputTable.name = node.name;
		outputTable.title = "Training Metrics";
		outputTable.cellValues = values;
		outputTable.displayDataType = false;

		jobContext.workflowctx().outTable(node, outputTable);

		outputModelSummary.contentArray = content;
		return outputModelSummary;
	}

	/**
	 * Regression metrics for a decision tree regressor, computed by running RegressionEvaluator
	 * five times over the transformed dataset. The label and prediction column names come from the
	 * model itself. Both the returned summary and a fixed-title table are produced.
	 */
	public static OutputModelSummary getDecisionTreeRegressionTrainMetrics(
			DecisionTreeRegressionModel model, JobContext jobContext, Node node, Dataset<Row> dataFrame) {

		// The transform is not cached, so each of the five evaluate calls re-runs the model over
		// dataFrame.
		Dataset<Row> pdf = model.transform(dataFrame);

		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();

		RegressionEvaluator evaluator = new RegressionEvaluator();
		evaluator.setPredictionCol(model.getPredictionCol());
		evaluator.setLabelCol(model.getLabelCol());
		evaluator.setMetricName("rmse");
		double rmse = evaluator.evaluate(pdf);
		content.add(new StringString("RootMeanSquaredError", String.valueOf(rmse)));

		evaluator.setMetricName("mse");
		double mse = evaluator.evaluate(pdf);
		content.add(new StringString("MeanSquaredError", String.valueOf(mse)));

		evaluator.setMetricName("mae");
		double mae = evaluator.evaluate(pdf);
		content.add(new StringString("MeanAbsoluteError", String.valueOf(mae)));

		evaluator.setMetricName("r2");
		double r2 = evaluator.evaluate(pdf);
		content.add(new StringString("R2", String.valueOf(r2)));

		// In Spark's RegressionEvaluator, the "var" metric is explained variance, which is why it
		// is stored under the name ExplainedVariance.
		evaluator.setMetricName("var");
		double var = evaluator.evaluate(pdf);
		content.add(new StringString("ExplainedVariance", String.valueOf(var)));

		outputModelSummary.contentArray = content;

		// The table order is RMSE, MSE, R2, ExplainedVariance, MAE, which differs from the summary
		// order where MAE comes third.
		String[][] result = new String[6][2];
		result[0][0] = "Metrics";
		result[0][1] = "Value";
		result[1][0] = "RootMeanSquaredError";
		result[1][1] = String.valueOf(rmse);
		result[2][0] = "MeanSquaredError";
		result[2][1] = String.valueOf(mse);
		result[3][0] = "R2";
		result[3][1] = String.valueOf(r2);
		result[4][0] = "ExplainedVariance";
		result[4][1] = String.valueOf(var);
		result[5][0] = "MeanAbsoluteError";
		result[5][1] = String.valueOf(mae);

		OutputTable outputTable = new OutputTable();
		outputTable.id = node.id;
		outputTable.name = node.name;
		outputTable.title = "Training Metrics";
		outputTable.cellValues = result;
		outputTable.resultType = 3;
		outputTable.displayDataType = false;
		jobContext.workflowctx().outTable(node, outputTable);

		return outputModelSummary;
	}

	/**
	 * Random forest regression metrics, computed the same way as for the decision tree regressor:
	 * five evaluator runs over the transformed data, a summary, and a six-row table.
	 */
	public static OutputModelSummary getTrainMetricsRandomForestRegression(
			RandomForestRegressionModel model, JobContext jobContext, Node node, Dataset<Row> dataFrame) {

		Dataset<Row> pdf = model.transform(dataFrame);

		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();

		RegressionEvaluator evaluator = new RegressionEvaluator();
		evaluator.setPredictionCol(model.getPredictionCol());
		evaluator.setLabelCol(model.getLabelCol());
		evaluator.setMetricName("rmse");
		// Switching the metric name on the single evaluator picks which error measure the next
		// evaluate call returns.
		double rmse = evaluator.evaluate(pdf);
		content.add(new StringString("RootMeanSquaredError", String.valueOf(rmse)));

		evaluator.setMetricName("mse");
		double mse = evaluator.evaluate(pdf);
		content.add(new StringString("MeanSquaredError", String.valueOf(mse)));

		evaluator.setMetricName("mae");
		double mae = evaluator.evaluate(pdf);
		content.add(new StringString("MeanAbsoluteError", String.valueOf(mae)));

		evaluator.setMetricName("r2");
		double r2 = evaluator.evaluate(pdf);
		content.add(new StringString("R2", String.valueOf(r2)));

		evaluator.setMetricName("var");
		double var = evaluator.evaluate(pdf);
		content.add(new StringString("ExplainedVariance", String.valueOf(var)));

		outputModelSummary.contentArray = content;

		// As in the other evaluator-based regression tables, MAE is listed last here but third in
		// the summary.
		String[][] result = new String[6][2];
		result[0][0] = "Metrics";
		result[0][1] = "Value";
		result[1][0] = "RootMeanSquaredError";
		result[1][1] = String.valueOf(rmse);
		result[2][0] = "MeanSquaredError";
		result[2][1] = String.valueOf(mse);
		result[3][0] = "R2";
		result[3][1] = String.valueOf(r2);
		result[4][0] = "ExplainedVariance";
		result[4][1] = String.valueOf(var);
		result[5][0] = "MeanAbsoluteError";
		result[5][1] = String.valueOf(mae);

		OutputTable outputTable = new OutputTable();
		outputTable.id = node.id;
		outputTable.name = node.name;
		outputTable.title = "Training Metrics";
		outputTable.cellValues = result;
		outputTable.resultType = 3;
		outputTable.displayDataType = false;
		jobContext.workflowctx().outTable(node, outputTable);

		return outputModelSummary;
	}

	/**
	 * Gradient-boosted tree regression metrics, computed with the same five evaluator runs,
	 * summary and table layout as the other tree regressors.
	 */
	public static OutputModelSummary getGBTRegressionTrainMetrics(
			GBTRegressionModel model, JobContext jobContext, Node node, Dataset<Row> dataFrame) {

		Dataset<Row> pdf = model.transform(dataFrame);

		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();

		RegressionEvaluator evaluator = new RegressionEvaluator();
		evaluator.setPredictionCol(model.getPredictionCol());
		evaluator.setLabelCol(model.getLabelCol());
		evaluator.setMetricName("rmse");
		// The evaluator compares the model's prediction column with its label column in the
		// transformed data.
		double rmse = evaluator.evaluate(pdf);
		content.add(new StringString("RootMeanSquaredError", String.valueOf(rmse)));

		evaluator.setMetricName("mse");
		double mse = evaluator.evaluate(pdf);
		content.add(new StringString("MeanSquaredError", String.valueOf(mse)));

		evaluator.setMetricName("mae");
		double mae = evaluator.evaluate(pdf);
		content.add(new StringString("MeanAbsoluteError", String.valueOf(mae)));

		evaluator.setMetricName("r2");
		double r2 = evaluator.evaluate(pdf);
		content.add(new StringString("R2", String.valueOf(r2)));

		evaluator.setMetricName("var");
		double var = evaluator.evaluate(pdf);
		content.add(new StringString("ExplainedVariance", String.valueOf(var)));

		outputModelSummary.contentArray = content;

		// The header row plus five metric rows give the six-row table, with MAE placed last.
		String[][] result = new String[6][2];
		result[0][0] = "Metrics";
		result[0][1] = "Value";
		result[1][0] = "RootMeanSquaredError";
		result[1][1] = String.valueOf(rmse);
		result[2][0] = "MeanSquaredError";
		result[2][1] = String.valueOf(mse);
		result[3][0] = "R2";
		result[3][1] = String.valueOf(r2);
		result[4][0] = "ExplainedVariance";
		result[4][1] = String.valueOf(var);
		result[5][0] = "MeanAbsoluteError";
		result[5][1] = String.valueOf(mae);

		OutputTable outputTable = new OutputTable();
		outputTable.id = node.id;
		outputTable.name = node.name;
		outputTable.title = "Training Metrics";
		outputTable.cellValues = result;
		outputTable.resultType = 3;
		outputTable.displayDataType = false;
		jobContext.workflowctx().outTable(node, outputTable);

		return outputModelSummary;
	}

	/**
	 * Binary metrics for logistic regression. Every column name (label, raw prediction,
	 * prediction) is read from the model, so the caller passes none. The steps match the
	 * gradient-boosted binary method, with the confusion-matrix chart built before the ROC chart.
	 */
	public static OutputModelSummary getTrainMetricsLogisticRegressionBinaryClassification(LogisticRegressionModel model,JobContext jobContext,final Dataset<Row> dataFrame,Node node,String path,String confusionMatrixTargetLegend,String confusionMatrixPredictedLabelLegend,String confusionMatrixCountLegend,String confusionMatrixRowDescription,boolean output_confusion_matrix_chart,String cmChartTitle,String cmChartDescription,boolean output_roc_chart,String roc_title,String roc_description,String xlabel,String ylabel,String title) {
		OutputConfusionMatrixChart cmGraphObj = null;
		OutputRocCurve rocGraphObj = null;
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		 
		 Dataset<Row> pdf = model.transform(dataFrame);
		 String predictionCol = model.getPredictionCol();
		 BinaryClassificationEvaluator evaluator = new BinaryClassificationEvaluator();
		 // The evaluator uses the model's own label and raw-prediction column names, which is why
		 // the signature has no labelCol or rawPredictionCol.
		 evaluator.setLabelCol(model.getLabelCol());
		 evaluator.setRawPredictionCol(model.getRawPredictionCol());
		 evaluator.setMetricName("areaUnderROC");
	     double auroc = evaluator.evaluate(pdf);
	     content.add(new StringString("AreaUnderROC",String.valueOf(auroc)));
	     
	     evaluator.setMetricName("areaUnderPR");
	     double aupr = evaluator.evaluate(pdf);
	     content.add(new StringString("AreaUnderPR",String.valueOf(aupr)));
	     
	    double gini = 2*auroc -1 ;
	     
	     content.add(new StringString("Gini",String.valueOf(gini)));
	     
	     double accuracy;
	     double precision;
		 double recall;
		 double f1Score;
	     
	     // Accuracy is computed from two counts over the label and prediction columns: matching
	     // rows divided by all rows.
	     Dataset<Row> prediction = pdf.select(model.getLabelCol(),predictionCol);
	     accuracy = (double)prediction.filter(prediction.col(model.getLabelCol())
	                .equalTo(prediction.col(predictionCol))).count() / (double)prediction.count();
	     content.add(new StringString("Accuracy",String.valueOf(accuracy)));

		 // The grouping also uses the model's label column, so every output in this method refers
		 // to the same column.
		 org.apache.spark.sql.Row[] rows = (org.apache.spark.sql.Row[])pdf.groupBy(model.getLabelCol() , predictionCol).count().collect();
		 double[] confusionScores = computeBinaryPRF(rows);
		 precision = confusionScores[0];
		 recall = confusionScores[1];
		 f1Score = confusionScores[2];
	     
	     content.add(new StringString("Precision",String.valueOf(precision)));
	     content.add(new StringString("Recall",String.valueOf(recall)));
	     content.add(new StringString("F1 Score",String.valueOf(f1Score)));
	    
	     if(output_confusion_matrix_chart) {
		    	 cmGraphObj = generateAndOutputConfusionMatrixChart(rows, cmChartTitle, confusionMatrixPredictedLabelLegend, confusionMatrixTargetLegend, cmChartDescription);
			 	 jobContext.workflowctx().outGraph(node, cmGraphObj);
	     }
	     
	     if(output_roc_chart) {
	    	 
			 // The ROC chart needs the probability column that the transform produced for this
			 // model.
			 rocGraphObj = generateAndOutputRocChart(pdf, jobContext, model.getLabelCol(), roc_title, roc_description, xlabel, ylabel,node.id); 
		      jobContext.workflowctx().outGraph(node, rocGraphObj); 
		     
	     }
	    
		 jobContext.workflowctx().confusionMatrix(node, rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
		 jobContext.workflowctx().out(node,confusionMatrixRowDescription);
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 outputModelSummary.contentArray = content;
		 
		 if(cmGraphObj != null) {
			 outputModelSummary.confusionMatrixChart = cmGraphObj.toJSON();
		 }
		 if(rocGraphObj != null) {
			 outputModelSummary.rocChart = rocGraphObj.toJSON();
		 }
		 // The table uses the same header and seven-metric order as the other binary tables.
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
		 result[7][1] = String.valueOf(f1Score);
		 
		 OutputTable outputTable = new OutputTable();
		  outputTable.id = node.id;
		  outputTable.name = node.name;
		  outputTable.title = title;
		  outputTable.cellValues = result;
		  outputTable.resultType = 3;
		  outputTable.displayDataType = false;
		  jobContext.workflowctx().outTable(node, outputTable);
		  
		 return outputModelSummary;
	}
	
	/**
	 * Multiclass metrics for logistic regression. All column names come from the model, and an
	 * optional confusion-matrix chart and a metrics table are emitted alongside the summary.
	 */
	public static OutputModelSummary getTrainMetricsLogisticRegressionMulticlassClassification(LogisticRegressionModel model,JobContext jobContext,final Dataset<Row> dataFrame,Node node,String path,String confusionMatrixTargetLegend,String confusionMatrixPredictedLabelLegend,String confusionMatrixCountLegend,String confusionMatrixRowDescription,boolean output_confusion_matrix_chart,String cmChartTitle,String cmChartDescription,String title) {
		OutputConfusionMatrixChart cmGraphObj = null;
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		 outputModelSummary.contentType = "array";
		 ArrayList<StringString> content = new ArrayList<StringString>();
		 
		 Dataset<Row> pdf = model.transform(dataFrame);
		
		 String predictionCol = model.getPredictionCol();
		 MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator();
		 evaluator.setLabelCol(model.getLabelCol());
		 evaluator.setPredictionCol(model.getPredictionCol());
		 evaluator.setMetricName("accuracy");
	     // The first of seven evaluator passes over the transformed output, each returning one
	     // weighted or overall score.
	     double accuracy1 = evaluator.evaluate(pdf);
	     content.add(new StringString("Accuracy",String.valueOf(accuracy1)));
	     
	     
	     evaluator.setMetricName("f1");
	     double f1 = evaluator.evaluate(pdf);
	     content.add(new StringString("F1",String.valueOf(f1)));
	     
	     evaluator.setMetricName("weightedPrecision");
	     double weightedPrecision = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedPrecision",String.valueOf(weightedPrecision)));
	     
	     evaluator.setMetricName("weightedRecall");
	     double weightedRecall = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedRecall",String.valueOf(weightedRecall)));
	     
	     evaluator.setMetricName("weightedTruePositiveRate");
	     double weightedTruePositiveRate = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedTruePositiveRate",String.valueOf(weightedTruePositiveRate)));
	     
	     evaluator.setMetricName("weightedFalsePositiveRate");
	     double weightedFalsePositiveRate = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedFalsePositiveRate",String.valueOf(weightedFalsePositiveRate)));
	     
	     
	     evaluator.setMetricName("weightedFMeasure");
	     double weightedFMeasure = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedFMeasure",String.valueOf(weightedFMeasure)));
	     
	  
		 // The grouped pair counts use the same model label column as the evaluator.
		 org.apache.spark.sql.Row[] rows = (org.apache.spark.sql.Row[])pdf.groupBy(model.getLabelCol() , predictionCol).count().collect();
		 
		 if(output_confusion_matrix_chart) {
	    	 cmGraphObj = generateAndOutputConfusionMatrixChart(rows, cmChartTitle, confusionMatrixPredictedLabelLegend, confusionMatrixTargetLegend, cmChartDescription);
		 	 jobContext.workflowctx().outGraph(node, cmGraphObj);
	     }

		 jobContext.workflowctx().confusionMatrix(node, rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
		 jobContext.workflowctx().out(node,confusionMatrixRowDescription);
		
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 outputModelSummary.contentArray = content;
		 
		 if(cmGraphObj != null) {
			 outputModelSummary.confusionMatrixChart = cmGraphObj.toJSON();
		 }
		 
		 // The table rows list the seven evaluator metrics in the order they were computed.
		 String[][] result = new String[8][2];
		 result[0][0] = "Metrics";
		 result[0][1] = "Value";
		 result[1][0] = "Accuracy";
		 result[1][1] = String.valueOf(accuracy1);
		 result[2][0] = "F1";
		 result[2][1] = String.valueOf(f1);
		 result[3][0] = "WeightedPrecision";
		 result[3][1] = String.valueOf(weightedPrecision);
		 result[4][0] = "WeightedRecall";
		 result[4][1] = String.valueOf(weightedRecall);
		 result[5][0] = "WeightedTruePositiveRate";
		 result[5][1] = String.valueOf(weightedTruePositiveRate);
		 result[6][0] = "WeightedFalsePositiveRate";
		 result[6][1] = String.valueOf(weightedFalsePositiveRate);
		 result[7][0] = "WeightedFMeasure";
		 result[7][1] = String.valueOf(weightedFMeasure);
		 
		 OutputTable outputTable = new OutputTable();
		  outputTable.id = node.id;
		  outputTable.name = node.name;
		  outputTable.title = title;
		  outputTable.cellValues = result;
		  outputTable.resultType = 3;
		  outputTable.displayDataType = false;
		  jobContext.workflowctx().outTable(node, outputTable);
		 
		 return outputModelSummary;
	}
	
	/**
	 * Binary metrics for naive Bayes. This computes the same AUC, Gini, accuracy and
	 * precision/recall/F1 values as the other binary methods, but builds no charts and no table.
	 * It takes no legend arguments and returns only the summary, besides the workflow confusion
	 * matrix and the optional CSV file.
	 */
	public static OutputModelSummary getTrainMetricsNaiveBayesBinaryClassification(NaiveBayesModel model,JobContext jobContext,final Dataset<Row> dataFrame,Node node,String path) {
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		outputModelSummary.contentType = "array";
		ArrayList<StringString> content = new ArrayList<StringString>();
		 
		 Dataset<Row> pdf = model.transform(dataFrame);
		 String predictionCol = model.getPredictionCol();
		 BinaryClassificationEvaluator evaluator = new BinaryClassificationEvaluator();
		 evaluator.setLabelCol(model.getLabelCol());
		 evaluator.setRawPredictionCol(model.getRawPredictionCol());
		 evaluator.setMetricName("areaUnderROC");
	     // Column names for the evaluator come from the model. The raw-prediction column must hold
	     // a score the binary evaluator can read.
	     double auroc = evaluator.evaluate(pdf);
	     content.add(new StringString("AreaUnderROC",String.valueOf(auroc)));
	     
	     evaluator.setMetricName("areaUnderPR");
	     double aupr = evaluator.evaluate(pdf);
	     content.add(new StringString("AreaUnderPR",String.valueOf(aupr)));
	     
	    double gini = 2*auroc -1 ;
	     
	     content.add(new StringString("Gini",String.valueOf(gini)));
	     
	     double accuracy;
	     double precision;
		 double recall;
		 double f1Score;
	     
	     Dataset<Row> prediction = pdf.select(model.getLabelCol(),predictionCol);
	     accuracy = (double)prediction.filter(prediction.col(model.getLabelCol())
	                .equalTo(prediction.col(predictionCol))).count() / (double)prediction.count();
	     content.add(new StringString("Accuracy",String.valueOf(accuracy)));

		 // The collected pair counts are used for precision/recall/F1, the confusion matrix and
		 // the CSV file.
		 org.apache.spark.sql.Row[] rows = (org.apache.spark.sql.Row[])pdf.groupBy(model.getLabelCol() , predictionCol).count().collect();
		 double[] confusionScores = computeBinaryPRF(rows);
		 precision = confusionScores[0];
		 recall = confusionScores[1];
		 f1Score = confusionScores[2];
	     
	     content.add(new StringString("Precision",String.valueOf(precision)));
	     content.add(new StringString("Recall",String.valueOf(recall)));
	     content.add(new StringString("F1 Score",String.valueOf(f1Score)));
	    

		 // This overload of confusionMatrix takes no legends, so whatever labelling it applies is
		 // decided by the workflow context.
		 jobContext.workflowctx().confusionMatrix(node, rows);
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 outputModelSummary.contentArray = content;
		 return outputModelSummary;
	}
	
	/**
	 * Multiclass metrics for naive Bayes. It runs the seven evaluator metrics, emits the confusion
	 * matrix through the overload without legends, and optionally saves the counts to a CSV file.
	 * No chart or table is produced.
	 */
	public static OutputModelSummary getTrainMetricsNaiveBayesMulticlassClassification(NaiveBayesModel model,JobContext jobContext,final Dataset<Row> dataFrame,Node node,String path) {
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		 outputModelSummary.contentType = "array";
		 ArrayList<StringString> content = new ArrayList<StringString>();
		 
		 Dataset<Row> pdf = model.transform(dataFrame);
		
		 String predictionCol = model.getPredictionCol();
		 MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator();
		 evaluator.setLabelCol(model.getLabelCol());
		 evaluator.setPredictionCol(model.getPredictionCol());
		 evaluator.setMetricName("accuracy");
	     // The evaluator is given the model's label and prediction columns, so no column names are
	     // passed in by the caller.
	     double accuracy1 = evaluator.evaluate(pdf);
	     content.add(new StringString("Accuracy",String.valueOf(accuracy1)));
	     
	     
	     evaluator.setMetricName("f1");
	     double f1 = evaluator.evaluate(pdf);
	     content.add(new StringString("F1",String.valueOf(f1)));
	     
	     evaluator.setMetricName("weightedPrecision");
	     double weightedPrecision = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedPrecision",String.valueOf(weightedPrecision)));
	     
	     evaluator.setMetricName("weightedRecall");
	     double weightedRecall = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedRecall",String.valueOf(weightedRecall)));
	     
	     evaluator.setMetricName("weightedTruePositiveRate");
	     double weightedTruePositiveRate = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedTruePositiveRate",String.valueOf(weightedTruePositiveRate)));
	     
	     evaluator.setMetricName("weightedFalsePositiveRate");
	     double weightedFalsePositiveRate = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedFalsePositiveRate",String.valueOf(weightedFalsePositiveRate)));
	     
	     
	     evaluator.setMetricName("weightedFMeasure");
	     double weightedFMeasure = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedFMeasure",String.valueOf(weightedFMeasure)));
	     
	  
		 // The grouped counts are collected only to output the confusion matrix and to save the
		 // CSV file.
		 org.apache.spark.sql.Row[] rows = (org.apache.spark.sql.Row[])pdf.groupBy(model.getLabelCol() , predictionCol).count().collect();
		 
		 jobContext.workflowctx().confusionMatrix(node, rows);
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 outputModelSummary.contentArray = content;
		 return outputModelSummary;
	}
	
	/**
	 * Binary metrics for a random forest classifier. The label and raw-prediction names are read
	 * from the model into locals and then used throughout. The steps otherwise follow the other
	 * binary methods: optional confusion-matrix chart, then optional ROC chart, then the table.
	 */
	public static OutputModelSummary getTrainMetricsRandomForestBinaryClassification(RandomForestClassificationModel model,JobContext jobContext,final Dataset<Row> dataFrame,Node node,String path,String confusionMatrixTargetLegend,String confusionMatrixPredictedLabelLegend,String confusionMatrixCountLegend,String confusionMatrixRowDescription,boolean output_confusion_matrix_chart,String cmChartTitle,String cmChartDescription,boolean output_roc_chart,String roc_title,String roc_description,String xlabel,String ylabel,String title) {
		OutputConfusionMatrixChart cmGraphObj = null;
		OutputRocCurve rocGraphObj = null;
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		 outputModelSummary.contentType = "array";
		 ArrayList<StringString> content = new ArrayList<StringString>();
		 
		 Dataset<Row> pdf = model.transform(dataFrame);
		 
		 String predictionCol = model.getPredictionCol();
		 // Keeping these names in locals means the evaluator, the accuracy ratio and the grouping
		 // all refer to the same model columns.
		 String labelCol = model.getLabelCol();
		 String rawPredictionCol = model.getRawPredictionCol();
		 BinaryClassificationEvaluator evaluator = new BinaryClassificationEvaluator();
		 evaluator.setLabelCol(labelCol);
		 evaluator.setRawPredictionCol(rawPredictionCol);
		 evaluator.setMetricName("areaUnderROC");
	     double auroc = evaluator.evaluate(pdf);
	     content.add(new StringString("AreaUnderROC",String.valueOf(auroc)));
	     
	     evaluator.setMetricName("areaUnderPR");
	     double aupr = evaluator.evaluate(pdf);
	     content.add(new StringString("AreaUnderPR",String.valueOf(aupr)));
	     
	    double gini = 2*auroc -1 ;
	     
	     content.add(new StringString("Gini",String.valueOf(gini)));
	     
	     double accuracy;
	     double precision;
		 double recall;
		 double f1Score;
	     
	     Dataset<Row> prediction = pdf.select(labelCol,predictionCol);
	     accuracy = (double)prediction.filter(prediction.col(labelCol)
	                .equalTo(prediction.col(predictionCol))).count() / (double)prediction.count();
	     content.add(new StringString("Accuracy",String.valueOf(accuracy)));

		 // The collected pair counts drive precision/recall/F1, the chart, the workflow confusion
		 // matrix and the CSV file.
		 org.apache.spark.sql.Row[] rows = (org.apache.spark.sql.Row[])pdf.groupBy(labelCol , predictionCol).count().collect();
		 double[] confusionScores = computeBinaryPRF(rows);
		 precision = confusionScores[0];
		 recall = confusionScores[1];
		 f1Score = confusionScores[2];
	     
	     content.add(new StringString("Precision",String.valueOf(precision)));
	     content.add(new StringString("Recall",String.valueOf(recall)));
	     content.add(new StringString("F1 Score",String.valueOf(f1Score)));
	    
	     if(output_confusion_matrix_chart) {
	    	 cmGraphObj = generateAndOutputConfusionMatrixChart(rows, cmChartTitle, confusionMatrixPredictedLabelLegend, confusionMatrixTargetLegend, cmChartDescription);
		 	 jobContext.workflowctx().outGraph(node, cmGraphObj);
	     }
	    
		 if(output_roc_chart) {
		    	 
				 // The ROC chart is built from the transformed output's probability column, using
				 // node.id as its id.
				 rocGraphObj = generateAndOutputRocChart(pdf, jobContext, model.getLabelCol(), roc_title, roc_description, xlabel, ylabel,node.id); 
			     jobContext.workflowctx().outGraph(node, rocGraphObj); 
			     
		     }
		 
		 jobContext.workflowctx().confusionMatrix(node, rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
		 jobContext.workflowctx().out(node,confusionMatrixRowDescription);
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 outputModelSummary.contentArray = content;
		 
		 if(cmGraphObj != null) {
			 outputModelSummary.confusionMatrixChart = cmGraphObj.toJSON();
		 }
		 if(rocGraphObj != null) {
			 outputModelSummary.rocChart = rocGraphObj.toJSON();
		 }
		 
		 // The table uses a header row plus the seven binary metrics, with Accuracy first.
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
		 result[7][1] = String.valueOf(f1Score);
		 
		 OutputTable outputTable = new OutputTable();
		  outputTable.id = node.id;
		  outputTable.name = node.name;
		  outputTable.title = title;
		  outputTable.cellValues = result;
		  outputTable.resultType = 3;
		  outputTable.displayDataType = false;
		  jobContext.workflowctx().outTable(node, outputTable);
		  
		 return outputModelSummary;
	}
	
	/**
	 * Multiclass metrics for a random forest classifier. It computes seven evaluator metrics, an
	 * optional confusion-matrix chart, the workflow confusion matrix and a metrics table. All
	 * column names are read from the model.
	 */
	public static OutputModelSummary getTrainMetricsRandomForestMulticlassClassification(RandomForestClassificationModel model,JobContext jobContext,final Dataset<Row> dataFrame,Node node,String path,String confusionMatrixTargetLegend,String confusionMatrixPredictedLabelLegend,String confusionMatrixCountLegend,String confusionMatrixRowDescription,boolean output_confusion_matrix_chart,String cmChartTitle,String cmChartDescription,String title) {
		OutputConfusionMatrixChart cmGraphObj = null;
		
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		 outputModelSummary.contentType = "array";
		 ArrayList<StringString> content = new ArrayList<StringString>();
		 
		 Dataset<Row> pdf = model.transform(dataFrame);
		
		 String predictionCol = model.getPredictionCol();
		 MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator();
		 evaluator.setLabelCol(model.getLabelCol());
		 evaluator.setPredictionCol(model.getPredictionCol());
		 evaluator.setMetricName("accuracy");
	     // This accuracy comes from the evaluator over the full transformed dataset.
	     double accuracy1 = evaluator.evaluate(pdf);
	     content.add(new StringString("Accuracy",String.valueOf(accuracy1)));
	     
	     
	     evaluator.setMetricName("f1");
	     double f1 = evaluator.evaluate(pdf);
	     content.add(new StringString("F1",String.valueOf(f1)));
	     
	     evaluator.setMetricName("weightedPrecision");
	     double weightedPrecision = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedPrecision",String.valueOf(weightedPrecision)));
	     
	     evaluator.setMetricName("weightedRecall");
	     double weightedRecall = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedRecall",String.valueOf(weightedRecall)));
	     
	     evaluator.setMetricName("weightedTruePositiveRate");
	     double weightedTruePositiveRate = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedTruePositiveRate",String.valueOf(weightedTruePositiveRate)));
	     
	     evaluator.setMetricName("weightedFalsePositiveRate");
	     double weightedFalsePositiveRate = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedFalsePositiveRate",String.valueOf(weightedFalsePositiveRate)));
	     
	     evaluator.setMetricName("weightedFMeasure");
	     double weightedFMeasure = evaluator.evaluate(pdf);
	     content.add(new StringString("WeightedFMeasure",String.valueOf(weightedFMeasure)));
	     
	  
		 // The grouped pair counts use the model's label column, the same one the evaluator reads.
		 org.apache.spark.sql.Row[] rows = (org.apache.spark.sql.Row[])pdf.groupBy(model.getLabelCol() , predictionCol).count().collect();
		 
		 if(output_confusion_matrix_chart) {
	    	 cmGraphObj = generateAndOutputConfusionMatrixChart(rows, cmChartTitle, confusionMatrixPredictedLabelLegend, confusionMatrixTargetLegend, cmChartDescription);
		 	 jobContext.workflowctx().outGraph(node, cmGraphObj);
	     }
		 
		 jobContext.workflowctx().confusionMatrix(node, rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
		 jobContext.workflowctx().out(node,confusionMatrixRowDescription);
		 // An empty message is written to the workflow output right after the row description.
		 jobContext.workflowctx().out("");
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 if(path!=null && !path.isEmpty()) {
			 
			 MlModelUtil.saveRowsAsCSV(path,rows,jobContext);
			 jobContext.workflowctx().out("Saved Confusion Matrix to Path :" + path);
		 
		 }
		 outputModelSummary.contentArray = content;
		 
		 if(cmGraphObj != null) {
			 outputModelSummary.confusionMatrixChart = cmGraphObj.toJSON();
		 }
		 
		 // The table rows list the seven evaluator metrics in the same order as the summary.
		 String[][] result = new String[8][2];
		 result[0][0] = "Metrics";
		 result[0][1] = "Value";
		 result[1][0] = "Accuracy";
		 result[1][1] = String.valueOf(accuracy1);
		 result[2][0] = "F1";
		 result[2][1] = String.valueOf(f1);
		 result[3][0] = "WeightedPrecision";
		 result[3][1] = String.valueOf(weightedPrecision);
		 result[4][0] = "WeightedRecall";
		 result[4][1] = String.valueOf(weightedRecall);
		 result[5][0] = "WeightedTruePositiveRate";
		 result[5][1] = String.valueOf(weightedTruePositiveRate);
		 result[6][0] = "WeightedFalsePositiveRate";
		 result[6][1] = String.valueOf(weightedFalsePositiveRate);
		 result[7][0] = "WeightedFMeasure";
		 result[7][1] = String.valueOf(weightedFMeasure);
		 
		 OutputTable outputTable = new OutputTable();
		  outputTable.id = node.id;
		  outputTable.name = node.name;
		  outputTable.title = title;
		  outputTable.cellValues = result;
		  outputTable.resultType = 3;
		  outputTable.displayDataType = false;
		  jobContext.workflowctx().outTable(node, outputTable);
		 
		 return outputModelSummary;
	}
	
	/**
	 * Turns the sparse grouped rows (label, prediction, count) into a dense n×n grid over every
	 * label seen in either column. The grid is held as three parallel arrays. Example: rows
	 * (0,0,5), (0,1,2), (1,1,7) give labels [0,1], actual [0,0,1,1], predicted [0,1,0,1] and
	 * counts [5,2,0,7]; the missing pair (1,0) keeps its 0. The method only builds the chart;
	 * callers emit it themselves.
	 */
	public static OutputConfusionMatrixChart generateAndOutputConfusionMatrixChart(org.apache.spark.sql.Row[] rows,String cmChartTitle,String confusionMatrixPredictedLabelLegend,String confusionMatrixTargetLegend,String cm_chart_description) {
		
		// Prepare lists to hold the final confusion matrix data
	    Set<String> actualSet = new HashSet<>();
	    // Label keys come from asLabelKey, so numeric 1 and 1.0 coming from differently typed
	    // columns collapse to the same key "1".
	    Set<String> predictedSet = new HashSet<>();

	    // Extract unique actual and predicted values from the rows
	    for (Row row : rows) {
	        actualSet.add(asLabelKey(row.get(0)));
	        predictedSet.add(asLabelKey(row.get(1)));
	    }

	    // Collect the union of actual and predicted labels
	    Set<String> uniqueLabelsSet = new HashSet<>();
	    // Taking the union makes the grid square, even when a class was only ever predicted or
	    // only ever seen as a label.
	    uniqueLabelsSet.addAll(actualSet);
	    uniqueLabelsSet.addAll(predictedSet);

	    List<String> uniqueLabels = new ArrayList<>(uniqueLabelsSet);
	    // Labels are sorted as strings, so "10" comes before "2". This order fixes both the grid
	    // rows and the grid columns.
	    Collections.sort(uniqueLabels);

	    // Prepare the final list for actual, predicted, and count values
	    List<String> finalActualList = new ArrayList<>();
	    List<String> finalPredictedList = new ArrayList<>();
	    List<Integer> finalCountList = new ArrayList<>();

	    // Initialize the count list with 0 for all combinations of actual and predicted
	    for (String actual : uniqueLabels) {
	        // The actual label is the outer loop, so cells are row-major by actual label. For n
	        // labels this makes n² entries, all starting at 0.
	        for (String predicted : uniqueLabels) {
	            finalActualList.add(actual);
	            finalPredictedList.add(predicted);
	            finalCountList.add(0); // Initialize count as 0
	        }
	    }

	    // Update the count list based on the rows data
	    for (Row row : rows) {
	        String actual = asLabelKey(row.get(0));
	        // The count column is read with getLong, which requires the Long type that
	        // groupBy(...).count() produces.
	        String predicted = asLabelKey(row.get(1));
	        // Counts come from groupBy(...).count() and are Long
	        int count = (int) row.getLong(2);

	        // Update the count in the finalCountList for the specific combination
	        for (int i = 0; i < finalActualList.size(); i++) {
	            // A linear search finds the matching cell. The loop stops at the first match
	            // because each (actual, predicted) pair occurs exactly once in the grid.
	            if (finalActualList.get(i).equals(actual) && finalPredictedList.get(i).equals(predicted)) {
	                // The count is added rather than assigned, so two grouped rows whose labels
	                // render to the same key are summed into one cell.
	                finalCountList.set(i, finalCountList.get(i) + count);
	                break;
	            }
	        }
	    }

	    String[] actualArray = finalActualList.toArray(new String[0]);
	    String[] predictedArray = finalPredictedList.toArray(new String[0]);
	    // The counts are copied into a primitive int array because the chart's count field holds
	    // that type.
	    int[] countArray = new int[finalCountList.size()];

	    for (int i = 0; i < finalCountList.size(); i++) {
	        countArray[i] = finalCountList.get(i);
	    }
		
		OutputConfusionMatrixChart cm_graph = new OutputConfusionMatrixChart();
		// The chart id is a fixed value here, while the ROC chart takes its id from the caller.
		cm_graph.id = 2;
		
		
		cm_graph.title = cmChartTitle;
		cm_graph.name = "confusion matrix chart";
		// Predicted labels go on the x axis and actual labels on the y axis, matching the legends
		// that callers pass in.
		cm_graph.xlabel = confusionMatrixPredictedLabelLegend;
		cm_graph.ylabel = confusionMatrixTargetLegend;
		cm_graph.actual = actualArray;
		cm_graph.predicted = predictedArray;
		cm_graph.count = countArray;
		cm_graph.graphTypes = new GraphType[]{GraphType.CONFUSIONMATRIXCHART};
		cm_graph.visibility = Visibility.EXPANDED;
		cm_graph.description = cm_chart_description;
		cm_graph.chartColors = "";
		return cm_graph;
		
	}
	
	/**
	 * Builds an 11-point ROC curve on the driver by hand. For each fixed threshold it counts how
	 * many positive-class probabilities exceed it. It registers a SQL function "probabilityUDF"
	 * that returns element 1 of a vector, applies it to a column literally named "probability",
	 * and collects both those probabilities and the labels to the driver. Calling it again
	 * re-registers the same function name on the shared SQL context.
	 */
	public static OutputRocCurve generateAndOutputRocChart(
		    final Dataset<Row> pdf, final JobContext jobContext,
		    final String labelCol, final String roc_title, final String roc_description,
		    final String xlabel, final String ylabel, final int id) {

		
		// Register UDF to extract the positive prediction probability
        jobContext.sqlctx().udf().register("probabilityUDF", (UDF1<Vector, Double> & Serializable) 
            v -> v.apply(1), DataTypes.DoubleType);
        
        // Extract the positive-class probability from the 'probability' column
        Dataset<Row> probabilityDF = pdf.selectExpr("probabilityUDF(probability) as positiveProbability");
        
        // Probabilities and labels are collected in two separate passes over pdf and then paired
        // by index. The code relies on both passes returning rows in the same order. Element 1 of
        // the probability vector is taken as the positive class, so that vector needs at least two
        // entries.
        List<Double> positivePrediction = probabilityDF.javaRDD()
        	    .map((Function<Row, Double> & Serializable) row -> row.getDouble(0))
        	    .collect();
        
        // Each label is read as an Object and parsed through its text. A numeric label 1, 1.0 or
        // "1" parses to 1.0, while a non-numeric label makes parseDouble throw inside the Spark
        // job.
        List<Double> actualLabels = pdf.select(labelCol).javaRDD()
        	    .map((Function<Row, Object> & Serializable) row -> row.getAs(0))
        	    .map((Function<Object, Double> & Serializable) labelRow -> Double.parseDouble(labelRow.toString()))
        	    .collect();
        // Thresholds at which TPR and FPR are evaluated
        Double[] thresholds = {0.0, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0};

        // There is one FPR value and one TPR value per threshold, so both lists end up with 11
        // entries in threshold order, from 0.0 to 1.0.
        List<Double> fprList = new ArrayList<>();
        List<Double> tprList = new ArrayList<>();

        // Calculate TPR and FPR for each threshold
        for (double threshold : thresholds) {
            // The counts are reset for each threshold, so every pass scans all collected rows
            // again, costing 11 times the row count.
            int tp = 0, fp = 0, tn = 0, fn = 0;

            for (int i = 0; i < positivePrediction.size(); i++) {
                double prediction = positivePrediction.get(i);
                double actual = actualLabels.get(i);

                // The test is strictly greater than the threshold. At 0.0, every row with a
                // probability above zero is predicted positive. At 1.0, a probability can never
                // exceed the threshold, so tp and fp are 0.
                if (prediction > threshold) {
                    // Only a label equal to exactly 1.0 counts as positive; every other value
                    // counts as negative.
                    if (actual == 1) tp++;
                    else fp++;
                } else {
                    if (actual == 1) fn++;
                    else tn++;
                }
            }

            // Example: probabilities [0.9, 0.4, 0.7] with labels [1, 0, 0] at threshold 0.5 give
            // tp=1, tn=1, fp=1 and fn=0. That makes TPR 1/1 = 1.0 and FPR 1/2 = 0.5. A zero
            // denominator divides in double and gives NaN.
            double tpr = (double) tp / (tp + fn);
            double fpr = (double) fp / (fp + tn);

            tprList.add(tpr);
            fprList.add(fpr);
        }

        // Convert lists to arrays for output
        double[] x = new double[fprList.size()];
        // X values follow the threshold order, so FPR usually falls from left to right as the
        // threshold rises.
        for (int i = 0; i < fprList.size(); i++) {
            x[i] = fprList.get(i);
        }

        // The y values form a single series, matching the single-entry ylabels array set below.
        double[][] y = new double[1][tprList.size()];
        for (int i = 0; i < tprList.size(); i++) {
            y[0][i] = tprList.get(i);
        }

        // Create the graph object
        OutputRocCurve graph = new OutputRocCurve();
        // The chart id is the one the caller passes in, which is the node id at every call site
        // shown.
        graph.id = id;
        graph.title = roc_title;
        graph.name = "roc curve";
        graph.xlabel = xlabel;  // FPR
        graph.ylabel = ylabel;  // TPR
		graph.x = x;             // FPR values
        graph.y = y;             // TPR values
        graph.ylabels = new String[]{ylabel};
        graph.graphTypes = new GraphType[]{GraphType.CURVELINECHART};
        graph.titleColor = "";
        graph.description = roc_description;
        graph.descriptionColor = "";
        graph.chartColors = "";
        graph.isStreaming = false;
        graph.resultType = 3;
        graph.dualAxis = false;
        graph.material = false;

        return graph;
    }

	
	/**
	 * Packages test metrics the caller has already computed into a summary, running no Spark job
	 * and sending nothing to the workflow. The confusion matrix arrives as preformatted text. The
	 * entry names use spaces, such as "Area Under ROC", unlike the training summaries above.
	 */
	public static OutputModelSummary getTestMetrics(double accuracy, double areaUnderROC, double areaUnderPR, double precision, double recall, double f1Score,String confusion_matrix) {
		OutputModelSummary outputModelSummary = new OutputModelSummary();
		 outputModelSummary.contentType = "array";
		 ArrayList<StringString> content = new ArrayList<StringString>();
		 content.add(new StringString("Accuracy",String.valueOf(accuracy)));
	     content.add(new StringString("Area Under ROC",String.valueOf(areaUnderROC)));
	     content.add(new StringString("Area Under PR",String.valueOf(areaUnderPR)));
	     content.add(new StringString("Precision",String.valueOf(precision)));
	     content.add(new StringString("Recall",String.valueOf(recall)));
	     content.add(new StringString("F1 Score",String.valueOf(f1Score)));
	     // The confusion-matrix text is stored as given, as the last of the seven entries.
	     content.add(new StringString("Confusion Matrix",confusion_matrix));
		 outputModelSummary.contentArray = content;
		return outputModelSummary;
	}
	

}
