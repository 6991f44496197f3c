/*
 * Runs three incremental JDBC loader nodes again and again on a PostgreSQL table that grows
 * between runs, and checks that each run returns only rows not read before and leaves the expected
 * saved state. The two nodes that keep state through the web server talk to an in-process
 * HttpServer, started once in cdc, that keeps the latest posted message per job and node in
 * records and logs every message in posts. The third node keeps its state in a status file under
 * the test's temporary directory. Tables are made with JdbcTest's helpers, end in its run suffix
 * and are removed by JdbcTest.drop after all tests.
 */
package fire.nodes.dataset;

import static fire.TestWorkflows.chain;
import static fire.nodes.dataset.DatasetTests.node;
import static fire.nodes.dataset.DatasetTests.rows;
import static fire.nodes.dataset.JdbcTest.conn;
import static fire.nodes.dataset.JdbcTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import fire.TestWorkflows;
import fire.context.JobContext;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The incremental JDBC loaders, run again and again on a table that grows. NodeDBIncrementalIngestion and
 * NodeAutoIncrement keep their state at the web server's api/v1/cdc, answered here by a small endpoint started by
 * the test (GET jobs?jobId=&nodeId= gives the last posted record, or {"status":"CDC_NOT_FOUND"}).
 */
class JdbcIncrementalTest {

    /**
     * Shared by all tests and bound to a free port; stays null when the class is skipped before
     * cdc creates it.
     */
    static HttpServer server;
    /**
     * Maps "jobId/nodeId" to the last posted message, so each POST replaces the previous state;
     * tests also write here directly to plant a state.
     */
    static final Map<String, String> records = new ConcurrentHashMap<>();
    /**
     * Every posted message in order, so a status that a later POST has replaced in records can
     * still be found.
     */
    static final List<String> posts = new CopyOnWriteArrayList<>();

    @TempDir
    Path tmp;

    /**
     * Collects the messages the job contexts emit; shared by every run of one test.
     */
    private final List<String> out = new ArrayList<>();

