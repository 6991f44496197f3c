/*
 * Runs the nodes that describe data on the shared CSV fixture and checks what they return. Some
 * checks read the returned Dataset directly, others read the titled tables collected in the output
 * list. NodeSummaryStatistics is expected to hand the frame on unchanged.
 */
package fire.nodes.ml;

import static fire.nodes.ml.MlData.csv;
import static fire.nodes.ml.MlData.node;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fire.TestWorkflows;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** Nodes that describe the data: summary, correlation, cardinality, and the pass-through summary statistics. */
class StatisticsNodesTest {

    @Test
    void summaryDescribesEachColumn() throws Exception {
        List<String> out = new ArrayList<>();
        Dataset<Row> df = TestWorkflows.run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeSummary",
                "colNames=[\"x1\",\"z\"]")), out);
        // NodeSummary returns one row per requested column, keyed by columnName, so each column's
        // statistics are picked out with a filter.
        Row x1 = df.filter("columnName = 'x1'").first();
        assertEquals(24L, ((Number) x1.getAs("count")).longValue());
        assertEquals(6.5, ((Number) x1.getAs("mean")).doubleValue(), 1e-9);
        assertEquals(12.0, ((Number) x1.getAs("max")).doubleValue(), 1e-9);
        // The z column contributes 4 null values to the fixture, and the summary counts them in
        // null_count.
        assertEquals(4L, ((Number) df.filter("columnName = 'z'").first().getAs("null_count")).longValue());
        // In the printed Summary table, the second cell of the first row names the first requested
        // column.
        assertEquals("x1", MlData.table(out, "Summary")[0][1]);
    }

    @Test
    void correlationMatrix() throws Exception {
        List<String> out = new ArrayList<>();
        TestWorkflows.run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeCorrelation", "inputCols=[\"x1\",\"y\",\"x2\"]")), out);
        String[][] table = MlData.table(out, "Correlation Table");
        // The header row has an empty corner followed by the input columns in the order given.
        // Values are printed with two decimals, so a column correlates with itself as 1.00.
        assertArrayEquals(new String[] {"", "x1", "y", "x2"}, table[0]);
        assertArrayEquals(new String[] {"x1", "1.00", "0.99", "-0.09"}, table[1]);
    }

    @Test
    void columnsCardinality() throws Exception {
        List<String> out = new ArrayList<>();
        TestWorkflows.run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeColumnsCardinality",
                "inputCols=[\"cat\",\"label\"]", "maxValuesToDisplay=10")), out);
        // The Columns Unique Count table has a header row, then one row per input column in input
        // order: cat has 4 distinct values and label has 2.
        assertArrayEquals(new String[][] {{"columns name", "count"}, {"cat", "4"}, {"label", "2"}}, MlData.table(out, "Columns Unique Count"));
        // Each column also gets its own value table titled with its name. The second row of the
        // cat table is value c, which occurs 10 times.
        assertArrayEquals(new String[] {"c", "10"}, MlData.table(out, "cat")[1]);
    }

    @Test
    void summaryStatisticsPassesTheFrameOn() throws Exception {
        // With no parameters, the node must still pass every one of the fixture's 24 rows and 14
        // columns through.
        Dataset<Row> df = TestWorkflows.run(TestWorkflows.chain(csv(), node("fire.nodes.ml.NodeSummaryStatistics")), new ArrayList<>());
        assertEquals(24, df.count());
        assertEquals(14, df.columns().length);
    }
}
