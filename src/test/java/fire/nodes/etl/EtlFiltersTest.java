/*
 * Checks the filter, split and gate nodes in two ways: simple chains run through Etl.run, and
 * graphs built with TestWorkflows.graph in which each output anchor feeds its own SINK, so in(wf,
 * id) can read what reached it. Node ids are positions in the node array, starting at 1, and edges
 * are written "from>to" with anchor names after colons. Expected ids follow from the people rows,
 * such as ages 34, 28, 45, null, 28 and cities Pune, Delhi, Pune, Mumbai, Delhi. Failing runs must
 * throw and also write a "failed" entry to the outputs list.
 */
package fire.nodes.etl;

import static fire.nodes.etl.Etl.PEOPLE;
import static fire.nodes.etl.Etl.SINK;
import static fire.nodes.etl.Etl.byId;
import static fire.TestWorkflows.graph;
import static fire.nodes.etl.Etl.in;
import static fire.nodes.etl.Etl.list;
import static fire.nodes.etl.Etl.node;
import static fire.nodes.etl.Etl.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.TestWorkflows;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** Row and column filters, splitters and gates of fire.nodes.etl, each run in a workflow on people.csv. */
class EtlFiltersTest {

    @Test
    void rowAndColumnFilter() throws Exception {
        Dataset<Row> df = run(PEOPLE, node("NodeRowFilter", "conditionExpr=age > 30"),
                node("NodeColumnFilter", "outputCols=[\"id\",\"name\"]"));
        assertArrayEquals(new String[] {"id", "name"}, df.columns());
        // Only Alice (34) and Carol (45) are over 30; Dave's null age does not pass.
        assertEquals(list("Alice", "Carol"), byId(df, "name"));
    }

    @Test
    void filterAdvancedSendsFilteredAndRemainingRows() throws Exception {
        // Every field that NodeFilterAdvanced reads, set empty; each case appends its own fields
        // after these.
        String[] blank = {"inputCol=", "operator=", "conditionValue=", "conditionExpr=", "startDate=", "endDate=", "periodType="};
        String[] range = node("NodeFilterAdvanced", concat(blank, "inputDateCol=joined", "filterBy=Range",
                "startDate=2020-01-01", "endDate=2021-12-31"));
        Workflow wf = Etl.execute(graph(new String[][] {PEOPLE, range, SINK, SINK}, "1>2", "2>3::filtered", "2>4::remaining"), new ArrayList<>());
        // Ids 1, 2 and 5 joined within the range, while id 3 joined in 2019 and id 4 in 2022, so
        // those two go to the remaining anchor.
        assertEquals(list("1", "2", "5"), byId(in(wf, 3), "id"));
        assertEquals(list("3", "4"), byId(in(wf, 4), "id"));

        String[] isNull = node("NodeFilterAdvanced", concat(blank, "inputDateCol=", "filterBy=", "inputCol=age", "operator=isNull"));
        // isNull on age keeps id 4, the only row without an age.
        assertEquals(list("4"), byId(run(PEOPLE, isNull), "id"));
        String[] expr = node("NodeFilterAdvanced", concat(blank, "inputDateCol=", "filterBy=", "conditionExpr=city = 'Delhi'"));
        assertEquals(list("2", "5"), byId(run(PEOPLE, expr), "id"));
    }

    @Test
    void filterByNumberRangeAndStringLength() throws Exception {
        // The range 3500 to 5000 keeps the two 4000.0 rows; 5000.5, 3000.0 and null fall outside
        // it.
        assertEquals(list("2", "5"), byId(run(PEOPLE,
                node("NodeFilterByNumberRange", "inputCol=salary", "lowestValue=3500", "highestValue=5000")), "id"));
        // The names of four or five letters are Alice, Carol and Dave; Bob and Eve have three.
        assertEquals(list("1", "3", "4"), byId(run(PEOPLE,
                node("NodeFilterByStringLength", "inputCol=name", "minLength=4", "maxLength=5")), "id"));
    }

