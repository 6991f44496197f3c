/*
 * Runs each entry point of fire.execute against a StandInWebServer started once for the class on a
 * free port, with a temporary data directory. job writes a workflow to workflows/<jobId>.json, and
 * the runners fetch it for that job id. The runners post JSON messages to the server's postback
 * URL, and ofType and printedRows read them back by job id and type. The runners keep their
 * settings in static fields of WorkflowExecuteUI and WorkflowExecute, so resetStatics restores
 * those fields before every test. Each test uses its own job id, which keeps its messages apart on
 * the shared server.
 */
package fire.execute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.TestWorkflows;
import fire.context.JobContext;
import fire.context.JobContextImpl;
import fire.output.IncrementalInfo;
import fire.stubs.StandInSubmitServer;
import fire.stubs.StandInWebServer;
import fire.util.http.HTTPutil;
import fire.workflowengine.YARNRestWorkflowContext;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runners of fire.execute against the stand-in web server of stubs/, started here: each fetches the
 * example workflow (stubs/data/workflows/people.json) for its job id and posts its results, which the
 * tests read back from the stand-in.
 */
class WorkflowRunnersTest {

    /**
     * Static, so one directory is shared by all tests of the class.
     */
    @TempDir
    static Path data;
    static StandInWebServer server;
    static String url;
    static String people;
    static String missingInput;

    @BeforeAll
    static void startServer() throws Exception {
        // Fixture workflows are read once, relative to the JVM's working directory.
        people = read("stubs/data/workflows/people.json");
        missingInput = read("stubs/data/workflows/missing-input.json");
        Files.createDirectories(data.resolve("workflows"));
        // Port 0 lets the server take any free port; the workflows subdirectory must exist before
        // job writes into it.
        server = new StandInWebServer(0, data);
        // Other endpoints of the server are derived from this URL by replacing its
        // "messageFromSparkJob" segment, as the cdc and stop calls below do.
        url = server.postbackUrl();
        // what spark-submit sets for the runners that always ask for a cluster session
        System.setProperty("spark.master", "local[2]");
    }

    @AfterAll
    static void stopServer() {
        server.close();
        // Cleared so that later test classes do not inherit local[2].
        System.clearProperty("spark.master");
    }

