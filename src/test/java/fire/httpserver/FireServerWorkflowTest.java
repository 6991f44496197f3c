/*
 * Checks the workflow, schema, preview, scoring and cluster-config functions of the HTTP server,
 * with Fire started in-process and sharing the test's Spark session. start() writes a five-row
 * people CSV into a temporary folder, copies it as JSON, Parquet, Avro, Delta, Excel and a catalog
 * table, and only then starts Fire. Workflows are built by chain() from node arrays (a node class
 * followed by "key=value" fields), and each gets its own uuid. Answers come back through ok(),
 * which requires a 200. Workflow results are a JSON array of JSON strings that runSynchronous()
 * parses, and tableRows() reduces them to comma-joined data rows of one node.
 */
package fire.httpserver;

import static fire.TestWorkflows.chain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import fire.spark.CreateSparkContext;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The workflow, schema and preview functions of MyHandler, posted over HTTP to Fire started in-process. */
class FireServerWorkflowTest {

    /**
     * Configuration that keeps every run local rather than on a cluster.
     */
    static final String LOCAL = "{\"app_runOnCluster\":false}";
    static final String USER = System.getProperty("user.name");
    static final String HIVE_TABLE = "fire_server_people";
    /**
     * Fields that csvNode() appends after the path; three columns, with empty formats.
     */
    static final String[] CSV_SCHEMA = {"separator=,", "header=true", "outputColNames=[\"name\",\"age\",\"city\"]",
            "outputColTypes=[\"STRING\",\"INTEGER\",\"STRING\"]", "outputColFormats=[\"\",\"\",\"\"]"};

    /**
     * Shared by all tests; each test derives its own file names from it with path().
     */
    @TempDir
    static Path dir;
    static String csv;
    static SparkSession spark;

    @BeforeAll
    static void start() throws Exception {
        // Five data rows with ages 34, 25, 41, 19 and 52. The filters below rely on these values.
        csv = Files.writeString(dir.resolve("people.csv"),
                "name,age,city\nAlice,34,Paris\nBob,25,Berlin\nCarol,41,Madrid\nDave,19,Rome\nEve,52,Lisbon\n").toString();
        spark = CreateSparkContext.createSession(new String[] {"local"});
        // the server shares this session; Delta's default of 50 partitions for a table's state takes half a minute here
        spark.conf().set("spark.databricks.delta.snapshotPartitions", "1");
        // inferSchema makes age an integer column in every copy written below.
        Dataset<Row> people = spark.read().option("header", "true").option("inferSchema", "true").csv(csv);
        people.write().json(path("json"));
        people.write().parquet(path("parquet"));
        people.write().format("avro").save(path("avro"));
        people.write().format("delta").save(path("delta"));
        // Writes the sheet named people from cell A1, which the Excel reader node later opens with
        // sheetName=people.
        people.write().format("com.crealytics.spark.excel").option("header", "true")
                .option("dataAddress", "'people'!A1").save(path("people.xlsx"));
        // Overwrite mode keeps a table left from an earlier run from failing the setup.
        people.write().mode("overwrite").saveAsTable(HIVE_TABLE);
        FireServer.start();
    }

    @AfterAll
    static void stop() {
        FireServer.stop();
        spark.sql("DROP TABLE IF EXISTS " + HIVE_TABLE);
    }

    static String path(String name) {
        return dir.resolve(name).toString();
    }

    static String[] node(String nodeClass, String... fields) {
        // Prepends the class to the fields; for example, node("X", "a=1") gives {"X", "a=1"}.
        String[] n = new String[fields.length + 1];
        n[0] = nodeClass;
        System.arraycopy(fields, 0, n, 1, fields.length);
        return n;
    }

    static String[] csvNode(String file) {
        // The path comes first, followed by the five schema fields, so the node array has seven
        // entries.
        String[] fields = new String[CSV_SCHEMA.length + 1];
        fields[0] = "path=" + file;
        System.arraycopy(CSV_SCHEMA, 0, fields, 1, CSV_SCHEMA.length);
        return node("fire.nodes.dataset.NodeDatasetCSV", fields);
    }

    /** UI JSON of the chain, with its own workflow uuid (cached frames are kept per user, workflow and node). */
    static String workflow(String uuid, String[]... nodes) {
        JsonObject wf = JsonParser.parseString(chain(nodes)).getAsJsonObject();
        wf.addProperty("uuid", uuid);
        return wf.toString();
    }