    @Test
    void decisionGatesTheBranch() throws Exception {
        // count_records is 5, so 5 >= 5 passes and the sink receives all 5 rows.
        assertEquals(5, in(Etl.execute(decision(">="), new ArrayList<>()), 3).count());
        Workflow wf = Etl.execute(decision(">"), new ArrayList<>());
        // 5 > 5 is false, so the gate stops the branch: the sink never executes and holds no
        // frame.
        assertFalse(wf.getNode(3).nodeExecuted);
        assertNull(in(wf, 3));
    }

    private static String decision(String symbol) {
        // A decision with one rule that compares the row count with 5 using the given symbol and
        // feeds node 3.
        return graph(new String[][] {PEOPLE, node("NodeDecision", "functions=[\"count_records\"]", "symbols=[\"" + symbol + "\"]", "values=[\"5\"]"), SINK}, "1>2", "2>3");
    }

    @Test
    void splitByMultipleExpressionsRoutesByAnchor() throws Exception {
        String[] split = node("NodeSplitByMultipleExpressions", "conditionExpr1=city = 'Pune'", "conditionExpr2=age < 30");
        Workflow wf = Etl.execute(graph(new String[][] {PEOPLE, split, SINK, SINK}, "1>2", "2>3::First", "2>4::Second"), new ArrayList<>());
        // First takes the Pune rows. Second takes ages under 30, which are ids 2 and 5 at 28.
        // Dave's null age sends his row to neither anchor.
        assertEquals(list("1", "3"), byId(in(wf, 3), "id"));
        assertEquals(list("2", "5"), byId(in(wf, 4), "id"));
    }

    @Test
    void uniqueSplitsFirstRowPerKeyFromDuplicates() throws Exception {
        // Rows are grouped by city and ordered by id descending, so the first row of each group
        // has the highest id.
        String[] unique = node("NodeUnique", "inputCols=[\"city\"]", "sortByColNames=[\"id\"]", "ascDesc=[\"desc\"]");
        Workflow wf = Etl.execute(graph(new String[][] {PEOPLE, unique, SINK, SINK}, "1>2", "2>3::unique", "2>4::duplicate"), new ArrayList<>());
        // Pune has ids 1 and 3, Delhi has 2 and 5, and Mumbai has 4; the highest id per city (3, 5
        // and 4) is unique, and the rest are duplicates.
        assertEquals(list("3", "4", "5"), byId(in(wf, 3), "id"));
        assertEquals(list("1", "2"), byId(in(wf, 4), "id"));
    }

    @Test
    void validationSplitsValidAndInvalidRows() throws Exception {
        String[] validation = node("NodeValidation", "inputCols=[\"email\",\"age\",\"born\"]",
                "functions=[\"IS_VALID_EMAIL_ADDRESS\",\"VALUE_GREATER_THAN\",\"IS_VALID_DATE_FORMAT\"]",
                "values=[\"\",\"30\",\"dd/MM/yyyy\"]");
        // A row is valid only if all three checks pass.
        Workflow wf = Etl.execute(graph(new String[][] {PEOPLE, validation, SINK, SINK}, "1>2", "2>3::valid", "2>4::invalid"), new ArrayList<>());
        // Ids 2 and 5 are 28 and id 4 has no age, so none of them passes the age check.
        assertEquals(list("1", "3"), byId(in(wf, 3), "id"));
        assertEquals(list("2", "4", "5"), byId(in(wf, 4), "id"));

        String[] dates = node("NodeValidation", "inputCols=[\"born\"]", "functions=[\"IS_VALID_DATE_FORMAT\"]", "values=[\"dd/MM/yyyy\"]");
        // The date check alone rejects id 2's 31/02/1991 and id 5's born, which is not in
        // dd/MM/yyyy form.
        assertEquals(list("1", "3", "4"), byId(run(PEOPLE, dates), "id"));
    }