    @BeforeEach
    void resetStatics() {
        // Several tests change these statics (cluster, vars, postbackurl, jobid), and the values
        // outlive a test, so every field is reset to the same defaults here.
        WorkflowExecuteUI.cluster = "true";
        WorkflowExecuteUI.debug = "false";
        WorkflowExecuteUI.postbackurl = "localhost";
        WorkflowExecuteUI.jobid = "1";
        WorkflowExecuteUI.vars = null;
        WorkflowExecuteUI.accesskey = null;
        WorkflowExecuteUI.secretkey = null;
        WorkflowExecuteUI.endpoint = null;
        WorkflowExecute.cluster = "true";
        WorkflowExecute.debug = "false";
        WorkflowExecute.postbackurl = "localhost";
        WorkflowExecute.jobid = "1";
        WorkflowExecute.vars = null;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Gives the stand-in the workflow for the job id. */
    private static String job(String jobId, String workflow) throws Exception {
        // Writing again under the same id overwrites the earlier workflow.
        Files.write(data.resolve("workflows/" + jobId + ".json"), workflow.getBytes(StandardCharsets.UTF_8));
        return jobId;
    }

    private static List<JsonObject> ofType(String jobId, String type) {
        return server.messages(jobId).stream().map(m -> JsonParser.parseString(m).getAsJsonObject())
                .filter(o -> o.has("type") && type.equals(o.get("type").getAsString())).collect(Collectors.toList());
    }

    /** Data rows of the table the last node (id 4) posted, as "name,age". */
    private static List<String> printedRows(String jobId) {
        // Unlike the JSON test, this keeps the first table that node 4 posted.
        JsonObject table = ofType(jobId, "table").stream().filter(o -> o.get("id").getAsInt() == 4).findFirst().get();
        List<String> rows = new ArrayList<>();
        for (JsonElement row : table.getAsJsonArray("cellValues")) {
            List<String> cells = new ArrayList<>();
            row.getAsJsonArray().forEach(c -> cells.add(c.getAsString()));
            rows.add(String.join(",", cells));
        }
        // Rows 0 and 1 are dropped, so only data rows remain; row 0 is the "name,age" header.
        return rows.subList(2, rows.size());
    }

    /** In debug mode NodeRowFilter posts its condition. */
    private static boolean debugPosted(String jobId) {
        // Debug output is recognised by a text message that begins with "conditionExpr".
        return ofType(jobId, "text").stream().anyMatch(t -> t.get("text").getAsString().startsWith("conditionExpr"));
    }

    private static void assertPosted(String jobId, List<String> rows) {
        assertEquals(rows, printedRows(jobId));
        // A finished run must post exactly one success and no failure.
        assertEquals(1, ofType(jobId, "success").size());
        assertTrue(ofType(jobId, "failure").isEmpty());
    }

    private static List<String> rows(Dataset<Row> df) {
        // Joins the first two columns, giving "name,age" strings comparable with printedRows.
        return df.collectAsList().stream().map(r -> r.get(0) + "," + r.get(1)).collect(Collectors.toList());
    }

    @Test
    void fromFile() throws Exception {
        String id = job("fromFile", people);
        // -d true turns on debug, and -v minAge=45 leaves only Eve,52; the -l listener string is
        // passed through as one argument.
        WorkflowExecuteFromFile.main(new String[] {"-c", "false", "-d", "true", "-s", "SQLContext", "-u", url, "-j", id,
                "-l", "listener,console,http://localhost:5000,ns,none,false,false", "-v", "minAge=45"});
        assertPosted(id, List.of("Eve,52"));
    }

    /** A missing input file: the failure is posted and the JVM ends with exit code 1. */
    @Test
    void fromFileFailureExitsWithOne() throws Exception {
        String id = job("fromFileFailure", missingInput);
        // The runner is started in a separate JVM, using this JVM's java binary and class path,
        // because the test expects that process itself to end with exit code 1.
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        // Copies this JVM's --add-opens flags so that Spark in the child process gets the same
        // module access.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("--add-opens")).forEach(cmd::add);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), WorkflowExecuteFromFile.class.getName(),
                "-c", "false", "-u", url, "-j", id));
        // The child's stdout and stderr are merged into target/fromFileFailure.log for inspection.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/fromFileFailure.log")).start();
        // waitFor returns false if the process has not ended within 180 seconds, so a hang fails
        // the test instead of blocking it.
        assertTrue(p.waitFor(180, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertEquals(1, ofType(id, "failure").size());
        // The posted error text must name the input file that the missing-input workflow tries to
        // read.
        assertTrue(ofType(id, "text").stream().anyMatch(t -> t.get("text").getAsString().contains("no-such-file.csv")));
        assertTrue(ofType(id, "success").isEmpty());
    }

    @Test
    void fromApi() throws Exception {
        String id = job("fromApi", people);
        // minAge=40 keeps Carol,41 and Eve,52; this runner also posts metrics.
        WorkflowExecuteFromAPI.main(new String[] {"-u", url, "-j", id, "-v", "minAge=40"});
        assertPosted(id, List.of("Carol,41", "Eve,52"));
        assertFalse(ofType(id, "metrics").isEmpty());
    }

    @Test
    void fromJson() throws Exception {
        // The workflow is passed inline with -w, so no file is written for this job id.
        WorkflowExecuteFromJson.main(new String[] {"-c", "false", "-u", url, "-j", "fromJson", "-w", read("examples/workflow.json")});
        assertPosted("fromJson", List.of("Alice,34", "Carol,41", "Eve,52"));
    }

    @Test
    void livyWithS3aKeys() throws Exception {
        String id = job("livy", people);
        // The access and secret keys are passed to the runner Base64-encoded.
        Base64.Encoder b64 = Base64.getEncoder();
        WorkflowExecuteLivy.main(new String[] {"--postback-url", url, "--job-id", id, "-d", "true", "-v", "minAge=45",
                "--access-key", b64.encodeToString("access".getBytes()), "--secret-key", b64.encodeToString("secret".getBytes()),
                "--endpoint", "http://localhost:9000"});
        assertPosted(id, List.of("Eve,52"));
        assertFalse(ofType(id, "metrics").isEmpty());
        assertTrue(debugPosted(id));
    }

    /** Databricks runs leave the session running and send no metrics. */
    @Test
    void databricks() throws Exception {
        String id = job("databricks", people);
        // No -v is given, so the workflow's own minAge applies and all three rows appear.
        WorkflowExecuteDatabricks.main(new String[] {"-u", url, "-j", id, "-d", "true"});
        assertPosted(id, List.of("Alice,34", "Carol,41", "Eve,52"));
        assertTrue(ofType(id, "metrics").isEmpty());
        assertTrue(debugPosted(id));

        // execute(...): a failed run marks the incremental info of the node named AutoIncrement as Failed
        IncrementalInfo info = new IncrementalInfo();
        info.table = "people";
        info.status = "Completed";
        HTTPutil.sendPost(url.replace("messageFromSparkJob", "api/v1/cdc"), "cdc", info.toJSON(), 1);
        // The missing-input workflow, with its reader node renamed to AutoIncrement, must fail,
        // and execute must throw with a message naming the job id.
        Exception e = assertThrows(Exception.class, () -> WorkflowExecuteDatabricks.execute(url, "cdc",
                missingInput.replace("\"Read people\"", "\"AutoIncrement\""), "false", "tester", "--var minAge=30"));
        assertTrue(e.getMessage().startsWith("Execution Failed for jobId:cdc"));
        // Reads the stored entry back from the server: the status becomes Failed and the table
        // name is kept.
        IncrementalInfo marked = IncrementalInfo.fromGSON(server.cdc("cdc", "1"));
        assertEquals("Failed", marked.status);
        assertEquals("people", marked.table);
    }

    /** The stand-in answers "stop" for a job asked to stop: the node that posted it runs, the next ones do not. */
    @Test
    void stopFromTheServerEndsTheRun() throws Exception {
        // Marks job "stopped" as asked to stop before the run, so the server answers "stop" to its
        // first postback.
        HTTPutil.sendPost(url.replace("messageFromSparkJob", "api/v1/workflows/workflowExecutions/stopped/stop"), new JsonObject());
        WorkflowExecuteFromJson.main(new String[] {"-c", "false", "-u", url, "-j", "stopped", "-w", read("examples/workflow.json")});
        List<Integer> started = ofType("stopped", "nodestatus").stream().filter(o -> o.get("state").getAsString().equals("started"))
                .map(o -> o.get("id").getAsInt()).collect(Collectors.toList());
        // Only node 1 starts, and no node gets far enough to post a table.
        assertEquals(List.of(1), started);
        assertTrue(ofType("stopped", "table").isEmpty());
    }

    /** WorkflowExecuteUI's and WorkflowExecuteInIncorta's entries on a session of the caller's. */
    @Test
    void programmaticEntries() throws Exception {
        WorkflowExecuteUI.cluster = "false";
        // A two-node chain: an in-memory JSON dataset followed by a row filter keeping rows with
        // age > 30.
        String inMemory = TestWorkflows.chain(new String[] {"fire.nodes.dataset.NodeDatasetInMemory", "dataType=json"},
                new String[] {"fire.nodes.etl.NodeRowFilter", "conditionExpr=age > 30"});
        // The last argument supplies the dataset's rows: Ann (34) passes the filter and Bob (20)
        // is dropped; the result is the last node's rows as a JSON string.
        String json = WorkflowExecuteUI.executeWithReturnData(inMemory, new YARNRestWorkflowContext(url, "returnData", ""), false, false, null,
                "[{\"name\":\"Ann\",\"age\":34},{\"name\":\"Bob\",\"age\":20}]");
        assertEquals("[{\"age\":34,\"name\":\"Ann\"}]", json);
        assertEquals(1, ofType("returnData", "success").size());

        SparkSession spark = TestWorkflows.session();
        // Returns the last node's dataframe, which the rows helper turns into the three expected
        // people.
        Dataset<Row> last = WorkflowExecuteUI.executeWithReturnDataframe(people, new YARNRestWorkflowContext(url, "returnDataframe", ""),
                false, false, null, spark, null);
        assertEquals(List.of("Alice,34", "Carol,41", "Eve,52"), rows(last));
        // The extra map supplies a dataframe under "db.people"; the returned map stays empty for
        // this workflow.
        HashMap<String, Dataset<Row>> out = WorkflowExecuteUI.executeWithReturnDataframe(people, new YARNRestWorkflowContext(url, "passDataframes", ""),
                false, false, null, spark, null, new HashMap<>(Map.of("db.people", last)));
        assertTrue(out.isEmpty()); // only SaveIncortaMV fills it
        assertEquals(1, ofType("passDataframes", "success").size());

        // Without variables all three rows pass; "--var minAge=45" leaves Eve,52; an empty
        // variable string gives three rows again.
        assertEquals(3, WorkflowExecuteInIncorta.executeWF(people, spark).count());
        assertEquals(List.of("Eve,52"), rows(WorkflowExecuteInIncorta.executeWF(people, spark, "--var minAge=45")));
        assertEquals(3, WorkflowExecuteInIncorta.executeWF(people, spark, "").count()); // no vars: the workflow's own minAge again
        // without a Box account the JWT config cannot give a token: the call fails before anything runs
        String jwtConfig = "{\"boxAppSettings\":{\"clientID\":\"id\",\"clientSecret\":\"secret\",\"appAuth\":"
                + "{\"publicKeyID\":\"key\",\"privateKey\":\"none\",\"passphrase\":\"none\"}},\"enterpriseID\":\"1\"}";
        assertThrows(Exception.class, () -> WorkflowExecuteInIncorta.executeWF(people, spark, "", jwtConfig));

        // Cleared so that no variable left by the calls above applies to the next run; the
        // workflow's own minAge then gives all three rows.
        WorkflowExecuteUI.vars = null;
        JobContext jc = new JobContextImpl(spark, new YARNRestWorkflowContext(url, "glue", ""));
        // The cast holds because jc was built on a YARNRestWorkflowContext just above.
        WorkflowExecuteUI.executeWorkflowInGlue(people, (YARNRestWorkflowContext) jc.workflowctx(), jc, spark);
        assertPosted("glue", List.of("Alice,34", "Carol,41", "Eve,52"));
        // This entry leaves the SparkContext stopped, which is why it comes last in this test.
        assertTrue(spark.sparkContext().isStopped());
    }

    /** The engine JSON format (Serializer), run by WorkflowExecute.execute. */
    @Test
    void engineJson() throws Exception {
        // WorkflowExecute.execute takes no arguments for these settings; it reads the static
        // fields set here.
        WorkflowExecute.cluster = "false";
        WorkflowExecute.postbackurl = url;
        WorkflowExecute.jobid = "engine";
        // TestWorkflows.workflow(people).tojson() turns the example into the engine's JSON format
        // before it is run.
        WorkflowExecute.execute(TestWorkflows.workflow(people).tojson());
        assertPosted("engine", List.of("Alice,34", "Carol,41", "Eve,52"));
    }

    @Test
    void yarnRestContextMain() {
        YARNRestWorkflowContext.main(new String[] {url});
        // With the URL as its only argument, main posts "testMessage" under job id "1".
        assertEquals(List.of("testMessage"), server.messages("1"));
    }

    @Test
    void postSparkSubmitToTheSubmitServer() throws Exception {
        StandInSubmitServer submit = new StandInSubmitServer(0);
        try {
            // Arguments are host, port, master "local", postback url, job id 7 and the workflow
            // path; the submit server records the command line it receives.
            PostSparkSubmitToFireServerWorkflowFile.main(new String[] {"localhost", String.valueOf(submit.port()), "local", url, "7",
                    "stubs/data/workflows/people.json"});
            String line = submit.received().get(0);
            assertTrue(line.startsWith("spark-submit --class fire.execute.WorkflowExecuteFromFile "));
            // The command asks for yarn in client mode even though "local" was passed; "local"
            // appears only among the trailing arguments.
            assertTrue(line.contains(" --master yarn --deploy-mode client "));
            assertTrue(line.endsWith(" local " + url + " 7 stubs/data/workflows/people.json"));
        } finally {
            // Closing in finally frees the port even when an assertion fails.
            submit.close();
        }
    }
}
