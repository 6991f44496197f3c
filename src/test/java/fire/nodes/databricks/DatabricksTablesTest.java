/*
 * Saves people.csv as a parquet table partitioned by city through NodeSaveDatabricksTable. It then
 * reads the table back with NodeReadDatabricksTable, once whole and once through a query. It
 * checks the rows, the one partition column in the catalog, and that an unknown table fails with
 * its name in the message. The table is dropped before and after the run.
 */
package fire.nodes.databricks;

import static fire.TestWorkflows.chain;
import static fire.TestWorkflows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.TestWorkflows;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/**
 * The Databricks table nodes run on the cluster's own catalog; here that is the tests' local Hive catalog
 * (spark.sql.catalogImplementation=hive).
 */
class DatabricksTablesTest {

    /**
     * All four columns are typed, with age as INTEGER; Bob's empty age becomes null.
     */
    static final String[] PEOPLE = {"fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/fire/nodes/dataset/people.csv",
        "outputColNames=[\"id\",\"name\",\"age\",\"city\"]", "outputColTypes=[\"INTEGER\",\"STRING\",\"INTEGER\",\"STRING\"]",
        "outputColFormats=[\"\",\"\",\"\",\"\"]"};

    /**
     * Each row is joined with commas and the rows are sorted, so partition order does not matter.
     */
    static List<String> rows(Dataset<Row> df) {
        return df.collectAsList().stream().map(r -> r.mkString(",")).sorted().collect(Collectors.toList());
    }

    @Test
    void saveThenReadTableAndQuery() throws Exception {
        // Removes any table left by an earlier run before this one saves.
        TestWorkflows.session().sql("DROP TABLE IF EXISTS default.dbx_people");
        List<String> out = new ArrayList<>();
        // database= is empty, yet the table is later found as default.dbx_people, so it lands in
        // the session's current database.
        run(chain(PEOPLE, new String[] {"fire.nodes.databricks.NodeSaveDatabricksTable", "database=", "table=dbx_people",
            "format=parquet", "saveMode=Overwrite", "partitionBy=city"}), out);
        Dataset<Row> all = run(chain(new String[] {"fire.nodes.databricks.NodeReadDatabricksTable", "db=", "table=dbx_people"}), out);
        // Spark stores partition columns last, so the columns are selected back into their input
        // order before comparing.
        assertEquals(List.of("1,Ann,34,Paris", "2,Bob,null,Rome", "3,Cid,45,Oslo"), rows(all.select("id", "name", "age", "city")));
        // The query text has spaces at both ends; only Cid lives in Oslo.
        Dataset<Row> q = run(chain(new String[] {"fire.nodes.databricks.NodeReadDatabricksTable", "db=default", "table=dbx_people",
            "query= SELECT name FROM default.dbx_people WHERE city = 'Oslo' "}), out);
        assertEquals(List.of("Cid"), rows(q));
        // Exactly one column, city, is marked as a partition column in the catalog.
        assertTrue(TestWorkflows.session().catalog().listColumns("default.dbx_people").filter("isPartition").count() == 1);

        Exception e = assertThrows(Exception.class,
            () -> run(chain(new String[] {"fire.nodes.databricks.NodeReadDatabricksTable", "db=default", "table=no_such_table"}), out));
        assertTrue(String.valueOf(e.getMessage()).contains("no_such_table"), e.toString());
        TestWorkflows.session().sql("DROP TABLE default.dbx_people");
    }
}