    /** The people workflow: CSV reader, age > 30, name and age. */
    static String people(String uuid, String file) {
        // age > 30 keeps Alice (34), Carol (41) and Eve (52), and the column filter then keeps
        // only name and age.
        return workflow(uuid, csvNode(file), node("fire.nodes.etl.NodeRowFilter", "conditionExpr=age > 30"),
                node("fire.nodes.etl.NodeColumnFilter", "outputCols=[\"name\",\"age\"]"));
    }

    /**
     * kv alternates form keys and values, and the body of a non-200 answer becomes the failure
     * message.
     */
    static String ok(String... kv) throws Exception {
        HttpResponse<String> r = FireServer.post(kv);
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** "name:TYPE,..." of a FireSchema. */
    static String schema(JsonObject fireSchema) {
        List<String> cols = new ArrayList<>();
        JsonArray names = fireSchema.getAsJsonArray("colNames");
        // Walks colNames by index and reads the type at the same position in colTypes, so both
        // arrays must have the same length.
        for (int i = 0; i < names.size(); i++) {
            cols.add(names.get(i).getAsString() + ":" + fireSchema.getAsJsonArray("colTypes").get(i).getAsString());
        }
        return String.join(",", cols);
    }

    /** The rows of the last table output of a node, without the header and type rows. */
    static List<String> tableRows(List<JsonObject> outputs, int nodeId) {
        // Stays null when the node has no table output. Each later match replaces the list, so the
        // last table wins.
        List<String> rows = null;
        for (JsonObject o : outputs) {
            if ("table".equals(o.get("type").getAsString()) && o.get("id").getAsInt() == nodeId) {
                rows = new ArrayList<>();
                JsonArray cells = o.getAsJsonArray("cellValues");
                // Starts at 2 to skip the header row and the type row at the top of cellValues.
                for (int i = 2; i < cells.size(); i++) {
                    List<String> row = new ArrayList<>();
                    cells.get(i).getAsJsonArray().forEach(c -> row.add(c.getAsString()));
                    rows.add(String.join(",", row));
                }
            }
        }
        return rows;
    }

    static List<JsonObject> runSynchronous(String configurationService, String wf, int nodeId) throws Exception {
        List<JsonObject> outputs = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(ok("f", "executeWorkflowLocallySynchronous", "userName", USER,
                "configurationService", configurationService, "workflowJson", wf, "nodeId", String.valueOf(nodeId)))
                .getAsJsonArray()) {
            // Each array element is a JSON string, which is parsed into its own object.
            outputs.add(json(e.getAsString()));
        }
        return outputs;
    }

    @Test
    void inputSchemaAndParametersOfNode() throws Exception {
        String wf = people("params", csv);
        JsonArray in = JsonParser.parseString(ok("f", "getInputSchemaOfNode", "configurationService", LOCAL,
                "workflowJson", wf, "nodeId", "3")).getAsJsonArray();
        assertEquals(1, in.size());
        assertEquals("name:STRING,age:INTEGER,city:STRING", schema(in.get(0).getAsJsonObject()));
        // Node 1 reads a file and has no input, so the answer is an empty array.
        assertEquals("[]", JsonParser.parseString(ok("f", "getInputSchemaOfNode", "configurationService", LOCAL,
                "workflowJson", wf, "nodeId", "1")).toString());
        assertEquals("{\"parameters\":[]}", ok("f", "getParametersOfNode", "configurationService", LOCAL,
                "workflowJson", wf, "nodeId", "3"));
    }

    @Test
    void executeWorkflowLocallySynchronousWithRowLimit() throws Exception {
        List<JsonObject> outputs = runSynchronous(LOCAL, people("sync", csv), 3);
        // A synchronous run returns outputs for earlier nodes too: node 3 gives the three filtered
        // rows, and node 1 gives all five rows.
        assertEquals(List.of("Alice,34", "Carol,41", "Eve,52"), tableRows(outputs, 3));
        assertEquals(List.of("Alice,34,Paris", "Bob,25,Berlin", "Carol,41,Madrid", "Dave,19,Rome", "Eve,52,Lisbon"),
                tableRows(outputs, 1));

        // app_local_execution_row_limit 2 cuts node 2's output to the first two rows in file
        // order: Paris and Berlin.
        List<JsonObject> capped = runSynchronous("{\"app_runOnCluster\":false,\"app_local_execution_row_limit\":2}",
                workflow("sync-capped", csvNode(csv), node("fire.nodes.etl.NodeColumnFilter", "outputCols=[\"city\"]")), 2);
        assertEquals(List.of("Paris", "Berlin"), tableRows(capped, 2));
    }