    @Test
    void countStoresTheVariableThatAssertEvaluates() throws Exception {
        List<String> outputs = new ArrayList<>();
        // NodeCount stores the row count in the variable rows, which the NodeAssert expression
        // reads, so the count node must come first.
        String json = TestWorkflows.chain(PEOPLE, node("NodeCount", "variable=rows"), node("NodeAssert", "expression=rows == 5 && rows > 2"), SINK);
        Workflow wf = Etl.execute(json, outputs);
        // The stored variable is reported in outputs with its name and its value.
        assertTrue(outputs.stream().anyMatch(s -> s.contains("\"rows\"") && s.contains("5")), outputs.toString());
        assertEquals(5, in(wf, 4).count());

        Workflow failed = Etl.execute(json.replace("rows == 5", "rows == 4"), new ArrayList<>());
        // When the expression is false the assert stops the chain, so sink 4 never executes, yet
        // execute returns without throwing.
        assertFalse(failed.getNode(4).nodeExecuted);
    }

    @Test
    void dropAndSelectColumnsAndNullRows() throws Exception {
        // A null anywhere drops the row: id 3 has no salary and id 4 no age.
        assertEquals(list("1", "2", "5"), byId(run(PEOPLE, node("NodeDropRowsWithNull")), "id"));
        // Only age is checked, so only id 4 is dropped.
        assertEquals(list("1", "2", "3", "5"), byId(run(PEOPLE, node("NodeDropRowsWithNullMultipleColumns", "columns_to_check=[\"age\"]")), "id"));
        // The remaining columns keep their input order.
        assertArrayEquals(new String[] {"id", "name", "age", "city", "salary", "born"},
                run(PEOPLE, node("NodeDropColumns", "dropCols=[\"joined\",\"email\"]")).columns());

        // An empty rename keeps the name and an empty type keeps the type, so only age is renamed
        // to years and cast to text.
        Dataset<Row> selected = run(PEOPLE, node("NodeSelect", "inputCols=[\"id\",\"age\"]", "renameCols=[\"\",\"years\"]", "colType=[\"\",\"STRING\"]"));
        assertArrayEquals(new String[] {"id", "years"}, selected.columns());
        assertEquals("string", selected.schema().apply("years").dataType().typeName());
        // The cast leaves id 4's null as null rather than turning it into text.
        assertEquals(list("34", "28", "45", null, "28"), byId(selected, "years"));
    }

    @Test
    void unknownColumnsFailTheRunAndReportIt() throws Exception {
        for (String[] bad : new String[][] {
                node("NodeRowFilter", "conditionExpr=nosuch > 1"),
                node("NodeColumnFilter", "outputCols=[\"nosuch\"]"),
                node("NodeFilterByNumberRange", "inputCol=nosuch", "lowestValue=1", "highestValue=2"),
                node("NodeFilterByStringLength", "inputCol=nosuch", "minLength=1", "maxLength=2"),
                node("NodeDropRowsWithNullMultipleColumns", "columns_to_check=[\"nosuch\"]"),
                node("NodeUnique", "inputCols=[\"nosuch\"]")}) {
            List<String> outputs = new ArrayList<>();
            // NodeUnique computes an output only for a connected anchor
            String json = graph(new String[][] {PEOPLE, bad, SINK}, "1>2", "2>3::unique");
            assertThrows(Exception.class, () -> Etl.execute(json, outputs), bad[0]);
            // The failure must be reported in outputs, not only thrown.
            assertTrue(outputs.stream().anyMatch(s -> s.contains("\"failed\"")), bad[0] + " " + outputs);
        }
        // a decision value that is not a number, and a range whose bounds are reversed
        assertThrows(Exception.class, () -> run(PEOPLE, node("NodeDecision", "values=[\"many\"]")));
        // A lower bound of 40 above an upper bound of 30 must fail the run.
        assertThrows(Exception.class, () -> run(PEOPLE, node("NodeFilterByNumberRange", "inputCol=age", "lowestValue=40", "highestValue=30")));
    }

    /**
     * Returns a new array holding a's entries followed by b's.
     */
    private static String[] concat(String[] a, String... b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
