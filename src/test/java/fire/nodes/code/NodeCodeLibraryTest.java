/*
 * Runs NodeCodeLibrary behind an in-memory three-row people source and checks the rows it passes
 * on for the SQL and Scala engines. It also checks the error text for empty code, an unknown
 * engine and Scala that does not compile. The run helper turns field strings into the node, and
 * out collects the workflow's messages for the test that inspects them.
 */
package fire.nodes.code;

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

/** NodeCodeLibrary in a workflow: its SQL over fire_temp_table, and Scala run by the session's interpreter (IMain). */
class NodeCodeLibraryTest {

    /**
     * The ages are 30, 41 and 25; the filters below select by them.
     */
    static final String[] PEOPLE = {"fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=id:int,name:string,age:int",
        "dataStr=1,Ann,30\n2,Bob,41\n3,Cid,25"};

    /**
     * JUnit creates a new instance for each test method, so each test starts with an empty message
     * list.
     */
    private final List<String> out = new ArrayList<>();

    /**
     * Puts the node class in front of the given "field=value" entries, then chains the node after
     * PEOPLE.
     */
    private Dataset<Row> run(String... fields) throws Exception {
        String[] node = new String[fields.length + 1];
        node[0] = "fire.nodes.code.NodeCodeLibrary";
        System.arraycopy(fields, 0, node, 1, fields.length);
        return TestWorkflows.run(TestWorkflows.chain(PEOPLE, node), out);
    }

    private static List<String> names(Dataset<Row> df) {
        // Takes column 0 of each row as a string and sorts, so Spark's row order does not affect
        // the comparison.
        return df.collectAsList().stream().map(r -> r.getString(0)).sorted().collect(Collectors.toList());
    }

    @Test
    void sqlRunsEachStatementOnTheInput() throws Exception {
        // Statements are split on ;. The first creates view older (age > 26 keeps Ann at 30 and
        // Bob at 41), and the last statement's result becomes the output.
        Dataset<Row> df = run("codeEngine=SQL",
                "codeLibrary=create or replace temp view older as select * from fire_temp_table where age > 26; select upper(name) from older");
        assertEquals(List.of("ANN", "BOB"), names(df));
        assertTrue(out.stream().anyMatch(o -> o.contains("SQL Statement: ")), out.toString());
    }

    @Test
    void scalaRunsOnTheInputAndPassesOnOutDF() throws Exception {
        // The Scala code sees the input as inDF, and its output is taken from the temp view outDF;
        // age < 35 keeps Ann (30) and Cid (25).
        Dataset<Row> df = run("codeEngine=scala",
                "codeLibrary=inDF.where(\"age < 35\").selectExpr(\"lower(name)\").createOrReplaceTempView(\"outDF\")");
        assertEquals(List.of("ann", "cid"), names(df));
    }

    /** The messages of the exception the run throws, with its causes. */
    private String failure(String... fields) {
        StringBuilder sb = new StringBuilder();
        // Walks the cause chain and appends each throwable's toString, so the checks can match
        // text at any level.
        for (Throwable t = assertThrows(Exception.class, () -> run(fields)); t != null; t = t.getCause()) {
            sb.append(t).append(" / ");
        }
        return sb.toString();
    }

    @Test
    void emptyCodeUnknownEngineAndFailingScalaAreReported() {
        String empty = failure("codeEngine=sql", "codeLibrary=");
        assertTrue(empty.contains("There is no sql command for executions."), empty);
        String engine = failure("codeEngine=python", "codeLibrary=x");
        assertTrue(engine.contains("Unsupported code engine: python"), engine);
        String scala = failure("codeEngine=scala", "codeLibrary=inDF.nope()");
        // A compile error must carry both the node's own wrapper message and the Scala compiler's
        // text.
        assertTrue(scala.contains("Error in running the Scala node") && scala.contains("value nope is not a member"), scala);
    }
}
