/*
 * Checks the Hive functions of the HTTP server end to end: a local Spark session backs a
 * HiveServer2 and a fresh database with a six-row people table and a one-row cities table, and
 * Fire is started in-process with a configuration JSON whose hive_JDBC_DB_URL points at that
 * HiveServer2. Every request goes through hive(), which puts the function name, user and
 * configuration first. ok() requires a 200 answer and parses its body, and rows() flattens a table
 * answer into comma-joined strings for comparison. start() builds the data before starting Fire,
 * and stop() shuts things down in reverse order.
 */
package fire.httpserver;

import static fire.TestWorkflows.chain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.LocalHiveServer;
import fire.spark.CreateSparkContext;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The hive_* functions of MyHandler, posted over HTTP to Fire started in-process, against Spark's HiveServer2
 * started on a free port over the tests' Hive catalog. The database fire_hive_try holds people and cities.
 */
class FireServerHiveTest {

    /**
     * Dropped with CASCADE before it is created, so tables left over from an earlier run cannot
     * change the table counts the tests expect.
     */
    static final String DB = "fire_hive_try";
    static final String USER = System.getProperty("user.name");
    static SparkSession spark;
    static LocalHiveServer hiveServer;
    /**
     * Configuration JSON sent with every request; it is only set once start() knows the
     * HiveServer2 URL.
     */
    static String cs;

    @BeforeAll
    static void start() throws Exception {
        spark = CreateSparkContext.createSession(new String[] {"local"});
        hiveServer = LocalHiveServer.start(spark);
        spark.sql("DROP DATABASE IF EXISTS " + DB + " CASCADE");
        spark.sql("CREATE DATABASE " + DB);
        spark.sql("CREATE TABLE " + DB + ".people (name STRING, age INT, score DOUBLE) USING parquet");
        // Six rows go in, but getTableRows expects only five of them back through
        // hive_getTableRows, while the NodeHIVE preview expects all six.
        spark.sql("INSERT INTO " + DB + ".people VALUES ('Alice', 34, 1.5), ('Bob', 25, 2.0), ('Carol', 41, 3.5), "
                + "('Dave', 19, 4.0), ('Eve', 52, 5.5), ('Frank', 60, 6.0)");
        spark.sql("CREATE TABLE " + DB + ".cities (city STRING, country STRING) USING parquet");
        spark.sql("INSERT INTO " + DB + ".cities VALUES ('Paris', 'France')");
        // app_runOnCluster false keeps execution local, and hive_JDBC_DB_URL sends the hive_*
        // functions to the server started just above.
        cs = "{\"app_runOnCluster\":false,\"hive_JDBC_DB_URL\":\"" + hiveServer.url() + "\"}";
        // Fire starts last, after the catalog and HiveServer2 are ready to answer.
        FireServer.start();
    }

    @AfterAll
    static void stop() {
        FireServer.stop();
        hiveServer.stop();
        spark.sql("DROP DATABASE IF EXISTS " + DB + " CASCADE");
    }

    static HttpResponse<String> hive(String f, String... kv) throws Exception {
        // The six fixed entries come first, then the caller's pairs. For example,
        // hive("hive_getTableRows", "db", DB, "table", "people") builds a 10-entry form. kv must
        // alternate keys and values.
        String[] form = new String[kv.length + 6];
        form[0] = "f";
        form[1] = f;
        form[2] = "userName";
        form[3] = USER;
        form[4] = "configurationService";
        form[5] = cs;
        System.arraycopy(kv, 0, form, 6, kv.length);
        return FireServer.post(form);
    }

