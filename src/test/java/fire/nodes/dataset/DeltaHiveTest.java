/*
 * Round-trips people.csv through a Delta table on a temporary path and through a parquet table in
 * the Spark catalog. The catalog table is read back with NodeHIVE, both as a whole table and
 * through a SQL query. Both read-backs must match the shared PEOPLE rows.
 */
package fire.nodes.dataset;

import static fire.TestWorkflows.chain;
import static fire.TestWorkflows.run;
import static fire.nodes.dataset.DatasetTests.PEOPLE;
import static fire.nodes.dataset.DatasetTests.arr;
import static fire.nodes.dataset.DatasetTests.node;
import static fire.nodes.dataset.DatasetTests.peopleCsv;
import static fire.nodes.dataset.DatasetTests.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fire.TestWorkflows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Delta tables on a path, and tables of the Spark catalog (Hive metastore under target/). */
class DeltaHiveTest {

    /**
     * JUnit creates a new directory for each test and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    private final List<String> out = new ArrayList<>();

    @Test
    void deltaSaverAndReader() throws Exception {
        String path = tmp.resolve("delta").toString();
        // The Delta data is partitioned by city; the reader finds it by path alone.
        run(chain(peopleCsv(), node("fire.nodes.save.NodeSaveDelta", "path=" + path, "saveMode=Overwrite",
            "partitionColNames=" + arr("city"))), out);
        Dataset<Row> back = run(chain(node("fire.nodes.dataset.NodeDatasetDelta", "path=" + path)), out);
        assertEquals(PEOPLE, rows(back, "id", "name", "age", "city"));
    }

    @Test
    void saveAsTableThenHiveReader() throws Exception {
        // A random eight-character suffix keeps runs from sharing a table name.
        String table = "people_" + UUID.randomUUID().toString().substring(0, 8);
        SparkSession spark = TestWorkflows.jobContext(out).session();
        // Confirms that the session uses the Hive catalog, which the save-as-table and NodeHIVE
        // steps need.
        assertEquals("hive", spark.conf().get("spark.sql.catalogImplementation"));
        try {
            run(chain(peopleCsv(), node("fire.nodes.save.NodeSaveAsTable", "database=default", "table=" + table,
                "format=parquet", "saveMode=Overwrite", "partitionBy=" + arr("city"))), out);
            // With db and table NodeHIVE reads the whole table; with query it runs the given SQL
            // instead.
            Dataset<Row> back = run(chain(node("fire.nodes.hive.NodeHIVE", "db=default", "table=" + table)), out);
            assertEquals(PEOPLE, rows(back, "id", "name", "age", "city"));
            Dataset<Row> query = run(chain(node("fire.nodes.hive.NodeHIVE",
                "query=select name from default." + table + " where age is null")), out);
            assertEquals(List.of("Bob"), rows(query));
        } finally {
            // The drop runs even when an assertion fails, so no table remains in the metastore.
            spark.sql("DROP TABLE IF EXISTS default." + table);
        }
    }
}
