/*
 * Runs readers and savers that need outside services, each against a local server or test
 * resources: the shapefile reader, the DBFS file reader and a CSV preview of a DBFS path through a
 * local DBFS REST server, the streaming console sink fed by an in-test rate source, and a Parquet
 * saver that posts its dataset to a local web server. Each server started here binds to a free
 * port and is stopped in a finally block.
 */
package fire.nodes.dataset;

import static fire.TestWorkflows.chain;
import static fire.TestWorkflows.run;
import static fire.nodes.dataset.DatasetTests.PEOPLE;
import static fire.nodes.dataset.DatasetTests.RES;
import static fire.nodes.dataset.DatasetTests.arr;
import static fire.nodes.dataset.DatasetTests.node;
import static fire.nodes.dataset.DatasetTests.peopleCsv;
import static fire.nodes.dataset.DatasetTests.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import fire.TestWorkflows;
import fire.context.DatabricksContextNew;
import fire.context.JobContext;
import fire.workflowengine.Node;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.streaming.StreamingQueryProgress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.dbfs.DbfsStandIn;

/** Shapefiles (magellan stand-in), DBFS files (DBFS REST stand-in), the streaming console sink, dataset postback. */
class SpecialFormatsTest {

    @TempDir
    Path tmp;

    private final List<String> out = new ArrayList<>();

    /** A stream source for the sink test: Spark's "rate" stream (timestamp, value). */
    public static class RateSource extends Node {
        private static final long serialVersionUID = 1L;
        public int rowsPerSecond = 20;

        @Override
        public void execute(JobContext jobContext) throws Exception {
            passDataFrameToNextNodesAndExecute(jobContext,
                jobContext.session().readStream().format("rate").option("rowsPerSecond", rowsPerSecond).load());
        }
    }

    @Test
    void shapefileReaderGivesShapesAttributesAndZipcodes() throws Exception {
        // The reader gives exactly these columns in this order; rows then checks zip codes,
        // validity, one metadata field and polygon bounds and sizes.
        Dataset<Row> df = run(chain(node("fire.nodes.dataset.NodeDatasetShapeFile", "path=" + RES + "zips")), out);
        assertArrayEquals(new String[] {"polygon", "metadata", "valid", "zipcode"}, df.columns());
        assertEquals(List.of("10001,true,North,1.0,5", "10002,true,null,4.0,5", "10003,true,Point,null,-1"),
            rows(df, "zipcode", "valid", "metadata['NAME']", "polygon.xmax", "size(polygon.xcoordinates)"));
    }

    /**
     * Builds a context whose Databricks settings carry the JDBC URL and token password the DBFS
     * nodes use.
     */
    private JobContext databricks(String jdbcUrl, String password) {
        JobContext jc = TestWorkflows.jobContext(out);
        jc.databricksContext = new DatabricksContextNew();
        jc.databricksContext.jdbcUrl = jdbcUrl;
        jc.databricksContext.password = password;
        return jc;
    }

