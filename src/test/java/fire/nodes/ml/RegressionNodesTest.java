/*
 * Trains each regressor in a small workflow and checks the model and metrics it reports. Every
 * test chains the shared CSV fixture (MlData.csv), the features step and the node under test, then
 * runs the chain with TestWorkflows.run. That run collects every output the nodes emit into a list
 * of strings. The MlData helpers (table, cell, output, summary) then look up named tables, cells
 * and JSON outputs in that list, so the assertions depend on the titles the nodes give their
 * outputs. The evaluator test skips training and scores prediction columns that already sit in the
 * fixture.
 */
package fire.nodes.ml;

import static fire.nodes.ml.MlData.cell;
import static fire.nodes.ml.MlData.csv;
import static fire.nodes.ml.MlData.features;
import static fire.nodes.ml.MlData.node;
import static fire.nodes.ml.MlData.output;
import static fire.nodes.ml.MlData.summary;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import fire.TestWorkflows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Regressors trained in a workflow on y = 2*x1 + 3*x2 + 1, and the regression evaluator. */
class RegressionNodesTest {

    /**
     * Tree settings shared by the decision tree test, each written as name=value; seed=1 keeps
     * repeated runs on the same split so the thresholds below hold.
     */
    static final String[] TREE = {"maxDepth=5", "maxBins=32", "impurity=variance", "minInstancesPerNode=1",
        "checkpointInterval=10", "maxMemoryInMB=256", "seed=1"};

    /**
     * Puts labelCol=label_d and featuresCol=features in front of the caller's fields, so every
     * regressor reads the same label and vector columns. For example, two fields give an array of
     * four, with the fields copied to indexes 2 and 3. Returns the outputs in the order the
     * workflow emitted them.
     */
    static List<String> train(String nodeClass, String... fields) throws Exception {
        List<String> out = new ArrayList<>();
        String[] all = new String[fields.length + 2];
        all[0] = "labelCol=label_d";
        all[1] = "featuresCol=features";
        System.arraycopy(fields, 0, all, 2, fields.length);
        TestWorkflows.run(TestWorkflows.chain(csv(), features("y"), node(nodeClass, all)), out);
        return out;
    }

    @Test
    void linearRegressionFindsTheCoefficients() throws Exception {
        // The label is an exact linear function of x1 and x2, so the fit must recover intercept 1
        // and coefficients 2 and 3 to within 1e-6, with a training R2 of 1.
        List<String> out = train("fire.nodes.ml.NodeLinearRegression", "maxIter=50", "fitIntercept=true",
                "standardization=true", "tol=1E-6", "aggregationDepth=2", "epsilon=1.35", "splitRatio=1.0");
        String[][] model = MlData.table(out, "Linear Regression Model");
        assertEquals(1.0, Double.parseDouble(model[1][0]), 1e-6);
        // The coefficients cell holds a bracketed list such as [2.0,3.0]; the brackets are
        // stripped and the rest split on commas, with x1 first and x2 second.
        String[] coefficients = model[1][1].replaceAll("[\\[\\]]", "").split(",");
        assertEquals(2.0, Double.parseDouble(coefficients[0]), 1e-6);
        assertEquals(3.0, Double.parseDouble(coefficients[1]), 1e-6);
        assertEquals(1.0, cell(out, "Training Metrics", "R2"), 1e-9);
    }

    @Test
    void decisionTreeRegression() throws Exception {
        List<String> out = train("fire.nodes.ml.NodeDecisionTreeRegression", TREE);
        assertEquals("Spark DecisionTreeRegression", output(out, "model").get("algorithm").getAsString());
        // A depth-5 tree only approximates a linear surface piecewise, so the test asks for a high
        // R2 rather than an exact fit.
        assertTrue(cell(out, "Training Metrics", "R2") > 0.95);
        assertTrue(cell(out, "Training Metrics", "MeanAbsoluteError") >= 0);
    }

    @Test
    void randomForestRegression() throws Exception {
        List<String> out = train("fire.nodes.ml.NodeRandomForestRegression", "maxDepth=5", "maxBins=32",
                "impurity=variance", "minInstancesPerNode=1", "numTrees=5", "featureSubsetStrategy=auto", "bootstrap=true", "seed=1");
        assertTrue(cell(out, "Training Metrics", "R2") > 0.8);
        // Feature Importance is looked up by column name, so this compares the importances the
        // forest gives x1 and x2.
        assertTrue(cell(out, "Feature Importance", "x1") > cell(out, "Feature Importance", "x2"));
    }

    @Test
    void gradientBoostedTreesRegression() throws Exception {
        List<String> out = train("fire.nodes.ml.NodeGBTRegression", "maxDepth=3", "maxBins=32", "impurity=variance",
                "maxIter=5", "stepSize=0.1", "lossType=squared", "minInstancesPerNode=1", "subsamplingRate=1.0",
                "featureSubsetStrategy=all", "checkpointInterval=10", "maxMemoryInMB=256", "seed=1");
        assertTrue(cell(out, "Training Metrics", "R2") > 0.95);
    }

    @Test
    void regressionEvaluatorScoresGivenPredictions() throws Exception {
        List<String> out = new ArrayList<>();
        TestWorkflows.run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeRegressionEvaluator", "labelCol=y",
                "predictionCol=yhat", "metricName=rmse")), out);
        // The metric is RMSE, but MAE is also checked. RMSE equals MAE only when every absolute
        // error is the same, so both being 0.5 means each prediction is off by exactly 0.5.
        assertEquals(0.5, cell(out, "Test Model Metrics", "RootMeanSquaredError"), 1e-9);
        assertEquals(0.5, cell(out, "Test Model Metrics", "MeanAbsoluteError"), 1e-9);
        JsonObject evaluation = output(out, "modelevaluation");
        // total_count comes back as a string, and 24 is the number of rows in the fixture.
        assertEquals("24", evaluation.get("total_count").getAsString());
        assertEquals(0.5, Double.parseDouble(summary(evaluation.getAsJsonObject("test_metrics"), "RootMeanSquaredError")), 1e-9);
    }
}
