/*
 * Tests evaluation, tuning, pipeline and recommendation nodes in workflows built from the MlData
 * helpers. The evaluator tests score the given pred column against label, which has two wrong rows
 * out of 24, and read the metric tables from the collected outputs. The champion test starts a
 * local HTTP server and sets the job context by hand before executing the workflow. The tuning and
 * pipeline tests chain or wire upstream nodes so that their estimator, param grid, evaluator or
 * stages reach the last node. They then read its fitted Spark model through MlData.runAndGet.
 */
package fire.nodes.ml;

import static fire.nodes.ml.MlData.cell;
import static fire.nodes.ml.MlData.csv;
import static fire.nodes.ml.MlData.features;
import static fire.TestWorkflows.graph;
import static fire.nodes.ml.MlData.node;
import static fire.nodes.ml.MlData.output;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpServer;

import fire.TestWorkflows;
import fire.context.JobContext;
import fire.workflowengine.Node;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.classification.LogisticRegressionModel;
import org.apache.spark.ml.feature.RFormulaModel;
import org.apache.spark.ml.recommendation.ALSModel;
import org.apache.spark.ml.tuning.CrossValidatorModel;
import org.apache.spark.ml.tuning.TrainValidationSplitModel;
import org.junit.jupiter.api.Test;

/** Evaluators on given predictions (pred is label with 2 of 24 wrong), tuning chains, pipelines and ALS. */
class EvaluationTuningNodesTest {

