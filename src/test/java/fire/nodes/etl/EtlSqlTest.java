/*
 * Exercises the SQL-driven ETL nodes by chaining them after the PEOPLE reader, running each chain
 * through the Etl helpers and comparing the resulting Spark columns with expected values written
 * as strings. The expectations rest on these rows: ids 1 to 5 are Alice, Bob, Carol, Dave and Eve,
 * cities Pune, Delhi, Pune, Mumbai, Delhi, ages 34, 28, 45, null, 28, and salaries 5000.5, 4000,
 * null, 3000, 4000. One test compares the schema a Workflow declares at its sink with the frame
 * actually produced. Another expects every node to fail on a column that does not exist.
 */
package fire.nodes.etl;

import static fire.nodes.etl.Etl.PEOPLE;
import static fire.nodes.etl.Etl.byId;
import static fire.nodes.etl.Etl.col;
import static fire.nodes.etl.Etl.list;
import static fire.nodes.etl.Etl.node;
import static fire.nodes.etl.Etl.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fire.TestWorkflows;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** SQL, expression, case-when, aggregation, pivot and window nodes of fire.nodes.etl, run in workflows on people.csv. */
class EtlSqlTest {

    /**
     * Chains three nodes, each reading the previous one's output: the SQL drops id 4, the SQL
     * expressions overwrite age and add initial, and NodeExpressions with
     * inputColumnPropagation=false keeps only its two listed outputs.
     */
    @Test
    void sqlAndExpressionsAddColumns() throws Exception {
        Dataset<Row> df = run(PEOPLE,
                node("NodeSQL", "tempTable=people", "sql=select id, name, age, city, salary, born from people where id <> 4"),
                node("NodeSQLExpression", "outputCols=[\"age\",\"initial\"]", "expressions=[\"age + 1\",\"substr(name, 1, 1)\"]"),
                node("NodeExpressions", "outputCols=[\"id\",\"pay\"]", "expressions=[\"id\",\"salary * 2\"]", "inputColumnPropagation=false"));
        // Only id and pay survive because propagation is off, so the earlier age and initial
        // columns are discarded.
        assertArrayEquals(new String[] {"id", "pay"}, df.columns());
        // pay is salary * 2 over ids 1, 2, 3 and 5: 5000.5 gives 10001.0, 4000 gives 8000.0, and
        // Carol's null salary stays null.
        assertEquals(list("10001.0", "8000.0", null, "8000.0"), byId(df, "pay"));

        // Run alone so all five rows, including Dave's, are present; an output name equal to an
        // existing column (age) replaces that column rather than adding one.
        Dataset<Row> sqlExpr = run(PEOPLE, node("NodeSQLExpression", "outputCols=[\"age\",\"initial\"]", "expressions=[\"age + 1\",\"substr(name, 1, 1)\"]"));
        // age + 1 per id: 34 becomes 35, 28 becomes 29, 45 becomes 46, and Dave's null stays null.
        assertEquals(list("35", "29", "46", null, "29"), byId(sqlExpr, "age"));
        // substr here uses Spark's 1-based positions, so position 1 is the first letter.
        assertEquals(list("A", "B", "C", "D", "E"), byId(sqlExpr, "initial"));
    }

    /**
     * CASE WHEN branches are tried in order and the first true one wins; the multiple variant
     * builds two independent columns from field sets suffixed 0 and 1, and NodeFormula evaluates
     * an expression with the chosen function group.
     */
    @Test
    void caseWhenAndFormula() throws Exception {
        Dataset<Row> df = run(PEOPLE,
                node("NodeCaseWhen", "whenConditions=[\"age < 30\",\"age < 40\"]", "values=[\"'young'\",\"'mid'\"]", "finallyElse='old'", "outputCol=band"),
                node("NodeCaseWhenMultiple", "whenConditions0=[\"city = 'Pune'\"]", "values0=[\"1\"]", "finallyElse0=0", "outputCol0=pune",
                        "whenConditions1=[\"salary > 4500\"]", "values1=[\"'high'\"]", "finallyElse1='low'", "outputCol1=pay"),
                node("NodeFormula", "outputCol=age_bin", "formula=intToBin(id + 8)", "functionsArray=Conversion"));
        // With ages 34, 28, 45, null, 28: 28 hits age < 30 first, 34 falls to age < 40, and both
        // 45 and the null age match no condition, so they take finallyElse 'old'.
        assertEquals(list("mid", "young", "old", "old", "young"), byId(df, "band"));
        assertEquals(list("1", "0", "1", "0", "0"), byId(df, "pune"));
        // Only Alice's 5000.5 exceeds 4500; Carol's null salary makes the condition not true, so
        // she also gets 'low'.
        assertEquals(list("high", "low", "low", "low", "low"), byId(df, "pay"));
        // intToBin(id + 8): id 1 gives 9, written 1001, and id 5 gives 13, written 1101.
        assertEquals(list("1001", "1010", "1011", "1100", "1101"), byId(df, "age_bin"));

        Dataset<Row> math = run(PEOPLE, node("NodeFormula", "outputCol=gap", "formula=abs(id - 2.5D)", "functionsArray=Math"));
        // abs(id - 2.5D): id 1 gives 1.5, ids 2 and 3 give 0.5, id 5 gives 2.5.
        assertEquals(list("1.5", "0.5", "0.5", "1.5", "2.5"), byId(math, "gap"));
        // the node's 0-based substring served its own formula only; later queries get Spark's
        Dataset<Row> str = run(PEOPLE, node("NodeFormula", "outputCol=part", "formula=substring(name, 1, 2)", "functionsArray=String"));
        // Start 1 is taken as 0-based, so two characters from the second letter: Alice gives li,
        // Bob gives ob.
        assertEquals(list("li", "ob", "ar", "av", "ve"), byId(str, "part"));
        assertEquals("Al", TestWorkflows.session().sql("select substring('Alice', 1, 2)").first().getString(0));
    }

