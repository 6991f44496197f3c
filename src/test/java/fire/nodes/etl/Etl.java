package fire.nodes.etl;

import fire.TestWorkflows;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/** Test data and UI workflow JSON shared by the ETL node tests. */
final class Etl {

    private Etl() {
    }

    /** Reads src/test/resources/etl/people.csv (id, name, age, city, salary, joined, email, born as dd/MM/yyyy text; 5 rows), types inferred. */
    static final String[] PEOPLE = csv("people.csv");
    /** Reads src/test/resources/etl/people_changes.csv: people's columns; id 2 changed, id 5 the same, id 6 new. */
    static final String[] CHANGES = csv("people_changes.csv");
    /** Reads src/test/resources/etl/cities.csv (city, state; Pune, Mumbai, Chennai). */
    static final String[] CITIES = csv("cities.csv");

    /** A node that passes its input on; tests read what reached it with in(wf, id). */
    static final String[] SINK = node("NodeRowFilter", "conditionExpr=true");

    static String[] csv(String file) {
        return new String[] {"fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/etl/" + file, "separator=,", "header=true"};
    }

    /** A node of fire.nodes.etl: {"fire.nodes.etl." + simpleName, "field=value", ...}. */
    static String[] node(String simpleName, String... fields) {
        String[] n = new String[fields.length + 1];
        n[0] = "fire.nodes.etl." + simpleName;
        System.arraycopy(fields, 0, n, 1, fields.length);
        return n;
    }

    /** Builds the workflow from UI JSON and runs it; nodes keep the input frames they received. */
    static Workflow execute(String uiJson, List<String> outputs) throws Exception {
        Workflow wf = TestWorkflows.workflow(uiJson);
        wf.execute(TestWorkflows.jobContext(outputs));
        return wf;
    }

    /** The frame node id received (its single input), or null if nothing reached it. */
    static Dataset<Row> in(Workflow wf, int id) {
        return wf.getNode(id).dataFrame;
    }

    /** Runs a chain of the nodes and returns the last frame. */
    static Dataset<Row> run(String[]... nodes) throws Exception {
        return TestWorkflows.run(TestWorkflows.chain(nodes), new ArrayList<>());
    }

    /** The values of one column, in row order, as strings (null stays null). */
    static List<String> col(Dataset<Row> df, String name) {
        return df.select(name).collectAsList().stream()
                .map(r -> r.isNullAt(0) ? null : String.valueOf(r.get(0))).collect(Collectors.toList());
    }

    /** The values of one column ordered by id. */
    static List<String> byId(Dataset<Row> df, String name) {
        return col(df.orderBy("id"), name);
    }

    static List<String> list(String... values) {
        return Arrays.asList(values);
    }
}
