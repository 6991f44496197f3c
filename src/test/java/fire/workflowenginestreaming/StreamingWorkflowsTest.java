/*
 * Runs both streaming runners end to end against a local web server and a local Kafka broker,
 * started once for the class in a shared temporary folder. The server files each posted message
 * under its job id and stops a job when asked. Each test builds its workflow JSON with
 * TestWorkflows.chain, adding nodes and edges where needed. runUntil runs the runner on its own
 * thread, waits until the posted messages show the expected batches, then sends a stop request;
 * the test then checks the messages and the written output. Runner settings live in static fields,
 * so each test sets or resets them first.
 */
package fire.workflowenginestreaming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.TestWorkflows;
import fire.execute.WorkflowExecute;
import fire.execute.WorkflowExecuteFromJson;
import fire.execute.WorkflowExecuteUI;
import fire.nodes.streaming.KafkaRow;
import fire.nodes.streaming.KafkaStringConsumerNew;
import fire.stubs.StandInWebServer;
import fire.util.http.HTTPutil;
import fire.workflowengine.Workflow;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.StreamingContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.kafka.LocalKafkaBroker;

/**
 * The two streaming paths of the runners, each on a workflow made for the try and stopped by the stand-in web
 * server: a structured-streaming workflow (Kinesis stand-in source, a filter, a Hive sink and a Kafka sink on the
 * local broker) from WorkflowExecuteFromJson, and a DStream workflow (the test node NodeLinesDStream) from
 * WorkflowExecute.
 */
class StreamingWorkflowsTest {

    /**
     * A static TempDir is one folder for the whole class, holding the Kinesis files, the Kafka
     * data, the tables and the checkpoints.
     */
    @TempDir
    static Path dir;
    static StandInWebServer server;
    static String url;
    static LocalKafkaBroker broker;