    @Test
    void dbfsFileReaderAndCsvPreviewOfADbfsPath() throws Exception {
        HttpServer dbfs = DbfsStandIn.start(0, Path.of(RES));
        // The JDBC URL's host and port are those of the local DBFS server.
        String url = "jdbc:databricks://localhost:" + dbfs.getAddress().getPort()
            + "/default;transportMode=http;ssl=0;httpPath=sql/1;AuthMech=3;UID=token";
        // An explicit schema for the DBFS file reader: names, types and empty formats, one per
        // column.
        String[] schema = {"outputColNames=" + arr("id", "name", "age", "city"),
            "outputColTypes=" + arr("INTEGER", "STRING", "INTEGER", "STRING"), "outputColFormats=" + arr("", "", "", "")};
        try {
            JobContext jc = databricks(url, "secret");
            List<String> f = new ArrayList<>(List.of("path=dbfs:/people.csv"));
            f.addAll(Arrays.asList(schema));
            TestWorkflows.workflow(chain(node("fire.nodes.dataset.NodeReadDBFSFile", f.toArray(new String[0])))).execute(jc);
            assertEquals(PEOPLE, rows(jc.latestDataframe));

            jc = databricks(url, "secret");
            jc.runningOn = JobContext.RUNNING_LOCALLY_SYNCHRONOUS;
            String[] csv = peopleCsv();
            // The CSV node's field at index 1 is swapped for the DBFS path, and the run is a
            // locally synchronous preview.
            csv[1] = "path=dbfs:/people.csv";
            TestWorkflows.workflow(chain(csv)).execute(jc);
            assertEquals(PEOPLE, rows(jc.latestDataframe));

            // An empty token must fail the read and report a failed state to out.
            JobContext noToken = databricks(url, "");
            assertThrows(Exception.class, () -> TestWorkflows.workflow(chain(node("fire.nodes.dataset.NodeReadDBFSFile",
                f.toArray(new String[0])))).execute(noToken));
            assertTrue(out.stream().anyMatch(o -> o.contains("\"state\":\"failed\"")), out.toString());
        } finally {
            dbfs.stop(0);
        }
    }

    @Test
    void consoleSinkStartsAStreamingQueryThatConsumesTheStream() throws Exception {
        JobContext jc = TestWorkflows.jobContext(out);
        TestWorkflows.workflow(chain(node(RateSource.class.getName()),
            node("fire.nodes.save.NodeStructuredStreamingForEachConsoleSink"))).execute(jc);
        // The sink starts exactly one streaming query, which is still active after execute
        // returns.
        StreamingQuery[] active = jc.session().streams().active();
        assertEquals(1, active.length);
        StreamingQuery q = active[0];
        try {
            long rowsRead = 0;
            // Polls at most 40 times, 250 ms apart (about 10 seconds), until progress reports any
            // input rows.
            for (int i = 0; i < 40 && rowsRead == 0; i++) {
                q.processAllAvailable();
                rowsRead = Arrays.stream(q.recentProgress()).mapToLong(StreamingQueryProgress::numInputRows).sum();
                Thread.sleep(250);
            }
            assertTrue(rowsRead > 0);
            assertTrue(q.lastProgress().sink().description().contains("Console"), q.lastProgress().sink().description());
        } finally {
            // Stopped in finally so the query does not keep running on the shared session.
            q.stop();
        }
    }

    @Test
    void saverWithADatasetNamePostsTheDatasetToTheWebServer() throws Exception {
        List<String> posted = new ArrayList<>();
        HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/api/v1/datasets/auto-create/", ex -> {
            posted.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // -1 sends a 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        web.start();
        try {
            JobContext jc = TestWorkflows.jobContext(out);
            jc.jobId = "job7";
            jc.postBackUrl = "http://localhost:" + web.getAddress().getPort() + "/messageFromSparkJob";
            String path = tmp.resolve("people.parquet").toString();
            // Setting datasetName makes the saver post the dataset's details once it has written
            // the file.
            TestWorkflows.workflow(chain(peopleCsv(), node("fire.nodes.save.NodeSaveParquet", "path=" + path,
                "datasetName=people_ds"))).execute(jc);
            assertEquals(1, posted.size());
            assertTrue(posted.get(0).startsWith("/api/v1/datasets/auto-create/job7 "), posted.get(0));
            // The JSON body follows the first space, after the request path recorded by the
            // handler.
            JsonObject body = JsonParser.parseString(posted.get(0).substring(posted.get(0).indexOf(' ') + 1)).getAsJsonObject();
            assertEquals("people_ds", body.get("datasetName").getAsString());
            assertEquals("parquet", body.get("dataType").getAsString());
            assertEquals(path, body.get("path").getAsString());
            // The saver is the second node of the chain, so its node id is 2.
            assertEquals(2, body.get("nodeId").getAsInt());
            assertEquals("[\"id\",\"name\",\"age\",\"city\"]", body.getAsJsonObject("schema").get("colNames").toString());
        } finally {
            web.stop(0);
        }
    }
}
