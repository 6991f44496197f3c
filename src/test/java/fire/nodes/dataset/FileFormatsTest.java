/*
 * Checks each file saver by writing people.csv's rows into its own folder under a JUnit temp
 * directory and reading them back with the matching reader. The same test class also covers
 * readers without a saver (XML, libsvm, fixed-length flat files, HANA CSV dumps, a JSON URL) and
 * the generated and in-memory sources. A final test checks that every listed reader reports a
 * missing path, both in the exception and as a failed-state message in out.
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

import com.sun.net.httpserver.HttpServer;

import fire.TestWorkflows;
import fire.context.JobContext;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File readers and savers: each saver writes people.csv's rows, and its format's reader reads them back. */
class FileFormatsTest {

    @TempDir
    Path tmp;

    private final List<String> out = new ArrayList<>();

    /**
     * Gives each format its own folder under tmp.
     */
    private String dir(String name) {
        return tmp.resolve(name).toString();
    }

    @Test
    void csvSavedAsOneNamedFileReadsBack() throws Exception {
        // With saveAsOneFile the output is a single file at exactly this path, not a folder of
        // part files.
        String file = dir("csv") + "/people.csv";
        run(chain(peopleCsv(), node("fire.nodes.save.NodeSaveCSV", "path=" + file, "header=true",
            "saveMode=Overwrite", "saveAsOneFile=true")), out);
        assertTrue(Files.isRegularFile(Path.of(file)));
        // Reuses the CSV reader spec with only its path field, index 1, swapped.
        String[] reader = peopleCsv();
        reader[1] = "path=" + file;
        assertEquals(PEOPLE, rows(run(chain(reader), out), "id", "name", "age", "city"));
    }

    @Test
    void jsonSaverAndReader() throws Exception {
        run(chain(peopleCsv(), node("fire.nodes.save.NodeSaveJSON", "path=" + dir("json"), "saveMode=Overwrite")), out);
        Dataset<Row> back = run(chain(node("fire.nodes.dataset.NodeDatasetJSON", "path=" + dir("json"))), out);
        assertEquals(PEOPLE, rows(back, "id", "name", "age", "city"));
    }

    @Test
    void parquetSaverAndReaderWithFileNames() throws Exception {
        run(chain(peopleCsv(), node("fire.nodes.save.NodeSaveParquet", "path=" + dir("parquet"), "saveMode=Overwrite")), out);
        // addInputFileName adds an input_file_name column; Spark writes the data as part- files
        // inside the folder.
        Dataset<Row> back = run(chain(node("fire.nodes.dataset.NodeDatasetParquet", "path=" + dir("parquet"),
            "addInputFileName=true")), out);
        assertEquals(PEOPLE, rows(back, "id", "name", "age", "city"));
        assertTrue(back.first().getAs("input_file_name").toString().contains("/parquet/part-"));
    }

    @Test
    void avroSaverAndReader() throws Exception {
        run(chain(peopleCsv(), node("fire.nodes.save.NodeSaveAvro", "path=" + dir("avro"), "saveMode=Overwrite")), out);
        Dataset<Row> back = run(chain(node("fire.nodes.dataset.NodeDatasetAvro", "path=" + dir("avro"))), out);
        assertEquals(PEOPLE, rows(back, "id", "name", "age", "city"));
        // Avro keeps age as an integer, where a reader that infers types might widen it.
        assertEquals("integer", back.schema().apply("age").dataType().typeName());
    }

    @Test
    void textFilesReaderAndTextSaver() throws Exception {
        // The text reader puts each line, header included, into column line, and NodeSaveText
        // writes that column back out as lines.
        run(chain(node("fire.nodes.dataset.NodeDatasetTextFiles", "path=" + RES + "people.csv", "outputCol=line"),
            node("fire.nodes.save.NodeSaveText", "path=" + dir("text"), "saveMode=Overwrite")), out);
        Dataset<Row> back = run(chain(node("fire.nodes.dataset.NodeDatasetTextFiles", "path=" + dir("text"),
            "outputCol=line")), out);
        assertArrayEquals(new String[] {"line"}, back.columns());
        // The header line comes back as a data row and sorts last; Bob's missing age stays an
        // empty field between commas.
        assertEquals(List.of("1,Ann,34,Paris", "2,Bob,,Rome", "3,Cid,45,Oslo", "id,name,age,city"), rows(back));
    }