    /**
     * Three of the five lines end in "late", so a filter on '%late' keeps BA200, DL400 and EK500.
     */
    static final String[] LINES = {"AA100 on time", "BA200 late", "CA300 on time", "DL400 late", "EK500 late"};

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server and the broker take any free port; url is where the runners post
        // their messages.
        server = new StandInWebServer(0, dir);
        url = server.postbackUrl();
        broker = LocalKafkaBroker.start(0, dir.resolve("kafka").toFile());
        // The folder name matches the streamName in kinesis(), whose endpointUrl points at the
        // kinesis folder; its one file holds all five lines.
        Path stream = dir.resolve("kinesis/flights");
        Files.createDirectories(stream);
        Files.write(stream.resolve("part-0001.txt"), List.of(LINES), StandardCharsets.UTF_8);
        // idle queries report progress every second rather than every 10 s, so a stop request is answered soon
        System.setProperty("spark.sql.streaming.noDataProgressEventInterval", "1s");
    }

    @AfterAll
    static void stop() {
        server.close();
        broker.close();
        // The property is cleared so it does not outlast this class.
        System.clearProperty("spark.sql.streaming.noDataProgressEventInterval");
    }

    @BeforeEach
    void resetStatics() {
        // WorkflowExecuteUI keeps vars and postbackurl in static fields, so values left by an
        // earlier test would otherwise carry over.
        WorkflowExecuteUI.vars = null;
        WorkflowExecuteUI.postbackurl = "localhost";
    }

    private static String[] kinesis() {
        return new String[] {"fire.nodes.structuredstreaming.NodeStructuredStreamingKinesis", "streamName=flights",
                "endpointUrl=" + dir.resolve("kinesis").toUri(), "startingPosition=earliest"};
    }

    private static String[] hiveSink(String table) {
        return new String[] {"fire.nodes.structuredstreaming.NodeStructuredStreamingHiveSink2", "databaseName=default", "tableName=" + table};
    }

    /**
     * Messages without a type field are dropped, and the rest are kept only when their type
     * matches exactly.
     */
    private static List<JsonObject> posted(String jobId, String type) {
        return server.messages(jobId).stream().map(m -> JsonParser.parseString(m).getAsJsonObject())
                .filter(o -> o.has("type") && type.equals(o.get("type").getAsString())).collect(Collectors.toList());
    }

    private static List<String> texts(String jobId) {
        return posted(jobId, "text").stream().map(o -> o.get("text").getAsString()).collect(Collectors.toList());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 250 ms for up to 180 s, then fails the test with "timed out".
        long end = System.currentTimeMillis() + 180_000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(250);
        }
    }

    /** Runs the runner in its own thread; the stand-in is asked to stop the job once done says so. */
    private static Throwable runUntil(String jobId, Callable<Boolean> done, Callable<Object> runner) throws Exception {
        // A one-element array lets the runner thread hand back what it threw, since the lambda
        // cannot assign a local variable.
        Throwable[] failure = new Throwable[1];
        Thread run = new Thread(() -> {
            try {
                runner.call();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        run.start();
        try {
            // Waiting ends early if the runner throws or returns on its own, so a broken run does
            // not take the full timeout.
            waitFor(() -> failure[0] != null || !run.isAlive() || done.call());
        } finally {
            // The stop request goes out in finally, even after a timeout, so the runner thread is
            // not left running; its URL is the postback URL with messageFromSparkJob replaced by
            // the job's stop path.
            HTTPutil.sendPost(url.replace("messageFromSparkJob", "api/v1/workflows/workflowExecutions/" + jobId + "/stop"), new JsonObject());
            run.join(120_000);
        }
        assertFalse(run.isAlive(), "the run did not end after the stop request");
        // Null means the runner returned without throwing.
        return failure[0];
    }

    private static JsonObject node(int id, String... classAndFields) {
        // The node is taken from a one-node chain, then given a fresh id and name so it does not
        // clash with nodes already in the workflow.
        JsonObject n = JsonParser.parseString(TestWorkflows.chain(classAndFields)).getAsJsonObject().getAsJsonArray("nodes").get(0).getAsJsonObject();
        n.addProperty("id", id);
        n.addProperty("name", "node" + id);
        return n;
    }

    private static JsonObject edge(int id, int source, int target) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        // Source and target are written as strings, as in the chain's own edges.
        e.addProperty("source", String.valueOf(source));
        e.addProperty("target", String.valueOf(target));
        return e;
    }

    @Test
    void structuredStreamingRunsUntilTheServerStopsIt() throws Exception {
        SparkSession spark = TestWorkflows.jobContext(new ArrayList<>()).session();
        // The table is recreated on each run as parquet with one string column, data, at a
        // location inside the temporary folder.
        spark.sql("DROP TABLE IF EXISTS default.late_flights");
        spark.sql("CREATE TABLE default.late_flights (data STRING) USING parquet LOCATION '" + dir.resolve("late_flights") + "'");
        // Kinesis -> filter -> Hive sink, and filter -> SQL (data as value) -> Kafka sink
        JsonObject wf = JsonParser.parseString(TestWorkflows.chain(kinesis(),
                new String[] {"fire.nodes.etl.NodeRowFilter", "conditionExpr=data LIKE '%late'"}, hiveSink("late_flights"))).getAsJsonObject();
        // The new edges branch from node 2, the filter, to the SQL node 4 and then to the Kafka
        // sink 5, so the filtered rows reach both the Hive sink and Kafka.
        wf.getAsJsonArray("nodes").add(node(4, "fire.nodes.etl.NodeSQL", "tempTable=flights", "sql=SELECT data AS value FROM flights"));
        // The checkpoint location is passed as a Kafka parameter, with keys and values given as
        // parallel JSON arrays.
        wf.getAsJsonArray("nodes").add(node(5, "fire.nodes.structuredstreaming.NodeStructuredStreamingKafkaSave",
                "kafkaBootstrapServers=" + broker.bootstrapServers(), "kafkaTopic=late-flights", "triggerInterval=1",
                "kafkaParamsKeys=[\"checkpointLocation\"]", "kafkaParamsValues=[\"" + dir.resolve("kafka-checkpoint") + "\"]"));
        wf.getAsJsonArray("edges").add(edge(3, 2, 4));
        wf.getAsJsonArray("edges").add(edge(4, 4, 5));

        // both queries report their first batch, of all five records, once it is written
        Throwable failure = runUntil("structured", () -> texts("structured").stream().filter(t -> t.endsWith(": batch 0, 5 input rows")).count() == 2,
                () -> {
                    // the runner unescapes -w once
                    WorkflowExecuteFromJson.main(new String[] {"-c", "false", "-u", url, "-j", "structured", "-w",
                            StringEscapeUtils.escapeJava(wf.toString())});
                    return null;
                });
        // The runner returned without an error after the stop request.
        assertNull(failure);

        // Both queries were stopped, so none is left on the session.
        assertEquals(0, spark.streams().active().length);
        List<String> texts = texts("structured");
        // Each of the two queries posts its own "ended" text.
        assertEquals(2, texts.stream().filter(t -> t.startsWith("Streaming query ") && t.endsWith(" ended")).count(), texts.toString());
        assertEquals(1, posted("structured", "success").size());
        assertTrue(posted("structured", "failure").isEmpty());

        List<String> late = List.of("BA200 late", "DL400 late", "EK500 late");
        // The refresh makes the session read the files the query wrote.
        spark.catalog().refreshTable("late_flights"); // written through the query's own session
        // Only the three late lines pass the filter; they are sorted because row order across
        // files is not fixed.
        assertEquals(late, spark.table("late_flights").collectAsList().stream().map(r -> r.getString(0)).sorted().collect(Collectors.toList()));
        // The consumer reads the topic late-flights with the group "test".
        List<KafkaRow> records = new KafkaStringConsumerNew(broker.bootstrapServers(), "late-flights", "test").consume();
        assertEquals(late, records.stream().map(KafkaRow::getLine).sorted().collect(Collectors.toList()));
    }

    @Test
    void dStreamWorkflowRunsItsBatchesUntilTheServerStopsIt() throws Exception {
        // a DStream workflow gets a StreamingContext of its own, with its own SparkContext
        SparkSession.getDefaultSession().foreach(s -> {
            // Returning null completes the Scala function that foreach takes.
            s.stop();
            return null;
        });
        // With two lines per batch the batches are AA100 and BA200, CA300 and DL400, then EK500
        // alone.
        Workflow wf = TestWorkflows.workflow(TestWorkflows.chain(
                new String[] {"fire.nodes.streaming.NodeLinesDStream", "lines=" + new com.google.gson.Gson().toJson(LINES), "linesPerBatch=2"},
                new String[] {"fire.nodes.etl.NodeRowFilter", "conditionExpr=line LIKE '%late'"},
                new String[] {"fire.nodes.util.NodePrintFirstNRows", "n=10"}));
        wf.batchDurationInSeconds = 1;
        // WorkflowExecute reads cluster, postbackurl and jobid from static fields, so they are set
        // before execute; jobid is the key the server files messages under.
        WorkflowExecute.cluster = "false";
        WorkflowExecute.postbackurl = url;
        WorkflowExecute.jobid = "dstream";

        // The run is stopped once four table messages have arrived; only the first three are
        // checked.
        Throwable failure = runUntil("dstream", () -> posted("dstream", "table").size() >= 4, () -> {
            WorkflowExecute.execute(wf.tojson());
            return null;
        });
        assertNull(failure);
        // After the stop no StreamingContext is left active.
        assertTrue(StreamingContext.getActive().isEmpty());

        // one table per batch of two lines: the late ones of each
        List<List<String>> tables = new ArrayList<>();
        for (JsonObject t : posted("dstream", "table").subList(0, 3)) {
            JsonArray cells = t.getAsJsonArray("cellValues");
            List<String> rows = new ArrayList<>();
            // Entries from index 2 on are taken as rows, and the first cell of each row is kept.
            for (int i = 2; i < cells.size(); i++) {
                rows.add(cells.get(i).getAsJsonArray().get(0).getAsString());
            }
            tables.add(rows);
        }
        // Worked through: batch one keeps BA200, batch two keeps DL400, and batch three keeps
        // EK500, one late line each.
        assertEquals(List.of(List.of("BA200 late"), List.of("DL400 late"), List.of("EK500 late")), tables);
    }

    @Test
    void mixedWorkflowIsRefusedAndAFailedQueryFailsTheRun() throws Exception {
        // A DStream node and a structured-streaming source in one workflow.
        String mixed = TestWorkflows.chain(new String[] {"fire.nodes.streaming.NodeLinesDStream", "linesPerBatch=1"}, kinesis(),
                hiveSink("late_flights"));
        Exception refused = assertThrows(Exception.class,
                () -> WorkflowExecuteFromJson.main(new String[] {"-c", "false", "-u", url, "-j", "mixed", "-w", mixed}));
        assertEquals("Workflow cannot contain both streaming and structured streaming nodes", refused.getMessage());
        // The workflow is refused before any node runs: one failure message is posted and no node
        // status.
        assertEquals(1, posted("mixed", "failure").size());
        assertTrue(posted("mixed", "nodestatus").isEmpty());

        // the sink's table does not exist: the query fails at its first batch, and so does the run
        String broken = TestWorkflows.chain(kinesis(), hiveSink("no_such_table"));
        // no_such_table was never created, so the sink's query fails at its first batch.
        Exception failed = assertThrows(Exception.class,
                () -> WorkflowExecuteFromJson.main(new String[] {"-c", "false", "-u", url, "-j", "broken", "-w", broken}));
        assertTrue(failed.getMessage().startsWith("Failed to execute the workflow"), failed.getMessage());
        // The failed query's text names the missing table.
        assertTrue(texts("broken").stream().anyMatch(t -> t.startsWith("Streaming query ") && t.contains(" failed: ") && t.contains("no_such_table")),
                texts("broken").toString());
        // The failed query is not left active on the session.
        assertEquals(0, SparkSession.active().streams().active().length);
    }
}
