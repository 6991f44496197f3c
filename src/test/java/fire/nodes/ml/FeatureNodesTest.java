/*
 * Tests feature transformers and fit-then-transform node pairs on the labelled set, reading
 * results from the frame each run returns. A run helper sends all outputs to one static list, and
 * at() picks a single cell by row id. fitThenTransform wires two reader branches so that the
 * fitting node's model reaches a transform node on the second frame. One test compares the schema
 * RFormula declares ahead of time with the one it actually produces.
 */
package fire.nodes.ml;

import static fire.nodes.ml.MlData.csv;
import static fire.nodes.ml.MlData.features;
import static fire.TestWorkflows.graph;
import static fire.nodes.ml.MlData.node;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.TestWorkflows;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** Feature transformers and the fit-then-transform node pairs, on the labelled set. */
class FeatureNodesTest {

    /**
     * Shared by every test in the class and never cleared; table() takes the last match, so later
     * runs win.
     */
    static final List<String> OUT = new ArrayList<>();

    static Dataset<Row> run(String json) throws Exception {
        return TestWorkflows.run(json, OUT);
    }

    /** The given column of the row with this id. */
    static Object at(Dataset<Row> df, int id, String col) {
        // Dataset.first throws if no row has this id.
        return df.filter("id = " + id).first().getAs(col);
    }

    @Test
    void pcaAndNormalizer() throws Exception {
        Dataset<Row> df = run(TestWorkflows.chain(csv(), features("label"),
                node("fire.nodes.ml.NodePCA", "inputCol=features", "outputCol=pca", "k=1"),
                node("fire.nodes.ml.NodeNormalizer", "inputCol=features", "outputCol=norm", "p=1.0")));
        // With k=1 the projection keeps a single component.
        assertEquals(1, ((Vector) at(df, 1, "pca")).size());
        // p = 1: [1.0, 0.32] / 1.32
        assertArrayEquals(new double[] {1.0 / 1.32, 0.32 / 1.32}, ((Vector) at(df, 1, "norm")).toArray(), 1e-9);
    }

    /** RFormula declares the features and label columns it adds, as they come out. */
    @Test
    void rFormulaSchemaMatchesItsOutput() throws Exception {
        Workflow wf = TestWorkflows.workflow(TestWorkflows.chain(csv(), features("label"), node("fire.nodes.util.NodePrintFirstNRows")));
        // getInputSchema gives what node 3 receives, that is, the schema RFormula declares without
        // running.
        FireSchema declared = wf.getInputSchema(wf, 3).get(0);
        // The real schema comes from actually running the same two nodes.
        FireSchema output = new FireSchema(run(TestWorkflows.chain(csv(), features("label"))).schema());
        assertArrayEquals(output.colNames, declared.colNames);
        assertArrayEquals(output.colTypes, declared.colTypes);
    }

    @Test
    void stringIndexerAndOneHotEncoder() throws Exception {
        Dataset<Row> df = run(TestWorkflows.chain(csv(),
                node("fire.nodes.ml.NodeStringIndexer", "inputCols=[\"cat\"]", "outputCols=[\"cat_idx\"]"),
                node("fire.nodes.ml.NodeOneHotEncoder", "inputCols=[\"cat_idx\"]", "outputCols=[\"cat_vec\"]")));
        // by frequency: c (10), d (6), then a and b (4 each, alphabetical)
        assertEquals(0.0, at(df, 3, "cat_idx"));
        // Row 1's category sorts third, so its index is 2.0.
        assertEquals(2.0, at(df, 1, "cat_idx"));
        // Four categories give a length-3 vector because the last index is dropped. Index 2 sets
        // the last slot.
        assertArrayEquals(new double[] {0, 0, 1}, ((Vector) at(df, 1, "cat_vec")).toArray());
        // The table is titled with the indexer's description; its first row is a header.
        String[][] labels = MlData.table(OUT, "StringIndexer encodes a string column of labels to a column of label indices.");
        // Row 1, the first data row, maps the most frequent category c to 0.0.
        assertArrayEquals(new String[] {"c", "0.0"}, labels[1]);
    }

    /** Two readers: the fitting node passes its model to the transform node, which applies it to the other frame. */
    static Dataset<Row> fitThenTransform(String[] prep, String[] fit, String[] transform) throws Exception {
        // Nodes 1-3 fit on one frame and nodes 4-6 prepare a second one. The edge 3>6 carries the
        // fitted model to the transform node.
        return run(graph(new String[][] {csv(), prep, fit, csv(), prep, transform}, "1>2", "2>3", "4>5", "5>6", "3>6"));
    }