    @Test
    void invalidateCacheDropsCachedFrames() throws Exception {
        // Works on a copy so the shared people.csv stays unchanged for the other tests.
        String file = Files.copy(Path.of(csv), dir.resolve("changing.csv")).toString();
        String wf = workflow("cache", csvNode(file), node("fire.nodes.etl.NodeColumnFilter", "outputCols=[\"name\"]"));
        assertEquals(5, tableRows(runSynchronous(LOCAL, wf, 2), 2).size());
        // Replaces the file with a single row, Zed.
        Files.writeString(Path.of(file), "name,age,city\nZed,1,Oslo\n");
        assertEquals(5, tableRows(runSynchronous(LOCAL, wf, 2), 2).size(), "the frame of node 1 comes from the cache");
        // The same workflow JSON, and so the same uuid "cache", names the frames to drop. After
        // that, the next run reads the file again and sees only Zed.
        assertEquals("success", ok("f", "invalidateCache", "userName", USER, "configurationService", LOCAL,
                "workflowJson", wf));
        assertEquals(List.of("Zed"), tableRows(runSynchronous(LOCAL, wf, 2), 2));
    }

    @Test
    void executeWorkflowLocallyPostsResults() throws Exception {
        // Synchronized because the handler runs on the HTTP server's threads while the test reads
        // the list afterwards.
        List<String> posted = Collections.synchronizedList(new ArrayList<>());
        // Port 0 picks a free port, which is read back from getAddress() for app_postMessageURL.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/messageFromSparkJob", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The posted body is form-encoded, so it is split on & and =, and the value is
            // URL-decoded before it is stored as key=value.
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                posted.add(kv[0] + "=" + URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            byte[] ok = "success".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        web.start();
        try {
            String cs = "{\"app_runOnCluster\":false,\"app_postMessageURL\":\"http://127.0.0.1:"
                    + web.getAddress().getPort() + "/messageFromSparkJob\"}";
            // ${minAge} is replaced from "--var minAge=40", so the row filter keeps Carol (41) and
            // Eve (52), and node 3 prints them.
            String wf = workflow("local", csvNode(csv), node("fire.nodes.etl.NodeRowFilter", "conditionExpr=age > ${minAge}"),
                    node("fire.nodes.util.NodePrintFirstNRows", "n=10"));
            // The HTTP answer itself is empty; the results arrive as posts to
            // /messageFromSparkJob.
            assertEquals("", ok("f", "executeWorkflowLocally", "userName", USER, "configurationService", cs,
                    "workflowJson", wf, "parameters", "--var minAge=40", "jobid", "77"));
        } finally {
            // Stopped in finally so the listener is released even when the call fails.
            web.stop(0);
        }
        // The jobid form field comes back in the posts as jobId.
        assertTrue(posted.contains("jobId=77"));
        List<JsonObject> messages = new ArrayList<>();
        for (String p : posted) {
            if (p.startsWith("message=")) {
                // Each message= value is a JSON object shaped like the synchronous outputs, so
                // tableRows can read node 3's rows from them.
                messages.add(json(p.substring("message=".length())));
            }
        }
        assertEquals(List.of("Carol,41,Madrid", "Eve,52,Lisbon"), tableRows(messages, 3));
        assertTrue(messages.stream().anyMatch(m -> m.get("type").getAsString().equals("success")));
    }

    /** The scoring workflow files, in the server's workflow files folder (app_workflowFilesDir). */
    static Path scoringFile(String name, String wf) throws Exception {
        // Uses the folder that a default ConfigurationService names in app_workflowFilesDir,
        // creating it if needed.
        Path workflows = Files.createDirectories(Path.of(new ConfigurationService().app_workflowFilesDir));
        Path file = Files.writeString(Files.createTempFile(workflows, name, ".json"), wf);
        // deleteOnExit leaves the temporary workflow file for the JVM to remove when it exits.
        file.toFile().deleteOnExit();
        return file;
    }

    @Test
    void executeScoringWorkflowReturnsRows() throws Exception {
        // dataStr is blank because inputJson supplies the records. Of a=1 and a=5, the filter a >
        // 2 keeps only the second.
        String wf = workflow("scoring", node("fire.nodes.dataset.NodeDatasetInMemory", "dataType=json", "dataStr= "),
                node("fire.nodes.etl.NodeRowFilter", "conditionExpr=a > 2"));
        String file = scoringFile("scoring", wf).toString();
        assertEquals("[{\"a\":5,\"b\":\"y\"}]", ok("f", "executeScoringWorkflow", "userName", USER,
                "workflowJsonPath", file, "inputJson", "[{\"a\":1,\"b\":\"x\"},{\"a\":5,\"b\":\"y\"}]", "jobId", "5"));

        // any other data type takes the lines and the "name:type,..." columns as the text of "data" and "columns"
        String lines = scoringFile("scoring-lines", workflow("scoring-lines",
                node("fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "dataStr= "),
                node("fire.nodes.etl.NodeSQL", "tempTable=items", "sql=select item, qty * price as total from items"))).toString();
        // Totals are qty * price: pen 4 × 2.5 = 10.0 and lamp 2 × 15.0 = 30.0.
        assertEquals("[{\"item\":\"pen\",\"total\":10.0},{\"item\":\"lamp\",\"total\":30.0}]", ok("f", "executeScoringWorkflow",
                "userName", USER, "workflowJsonPath", lines, "jobId", "6",
                "inputJson", "{\"data\":\"pen,4,2.5\\nlamp,2,15.0\",\"columns\":\"item:string,qty:int,price:double\"}"));
    }

    @Test
    void executeScoringWorkflowReadsOnlyTheWorkflowFilesFolder() throws Exception {
        // This file lies in the temporary folder, not in app_workflowFilesDir, so it must be
        // refused.
        String outside = Files.writeString(dir.resolve("outside.json"), workflow("outside",
                node("fire.nodes.dataset.NodeDatasetInMemory", "dataType=json", "dataStr= "))).toString();
        HttpResponse<String> r = FireServer.post("f", "executeScoringWorkflow", "userName", USER,
                "workflowJsonPath", outside, "inputJson", "[{\"a\":1}]", "jobId", "7");
        assertEquals(500, r.statusCode(), r.body());
        assertTrue(r.body().contains("'workflowJsonPath' is not inside"), r.body());
    }

    @Test
    void outputSchemaOfNode() throws Exception {
        // run till the node
        assertEquals("name:STRING,age:INTEGER", schema(json(ok("f", "getOutputSchemaOfNode", "userName", USER,
                "configurationService", LOCAL, "workflowJson", people("schema", csv), "nodeId", "3"))));
        // readers answered without running the workflow: the schema comes from the data
        String[][] readers = {
                csvNode(csv),
                node("fire.nodes.dataset.NodeDatasetExcel", "path=" + path("people.xlsx"), "sheetName=people", "header=true"),
                node("fire.nodes.dataset.NodeDatasetParquet", "path=" + path("parquet")),
                node("fire.nodes.dataset.NodeDatasetDelta", "path=" + path("delta")),
                node("fire.nodes.dataset.NodeDatasetJSON", "path=" + path("json"))};
        // The expected schemas differ by reader: Excel gives age as DOUBLE, and the JSON copy
        // lists columns alphabetically with age as LONG.
        String[] expected = {"name:STRING,age:INTEGER,city:STRING", "name:STRING,age:DOUBLE,city:STRING",
                "name:STRING,age:INTEGER,city:STRING", "name:STRING,age:INTEGER,city:STRING",
                "age:LONG,city:STRING,name:STRING"};
        for (int i = 0; i < readers.length; i++) {
            // Each reader gets a distinct uuid, reader0 to reader4, and the node class is the
            // failure message.
            assertEquals(expected[i], schema(json(ok("f", "getOutputSchemaOfNode", "userName", USER,
                    "configurationService", LOCAL, "workflowJson", workflow("reader" + i, readers[i]), "nodeId", "1"))),
                    readers[i][0]);
        }
    }

    @Test
    void sampleDataSchemaAndTypeOfPaths() throws Exception {
        // Hive tables are addressed as "hive:" followed by database.table.
        String[][] cases = {{"CSV", csv}, {"JSON", path("json")}, {"PARQUET", path("parquet")},
                {"AVRO", path("avro")}, {"DELTA", path("delta")}, {"HIVE", "hive:default." + HIVE_TABLE}};
        for (String[] c : cases) {
            JsonObject sample = json(ok("f", "getSampleDataForPath", "userName", USER, "configurationService", LOCAL,
                    "path", c[1], "delimiter", ",", "header", "true", "datasetType", c[0]));
            List<String> headers = new ArrayList<>();
            sample.getAsJsonArray("headers").forEach(h -> headers.add(h.getAsString()));
            // Cells are looked up through the header index, because column order is not the same
            // for every format.
            assertEquals(5, sample.getAsJsonArray("cells").size(), c[0]);
            JsonArray first = sample.getAsJsonArray("cells").get(0).getAsJsonArray();
            assertEquals("Alice", first.get(headers.indexOf("name")).getAsString(), c[0]);
            assertEquals("34", first.get(headers.indexOf("age")).getAsString(), c[0]);

            String s = schema(json(ok("f", "schemaForPathJSON", "userName", USER, "configurationService", LOCAL,
                    "path", c[1], "delimiter", ",", "header", "true", "datasetType", c[0], "schema", "{}")));
            // Only the JSON copy differs, with alphabetical columns and age as LONG.
            assertEquals(c[0].equals("JSON") ? "age:LONG,city:STRING,name:STRING" : "name:STRING,age:INTEGER,city:STRING",
                    s, c[0]);
            // HIVE is skipped here and checked separately below, with a hive: path and no
            // userName.
            if (!c[0].equals("HIVE")) {
                assertEquals("\"" + c[0] + "\"", ok("f", "getDatasetTypeOfPath", "userName", USER,
                        "configurationService", LOCAL, "path", c[1]), c[1]);
            }
        }
        assertEquals("\"HIVE\"", ok("f", "getDatasetTypeOfPath", "configurationService", LOCAL, "path", "hive:db.t"));

        // the sample is read with the header option, so its first row is data too
        String firstRowOnly = Files.writeString(dir.resolve("first-row.csv"), "item;price\npen;2.5\n3;4\n").toString();
        // With ';' as the delimiter, the pen row makes item a STRING and 2.5 makes price a DOUBLE.
        assertEquals("item:STRING,price:DOUBLE", schema(json(ok("f", "schemaForPathJSON", "userName", USER,
                "configurationService", LOCAL, "path", firstRowOnly, "delimiter", ";", "header", "true", "datasetType", "CSV",
                "schema", "{}"))));
    }

    /** JDBC, and Incorta's local JDBC path, against the PostgreSQL named by FIRE_PG_URL (.ci/run starts one). */
    @Test
    void jdbcAndIncortaTables() throws Exception {
        String url = System.getenv("FIRE_PG_URL");
        // Without FIRE_PG_URL, the test is skipped rather than failed.
        Assumptions.assumeTrue(url != null, "FIRE_PG_URL is not set: no PostgreSQL to read from");
        String user = System.getenv().getOrDefault("FIRE_PG_USER", "postgres");
        String password = System.getenv().getOrDefault("FIRE_PG_PASSWORD", "");
        // The hex nanoTime suffix gives each run its own table name.
        String table = "server_people_" + Long.toHexString(System.nanoTime());
        spark.read().option("header", "true").option("inferSchema", "true").csv(csv).write().format("jdbc")
                .option("url", url).option("user", user).option("password", password).option("dbtable", table).save();
        String driver = "org.postgresql.Driver";
        // Fields are joined with '|' in the order driver, URL, user, password, schema and table;
        // an empty password is sent as a single space.
        String jdbcPath = String.join("|", driver, url, user, password.isEmpty() ? " " : password, "public", table);
        // The INCORTA path has three more fields between the password and the schema.
        String incortaPath = String.join("|", driver, url, user, password.isEmpty() ? " " : password,
                "http://127.0.0.1:9", "demo", "key", "public", table);
        for (String[] c : new String[][] {{"JDBC", jdbcPath}, {"INCORTA", incortaPath}}) {
            JsonObject sample = json(ok("f", "getSampleDataForPath", "userName", USER, "configurationService", LOCAL,
                    "path", c[1], "datasetType", c[0]));
            assertEquals("[\"name\",\"age\",\"city\"]", sample.get("headers").toString(), c[0]);
            assertEquals(5, sample.getAsJsonArray("cells").size(), c[0]);
            assertEquals("name:STRING,age:INTEGER,city:STRING", schema(json(ok("f", "schemaForPathJSON",
                    "userName", USER, "configurationService", LOCAL, "path", c[1], "datasetType", c[0], "schema", "{}"))));
        }
        String[][] readers = {
                node("fire.nodes.dataset.NodeDatasetJDBCUsingConnection", "url=" + url, "user=" + user,
                        "password=" + password, "dbtable=" + table, "driver=" + driver),
                node("fire.nodes.incorta.ReadIncorta", "url=" + url, "user=" + user, "password=" + password,
                        "table=public." + table, "driver=" + driver)};
        for (String[] reader : readers) {
            assertEquals("name:STRING,age:INTEGER,city:STRING", schema(json(ok("f", "getOutputSchemaOfNode",
                    "userName", USER, "configurationService", LOCAL, "workflowJson", workflow("jdbc", reader),
                    "nodeId", "1"))), reader[0]);
        }
    }

    @Test
    void pysparkCodeAndClusterConfig() throws Exception {
        String code = ok("f", "generatePysparkCode", "configurationService", LOCAL,
                "workflowJson", workflow("code", csvNode(csv), csvNode(csv)));
        String[] lines = code.split("\n");
        assertEquals("from pyspark.sql.types import *", lines[0]);
        assertEquals(code.indexOf("from pyspark.sql.types import *"), code.lastIndexOf("from pyspark.sql.types import *"));
        assertTrue(code.contains("df_1= spark.read.format(\"csv\")"), code);
        assertTrue(code.contains(".load(\"" + csv + "\")"), code);

        // Skipped on machines that have any Hadoop configuration, so inferClusterConfig sees only
        // the test's hadoop-conf folder.
        Assumptions.assumeTrue(System.getenv("HADOOP_CONF_DIR") == null && System.getenv("YARN_CONF_DIR") == null
                && System.getenv("HADOOP_HOME") == null && !new File("/etc/hadoop/conf").isDirectory());
        JsonObject inferred = json(ok("f", "inferClusterConfig", "configurationService",
                "{\"hadoop_HADOOP_CONF_DIR\":\"" + new File("src/test/resources/hadoop-conf").getAbsolutePath() + "\"}"));
        // The expected values follow from the files in src/test/resources/hadoop-conf.
        assertEquals("file:///", inferred.get("hdfs_namenodeURI").getAsString());
        assertEquals(false, inferred.get("kerberos_enabled").getAsBoolean());
    }

    @Test
    void badRequestsGetAnErrorAnswer() throws Exception {
        // An unknown function gets a 200 whose body says it was not found, not a 500.
        assertEquals("noSuchFunction not found", ok("f", "noSuchFunction", "configurationService", LOCAL));
        String wf = people("errors", csv);
        // The cases are a missing Parquet path, a missing CSV, an unknown dataset type, a missing
        // nodeId, a non-numeric nodeId, malformed workflow JSON and a missing scoring file.
        for (HttpResponse<String> r : new HttpResponse[] {
                FireServer.post("f", "getSampleDataForPath", "configurationService", LOCAL, "path", path("missing"),
                        "datasetType", "PARQUET"),
                FireServer.post("f", "schemaForPathJSON", "configurationService", LOCAL, "path", path("missing.csv"),
                        "datasetType", "CSV", "schema", "{}"),
                FireServer.post("f", "getSampleDataForPath", "configurationService", LOCAL, "path", csv,
                        "datasetType", "NOSUCHTYPE"),
                FireServer.post("f", "getOutputSchemaOfNode", "configurationService", LOCAL, "workflowJson", wf),
                FireServer.post("f", "executeWorkflowLocallySynchronous", "configurationService", LOCAL,
                        "workflowJson", wf, "nodeId", "x"),
                FireServer.post("f", "getInputSchemaOfNode", "configurationService", LOCAL, "workflowJson", "{nodes",
                        "nodeId", "1"),
                FireServer.post("f", "executeScoringWorkflow", "workflowJsonPath", path("missing.json"))}) {
            assertEquals(500, r.statusCode(), r.body());
            // Every one of them must be a 500 whose body starts with "Error : ".
            assertTrue(r.body().startsWith("Error : "), r.body());
        }
    }
}
