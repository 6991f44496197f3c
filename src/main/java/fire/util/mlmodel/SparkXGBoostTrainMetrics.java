/*
 * Computes training metrics for XGBoost regression, binary classification and multiclass
 * classification models. Each method scores the given data with the model and runs a Spark ML
 * evaluator over the result, switching its metric name between calls. It collects the values as
 * name/value pairs in an OutputModelSummary and also sends a metrics table for the node to the
 * workflow context. The classifier methods also group labels against predictions into a confusion
 * matrix, which they output and can chart and save as CSV; the binary method can also chart an ROC
 * curve.
 */
package fire.util.mlmodel;

import fire.context.JobContext;
import fire.output.OutputModelSummary;
import fire.output.OutputTable;
import fire.workflowengine.Node;

import allara.util.StringString;

import java.util.ArrayList;

import ml.dmlc.xgboost4j.scala.spark.XGBoostClassificationModel;
import ml.dmlc.xgboost4j.scala.spark.XGBoostRegressionModel;

import org.apache.spark.ml.evaluation.BinaryClassificationEvaluator;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;

public class SparkXGBoostTrainMetrics {


    /**
     * The model's label and prediction columns are used as they are, so dataFrame must contain the
     * label column the model was trained with.
     */
    public static OutputModelSummary getTrainMetricsXgboostRegression(XGBoostRegressionModel model, JobContext jobContext, Node node, Dataset<Row> dataFrame) {
        // pdf is not cached here, so each evaluate call below may run the model transform over the
        // data again.
        Dataset<Row> pdf = model.transform(dataFrame);

        OutputModelSummary outputModelSummary = new OutputModelSummary();
        outputModelSummary.contentType = "array";
        ArrayList<StringString> content = new ArrayList<>();

        RegressionEvaluator evaluator = new RegressionEvaluator();
        evaluator.setPredictionCol(model.getPredictionCol());
        evaluator.setLabelCol(model.getLabelCol());

        // The evaluator keeps the metric name that was last set, so it has to be set again before
        // each evaluate call.
        evaluator.setMetricName("rmse");
        double rmse = evaluator.evaluate(pdf);
        content.add(new StringString("RootMeanSquaredError",String.valueOf(rmse)));

        evaluator.setMetricName("mse");
        double mse = evaluator.evaluate(pdf);
        content.add(new StringString("MeanSquaredError",String.valueOf(mse)));

        evaluator.setMetricName("mae");
        double mae = evaluator.evaluate(pdf);
        content.add(new StringString("MeanAbsoluteError",String.valueOf(mae)));

        evaluator.setMetricName("r2");
        double r2 = evaluator.evaluate(pdf);
        content.add(new StringString("R2",String.valueOf(r2)));

        evaluator.setMetricName("var");
        double var = evaluator.evaluate(pdf);
        content.add(new StringString("ExplainedVariance",String.valueOf(var)));


        String mt =
                "RootMeanSquaredError: "+ rmse + "\n" +
                        "MeanSquaredError:     "+ mse + " \n" +
                        "MeanAbsoluteError:    "+ mae + " \n" +
                        "R2:                   "+ r2 + "\n" +
                        "ExplainedVariance:    "+ var ;
        // Row 0 holds the headers and rows 1 to 5 hold the metrics. The table order (RMSE, MSE,
        // R2, explained variance, MAE) differs from the content list, so reordering one does not
        // reorder the other.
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
        outputTable.resultType=3;
        outputTable.displayDataType = false;
        // The table goes to the workflow context here, before the summary is returned to the
        // caller.
        jobContext.workflowctx().outTable(node, outputTable);

        outputModelSummary.contentArray = content;
        return outputModelSummary;
    }