    @Test
    void xmlLibsvmFlatFileAndHanaDumpReaders() throws Exception {
        // Each <person> element becomes one row.
        Dataset<Row> xml = run(chain(node("fire.nodes.dataset.NodeDatasetXML", "path=" + RES + "people.xml",
            "rowTag=person")), out);
        assertEquals(List.of("1,Ann,34", "2,Bob,null", "3,Cid,45"), rows(xml, "id", "name", "age"));

        Dataset<Row> svm = run(chain(node("fire.nodes.dataset.NodeDatasetLibsvm", "path=" + RES + "sample.libsvm",
            "numFeatures=3")), out);
        assertEquals(List.of("0.0,(3,[1],[1.5])", "1.0,(3,[0,1,2],[1.0,3.0,4.0])", "1.0,(3,[0,2],[0.5,2.0])"),
            rows(svm, "label", "features"));

        // Fixed-length fields keep their padding ("Ann  "), and Bob's blank age reads as 0 rather
        // than null.
        Dataset<Row> flat = run(chain(node("fire.nodes.dataset.NodeReadFlatFile", "inputDataPath=" + RES + "flat_fixed.txt",
            "schemaPath=" + RES + "flat_schema.csv", "fileType=fixed-length")), out);
        assertEquals(List.of("1,Ann  ,34", "2,Bob  ,0", "3,Cid  ,45"), rows(flat, "id", "name", "age"));
        assertEquals("integer", flat.schema().apply("age").dataType().typeName());

        // The workflow is executed on a JobContext instead of through run, so the test can read
        // latestDataframe and the parameters the node generated.
        JobContext jc = TestWorkflows.jobContext(out);
        TestWorkflows.workflow(chain(node("fire.nodes.dataset.NodeReadHANACSVDump", "path=" + RES + "orders_dump.csv",
            "hdfsSqlFile=" + RES + "orders_create.sql", "outputColNames=" + arr("id", "name", "age"),
            "outputColTypes=" + arr("INTEGER", "STRING", "INTEGER"), "outputColFormats=" + arr("", "", "")))).execute(jc);
        assertEquals(List.of("1,Ann,34", "2,Bob,null", "3,Cid,45"), rows(jc.latestDataframe));
        // The table name orders comes from the node's reading of orders_create.sql.
        assertEquals("orders", jc.nodeGeneratedParameters.get("table"));
    }

    @Test
    void generatedAndInMemorySources() throws Exception {
        // ids count from 0, and column7 holds the same value on every row.
        Dataset<Row> created = run(chain(node("fire.nodes.dataset.NodeDatasetCreate", "numRows=3")), out);
        assertEquals(3, created.count());
        assertEquals(List.of("0,Jordan Reed", "1,Jordan Reed", "2,Jordan Reed"), rows(created, "id", "column7"));

        Dataset<Row> empty = run(chain(node("fire.nodes.dataset.NodeDatasetEmpty")), out);
        assertEquals(0, empty.columns().length);
        assertEquals(0, empty.count());

        // The JSON array in dataStr starts with a space; id 2's null name comes back as null.
        Dataset<Row> mem = run(chain(node("fire.nodes.dataset.NodeDatasetInMemory", "dataType=json",
            "dataStr= [{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":null}]")), out);
        assertEquals(List.of("1,Ann", "2,null"), rows(mem, "id", "name"));
    }

    @Test
    void urlJsonRecordReader() throws Exception {
        // Port 0 picks a free port; the handler answers each request with one JSON line whose
        // length is sent as Content-Length.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/video.json", ex -> {
            byte[] body = "{\"id\":7,\"title\":\"clip\",\"tags\":null}\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Dataset<Row> df = run(chain(node("fire.nodes.dataset.NodeDatasetURLSingleRecordJsonReader",
                "URL=http://localhost:" + server.getAddress().getPort() + "/video.json")), out);
            assertEquals(List.of("7,clip,null"), rows(df, "id", "title", "tags"));
        } finally {
            // stop(0) closes the server at once, even when the read fails.
            server.stop(0);
        }
    }

    @Test
    void aMissingInputPathFailsTheNodeAndIsReported() throws Exception {
        // rowTag is given to every reader so the XML reader has its required tag.
        String[] readers = {"NodeDatasetCSV", "NodeDatasetJSON", "NodeDatasetParquet", "NodeDatasetAvro",
            "NodeDatasetXML", "NodeDatasetTextFiles", "NodeDatasetLibsvm"};
        for (String reader : readers) {
            // Clearing out for each reader keeps the message check on that reader's own output.
            out.clear();
            Exception e = assertThrows(Exception.class,
                () -> run(chain(node("fire.nodes.dataset." + reader, "path=" + dir("missing"), "rowTag=r")), out), reader);
            assertTrue(e.getMessage().contains("does not exist"), reader + ": " + e.getMessage());
            // The failure must also appear in out as a message with state failed that names the
            // missing path.
            assertTrue(out.stream().anyMatch(o -> o.contains("\"state\":\"failed\"") && o.contains("does not exist")),
                reader + ": " + out);
        }
    }
}