    @Test
    void binaryClassificationEvaluator() throws Exception {
        List<String> out = new ArrayList<>();
        // x1 serves as the raw score for ranking-based metrics, while pred serves as the hard
        // prediction.
        TestWorkflows.run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeBinaryClassificationEvaluator",
                "labelCol=label", "rawPredictionCol=x1", "predictionCol=pred")), out);
        // Rows 3 and 20 are wrong, leaving 22 of 24 correct.
        assertEquals(22.0 / 24, cell(out, "Test Metrics", "Accuracy"), 1e-9);
        // Twelve rows are predicted positive and one of them is wrong, giving 11/12.
        assertEquals(11.0 / 12, cell(out, "Test Metrics", "Precision"), 1e-9);
        // x1 ranks every positive above every negative
        assertEquals(1.0, cell(out, "Test Metrics", "AreaUnderROC"));
        JsonObject evaluation = output(out, "modelevaluation");
        assertEquals("Accuracy", evaluation.get("metrics_type").getAsString());
        // The header row is subtracted, leaving four rows.
        assertEquals(4, MlData.table(out, "Confusion Matrix").length - 1);
    }

    @Test
    void multiclassClassificationEvaluator() throws Exception {
        List<String> out = new ArrayList<>();
        TestWorkflows.run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeMulticlassClassificationEvaluator",
                "labelCol=label", "predictionCol=pred")), out);
        assertEquals(22.0 / 24, cell(out, "Test Metrics", "Accuracy"), 1e-9);
        // Each class has 1 false positive among 12 negatives, so each rate is 1/12. Weighting both
        // classes by 12/24 gives 1/12, which is 2/24.
        assertEquals(2.0 / 24, cell(out, "Test Metrics", "WeightedFalsePositiveRate"), 1e-9);
        // The counts run row by row: 11 correct, 1 wrong, 1 wrong, 11 correct.
        assertTrue(out.stream().anyMatch(s -> s.contains("CONFUSIONMATRIXCHART") && s.contains("\"count\":[11,1,1,11]")));
    }

    /**
     * With useChampion the evaluation is filed under the champion model the web server names for the job
     * (GET .../api/v1/champion-model/<jobId> beside the postback URL); when that lookup fails it says so and falls
     * back to a fresh id.
     */
    @Test
    void championModelComesFromTheWebServer() throws Exception {
        // Port 0 lets the OS pick a free port, and the server listens only on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only job 7's path is registered, so the lookup for job 8 gets the server's default
        // not-found reply.
        server.createContext("/api/v1/champion-model/7", exchange -> {
            byte[] body = "{\"Path\":\"/models/champ\",\"ChampionModelUuid\":\"champ-1\",\"Message\":\"ok\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response so the client's read completes.
            exchange.close();
        });
        server.start();
        try {
            String json = TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeMulticlassClassificationEvaluator",
                    "labelCol=label", "predictionCol=pred", "useChampion=true"));
            for (String job : new String[] {"7", "8"}) {
                List<String> out = new ArrayList<>();
                JobContext jc = TestWorkflows.jobContext(out);
                // Only the host and port matter here; the node builds the champion-model URL
                // beside this postback URL.
                jc.postBackUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/messageFromSparkJob";
                jc.jobId = job;
                // The workflow is executed directly instead of through TestWorkflows.run, so that
                // the job id and postback URL set above are used.
                TestWorkflows.workflow(json).execute(jc);
                String uuid = output(out, "modelevaluation").get("model_uuid").getAsString();
                if (job.equals("7")) {
                    assertEquals("champ-1", uuid);
                } else {
                    // The fallback is a freshly made id, so it only has to differ from the
                    // champion's, and the failure must be logged.
                    assertNotEquals("champ-1", uuid);
                    assertTrue(out.stream().anyMatch(s -> s.contains("Champion model lookup failed")), out.toString());
                }
            }
        } finally {
            // The server is stopped in finally so its port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    /**
     * Two regParam values make two grid points, which is why the tuners below report two metrics.
     */
    static final String[] LOGISTIC = node("fire.nodes.ml.NodeLogisticRegression", "labelCol=label_d", "featuresCol=features",
            "maxIter=10", "regParamGrid=0.0,0.5", "fitIntercept=true", "standardization=true", "tol=1E-6", "threshold=0.5",
            "aggregationDepth=2");
    /**
     * rawPrediction is the column the logistic model writes, so the evaluator scores its output.
     */
    static final String[] EVALUATOR = node("fire.nodes.ml.NodeBinaryClassificationEvaluator", "labelCol=label_d",
            "rawPredictionCol=rawPrediction");

    /** The estimator, its param grid and the evaluator travel to the cross validator, which fits one model per grid point. */
    @Test
    void crossValidatorTunesTheUpstreamEstimator() throws Exception {
        // The nodes are numbered in chain order, reader 1 to cross validator 5, so node 5 holds
        // the tuned model.
        Node cv = MlData.runAndGet(TestWorkflows.chain(csv(), features("label"), LOGISTIC, EVALUATOR,
                node("fire.nodes.ml.NodeCrossValidator", "numFolds=2", "seed=1")), new ArrayList<>(), 5);
        CrossValidatorModel model = (CrossValidatorModel) cv.getMLModel();
        // There is one average metric for each grid point.
        assertEquals(2, model.avgMetrics().length);
        assertInstanceOf(LogisticRegressionModel.class, model.bestModel());
        // At least one grid point must score above 0.9; the message lists all of them.
        assertTrue(java.util.Arrays.stream(model.avgMetrics()).max().getAsDouble() > 0.9, java.util.Arrays.toString(model.avgMetrics()));
    }

    @Test
    void trainValidationSplitTunesTheUpstreamEstimator() throws Exception {
        Node tvs = MlData.runAndGet(TestWorkflows.chain(csv(), features("label"), LOGISTIC, EVALUATOR,
                node("fire.nodes.ml.NodeTrainValidationSplit", "trainRatio=0.75", "seed=1")), new ArrayList<>(), 5);
        TrainValidationSplitModel model = (TrainValidationSplitModel) tvs.getMLModel();
        // As with the cross validator, there is one metric for each of the two grid points.
        assertEquals(2, model.validationMetrics().length);
    }

    /** RFormula and the classifier hand their stages to the pipeline, which fits them in order and reports the model. */
    @Test
    void pipelineFitsTheStagesOfItsInputs() throws Exception {
        List<String> out = new ArrayList<>();
        String[] lr = node("fire.nodes.ml.NodeLogisticRegression", "labelCol=label_d", "featuresCol=features", "maxIter=10",
                "fitIntercept=true", "standardization=true", "tol=1E-6", "threshold=0.5", "aggregationDepth=2");
        // Nodes 2 and 3 both read the reader and feed the pipeline node 4. Their stages come out
        // in the order RFormula, then logistic regression.
        Node pipeline = MlData.runAndGet(graph(new String[][] {csv(), features("label"), lr, node("fire.nodes.ml.NodePipeline")},
                "1>2", "2>4", "1>3", "3>4"), out, 4);
        PipelineModel model = (PipelineModel) pipeline.getMLModel();
        // Stage order matters: the classifier needs the features column that the RFormula stage
        // writes.
        assertInstanceOf(RFormulaModel.class, model.stages()[0]);
        assertInstanceOf(LogisticRegressionModel.class, model.stages()[1]);
        assertEquals("Spark Pipeline", output(out, "model").get("algorithm").getAsString());
    }

    @Test
    void alsFactorisesTheRatings() throws Exception {
        // The 0/1 label serves as the user, x1 as the item and x2 as the rating, giving two users
        // and twelve distinct items.
        Node als = MlData.runAndGet(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeALS", "userCol=label", "itemCol=x1",
                "ratingCol=x2", "rank=2", "maxIter=5", "regParam=0.1", "alpha=1.0", "numUserBlocks=2", "numItemBlocks=2",
                "checkpointInterval=10", "seed=1")), new ArrayList<>(), 2);
        ALSModel model = (ALSModel) als.getMLModel();
        assertEquals(2, model.rank());
        assertEquals(2, model.userFactors().count());
        // There are 12 item factors, one per distinct x1 value, and 2 user factors, one per label
        // value.
        assertEquals(12, model.itemFactors().count());
    }
}