    @BeforeAll
    static void cdc() throws Exception {
        // A failed assumption here skips the whole class; stop still runs, which is why it checks
        // server for null.
        Assumptions.assumeTrue(JdbcTest.URL != null, "FIRE_PG_URL is not set: no PostgreSQL to run the JDBC nodes against");
        // Port 0 lets the OS choose a free port; run reads the real one back from getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A POST carries a form body with jobId, nodeId and message and stores the message; any
        // other method is treated as a lookup by the same keys in the query string.
        server.createContext("/api/v1/cdc", ex -> {
            String body;
            if (ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                records.put(form.get("jobId") + "/" + form.get("nodeId"), form.get("message"));
                posts.add(form.get("message"));
                body = "success";
            } else {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                // A key never posted yields the not-found status, which is what a node sees on its
                // first run for a job.
                body = records.getOrDefault(q.get("jobId") + "/" + q.get("nodeId"), "{\"status\":\"CDC_NOT_FOUND\"}");
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which can differ from the string length.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        JdbcTest.drop();
    }

    /**
     * Parses form encoding: pairs split on "&", each on its first "=" only, then URL-decoded; for
     * example "nodeId=1&message=a%3Db" gives nodeId "1" and message "a=b", and a key without "="
     * maps to "". A null input, as from a request with no query string, throws
     * NullPointerException.
     */
    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    /** Runs the one-node workflow as job jobId, with the stand-in as its web server. */
    private Dataset<Row> run(String jobId, String[] node) throws Exception {
        // A fresh context per run, so latestDataframe holds only this run's result while out keeps
        // gathering messages.
        JobContext jc = TestWorkflows.jobContext(out);
        jc.jobId = jobId;
        // Only the host and port matter here: they send the node's state calls to the server
        // above.
        jc.postBackUrl = "http://localhost:" + server.getAddress().getPort() + "/messageFromSparkJob";
        TestWorkflows.workflow(chain(node)).execute(jc);
        return jc.latestDataframe;
    }

    /**
     * Node id 1 is the only node in each chain, so its record is the node's saved state.
     */
    private static JsonObject stored(String jobId) {
        return JsonParser.parseString(records.get(jobId + "/1")).getAsJsonObject();
    }

    /**
     * Three rows, one with a NULL name, so the expected row text "2,null" also checks that nulls
     * are read.
     */
    private static String table(String name) throws Exception {
        String t = name + "_" + JdbcTest.SUFFIX;
        sql("CREATE TABLE " + t + " (id integer, name text)", "INSERT INTO " + t + " VALUES (1, 'a'), (2, NULL), (3, 'c')");
        return t;
    }

    @Test
    void dbIncrementalIngestionReadsOneKeyWindowPerRun() throws Exception {
        String t = table("ingest");
        String[] node = node("fire.nodes.dataset.NodeDBIncrementalIngestion", conn("database=public", "table=" + t,
            "keycolumnName=id", "keycolumntype=index", "keycolumnformat=yyyy-MM-dd", "maxIncrementSize=5", "numPartitions=2"));
        // After the first run the saved window ends at 6 although the largest key is 3; the second
        // run then starts from 6 and ends at the new largest key 8.
        assertEquals(List.of("1,a", "2,null", "3,c"), rows(run("ingest", node)));
        assertEquals("6", stored("ingest").get("endValue").getAsString());
        // The Running status is looked for in posts because the final Completed post has already
        // replaced it in records.
        assertTrue(posts.stream().anyMatch(p -> p.contains("\"status\":\"Running\"")), posts.toString());

        sql("INSERT INTO " + t + " VALUES (7, 'g'), (8, 'h')");
        assertEquals(List.of("7,g", "8,h"), rows(run("ingest", node)));
        JsonObject second = stored("ingest");
        assertEquals("6", second.get("startValue").getAsString());
        assertEquals("8", second.get("endValue").getAsString());
        assertEquals("Completed", second.get("status").getAsString());

        // With no new keys the run reads nothing and the saved end stays 8.
        assertEquals(0, run("ingest", node).count());
        assertEquals("8", stored("ingest").get("endValue").getAsString());

        // a record left "Running" by another execution stops the run and stays Running
        records.put("ingest/1", "{\"status\":\"Running\",\"endValue\":\"8\"}");
        Exception e = assertThrows(Exception.class, () -> run("ingest", node));
        assertEquals("Different execution of workflow is running.", e.getMessage());
        assertEquals("Running", stored("ingest").get("status").getAsString());
    }

    @Test
    void autoIncrementLoadsEverythingThenOnlyNewKeys() throws Exception {
        String t = table("auto");
        // Without a window size, the first run reads the whole table and saves the largest key
        // read, 3.
        String[] node = node("fire.nodes.dataset.NodeAutoIncrement", conn("database=public", "table=" + t,
            "keycolumnName=id", "keycolumntype=index"));
        assertEquals(List.of("1,a", "2,null", "3,c"), rows(run("auto", node)));
        assertEquals("3", stored("auto").get("endValue").getAsString());

        sql("INSERT INTO " + t + " VALUES (4, 'd')");
        assertEquals(List.of("4,d"), rows(run("auto", node)));
        assertEquals("4", stored("auto").get("endValue").getAsString());

        assertEquals(0, run("auto", node).count());
        assertEquals("4", stored("auto").get("endValue").getAsString());

        // an empty table has no bounds to partition on; the first run reads no rows
        String empty = "autoempty_" + JdbcTest.SUFFIX;
        sql("CREATE TABLE " + empty + " (id integer, name text)");
        // A separate jobId, so this run finds no saved state and starts as a first run.
        assertEquals(0, run("autoempty", node("fire.nodes.dataset.NodeAutoIncrement", conn("database=public", "table=" + empty,
            "keycolumnName=id", "keycolumntype=index", "partitionColumn=id", "numPartitions=2"))).count());
    }

    @Test
    void jdbcIncrementalLoadKeepsItsLastKeyInAStatusFile() throws Exception {
        String t = table("load");
        // This node writes its state under homeDirectory, here the test's temporary directory,
        // instead of posting it.
        String[] node = node("fire.nodes.dataset.NodeDatasetJDBCIncrementalLoad", conn("sqltable=" + t,
            "sqlkeycolumn=id", "sqlkeycolumntype=int", "homeDirectory=" + tmp));
        assertEquals(List.of("1,a", "2,null", "3,c"), rows(run("load", node)));
        sql("INSERT INTO " + t + " VALUES (4, 'd'), (5, NULL)");
        assertEquals(List.of("4,d", "5,null"), rows(run("load", node)));
        Path status = tmp.resolve("fire/incremental/" + t + "/status.json");
        // status.json is a directory, read back with Spark's text reader, whose first line is the
        // saved record; after reading keys 4 and 5 both startIdx and endIdx are 5.
        assertTrue(Files.isDirectory(status));
        assertEquals("{\"endIdx\":5,\"endTime\":\"\",\"startIdx\":5,\"startTime\":\"\",\"status\":\"completed\"}",
            TestWorkflows.jobContext(out).session().read().text(status.toString()).first().getString(0));
    }
}