    /**
     * The legend, title and description arguments are passed through to the chart,
     * confusion-matrix and table outputs unchanged; only the model, data and path shape the
     * computed values.
     */
    public static OutputModelSummary getTrainMetricsXgboostBinaryClassification(XGBoostClassificationModel model, JobContext jobContext, Dataset<Row> dataFrame, Node node, String path, String confusionMatrixTargetLegend, String confusionMatrixPredictedLabelLegend, String confusionMatrixCountLegend, String confusionMatrixRowDescription,
                                                                                boolean outputConfusionMatrixChart, String cmChartTitle, String cmChartDescription, boolean outputRocChart, String rocTitle, String rocDescription, String xlabel, String ylabel, String title) {


        OutputModelSummary outputModelSummary = new OutputModelSummary();
        outputModelSummary.contentType = "array";
        ArrayList<StringString> content = new ArrayList<>();

        Dataset<Row> pdf = model.transform(dataFrame);
        String predictionCol = model.getPredictionCol();
        String labelCol = model.getLabelCol();
        String rawPredictionCol = model.getRawPredictionCol();

        BinaryClassificationEvaluator evaluator = new BinaryClassificationEvaluator();
        evaluator.setLabelCol(labelCol);
        evaluator.setRawPredictionCol(rawPredictionCol);

        // Both area metrics read the raw prediction column, not the predicted label.
        evaluator.setMetricName("areaUnderROC");
        double auroc = evaluator.evaluate(pdf);
        content.add(new StringString("AreaUnderROC",String.valueOf(auroc)));

        evaluator.setMetricName("areaUnderPR");
        double aupr = evaluator.evaluate(pdf);
        content.add(new StringString("AreaUnderPR",String.valueOf(aupr)));

        // Gini is derived from the ROC area as 2*AUC-1: an AUC of 0.85 gives 0.7, and an AUC of
        // 0.5 gives 0.
        double gini  = 2 * auroc -1;
        content.add(new StringString("Gini",String.valueOf(gini)));

        // accuracy is calculated manually from the label and prediction columns
        Dataset<Row> prediction = pdf.select(labelCol, predictionCol);
        // Rows whose label equals the prediction are divided by all rows, so 90 matches out of 120
        // gives 0.75. The double cast prevents integer division, and an empty dataFrame gives NaN
        // from 0/0.0.
        double accuracy = prediction.filter(prediction.col(labelCol).equalTo(prediction.col(predictionCol))).count() / (double)prediction.count();
        content.add(new StringString("Accuracy",String.valueOf(accuracy)));

        // There is one row for each label/prediction pair that occurs, holding label, prediction
        // and count in that order; pairs that never occur have no row. The same array feeds the
        // chart, the workflow confusion matrix and the CSV export, which expects this column
        // order.
        Row[] rows = (Row[]) pdf.groupBy(labelCol, predictionCol).count().collect();

        if(outputConfusionMatrixChart) {
            fire.output.OutputConfusionMatrixChart cmGraphObj = SparkTrainMetrics.generateAndOutputConfusionMatrixChart(rows, cmChartTitle, confusionMatrixPredictedLabelLegend, confusionMatrixTargetLegend, cmChartDescription);
            jobContext.workflowctx().outGraph(node, cmGraphObj);
            // Only the JSON copy on the summary depends on the chart being non-null.
            if (cmGraphObj != null) {
                outputModelSummary.confusionMatrixChart = cmGraphObj.toJSON();
            }
        }

        // The confusion matrix and its row description are output whether or not the chart flag is
        // set.
        jobContext.workflowctx().confusionMatrix(node, rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
        jobContext.workflowctx().out(node, confusionMatrixRowDescription);

        // A null or empty path skips the CSV export; otherwise the rows are appended at path.
        if (path != null && !path.isEmpty()) {
            MlModelUtil.saveRowsAsCSV(path, rows, jobContext);
            jobContext.workflowctx().out("Saved Confusion Matrix to Path: " + path);
        }

        if(outputRocChart) {
            // The ROC chart is serialized only when it is not null.
            fire.output.OutputRocCurve rocGraphObj = SparkTrainMetrics.generateAndOutputRocChart(pdf, jobContext, labelCol,rocTitle, rocDescription, xlabel, ylabel, node.id);
            jobContext.workflowctx().outGraph(node, rocGraphObj);
            if (rocGraphObj != null) {
                outputModelSummary.rocChart = rocGraphObj.toJSON();
            }
        }

        // The table has a header row, then accuracy, ROC area, PR area and Gini, under the title
        // the caller supplies.
        String[][] result = new String[5][2];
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

        OutputTable outputTable = new OutputTable();
        outputTable.id = node.id;
        outputTable.name = node.name;
        outputTable.title = title;
        outputTable.cellValues = result;
        outputTable.resultType=3;
        outputTable.displayDataType = false;
        jobContext.workflowctx().outTable(node, outputTable);

        outputModelSummary.contentArray = content;

        return outputModelSummary;
    }


    /**
     * Multiclass metrics are computed on the predicted label column with
     * MulticlassClassificationEvaluator; unlike the binary method, this one produces no ROC
     * output.
     */
    public static OutputModelSummary getTrainMetricsXgboostMulticlassClassification(XGBoostClassificationModel model, JobContext jobContext, Dataset<Row> dataFrame, Node node, String path, String confusionMatrixTargetLegend, String confusionMatrixPredictedLabelLegend, String confusionMatrixCountLegend, String confusionMatrixRowDescription,
                                                                                    boolean outputConfusionMatrixChart, String cmChartTitle, String cmChartDescription, String title) {


        OutputModelSummary outputModelSummary = new OutputModelSummary();
        outputModelSummary.contentType = "array";
        ArrayList<StringString> content = new ArrayList<>();

        Dataset<Row> pdf = model.transform(dataFrame);
        String predictionCol = model.getPredictionCol();

        MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator();
        evaluator.setLabelCol(model.getLabelCol());
        evaluator.setPredictionCol(predictionCol);

        evaluator.setMetricName("accuracy");
        double accuracy = evaluator.evaluate(pdf);
        content.add(new StringString("Accuracy",String.valueOf(accuracy)));

        evaluator.setMetricName("f1");
        double f1 = evaluator.evaluate(pdf);
        content.add(new StringString("F1",String.valueOf(f1)));

        evaluator.setMetricName("weightedPrecision");
        double weightedPrecision = evaluator.evaluate(pdf);
        content.add(new StringString("WeightedPrecision",String.valueOf(weightedPrecision)));

        evaluator.setMetricName("weightedRecall");
        double weightedRecall = evaluator.evaluate(pdf);
        content.add(new StringString("WeightedRecall",String.valueOf(weightedRecall)));

        // This metric, the false positive rate and the F-measure go only into the content list and
        // do not appear in the table.
        evaluator.setMetricName("weightedTruePositiveRate");
        double weightedTruePositiveRate = evaluator.evaluate(pdf);
        content.add(new StringString("WeightedTruePositiveRate",String.valueOf(weightedTruePositiveRate)));

        evaluator.setMetricName("weightedFalsePositiveRate");
        double weightedFalsePositiveRate = evaluator.evaluate(pdf);
        content.add(new StringString("WeightedFalsePositiveRate",String.valueOf(weightedFalsePositiveRate)));

        evaluator.setMetricName("weightedFMeasure");
        double weightedFMeasure = evaluator.evaluate(pdf);
        content.add(new StringString("WeightedFMeasure",String.valueOf(weightedFMeasure)));

        // Grouping keeps the original numeric types of the label and prediction columns, which can
        // differ from one model or dataset to another.
        Row[] originalRows = (Row[]) pdf.groupBy(model.getLabelCol(), predictionCol).count().collect();
        Row[] convertedRows = new Row[originalRows.length];
        for (int i = 0; i < originalRows.length; i++) {
            Row row = originalRows[i];

            // Going through Number turns label and prediction into doubles and count into a long,
            // so both columns must be numeric. For example, an integer label 2 becomes 2.0, so
            // saveRowsAsCSV takes its Double branch and writes 2.0.
            double label = ((Number) row.get(0)).doubleValue();
            double prediction = ((Number) row.get(1)).doubleValue();
            long count = ((Number) row.get(2)).longValue();
            convertedRows[i] = RowFactory.create(label,prediction, count);
        }

        if(outputConfusionMatrixChart) {
            fire.output.OutputConfusionMatrixChart cmGraphObj = SparkTrainMetrics.generateAndOutputConfusionMatrixChart(convertedRows, cmChartTitle, confusionMatrixPredictedLabelLegend, confusionMatrixTargetLegend, cmChartDescription);
            jobContext.workflowctx().outGraph(node, cmGraphObj);

            if (cmGraphObj != null) {
                outputModelSummary.confusionMatrixChart = cmGraphObj.toJSON();
            }
        }

        // The converted rows are used here as well, so the chart, the workflow matrix and the CSV
        // all show the same double-typed values.
        jobContext.workflowctx().confusionMatrix(node, convertedRows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
        jobContext.workflowctx().out(node, confusionMatrixRowDescription);

        // A null or empty path skips the CSV export; otherwise the converted rows are appended at
        // path.
        if (path != null && !path.isEmpty()) {
            MlModelUtil.saveRowsAsCSV(path, convertedRows, jobContext);
            jobContext.workflowctx().out("Saved Confusion Matrix to Path: " +path);
        }

        // The table lists only accuracy, F1, weighted precision and weighted recall.
        String[][] result = new String[5][2];
        result[0][0] = "Metrics";
        result[0][1] = "Value";
        result[1][0] = "Accuracy";
        result[1][1] = String.valueOf(accuracy);
        result[2][0] = "F1";
        result[2][1] = String.valueOf(f1);
        result[3][0] = "WeightedPrecision";
        result[3][1] = String.valueOf(weightedPrecision);
        result[4][0] = "WeightedRecall";
        result[4][1] = String.valueOf(weightedRecall);


        OutputTable outputTable = new OutputTable();
        outputTable.id = node.id;
        outputTable.name = node.name;
        outputTable.title = title;
        outputTable.cellValues = result;
        outputTable.resultType=3;
        outputTable.displayDataType = false;
        jobContext.workflowctx().outTable(node, outputTable);

        outputModelSummary.contentArray = content;

        return outputModelSummary;
    }


    /**
     * Builds a plain-text table with a header line and one line per row, using fixed runs of
     * spaces between cells, so the columns line up only when the values have similar widths. A row
     * (1.0, 0.0, 5) gives "1.0      0.0           5". Each row needs three non-null cells, because
     * toString is called on each one.
     */
    public static String confusionMatrixInLocal(Row[] rows) {
        String value = "Target PredictedLabel Count \n";
        for (Row row: rows) {
            value = value +row.get(0).toString()+"      "+ row.get(1).toString()+"           "+row.get(2).toString()+ "\n";
        }
        return value;
    }
}