    /**
     * Covers three grouping styles on city: free SQL aggregate expressions with chosen output
     * names, the grouper's generated column names, and a pivot limited to listed values.
     */
    @Test
    void aggregationsAndPivot() throws Exception {
        Dataset<Row> agg = run(PEOPLE, node("NodeAggregateColumns", "groupByTargetColumns=[\"town\"]", "groupByExpressions=[\"city\"]",
                "aggregatetargetColumns=[\"people\",\"pay\"]", "aggregateexpressions=[\"count(*)\",\"sum(salary)\"]"));
        // Spark does not fix group order, so each column is read after ordering by town.
        assertEquals(list("Delhi", "Mumbai", "Pune"), col(agg.orderBy("town"), "town"));
        assertEquals(list("2", "1", "2"), col(agg.orderBy("town"), "people"));
        // sum skips nulls: Pune is Alice's 5000.5 plus Carol's null, giving 5000.5; Delhi is 4000
        // + 4000.
        assertEquals(list("8000.0", "3000.0", "5000.5"), col(agg.orderBy("town"), "pay"));

        Dataset<Row> grouped = run(PEOPLE, node("NodeGrouper", "groupingCols=[\"city\"]", "aggregateCols=[\"age\",\"name\"]",
                "aggregateOperations=[\"max\",\"count_distinct\"]"));
        // Each output name joins the aggregated column and the operation with an underscore,
        // placed after the grouping column.
        assertArrayEquals(new String[] {"city", "age_max", "name_count_distinct"}, grouped.columns());
        // In city order Delhi, Mumbai, Pune: max(28, 28) = 28, Mumbai's only age is null so its
        // max is null, and max(34, 45) = 45.
        assertEquals(list("28", null, "45"), col(grouped.orderBy("city"), "age_max"));
        assertEquals(list("2", "1", "2"), col(grouped.orderBy("city"), "name_count_distinct"));

        // Pivot columns are named after the listed age values 28, 34 and 45, each holding the
        // salary sum for that city and age.
        Dataset<Row> pivot = run(PEOPLE, node("NodePivotAdvance", "groupingCols=[\"city\"]", "pivotCol=age", "uniqueValues=28,34,45",
                "aggregateCol=salary", "aggregateOperations=[\"sum\"]"));
        Row pune = pivot.filter("city = 'Pune'").first();
        // Pune's age-34 cell holds Alice's 5000.5.
        assertEquals(5000.5, pune.getDouble(pune.fieldIndex("34")), 1e-9);
        // The Delhi row shares the pivot frame's schema, so the index of column 28 taken from the
        // Pune row also applies to it; Bob and Eve, both aged 28, sum to 8000.
        assertEquals(8000.0, pivot.filter("city = 'Delhi'").first().getDouble(pune.fieldIndex("28")), 1e-9);
    }

    /** The schema each aggregation node declares is that of the frame it outputs. */
    @Test
    void aggregationSchemasMatchTheirOutput() throws Exception {
        // A CSV reader with explicit names and types for all eight columns, used both in the
        // workflow and in the direct run so both start from the same input.
        String[] people = {"fire.nodes.dataset.NodeDatasetCSV", "path=src/test/resources/etl/people.csv", "separator=,", "header=true",
                "outputColNames=[\"id\",\"name\",\"age\",\"city\",\"salary\",\"joined\",\"email\",\"born\"]",
                "outputColTypes=[\"INTEGER\",\"STRING\",\"INTEGER\",\"STRING\",\"DOUBLE\",\"STRING\",\"STRING\",\"STRING\"]"};
        // One group key has an empty target name and the other is renamed to n; the declared
        // column names must still equal what the run yields.
        String[] aggregate = node("NodeAggregateColumns", "groupByTargetColumns=[\"\",\"n\"]", "groupByExpressions=[\"upper(city)\",\"name\"]",
                "aggregatetargetColumns=[\"pay\"]", "aggregateexpressions=[\"sum(salary)\"]");
        Workflow wf = TestWorkflows.workflow(TestWorkflows.chain(people, aggregate, Etl.SINK));
        // Node 3 is the sink; getInputSchema lists the schemas arriving there, and the first is
        // compared with the columns from running reader and aggregate directly.
        assertArrayEquals(run(people, aggregate).columns(), wf.getInputSchema(wf, 3).get(0).colNames);

        // age is aggregated twice with different operations, so the generated names (age_max,
        // age_sum) must stay distinct for the comparison to hold.
        String[] grouper = node("NodeGrouper", "groupingCols=[\"city\"]", "aggregateCols=[\"age\",\"age\",\"salary\",\"name\"]",
                "aggregateOperations=[\"max\",\"sum\",\"avg\",\"count_distinct\"]");
        wf = TestWorkflows.workflow(TestWorkflows.chain(people, grouper, Etl.SINK));
        FireSchema declared = wf.getInputSchema(wf, 3).get(0);
        // Wrapping the run's Spark schema in FireSchema gives names and types in the same form as
        // the declared schema, so the two can be compared array by array.
        FireSchema output = new FireSchema(run(people, grouper).schema());
        assertArrayEquals(output.colNames, declared.colNames);
        assertArrayEquals(output.colTypes, declared.colTypes);
    }

