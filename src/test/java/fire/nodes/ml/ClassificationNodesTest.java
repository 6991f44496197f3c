/*
 * Trains several Spark classifiers inside workflows and checks what each one reports. Every test
 * builds a chain of reader, RFormula and classifier with the MlData helpers and runs it through
 * TestWorkflows. The run appends each JSON output the nodes emit to a list. The assertions then
 * read the last model output and its summaries or metric tables from that list. A final test
 * checks that a bad label column fails node 3, that the failure is reported, and that no model
 * output follows.
 */
package fire.nodes.ml;

import static fire.nodes.ml.MlData.cell;
import static fire.nodes.ml.MlData.csv;
import static fire.nodes.ml.MlData.features;
import static fire.nodes.ml.MlData.node;
import static fire.nodes.ml.MlData.output;
import static fire.nodes.ml.MlData.summary;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import fire.TestWorkflows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Classifiers trained in a workflow on the separable labelled set: label is 1 exactly when x1 > 6. */
class ClassificationNodesTest {

    /** Runs reader -> RFormula(label) -> the classifier, and returns the outputs. */
    static List<String> train(String[] classifier) throws Exception {
        // Receives every JSON string the run emits, in order; the MlData readers pick the last
        // match, so earlier outputs of the same kind do not matter.
        List<String> out = new ArrayList<>();
        // The classifier comes third in the chain, after the reader and the RFormula node that
        // writes the features and label_d columns it trains on.
        TestWorkflows.run(TestWorkflows.chain(csv(), features("label"), classifier), out);
        return out;
    }

    /** The model output says what was trained, and the training accuracy is perfect. */
    static JsonObject assertSeparated(List<String> out, String algorithm) {
        // output returns null when no model was emitted, so a failed training shows up here as a
        // NullPointerException.
        JsonObject model = output(out, "model");
        assertEquals(algorithm, model.get("algorithm").getAsString());
        // Summary values come back as strings and must be parsed; accuracy is exactly 1.0 because
        // a single threshold on x1 splits the labels.
        assertEquals(1.0, Double.parseDouble(summary(model.getAsJsonObject("train_metrics"), "Accuracy")));
        return model;
    }

    @Test
    void logisticRegression() throws Exception {
        // label_d is the double label that RFormula writes, not the raw integer label column.
        List<String> out = train(node("fire.nodes.ml.NodeLogisticRegression", "labelCol=label_d", "featuresCol=features",
                "maxIter=20", "fitIntercept=true", "standardization=true", "tol=1E-6", "threshold=0.5", "aggregationDepth=2"));
        JsonObject model = assertSeparated(out, "Spark LogisticRegression");
        // An area of 1.0 means every positive row scores above every negative one.
        assertEquals(1.0, cell(out, "Training Metrics", "AreaUnderROC"));
        // Matched exactly, including the trailing space the node leaves after the last feature
        // name.
        assertEquals("x1, x2 ", model.get("features").getAsString());
        // Strips the brackets, splits on commas and takes the first entry, the x1 weight:
        // "[2.1,0.3]" gives "2.1". It must be positive because the label rises with x1.
        assertTrue(Double.parseDouble(summary(model.getAsJsonObject("model_summary"), "Coefficients").replaceAll("[\\[\\]]", "").split(",")[0]) > 0);
    }

    /** With the family left to Spark ("auto"), the four classes of cat give a multinomial model. */
    @Test
    void logisticRegressionOnFourClasses() throws Exception {
        List<String> out = new ArrayList<>();
        // Built directly rather than through train because RFormula here takes cat as the label;
        // no family parameter is set.
        TestWorkflows.run(TestWorkflows.chain(csv(), features("cat"), node("fire.nodes.ml.NodeLogisticRegression",
                "labelCol=label_d", "featuresCol=features", "maxIter=20", "fitIntercept=true", "standardization=true", "tol=1E-6",
                "aggregationDepth=2")), out);
        JsonObject model = output(out, "model");
        assertEquals(4, summary(model.getAsJsonObject("model_summary"), "Coefficient Matrix").split("\n").length); // a row per class
    }

