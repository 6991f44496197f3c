package fire.nodes.gcp;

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
 * The BigQuery nodes through the stand-in "bigquery" data source (stubs/bigquery), whose datasets are databases of
 * the tests' local catalog.
 */
class BigQueryTest {

    static final String[] PEOPLE = {"fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/fire/nodes/dataset/people.csv",
        "outputColNames=[\"id\",\"name\",\"age\",\"city\"]", "outputColTypes=[\"INTEGER\",\"STRING\",\"INTEGER\",\"STRING\"]",
        "outputColFormats=[\"\",\"\",\"\",\"\"]"};

    static List<String> rows(Dataset<Row> df) {
        return df.collectAsList().stream().map(r -> r.mkString(",")).sorted().collect(Collectors.toList());
    }

    @Test
    void saveReadAndQuery() throws Exception {
        TestWorkflows.session().sql("DROP DATABASE IF EXISTS bq_sales CASCADE");
        TestWorkflows.session().sql("CREATE DATABASE bq_sales");
        try {
            List<String> out = new ArrayList<>();
            String[] save = {"fire.nodes.gcp.NodeSaveBigQuery", "bigQueryDataset=bq_sales", "bigQueryTable=people",
                "temporaryBucket=tmp-bucket", "saveMode=Append"};
            run(chain(PEOPLE, save), out);
            run(chain(PEOPLE, save), out);
            String[] read = {"fire.nodes.gcp.NodeReadBigQuery", "bigQueryDataset=bq_sales", "bigQueryTable=people"};
            Dataset<Row> all = run(chain(read), out);
            assertEquals(6, all.count());
            assertEquals(List.of("1,Ann,34,Paris", "2,Bob,null,Rome", "3,Cid,45,Oslo"), rows(all.distinct()));
            Dataset<Row> q = run(chain(new String[] {"fire.nodes.gcp.NodeExecuteBigQuery",
                "query=SELECT city, count(*) AS n FROM bq_sales.people WHERE age > 40 GROUP BY city"}), out);
            assertEquals(List.of("Oslo,2"), rows(q));

            read[2] = "bigQueryTable=no_such_table";
            Exception e = assertThrows(Exception.class, () -> run(chain(read), new ArrayList<>()));
            assertTrue(String.valueOf(e.getMessage()).contains("no_such_table"), e.toString());
        } finally {
            TestWorkflows.session().sql("DROP DATABASE IF EXISTS bq_sales CASCADE");
        }
    }
}
