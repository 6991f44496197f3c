/*
 * Runs clustering, mixture, topic-model and clustering-evaluation nodes in workflows over the
 * labelled set and checks their results. Some tests read the fitted Spark model straight from a
 * node that MlData.runAndGet returns after execution. Others inspect the JSON outputs collected in
 * a list or the frame the run returns. The topic test chains three text nodes, each of which reads
 * a column the previous one adds.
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

import fire.TestWorkflows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.ml.clustering.BisectingKMeansModel;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** Clustering on the labelled set, whose x1 falls into two groups (1..6 and 7..12), and topic models on its text. */
class ClusteringNodesTest {

    @Test
    void bisectingKMeansFindsTheTwoGroups() throws Exception {
        List<String> out = new ArrayList<>();
        // runAndGet executes the chain and returns node 3, the clustering node; its fitted model
        // is cast to Spark's BisectingKMeansModel.
        BisectingKMeansModel model = (BisectingKMeansModel) MlData.runAndGet(TestWorkflows.chain(csv(), features("label"),
                node("fire.nodes.ml.NodeBisectingKMeans", "featuresCol=features", "k=2", "maxIter=10", "seed=1",
                        "minDivisibleClusterSize=1.0")), out, 3).getMLModel();
        // Takes the x1 coordinate of each center and sorts them, so the result does not depend on
        // which cluster id got which group.
        double[] centersX1 = Arrays.stream(model.clusterCenters()).mapToDouble(v -> v.apply(0)).sorted().toArray();
        // 3.5 is the mean of 1..6 and 9.5 the mean of 7..12, so each center sits in the middle of
        // one group.
        assertEquals(3.5, centersX1[0], 1e-9);
        assertEquals(9.5, centersX1[1], 1e-9);
        // table returns the last table with this title; its first row is the header naming the
        // feature columns.
        String[][] centers = MlData.table(out, "KMeans Model : Cluster Centers");
        assertEquals(Arrays.asList("x1", "x2"), Arrays.asList(centers[0]));
    }

    @Test
    void gaussianMixture() throws Exception {
        List<String> out = new ArrayList<>();
        TestWorkflows.run(TestWorkflows.chain(csv(), features("label"), node("fire.nodes.ml.NodeGaussianMixture",
                "featuresCol=features", "k=2", "maxIter=10", "seed=1", "tol=0.01", "aggregationDepth=2")), out);
        // K is reported as a string summary value, hence "2" rather than 2.
        assertEquals("2", summary(output(out, "model").getAsJsonObject("model_summary"), "K"));
        // One output per mixture component mentions both "Gaussian " and its weight, so k=2 yields
        // two.
        assertEquals(2, out.stream().filter(s -> s.contains("Gaussian ") && s.contains("weight")).count());
    }

    /** NGram splits the text, CountVectorizer counts the words and hands its vocabulary to LDA, which names its topics. */
    @Test
    void topicsOfCountedWords() throws Exception {
        List<String> out = new ArrayList<>();
        // NGram writes the tokens to words and the pairs to bigrams. CountVectorizer counts words
        // into tf, and LDA reads tf.
        Dataset<Row> df = TestWorkflows.run(TestWorkflows.chain(csv(),
                node("fire.nodes.ml.NodeNGramTransformer", "inputCol=text", "inputColStringArrCol=words", "outputCol=bigrams", "numberOfGrams=2"),
                node("fire.nodes.ml.NodeCountVectorizer", "inputCol=words", "outputCol=tf", "vocabularySize=20", "minDf=1", "maxDF=100", "minTF=1"),
                node("fire.nodes.ml.NodeLDA", "featuresCol=tf", "k=2", "maxIter=5", "seed=1", "optimizer=online",
                        "maxTermsPerTopic=3", "subsamplingRate=0.05", "optimizeDocConcentration=true", "topicDistributionCol=topics")), out);
        // Ordering by id makes first() deterministic and returns the row with id 1.
        Row first = df.orderBy("id").first();
        // Three tokens give two overlapping bigrams, in text order.
        assertEquals(Arrays.asList("red apple", "apple pie"), first.getList(first.fieldIndex("bigrams")));
        Vector tf = first.getAs("tf");
        // The vector length is the vocabulary actually found, 13 terms, which stays under the cap
        // of 20.
        assertEquals(13, tf.size());
        // The counts sum to the row's three tokens, each counted once.
        assertEquals(3.0, Arrays.stream(tf.toArray()).sum());
        // The topic distribution has one entry per topic, k=2.
        assertEquals(2, ((Vector) first.getAs("topics")).size());
        String[][] topics = MlData.table(out, "LDA Model with topics");
        assertEquals(8, topics.length);
        // The first cell of each row is a term; the failure message prints the whole table.
        assertTrue(Arrays.stream(topics).anyMatch(r -> r[0].equals("apple")), Arrays.deepToString(topics));
    }

    @Test
    void clusteringEvaluatorScoresSeparatedGroups() throws Exception {
        List<String> out = new ArrayList<>();
        // The true label is used as the cluster assignment, so the silhouette measures how far
        // apart the two label groups lie in feature space.
        TestWorkflows.run(TestWorkflows.chain(csv(), features("label"), node("fire.nodes.ml.NodeClusteringEvaluator",
                "featuresCol=features", "predictionCol=label")), out);
        // Above 0.7 because the groups at x1 1..6 and 7..12 are well apart relative to their
        // spread.
        assertTrue(cell(out, "Clustering Metrics", "Silhouette Score") > 0.7);
        assertEquals("silhouette", output(out, "modelevaluation").get("metrics_type").getAsString());
    }
}