    /**
     * Windows are partitioned by city and ordered by id; the test node after them must pass rows
     * through unchanged, and on its own it declares a different schema on each outgoing edge.
     */
    @Test
    void windowFunctionAndPassThroughNode() throws Exception {
        Dataset<Row> df = run(PEOPLE,
                node("NodeWindowFunction", "partitionCols=[\"city\"]", "orderCols=[\"id\"]", "windowTargetColumns=[\"rn\",\"prev\"]",
                        "windowExpressionsArr=[\"row_number()\",\"lag(name, 1)\"]"),
                node("NodeTestMultipleOutputSchemas"));
        // Pune holds ids 1 and 3, Delhi 2 and 5, Mumbai 4, so the row numbers in id order are 1,
        // 1, 2, 1, 2.
        assertEquals(list("1", "1", "2", "1", "2"), byId(df, "rn"));
        // lag looks one row back within the same city, so only the second row of Pune (Carol) and
        // of Delhi (Eve) gets a name.
        assertEquals(list(null, null, "Alice", null, "Bob"), byId(df, "prev"));
        Dataset<Row> desc = run(PEOPLE, node("NodeWindowFunction", "partitionCols=[\"city\"]", "orderCols=[\"id\"]",
                "orderDirections=[\"desc\"]", "windowTargetColumns=[\"rn\"]", "windowExpressionsArr=[\"row_number()\"]"));
        // Descending id reverses each partition: ids 3 and 5 become 1, ids 1 and 2 become 2, and
        // the lone id 4 stays 1.
        assertEquals(list("2", "2", "1", "1", "1"), byId(desc, "rn"));

        // the test node reports a different schema on each outgoing edge
        Workflow wf = TestWorkflows.workflow(TestWorkflows.graph(new String[][] {PEOPLE, node("NodeTestMultipleOutputSchemas"), Etl.SINK, Etl.SINK},
                "1>2", "2>3", "2>4"));
        // Edges 2>3 and 2>4 lead to two sinks; the schema arriving at node 3 holds only first and
        // the one at node 4 only second.
        assertArrayEquals(new String[] {"first"}, wf.getInputSchema(wf, 3).get(0).colNames);
        assertArrayEquals(new String[] {"second"}, wf.getInputSchema(wf, 4).get(0).colNames);
    }

    @Test
    void unknownColumnsFailTheRun() {
        // Each entry names a column nosuch that people.csv lacks, and the loop expects the run to
        // fail for every node type.
        for (String[] bad : new String[][] {
                node("NodeSQL", "tempTable=t", "sql=select nosuch from t"),
                node("NodeSQLExpression", "outputCols=[\"x\"]", "expressions=[\"nosuch + 1\"]"),
                node("NodeExpressions", "outputCols=[\"x\"]", "expressions=[\"nosuch\"]"),
                node("NodeCaseWhen", "whenConditions=[\"nosuch > 1\"]", "values=[\"1\"]", "outputCol=x"),
                node("NodeFormula", "outputCol=x", "formula=nosuch", "functionsArray=Math"),
                node("NodeAggregateColumns", "aggregatetargetColumns=[\"x\"]", "aggregateexpressions=[\"sum(nosuch)\"]"),
                node("NodeGrouper", "groupingCols=[\"nosuch\"]", "aggregateCols=[\"age\"]", "aggregateOperations=[\"sum\"]"),
                node("NodePivotAdvance", "groupingCols=[\"city\"]", "pivotCol=age", "aggregateCol=nosuch", "aggregateOperations=[\"sum\"]"),
                node("NodeWindowFunction", "orderCols=[\"nosuch\"]", "windowTargetColumns=[\"rn\"]", "windowExpressionsArr=[\"row_number()\"]")}) {
            // bad[0] is the node's class name, passed as the failure message so that a node which
            // does not throw is identified.
            assertThrows(Exception.class, () -> run(PEOPLE, bad), bad[0]);
        }
    }
}
