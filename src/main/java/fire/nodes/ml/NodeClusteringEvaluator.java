/*
 * Computes a silhouette score for clustering predictions, or hands the configured Spark evaluator
 * to a downstream consumer such as a cross validator. On the direct path it scores dataFrame and
 * resolves which model the score belongs to. It then publishes a model-evaluation record and a
 * two-by-two metrics table, and runs the next nodes with the frame unchanged. evaluate(String) is
 * a separate scoring call on the same dataFrame field, with a metric the caller chooses.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.output.OutputModelEvaluation;
import fire.output.OutputModelSummary;
import fire.output.OutputTable;
import fire.util.ChampionModelUtil;

import allara.util.StringString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.spark.ml.evaluation.ClusteringEvaluator;

/**
 * Clustering Evaluation Node. The Node will evaluate the prediction from clustering algorithm(eg kmeans).
 * It will calculate Silhouette coefficient which represents how closely related is each point in one cluster
 * with points in the neighbouring cluster
 *
 */


public class NodeClusteringEvaluator extends NodeEvaluator implements Serializable {

    private static final long serialVersionUID = 1L;
    public String featuresCol;
    /**
     * A null or blank column name is skipped in execute and in evaluate, so the Spark evaluator's
     * own default column applies.
     */
    public String predictionCol = "prediction";
    public String modelUUID = "";
    /**
     * When true, resolveModelUuid asks the champion-model service before it looks at any
     * configured identifier.
     */
    public boolean useChampion = false;

    public NodeClusteringEvaluator() {
    }

    public NodeClusteringEvaluator(int id, String name) {
        super(id, name);
    }

    public NodeClusteringEvaluator(int id, String name, String featuresCol) {
        super(id, name);
        this.featuresCol = featuresCol;
    }

    /**
     * Picks the model identifier in a fixed priority order. First comes the champion lookup, but
     * only when useChampion is set. Then the trimmed modelUUID, then mlmodel.uuid, then
     * mojoModel.uuid, and last a fresh random UUID, so the result is never null or empty. A failed
     * lookup is written to the workflow output and falls through to the next choice instead of
     * aborting.
     */
    private String resolveModelUuid(JobContext jobContext) {
        if (useChampion) {
            try {
                ChampionModelUtil.ChampionModelResponse resp =
                        ChampionModelUtil.fetchChampionModel(jobContext.postBackUrl, jobContext.jobId);
                if (resp != null && resp.getChampionModelUuid() != null
                        && !resp.getChampionModelUuid().trim().isEmpty()) {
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

        ClusteringEvaluator clusteringEvaluator = new ClusteringEvaluator();
        if (featuresCol != null && featuresCol.trim().length() > 0) {
            clusteringEvaluator.setFeaturesCol(featuresCol);
        }

        if (predictionCol != null && predictionCol.trim().length() > 0) {
            clusteringEvaluator.setPredictionCol(predictionCol);
        }
        // True means a consumer took the evaluator, so the score is computed there and not here.
        boolean passedEvaluator = passEvaluatorToNextNodes(jobContext, clusteringEvaluator);
        if (passedEvaluator) {
            // dont execute a job with evaluator as it will be done by crossvalidator passed to this evaluator
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        } else {
            // With no input frame there is nothing to score, so the downstream nodes still run and
            // the method returns early.
            if (dataFrame == null) {
                executeNextNodes(jobContext, dataFrame);
                return;
            }

            clusteringEvaluator.setMetricName("silhouette");

            double silhouette_score = clusteringEvaluator.evaluate(dataFrame);

            // Resolved only after scoring succeeds, so the champion lookup happens only when there
            // is a score to attach.
            String resolvedModelUuid = resolveModelUuid(jobContext);

            // Get total count for output
            long total_count = dataFrame.count();

            // Publish modelevaluation output to summary table
            OutputModelEvaluation outputModelEvaluation = new OutputModelEvaluation();
            // total_count is the row count of the scored frame, stored as text like the metric
            // itself.
            outputModelEvaluation.model_uuid = resolvedModelUuid;
            outputModelEvaluation.total_count = String.valueOf(total_count);
            outputModelEvaluation.test_metrics = getTestMetrics(silhouette_score);
            outputModelEvaluation.metrics = String.valueOf(silhouette_score);
            outputModelEvaluation.metrics_type = "silhouette";
            jobContext.workflowctx().outModelEvaluation(this, outputModelEvaluation);


            // Row 0 holds the headers and row 1 the single score, for example "Silhouette Score"
            // and "0.71".
            String result[][] = new String[2][2];
            result[0][0] = "Metric";
            result[0][1] = "Value";
            result[1][0] = "Silhouette Score";
            result[1][1] = String.valueOf(silhouette_score);

            OutputTable outputTable = new OutputTable();
            outputTable.id = id;
            outputTable.name = name;
            outputTable.title = "Clustering Metrics";
            outputTable.cellValues = result;
            outputTable.resultType = 3;
            outputTable.displayDataType = false;

            jobContext.workflowctx().outTable(this, outputTable);

            executeNextNodes(jobContext, dataFrame);
        }
    }

    /**
     * Builds a fresh evaluator on each call. A null or blank name keeps the evaluator's default
     * metric; any other name goes to setMetricName, where Spark validates it. It scores the
     * current dataFrame field.
     */
    public double evaluate(String evaluator) {
        ClusteringEvaluator clusteringeval = new ClusteringEvaluator();
        if (evaluator != null && evaluator.trim().length() > 0) {
            if (evaluator.equals("silhouette")) {
                clusteringeval.setMetricName("silhouette");
            } else {
                clusteringeval.setMetricName(evaluator);
            }
        }
        if (featuresCol != null && featuresCol.trim().length() > 0) {
            clusteringeval.setFeaturesCol(featuresCol);
        }
        if (predictionCol != null && predictionCol.trim().length() > 0) {
            clusteringeval.setPredictionCol(predictionCol);
        }
        return clusteringeval.evaluate(dataFrame);
    }

    /**
     * Wraps the score as one name/value pair in an array-typed summary.
     */
    public OutputModelSummary getTestMetrics(double silhouette_score) {
        OutputModelSummary outputModelSummary = new OutputModelSummary();
        outputModelSummary.contentType = "array";
        ArrayList<StringString> content = new ArrayList<StringString>();
        content.add(new StringString("silhouette", String.valueOf(silhouette_score)));
        outputModelSummary.contentArray = content;
        return outputModelSummary;
    }

}
