/*
 * Evaluates a DataFrame that already holds label and prediction columns from a multiclass
 * classifier, and can also emit matching PySpark code. execute either hands a configured Spark
 * evaluator to downstream nodes and stops, or it builds a confusion matrix by grouping on label
 * and prediction. In that second case it can also chart the matrix and save it as CSV, then scores
 * seven metrics through evaluate, each in a separate Spark pass. The metrics go out twice: as an
 * evaluation record keyed by a UUID from resolveModelUuid, and as a metrics table. The unchanged
 * DataFrame then moves on to the next nodes. cmGraphObj is shared state that execute fills before
 * getTestMetrics reads it.
 */
package fire.nodes.ml;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.OutputConfusionMatrixChart;
import fire.output.OutputModelEvaluation;
import fire.output.OutputModelSummary;
import fire.output.OutputTable;
import fire.util.ChampionModelUtil;
import fire.util.mlmodel.MlModelUtil;
import fire.util.mlmodel.SparkTrainMetrics;
import fire.workflowengine.Workflow;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.DataTypes;

public class NodeMulticlassClassificationEvaluator extends NodeEvaluator implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public NodeMulticlassClassificationEvaluator() {

    }

    public NodeMulticlassClassificationEvaluator(int id, String name) {
		super(id, name);
	}

    public NodeMulticlassClassificationEvaluator(int id, String name, String labelCol) {
		super(id, name);
		this.labelCol = labelCol;
	}
	// Label column of the model
	public String labelCol;

	/**
	 * When null or blank, execute and evaluate leave Spark's evaluator at its own default
	 * prediction column instead of setting this one.
	 */
	public String predictionCol = "prediction";
    
    /**
     * Explicit UUID for the evaluation record; execute overwrites it with the resolved value, so
     * after one run it stays non-empty and later runs without useChampion reuse it.
     */
    public String modelUUID = "";
    
    /**
     * Target for saving the confusion-matrix rows as CSV; null or empty skips the save.
     */
    public String path = "";


    /** Legend label for the actual-label column */
	public String confusionMatrixTargetLegend = "Target";
    /** Legend label for the predicted-label column */
	public String confusionMatrixPredictedLabelLegend = "PredictedLabel";
    /** Legend label for the count column */
	public String confusionMatrixCountLegend = "Count";
	
    /**
     * Free text written to the node output right after the confusion matrix.
     */
    public String confusionMatrixRowDescription = "";

	/**
	 * Also decides whether getTestMetrics embeds the chart JSON, which relies on execute having
	 * set cmGraphObj first.
	 */
	public boolean output_confusion_matrix_chart = true;

    /** User-configurable chart title */
    public String cmChartTitle = "";
    /** User-configurable chart description */
    public String cmChartDescription = "";
	
	/**
	 * Chart built during the latest execute; stays null while the chart flag is off.
	 */
	public OutputConfusionMatrixChart cmGraphObj = null;
    
    /** If true, the champion model UUID is used for the evaluation record instead of modelUUID. */
    public boolean useChampion = false;

    /**
     * Resolves the model UUID to pass to {@link OutputModelEvaluation}.
     * <p>Priority:
     * <ol>
     *   <li>If {@link #useChampion} is true, look up the champion model UUID
     *       for this job.</li>
     *   <li>If {@link #modelUUID} is set (non-empty), use it directly.</li>
     *   <li>Otherwise fall back to the UUID of the upstream model
     *       ({@code mlmodel} or {@code mojoModel}).</li>
     *   <li>As a last resort generate a fresh random UUID.</li>
     * </ol>
     *
     * @param jobContext current job context (provides postBackUrl, jobId, and workflowctx)
     * @return non-null UUID string to use for the evaluation record
     */
    private String resolveModelUuid(JobContext jobContext) {
        if (useChampion) {
            try {
                ChampionModelUtil.ChampionModelResponse resp =
                        ChampionModelUtil.fetchChampionModel(jobContext.postBackUrl, jobContext.jobId);
                // A null response or a null or whitespace-only champion UUID counts as absent and
                // falls through to the next choice.
                if (resp != null && resp.getChampionModelUuid() != null
                        && !resp.getChampionModelUuid().trim().isEmpty()) {
                    return resp.getChampionModelUuid().trim();
                }
            } catch (Exception e) {
                // Lookup errors are reported to the node output rather than thrown, so evaluation
                // continues with the remaining choices.
                jobContext.workflowctx().out(this,
                        "Champion model lookup failed, falling back: " + e.getMessage());
            }
        }
        // Because execute stores the result back into modelUUID, an upstream or random UUID chosen
        // once becomes the explicit value on any later execute of the same instance.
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
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {


        // Emits Python that builds an evaluator on the same label and prediction columns and
        // prints six metrics, each a separate evaluate call on the input DataFrame variable;
        // column names are placed inside double quotes as given.
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outDF = CodeGenerationUtil.getoutputdf(wf, this);

        String stmt = "from pyspark.ml.evaluation import MulticlassClassificationEvaluator \n";
        stmt += "evaluator = MulticlassClassificationEvaluator() \n";
        stmt += "evaluator.setLabelCol(\"" + labelCol + "\") \n";
        stmt += "evaluator.setPredictionCol(\"" + predictionCol + "\") \n";

        stmt += "print('Evaluation Metrics:') \n";
        stmt += "print('Accuracy:', evaluator.evaluate(" + inputDF + ", {evaluator.metricName: 'accuracy'})) \n";
        stmt += "print('F1 Score:', evaluator.evaluate(" + inputDF + ", {evaluator.metricName: 'f1'})) \n";
        stmt += "print('Weighted Precision:', evaluator.evaluate(" + inputDF + ", {evaluator.metricName: 'weightedPrecision'})) \n";
        stmt += "print('Weighted Recall:', evaluator.evaluate(" + inputDF + ", {evaluator.metricName: 'weightedRecall'})) \n";
        stmt += "print('Weighted True Positive Rate:', evaluator.evaluate(" + inputDF + ", {evaluator.metricName: 'weightedTruePositiveRate'})) \n";
        stmt += "print('Weighted False Positive Rate:', evaluator.evaluate(" + inputDF + ", {evaluator.metricName: 'weightedFalsePositiveRate'})) \n";


        // The evaluator leaves the data as it is, so the output DataFrame variable is just bound
        // to the input one.
        stmt += outDF + "=" + inputDF + "\n";
        CodeGenerationUtil.addCode(sb, stmt, numTabs);

    }

	@Override
	public void execute(JobContext jobContext) throws Exception{
		
		// This evaluator has no metric name set; it is the object handed to downstream nodes and
		// supplies the prediction column name for the grouping.
		MulticlassClassificationEvaluator mcce = new MulticlassClassificationEvaluator();
		mcce.setLabelCol(labelCol);
        if (predictionCol!= null && predictionCol.trim().length()>0) {
    		mcce.setPredictionCol(predictionCol);
        }

        // pass evaluator to next nodes per option
        boolean passedEvaluator = passEvaluatorToNextNodes(jobContext, mcce);
        // When a downstream node takes the evaluator, nothing is computed here: the DataFrame is
        // forwarded and execute returns before any matrix, metrics or outputs.
        if(passedEvaluator) {
            // now passing dataFrame to next nodes
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
            return;
        }

		// Each collected row is (label, prediction, count) for one pair that occurs, e.g. label 2
		// predicted as 1 in 7 records gives (2, 1, 7); pairs that never occur have no row.
		// getPredictionCol yields Spark's default name when predictionCol was blank.
		Row[] rows = (Row[]) dataFrame.groupBy(labelCol, mcce.getPredictionCol()).count().collect();

		// Generate confusion matrix chart
		if(output_confusion_matrix_chart) {
			cmGraphObj = SparkTrainMetrics.generateAndOutputConfusionMatrixChart(
				rows,
				cmChartTitle,
				confusionMatrixPredictedLabelLegend,
				confusionMatrixTargetLegend,
				cmChartDescription
			);
			jobContext.workflowctx().outGraph(this, cmGraphObj);
		}

        if (path!=null && !path.isEmpty()){
			MlModelUtil.saveRowsAsCSV(path, rows, jobContext);
			jobContext.workflowctx().out(this, "Saved Confusion Matrix to Path :"+path );

		}

		// The same rows feed the chart, the CSV, this matrix output and the text renderings below.
		jobContext.workflowctx().confusionMatrix(this, rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
		jobContext.workflowctx().out(this, confusionMatrixRowDescription);

        // Resolve model UUID: champion > explicit modelUUID > upstream model > random
        modelUUID = resolveModelUuid(jobContext);

        OutputModelEvaluation outputModelEvaluation = new OutputModelEvaluation();

        outputModelEvaluation.model_uuid = modelUUID;

		// Calculate and pass evaluation data of the model
        long total_count = dataFrame.count();
        // The full row count of the input, not the number of distinct label-prediction pairs.
        outputModelEvaluation.total_count = String.valueOf(total_count);
        // Each evaluate call builds its own evaluator and rescans dataFrame, so the seven metrics
        // cost seven Spark jobs.
        double accuracy = evaluate("accuracy");
        double f1 = evaluate("f1");
        double weightedPrecision = evaluate("weightedPrecision");
        double weightedRecall = evaluate("weightedRecall");
        double weightedTruePositiveRate = evaluate("weightedTruePositiveRate");
        double weightedFalsePositiveRate = evaluate("weightedFalsePositiveRate");
        double weightedFMeasure = evaluate("weightedFMeasure");
        formattedConfusionMatrix(rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
        String confusion_matrix_unformatted = unformattedConfusionMatrix(rows, confusionMatrixTargetLegend, confusionMatrixPredictedLabelLegend, confusionMatrixCountLegend);
        // Relies on cmGraphObj having been set above when the chart flag is on, since
        // getTestMetrics serializes it.
        outputModelEvaluation.test_metrics = getTestMetrics(accuracy, f1, weightedPrecision, weightedRecall, weightedTruePositiveRate, weightedFalsePositiveRate, confusion_matrix_unformatted, weightedFMeasure);
        // Accuracy alone is the headline metric of the evaluation record.
        outputModelEvaluation.metrics = String.valueOf(accuracy);
        outputModelEvaluation.metrics_type = "Accuracy";
        jobContext.workflowctx().outModelEvaluation(this, outputModelEvaluation);

        // One header row plus seven metric rows, in the same order as the values computed above.
        String[][] result = new String[8][2];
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

        result[5][0] = "WeightedTruePositiveRate";
        result[5][1] = String.valueOf(weightedTruePositiveRate);

        result[6][0] = "WeightedFalsePositiveRate";
        result[6][1] = String.valueOf(weightedFalsePositiveRate);

        result[7][0] = "WeightedFMeasure";
        result[7][1] = String.valueOf(weightedFMeasure);

        OutputTable outputTable = new OutputTable();

        outputTable.id = id;
        outputTable.name = this.name;
        outputTable.title = "Test Metrics";
        outputTable.cellValues = result;
        outputTable.resultType = 3;
        outputTable.displayDataType = false;
        jobContext.workflowctx().outTable(this, outputTable);


        // passing dataFrame to next nodes
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);

	}
	
	/**
	 * Header is fixed rather than taken from the legends; fields are padded with runs of spaces
	 * for reading, and a null cell throws NullPointerException from toString.
	 */
	public String formattedConfusionMatrix(Row[] rows ) { 

        String value = "Target PredictedLabel Count \n";

        for (Row row : rows) {
            value += row.get(0).toString() + "      " + row.get(1).toString() + "           " + row.get(2).toString()
                    + "\n";
        }

        return value;
    }

	/**
	 * Strips all whitespace from each legend so the header stays exactly three space-separated
	 * words, e.g. a legend of Predicted Label becomes PredictedLabel.
	 */
	public String formattedConfusionMatrix(Row[] rows, String confusionMatrixTargetLegend, String confusionMatrixPredictedLabelLegend, String confusionMatrixCountLegend) {

        String value = confusionMatrixTargetLegend.replaceAll("\\s", "") + " " + confusionMatrixPredictedLabelLegend.replaceAll("\\s", "") + " " + confusionMatrixCountLegend.replaceAll("\\s", "") + "\n";

        for (Row row : rows) {
            value += row.get(0).toString() + "      " + row.get(1).toString() + "           " + row.get(2).toString()
                    + "\n";
        }

        return value;
    }

	/**
	 * Fixed header and a single space between fields.
	 */
	public String unformattedConfusionMatrix(Row[] rows ) {
		String value = "Target PredictedLabel Count \n";

		for (Row row : rows) {
			value += row.get(0).toString() + " " + row.get(1).toString() + " " + row.get(2).toString() + "\n";
		}

		return value;
	}

	/**
	 * The variant execute passes to getTestMetrics: legends lose their whitespace as in
	 * formattedConfusionMatrix and fields are joined by one space, e.g. a row (2, 1, 7) becomes 2
	 * 1 7.
	 */
	public String unformattedConfusionMatrix(Row[] rows, String confusionMatrixTargetLegend, String confusionMatrixPredictedLabelLegend, String confusionMatrixCountLegend) {

        String value = confusionMatrixTargetLegend.replaceAll("\\s", "") + " " + confusionMatrixPredictedLabelLegend.replaceAll("\\s", "") + " " + confusionMatrixCountLegend.replaceAll("\\s", "") + "\n";

        for (Row row : rows) {
            value += row.get(0).toString() + " " + row.get(1).toString() + " " + row.get(2).toString() + "\n";
        }

        return value;
    }

    /**
     * Scores one metric by the name Spark's evaluator expects, such as accuracy or weightedRecall,
     * on a copy of dataFrame whose label column is cast to double; an integer label 3 becomes 3.0.
     */
    public double evaluate(String name) {
        MulticlassClassificationEvaluator mcce = new MulticlassClassificationEvaluator();
        mcce.setLabelCol(labelCol);
        mcce.setMetricName(name);
        if (predictionCol!= null && predictionCol.trim().length()>0) {
            mcce.setPredictionCol(predictionCol);
        }

        // Cast label and prediction columns to DoubleType
        Dataset<Row> evalDf = dataFrame.withColumn(labelCol, dataFrame.col(labelCol).cast(DataTypes.DoubleType));
        // The prediction cast is skipped when predictionCol is blank, so the default prediction
        // column is read as it stands.
        if (predictionCol != null && predictionCol.trim().length() > 0) {
            evalDf = evalDf.withColumn(predictionCol, evalDf.col(predictionCol).cast(DataTypes.DoubleType));
        }
        return mcce.evaluate(evalDf);
    }

	/**
	 * Packs the metrics and the confusion-matrix string as name-value pairs for the evaluation
	 * record; entries keep the order added here, with WeightedFMeasure last.
	 */
	public OutputModelSummary getTestMetrics(double accuracy, double f1, double weightedPrecision, double weightedRecall, double weightedTruePositiveRate, double weightedFalsePositiveRate, String confusion_matrix, double weightedFMeasure) {
        OutputModelSummary outputModelSummary = new OutputModelSummary();
        outputModelSummary.contentType = "array";
        ArrayList<StringString> content = new ArrayList<>();

        content.add(new StringString("Accuracy", String.valueOf(accuracy)));
        content.add(new StringString("F1", String.valueOf(f1)));
        content.add(new StringString("WeightedPrecision", String.valueOf(weightedPrecision)));
        content.add(new StringString("WeightedRecall", String.valueOf(weightedRecall)));
        content.add(new StringString("WeightedTruePositiveRate", String.valueOf(weightedTruePositiveRate)));
        content.add(new StringString("WeightedFalsePositiveRate", String.valueOf(weightedFalsePositiveRate)));
        content.add(new StringString("Confusion Matrix", confusion_matrix));
        content.add(new StringString("WeightedFMeasure", String.valueOf(weightedFMeasure)));

        outputModelSummary.contentArray = content;
		if(output_confusion_matrix_chart) {
			// cmGraphObj comes from execute, so with the flag on this needs a chart built by an
			// earlier execute or it fails on null.
			outputModelSummary.confusionMatrixChart = cmGraphObj.toJSON();
		}
        return outputModelSummary;
    }

}