    static JsonElement ok(String f, String... kv) throws Exception {
        HttpResponse<String> r = hive(f, kv);
        // The body is the assertion message, so a failing call shows the server's error text.
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body());
    }

    /** Rows of a String[][] answer, cells joined by ",". */
    static List<String> rows(JsonElement table) {
        List<String> rows = new ArrayList<>();
        for (JsonElement row : table.getAsJsonArray()) {
            List<String> cells = new ArrayList<>();
            // JSON nulls become the text "null", because getAsString cannot be used on a JSON
            // null.
            row.getAsJsonArray().forEach(c -> cells.add(c.isJsonNull() ? "null" : c.getAsString()));
            rows.add(String.join(",", cells));
        }
        return rows;
    }

    @Test
    void listAllDatabases() throws Exception {
        List<String> names = new ArrayList<>();
        ok("hive_listAllDatabases").getAsJsonArray().forEach(d -> names.add(d.getAsJsonObject().get("name").getAsString()));
        // Uses contains rather than equality because the catalog may hold other databases too.
        assertTrue(names.contains("default") && names.contains(DB), names.toString());
    }

    @Test
    void listAllTables() throws Exception {
        assertEquals("[{\"db\":\"" + DB + "\",\"name\":\"cities\"},{\"db\":\"" + DB + "\",\"name\":\"people\"}]",
                ok("hive_listAllTables", "db", DB).toString());
    }

    @Test
    void getTableFields() throws Exception {
        assertEquals("[{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"},"
                + "{\"name\":\"score\",\"type\":\"double\"}]",
                ok("hive_getTableFields", "db", DB, "table", "people").toString());
    }

    @Test
    void getTableSchema() throws Exception {
        JsonObject schema = ok("hive_getTableSchema", "db", DB, "table", "people").getAsJsonObject();
        assertEquals("[\"name\",\"age\",\"score\"]", schema.get("colNames").toString());
        // The schema uses upper-case type names such as INTEGER, while hive_getTableFields reports
        // Hive's int.
        assertEquals("[\"STRING\",\"INTEGER\",\"DOUBLE\"]", schema.get("colTypes").toString());
    }

    @Test
    void getTableRows() throws Exception {
        List<String> rows = rows(ok("hive_getTableRows", "db", DB, "table", "people"));
        assertEquals(5, rows.size());
        assertTrue(rows.contains("Alice,34,1.5"), rows.toString());
    }

    @Test
    void executeDDL() throws Exception {
        // A DDL answer is a header row "Result" followed by one row holding the success message
        // with the statement echoed.
        assertEquals(List.of("Result", "Successfully executed: CREATE TABLE towns (town STRING, size INT) USING parquet"),
                rows(ok("hive_executeDDL", "db", DB, "offset", "0",
                        "ddl", "CREATE TABLE towns (town STRING, size INT) USING parquet")));
        ok("hive_executeDDL", "db", DB, "offset", "0", "ddl", "INSERT INTO towns VALUES ('Lyon', 2), ('Nice', 1)");
        // DESCRIBE comes back as a "Result:" row and one cell of tab- and newline-separated column
        // lines.
        assertEquals(List.of("Result:", "town\tstring\tnull\nsize\tint\tnull\n"),
                rows(ok("hive_executeDDL", "db", DB, "offset", "0", "ddl", "DESCRIBE towns")));
        String create = rows(ok("hive_executeDDL", "db", DB, "offset", "0", "ddl", "SHOW CREATE TABLE towns")).get(1);
        assertTrue(create.startsWith("CREATE TABLE spark_catalog." + DB + ".towns ("), create);
        // A SELECT answer starts with a header row of column names. With offset 1, the first data
        // row (Lyon) is skipped, so only Nice,1 is left.
        assertEquals(List.of("town,size", "Lyon,2", "Nice,1"),
                rows(ok("hive_executeDDL", "db", DB, "offset", "0", "ddl", "SELECT * FROM towns ORDER BY town")));
        assertEquals(List.of("Nice,1"),
                rows(ok("hive_executeDDL", "db", DB, "offset", "1", "ddl", "SELECT * FROM towns ORDER BY town")));
        ok("hive_executeDDL", "db", DB, "offset", "0", "ddl", "DROP TABLE towns");
        // After DROP TABLE, only cities and people remain.
        assertEquals(2, ok("hive_listAllTables", "db", DB).getAsJsonArray().size());
    }

    @Test
    void unknownTableGivesAnErrorAnswer() throws Exception {
        for (HttpResponse<String> r : new HttpResponse[] {
                hive("hive_getTableSchema", "db", DB, "table", "nosuch"),
                hive("hive_getTableRows", "db", DB, "table", "nosuch"),
                hive("hive_executeDDL", "db", DB, "offset", "0", "ddl", "SELECT * FROM nosuch")}) {
            assertEquals(500, r.statusCode(), r.body());
            // Every failure must be a 500 whose body starts with "Error : " and names the missing
            // table.
            assertTrue(r.body().startsWith("Error : ") && r.body().contains("nosuch"), r.body());
        }
    }

    /** executeWorkflowLocallySynchronous fetches NodeHIVE's rows over the same JDBC path. */
    @Test
    void nodeHivePreviewReadsOverJdbc() throws Exception {
        JsonObject wf = JsonParser.parseString(chain(new String[] {"fire.nodes.hive.NodeHIVE", "db=" + DB,
                "table=people", "outputColNames=[\"name\",\"age\",\"score\"]",
                "outputColTypes=[\"STRING\",\"INTEGER\",\"DOUBLE\"]"})).getAsJsonObject();
        // The uuid identifies this workflow on the server.
        wf.addProperty("uuid", "hive-preview");
        JsonArray outputs = ok("executeWorkflowLocallySynchronous", "workflowJson", wf.toString(), "nodeId", "1")
                .getAsJsonArray();
        List<String> cells = new ArrayList<>();
        for (JsonElement e : outputs) {
            // Each output element is itself a JSON string and has to be parsed a second time.
            JsonObject o = JsonParser.parseString(e.getAsString()).getAsJsonObject();
            if ("table".equals(o.get("type").getAsString())) {
                cells.addAll(rows(o.getAsJsonArray("cellValues")));
            }
        }
        // 8 is the header row plus the type row plus all six people.
        assertEquals(8, cells.size(), cells.toString());
        assertEquals("name,age,score", cells.get(0));
        assertTrue(cells.contains("Frank,60,6.0"), cells.toString());
    }
}