    @Test
    void decisionTree() throws Exception {
        List<String> out = train(node("fire.nodes.ml.NodeDecisionTreeClassifier", "labelCol=label_d", "featuresCol=features",
                "maxDepth=5", "maxBins=32", "impurity=gini", "minInstancesPerNode=1", "checkpointInterval=10", "maxMemoryInMB=256"));
        JsonObject model = assertSeparated(out, "Spark DecisionTreeClassifier");
        // x1 takes all of the importance, since one split on x1 separates the classes and x2 is
        // never used.
        assertTrue(model.get("features_importance").getAsString().startsWith("x1, 100.0"));
    }

    @Test
    void randomForest() throws Exception {
        List<String> out = train(node("fire.nodes.ml.NodeRandomForestClassifier", "labelCol=label_d", "featuresCol=features",
                "maxDepth=5", "maxBins=32", "impurity=gini", "minInstancesPerNode=1", "numTrees=5", "subsamplingRate=1.0",
                "featureSubsetStrategy=auto", "bootstrap=true", "checkpointInterval=10", "maxMemoryInMB=256", "seed=1"));
        assertSeparated(out, "Spark RandomForestClassifier");
        // cell parses the value in the x1 row of the importance table; above 50 means x1 carries
        // most of the weight.
        assertTrue(cell(out, "Feature Importance", "x1") > 50);
    }

    @Test
    void gradientBoostedTrees() throws Exception {
        List<String> out = train(node("fire.nodes.ml.NodeGBTClassifier", "labelCol=label_d", "featuresCol=features",
                "maxDepth=3", "maxBins=32", "impurity=variance", "maxIter=5", "stepSize=0.1", "lossType=logistic",
                "minInstancesPerNode=1", "subsamplingRate=1.0", "featureSubsetStrategy=all", "checkpointInterval=10", "maxMemoryInMB=256", "seed=1"));
        assertSeparated(out, "Spark GBTClassifier");
        // F1 is also exact for the same reason as accuracy: no row is misclassified.
        assertEquals(1.0, cell(out, "Training Metrics", "F1 Score"));
    }

    @Test
    void naiveBayes() throws Exception {
        // The gaussian model type fits the continuous x1 and x2 values directly.
        assertSeparated(train(node("fire.nodes.ml.NodeNaiveBayes", "labelCol=label_d", "featuresCol=features",
                "modelType=gaussian")), "Spark NaiveBayes");
    }

    @Test
    void multilayerPerceptron() throws Exception {
        List<String> out = train(node("fire.nodes.ml.NodeMultilayerPerceptron", "labelCol=label_d", "featuresCol=features",
                "layers=2,4,2", "maxIter=50"));
        JsonObject model = assertSeparated(out, "Spark MultilayerPerceptron");
        // The summary echoes the layer sizes as the same comma-separated string.
        assertEquals("2,4,2", summary(model.getAsJsonObject("model_summary"), "Layers"));
    }

    /** A label column the frame lacks fails the node, and the failure is reported before the run ends. */
    @Test
    void missingLabelColumnIsAReportedFailure() {
        List<String> out = new ArrayList<>();
        // The JSON is built outside the lambda so that only the run itself sits inside
        // assertThrows.
        String json = TestWorkflows.chain(csv(), features("label"), node("fire.nodes.ml.NodeLogisticRegression",
                "labelCol=no_such_label", "featuresCol=features", "maxIter=5", "tol=1E-6", "threshold=0.5", "aggregationDepth=2"));
        Exception e = assertThrows(Exception.class, () -> TestWorkflows.run(json, out));
        // The exception message must name the missing column, so the cause can be seen.
        assertTrue(e.getMessage().contains("no_such_label"), e.getMessage());
        // Node 3 is the classifier. The trailing comma after the id keeps ids such as 30 from
        // matching, and a match proves the failed state was written to out before the exception
        // escaped.
        assertTrue(out.stream().anyMatch(s -> s.contains("\"state\":\"failed\"") && s.contains("\"id\":3,")), out.toString());
        // The fit never finished, so no model output may appear.
        assertTrue(out.stream().noneMatch(s -> s.contains("\"type\":\"model\"")));
    }
}