    @Test
    void minMaxScalerAndItsTransform() throws Exception {
        Dataset<Row> df = fitThenTransform(features("label"),
                node("fire.nodes.ml.NodeMinMaxScaler", "inputCol=features", "outputCol=scaled", "min=0.0", "max=1.0"),
                node("fire.nodes.ml.NodeMinMaxScalerTransform"));
        // Row 1 holds the smallest x1 and row 12 the largest, so they scale to exactly 0 and 1.
        assertEquals(0.0, ((Vector) at(df, 1, "scaled")).apply(0));
        assertEquals(1.0, ((Vector) at(df, 12, "scaled")).apply(0));
    }

    @Test
    void maxAbsScalerAndItsTransform() throws Exception {
        Dataset<Row> df = fitThenTransform(features("label"),
                node("fire.nodes.ml.NodeMaxAbsScaler", "inputCol=features", "outputCol=scaled"),
                node("fire.nodes.ml.NodeMaxAbsScalerTransform"));
        // MaxAbs divides by the largest absolute x1, 12, so 6 becomes 0.5.
        assertEquals(6.0 / 12.0, ((Vector) at(df, 6, "scaled")).apply(0), 1e-9);
    }

    @Test
    void stringIndexerAdvancedAndItsTransform() throws Exception {
        // 2>4 hands the fitted indexer from the first branch to the transform on the second
        // reader's frame.
        Dataset<Row> df = run(graph(new String[][] {csv(), node("fire.nodes.ml.NodeStringIndexerAdvanced", "inputCol=cat",
                "outputCol=cat_idx"), csv(), node("fire.nodes.ml.NodeStringIndexerAdvancedTransform")}, "1>2", "3>4", "2>4"));
        assertEquals(1.0, at(df, 8, "cat_idx"));
    }

    @Test
    void oneHotEncoderAdvancedAndItsTransform() throws Exception {
        String[] index = node("fire.nodes.ml.NodeStringIndexer", "inputCols=[\"cat\"]", "outputCols=[\"cat_idx\"]");
        // The indexer is the prep step on both branches, so cat_idx exists where the encoder fits
        // and where it transforms.
        Dataset<Row> df = fitThenTransform(index,
                node("fire.nodes.ml.NodeOneHotEncoderAdvanced", "inputCol=cat_idx", "outputCol=cat_vec"),
                node("fire.nodes.ml.NodeOneHotEncoderAdvancedTransform"));
        // Row 3 has index 0.0, so the first slot is set.
        assertArrayEquals(new double[] {1, 0, 0}, ((Vector) at(df, 3, "cat_vec")).toArray());
    }

    @Test
    void chiSqSelectorKeepsTheFeatureThatDecidesTheLabel() throws Exception {
        // The percentile and fpr/fdr/fwe values are given but do not apply, because selectorType
        // numTopFeatures keeps just the single best feature.
        Dataset<Row> df = run(TestWorkflows.chain(csv(), features("label"), node("fire.nodes.ml.NodeChiSqSelector",
                "featuresCol=features", "labelCol=label_d", "outputCol=selected", "selectorType=numTopFeatures",
                "numTopFeatures=1", "percentile=0.1", "fpr=0.05", "fdr=0.05", "fwe=0.05")));
        // Row 7's x1 is 7.0, so the kept feature is x1, the one that decides the label.
        assertArrayEquals(new double[] {7.0}, ((Vector) at(df, 7, "selected")).toArray());
        // with only the top-N count set, the unset thresholds keep Spark's defaults
        df = run(TestWorkflows.chain(csv(), features("label"), node("fire.nodes.ml.NodeChiSqSelector",
                "featuresCol=features", "labelCol=label_d", "outputCol=selected", "selectorType=numTopFeatures", "numTopFeatures=1")));
        assertArrayEquals(new double[] {7.0}, ((Vector) at(df, 7, "selected")).toArray());
    }

    /** Mode fills the blanks with the most frequent value; a constant fills them with itself and the frame flows on. */
    @Test
    void categoricalImputer() throws Exception {
        Dataset<Row> mode = run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeCategoricalImputer",
                "inputCols=[\"color\"]", "mode=true")));
        // Row 5's blank color takes the most frequent value.
        assertEquals("red", at(mode, 5, "color"));
        // No null is left in color after the mode fill.
        assertEquals(0, mode.filter("color is null").count());
        // The downstream summary node checks that the imputed frame still passes through the
        // chain.
        Dataset<Row> constant = run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeCategoricalImputer",
                "inputCols=[\"color\"]", "mode=false", "constant=none"), node("fire.nodes.ml.NodeSummaryStatistics")));
        assertEquals("none", at(constant, 5, "color"));
        // Non-blank values such as row 1's color stay unchanged.
        assertEquals("blue", at(constant, 1, "color"));
    }
}
