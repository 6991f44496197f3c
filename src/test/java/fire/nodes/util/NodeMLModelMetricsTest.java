/*
 * Runs a two-node workflow twice, an in-memory CSV dataset feeding NodeMLModelMetrics, with the
 * job's postbacks sent to a local StandInWebServer. The first run finds no stored baseline for
 * model m1 and reports statistics generated from its own rows. The test then posts those
 * statistics to the server's baseline endpoint, and the second run, on shifted data, reports drift
 * metrics against them. run() collects the JSON messages the workflow produced and keeps the drift
 * and table messages of id 2.
 */
package fire.nodes.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.TestWorkflows;
import fire.context.JobContext;
import fire.stubs.StandInWebServer;
import fire.util.http.HTTPutil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NodeMLModelMetrics in a workflow: with no baseline on the web server (the stand-in) it generates one from the data;
 * once that baseline is stored there, a shifted batch gets a drift report against it.
 */
class NodeMLModelMetricsTest {

    @TempDir
    Path tmp;

    /**
     * Builds 20 CSV rows of age,score,city: age is 20+i+ageShift, score is 1.5*i and city cycles
     * through cities, so with no shift the ages run from 20 to 39 with a mean of 29.5.
     */
    private static String[] people(int ageShift, String... cities) {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            data.append(i == 0 ? "" : "\n").append(20 + i + ageShift).append(',').append(1.5 * i).append(',').append(cities[i % cities.length]);
        }
        // The dataset node's class, followed by its settings as key=value strings.
        return new String[] {"fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=age:int,score:double,city:string",
            "dataStr=" + data};
    }

    /**
     * The metrics node's settings: numeric features age and score, categorical feature city, and
     * model id m1, the id the baseline is later stored under.
     */
    private static final String[] METRICS = {"fire.nodes.util.NodeMLModelMetrics", "model_uuid=m1", "features=[\"age\",\"score\"]",
        "categorical_features=[\"city\"]"};

    /** The data-drift output and the table titles the node posted. */
    private static List<JsonObject> run(StandInWebServer server, String[] input) throws Exception {
        List<String> out = new ArrayList<>();
        JobContext jc = TestWorkflows.jobContext(out);
        // Points postbacks at the local server, where the node also looks for a stored baseline.
        jc.postBackUrl = server.postbackUrl();
        jc.jobId = "7";
        TestWorkflows.workflow(TestWorkflows.chain(input, METRICS)).execute(jc);
        // Each collected string is parsed as a JSON object, and only data-drift and table messages
        // with id 2 are kept.
        return out.stream().map(s -> JsonParser.parseString(s).getAsJsonObject())
                .filter(o -> o.has("type") && (o.get("type").getAsString().equals("data-drift") || o.get("type").getAsString().equals("table"))
                        && o.get("id").getAsInt() == 2)
                .collect(Collectors.toList());
    }

    private static JsonObject drift(List<JsonObject> outputs) {
        // get() throws NoSuchElementException if the run posted no drift message.
        return outputs.stream().filter(o -> o.get("type").getAsString().equals("data-drift")).findFirst().get();
    }

    private static List<String> tables(List<JsonObject> outputs) {
        return outputs.stream().filter(o -> o.get("type").getAsString().equals("table")).map(o -> o.get("title").getAsString())
                .collect(Collectors.toList());
    }

    @Test
    void generatesABaselineThenReportsDriftAgainstIt() throws Exception {
        StandInWebServer server = new StandInWebServer(0, tmp);
        try {
            // Cities alternate Pune and Delhi, so each has 10 of the 20 rows, a share of 0.5.
            List<JsonObject> first = run(server, people(0, "Pune", "Delhi"));
            JsonObject baseline = drift(first);
            assertEquals("Generated Baseline Stats", baseline.get("name").getAsString());
            // data_stats arrives as a JSON string inside the message, so it is parsed a second
            // time.
            JsonObject stats = JsonParser.parseString(baseline.get("data_stats").getAsString()).getAsJsonObject();
            assertTrue(stats.get("isBaseline").getAsBoolean());
            assertEquals(20, stats.get("_dataset_count").getAsInt());
            assertEquals(29.5, stats.getAsJsonObject("age").get("mean").getAsDouble(), 1e-9);
            assertEquals(0.5, stats.getAsJsonObject("city").getAsJsonObject("category_counts").get("Pune").getAsDouble(), 1e-9);
            assertEquals(List.of("Generated Baseline Feature Statistics (Numeric)", "Generated Baseline Feature Statistics (Categorical)"),
                    tables(first));

            // Stores the generated stats as model m1's baseline by posting to an ML endpoint,
            // whose URL comes from replacing messageFromSparkJob in the postback URL.
            HTTPutil.sendPost(server.postbackUrl().replace("messageFromSparkJob", "api/v1/ml/m1/baseline/metrics"), stats);

            // Ages shift by 10, so the mean moves from 29.5 to 39.5 (diff 10, change 10/29.5);
            // cities cycle Pune three times and then Delhi, giving Pune 0.75 against 0.5, and both
            // PSIs exceed 0.1.
            List<JsonObject> second = run(server, people(10, "Pune", "Pune", "Pune", "Delhi"));
            JsonObject report = drift(second);
            assertEquals("Drift Report", report.get("name").getAsString());
            JsonObject metrics = JsonParser.parseString(report.get("drift_metrics").getAsString()).getAsJsonObject();
            assertFalse(metrics.get("isBaseline").getAsBoolean());
            JsonObject age = metrics.getAsJsonObject("age");
            assertEquals(10.0, age.get("mean_diff").getAsDouble(), 1e-9);
            assertEquals(10.0 / 29.5, age.get("mean_pct_change").getAsDouble(), 1e-9);
            assertTrue(age.get("psi").getAsDouble() > 0.1, age.toString());
            JsonObject score = metrics.getAsJsonObject("score");
            // Scores are unchanged, so the mean difference is 0 and the standard deviation ratio
            // is 1.
            assertEquals(0.0, score.get("mean_diff").getAsDouble(), 1e-9);
            assertEquals(1.0, score.get("std_ratio").getAsDouble(), 1e-9);
            assertTrue(metrics.getAsJsonObject("city").get("psi").getAsDouble() > 0.1, metrics.toString());
            assertTrue(tables(second).containsAll(List.of("Numeric Feature Drift Metrics", "Categorical Feature Drift Metrics",
                    "Baseline Feature Statistics (Numeric)", "Batch Feature Statistics (Numeric)")), tables(second).toString());
        } finally {
            // Closed in finally so that a failed assertion still stops the server.
            server.close();
        }
    }
}
