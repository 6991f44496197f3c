package fire.nodes.dataset;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/** Shared pieces of the reader and saver tests: the small input file and row formatting. */
final class DatasetTests {

    static final String RES = "src/test/resources/fire/nodes/dataset/";

    /** The rows of people.csv (id, name, age, city), as rows() formats them. */
    static final List<String> PEOPLE = List.of("1,Ann,34,Paris", "2,Bob,null,Rome", "3,Cid,45,Oslo");

    private DatasetTests() {
    }

    /** A node's UI spec: its class, then "field=value" entries. */
    static String[] node(String cls, String... fields) {
        String[] n = new String[fields.length + 1];
        n[0] = cls;
        System.arraycopy(fields, 0, n, 1, fields.length);
        return n;
    }

    /** A JSON array of strings, for the array fields of a node. */
    static String arr(String... values) {
        return values.length == 0 ? "[]" : "[\"" + String.join("\",\"", values) + "\"]";
    }

    /** NodeDatasetCSV reading people.csv with its declared schema. */
    static String[] peopleCsv() {
        return new String[] {"fire.nodes.dataset.NodeDatasetCSV", "path=" + RES + "people.csv",
            "outputColNames=" + arr("id", "name", "age", "city"),
            "outputColTypes=" + arr("INTEGER", "STRING", "INTEGER", "STRING"),
            "outputColFormats=" + arr("", "", "", "")};
    }

    /** The given columns (SQL expressions) of every row, comma-joined, sorted. */
    static List<String> rows(Dataset<Row> df, String... cols) {
        Dataset<Row> sel = cols.length == 0 ? df : df.selectExpr(cols);
        return sel.collectAsList().stream().map(r -> r.mkString(",")).sorted().collect(Collectors.toList());
    }
}
