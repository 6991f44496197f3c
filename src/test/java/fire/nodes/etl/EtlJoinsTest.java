/*
 * Checks the nodes that take two or more inputs. Each test wires the people reader and a second
 * reader into one node, either through two() on a shared anchor or through graphs that name
 * Left/Right or First/Second target anchors. Nodes with several outputs have each output anchor
 * wired to its own SINK, so in(wf, id) can read every frame. Expected rows follow from the inputs:
 * people live in Pune, Delhi, Pune, Mumbai and Delhi, while cities.csv lists Pune, Mumbai and
 * Chennai.
 */
package fire.nodes.etl;

import static fire.nodes.etl.Etl.CHANGES;
import static fire.nodes.etl.Etl.CITIES;
import static fire.nodes.etl.Etl.PEOPLE;
import static fire.nodes.etl.Etl.SINK;
import static fire.nodes.etl.Etl.byId;
import static fire.nodes.etl.Etl.col;
import static fire.TestWorkflows.graph;
import static fire.nodes.etl.Etl.in;
import static fire.nodes.etl.Etl.list;
import static fire.nodes.etl.Etl.node;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.TestWorkflows;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** Joins, unions, compares and the CDC merge of fire.nodes.etl: nodes with two or more inputs. */
class EtlJoinsTest {

    /** Runs people (node 1) and a second input (node 2) into node 3 on the given target anchors; returns node 3's output. */
    private static Dataset<Row> two(String[] second, String[] n, String anchor) throws Exception {
        // Both edges end on the same named anchor of node 3, the third entry of the node array.
        return TestWorkflows.run(graph(new String[][] {PEOPLE, second, n}, "1>3:" + anchor, "2>3:" + anchor), new ArrayList<>());
    }

    @Test
    void joinRoutesEachJoinTypeToItsAnchor() throws Exception {
        String[] join = node("NodeJoin", "joinBy=Specific Fields", "leftTableJoinColumn=[\"city\"]", "rightTableJoinColumn=[\"city\"]");
        Workflow wf = Etl.execute(graph(new String[][] {PEOPLE, CITIES, join, SINK, SINK, SINK},
                "1>3:Left", "2>3:Right", "3>4::Join", "3>5::LeftAnti", "3>6::RightAnti"), new ArrayList<>());
        Dataset<Row> joined = in(wf, 4);
        // Ids 1 and 3 live in Pune and id 4 in Mumbai, the only people cities that cities.csv also
        // lists.
        assertEquals(list("1", "3", "4"), byId(joined, "id"));
        assertEquals(list("MH", "MH", "MH"), byId(joined, "state"));
        // The Delhi rows, ids 2 and 5, find no match and go to LeftAnti.
        assertEquals(list("2", "5"), byId(in(wf, 5), "id"));
        // Chennai has no people, so it goes to RightAnti.
        assertEquals(list("Chennai"), col(in(wf, 6), "city"));

        // by position, against the cities twice over in two partitions of three
        Workflow byPosition = Etl.execute(graph(new String[][] {PEOPLE, CITIES, CITIES, node("NodeUnionAll"), node("NodeJoin", "joinBy=Position"),
                SINK, SINK, SINK}, "2>4:multiInput", "3>4:multiInput", "1>5:Left", "4>5:Right", "5>6::Join", "5>7::LeftAnti", "5>8::RightAnti"), new ArrayList<>());
        // A join by position pairs up rows: 5 people against 6 city rows gives 5 pairs, no
        // unmatched people and 1 unmatched city row.
        assertEquals(5, in(byPosition, 6).count());
        assertEquals(0, in(byPosition, 7).count());
        assertEquals(1, in(byPosition, 8).count());
    }

    @Test
    void joinUsingColumnAndSql() throws Exception {
        // An inner join on city keeps the three people whose city is in cities.csv.
        assertEquals(list("1", "3", "4"), byId(two(CITIES, node("NodeJoinUsingColumn", "joinCol=city", "joinType=inner"), "multiInput"), "id"));

        Dataset<Row> sql = two(CITIES, node("NodeJoinUsingSQL", "tempTables=[\"persons\",\"places\"]",
                "sql=select persons.id, places.state from persons left join places on persons.city = places.city"), "multiInput");
        // The left join keeps all five people; ids 2 and 5 in Delhi get a null state.
        assertEquals(list("MH", null, "MH", "MH", null), byId(sql, "state"));

        Dataset<Row> newSql = two(CITIES, node("NodeNewJoinUsingSQL", "tempTables=[\"persons\",\"places\"]",
                "sql=select count(*) n from persons join places on persons.city = places.city"), "multiInput");
        // Three people have a matching city, so the count is 3.
        assertEquals(list("3"), col(newSql, "n"));
    }

    @Test
    void unionsTakeEveryInput() throws Exception {
        // Five people rows plus three change rows make eight, with both copies of ids 2 and 5
        // kept.
        assertEquals(list("1", "2", "2", "3", "4", "5", "5", "6"), byId(two(CHANGES, node("NodeUnionAll"), "multiInput"), "id"));
        // Distinct removes the second id 5 row, which is identical in both inputs, but keeps both
        // id 2 rows because they differ.
        assertEquals(list("1", "2", "2", "3", "4", "5", "6"), byId(two(CHANGES, node("NodeUnionDistinct"), "multiInput"), "id"));

        Dataset<Row> byName = two(CITIES, node("NodeUnionAdvanced", "configBy=NAME", "outputFields=ALL"), "multiInput");
        // A union by name with all fields has 5 + 3 rows; state, which only cities has, comes last
        // and is null for the people rows.
        assertEquals(8, byName.count());
        assertEquals("state", byName.columns()[byName.columns().length - 1]);
        assertEquals(list("MH", "MH", "TN"), col(byName.filter("state is not null").orderBy("state", "city"), "state"));
        Dataset<Row> common = two(CITIES, node("NodeUnionAdvanced", "configBy=NAME", "outputFields=COMMON"), "multiInput");
        // COMMON keeps only the columns both inputs share, which is city alone.
        assertArrayEquals(new String[] {"city"}, common.columns());
    }

    @Test
    void comparesRouteOnlyFirstOnlySecondAndCommonRows() throws Exception {
        Workflow all = Etl.execute(graph(new String[][] {PEOPLE, CHANGES, node("NodeCompareAllColumns"), SINK, SINK, SINK},
                "1>3:First", "2>3:Second", "3>4::First", "3>5::Second", "3>6::Common"), new ArrayList<>());
        // With all columns compared, id 2 has changed, so its people row is First-only and its
        // changes row is Second-only.
        assertEquals(list("1", "2", "3", "4"), byId(in(all, 4), "id"));
        assertEquals(list("2", "6"), byId(in(all, 5), "id"));
        // Only id 5's row is identical in both inputs.
        assertEquals(list("5"), byId(in(all, 6), "id"));

        Workflow specific = Etl.execute(graph(new String[][] {PEOPLE, CHANGES, node("NodeCompareSpecificColumns", "columnsToCompare=[\"id\"]"), SINK, SINK, SINK},
                "1>3:First", "2>3:Second", "3>4::First", "3>5::Second", "3>6::Common"), new ArrayList<>());
        // Compared on id alone, ids 2 and 5 are in both inputs and become Common; id 6 exists only
        // in the second input.
        assertEquals(list("1", "3", "4"), byId(in(specific, 4), "id"));
        assertEquals(list("6"), byId(in(specific, 5), "id"));
        assertEquals(list("2", "5"), byId(in(specific, 6), "id"));

        String[] single = node("NodeCompareSpecificColumnsSingleOutput", "columnsToCompare=[\"id\"]", "compareOption=RIGHTDATAFRAME_EXCEPT_LEFTDATAFRAME");
        // Right except left on id leaves only the new id 6.
        assertEquals(list("6"), byId(TestWorkflows.run(graph(new String[][] {PEOPLE, CHANGES, single}, "1>3:Left", "2>3:Right"), new ArrayList<>()), "id"));
        // With no columnsToCompare, whole rows are compared; the option is given in lower case.
        String[] wholeRows = node("NodeCompareSpecificColumnsSingleOutput", "compareOption=leftdataframe_intersect_rightdataframe");
        // Only id 5's row is the same in both inputs.
        assertEquals(list("5"), byId(TestWorkflows.run(graph(new String[][] {PEOPLE, CHANGES, wholeRows}, "1>3:Left", "2>3:Right"), new ArrayList<>()), "id"));
    }

    @Test
    void compareColumnsCountsMatchesPerColumn() throws Exception {
        Dataset<Row> summary = TestWorkflows.run(graph(new String[][] {PEOPLE, CHANGES, node("NodeCompareColumns", "idColumns=[\"id\"]")},
                "1>3:First", "2>3:Second"), new ArrayList<>());
        Row age = summary.filter("column_name = 'age'").first();
        // For age, 2 matches and 4 mismatches are expected, 6 comparisons in all.
        assertEquals(2L, age.getLong(age.fieldIndex("match_count")));
        assertEquals(4L, age.getLong(age.fieldIndex("mismatch_count")));
        assertEquals(7, summary.count());
    }

    @Test
    void cdcMergeKeepsTheLatestRowPerId() throws Exception {
        // Registers people.csv as the view cdc_people in the Spark session from jobContext; the
        // merge node reads it by name as its base table.
        TestWorkflows.jobContext(new ArrayList<>()).session().read().option("header", "true").option("inferSchema", "true")
                .csv("src/test/resources/etl/people.csv").createOrReplaceTempView("cdc_people");
        Dataset<Row> merged = Etl.run(CHANGES, node("NodeCDCUsingFullTableMerge", "baseTable=cdc_people", "idCols=[\"id\"]", "modifiedDateCol=joined"));
        // The merge keeps one row per id: ids 1 to 5 from the base table and the new id 6.
        assertEquals(list("1", "2", "3", "4", "5", "6"), byId(merged, "id"));
        // For id 2 the row from the changes input is kept, with its salary of 4500.0.
        assertEquals(list("4500.0"), col(merged.filter("id = 2"), "salary"));
    }

    @Test
    void unknownJoinColumnsFailTheRun() throws Exception {
        List<String> outputs = new ArrayList<>();
        assertThrows(Exception.class, () -> TestWorkflows.run(graph(new String[][] {PEOPLE, CITIES,
                node("NodeJoinUsingColumn", "joinCol=nosuch")}, "1>3:multiInput", "2>3:multiInput"), outputs));
        // The failure must also be reported as failed in outputs.
        assertTrue(outputs.stream().anyMatch(s -> s.contains("\"failed\"")), outputs.toString());
        assertThrows(Exception.class, () -> TestWorkflows.run(graph(new String[][] {PEOPLE, CHANGES,
                node("NodeCompareColumns", "idColumns=[\"nosuch\"]")}, "1>3:First", "2>3:Second"), new ArrayList<>()));
        // People and cities have different column counts, so this union must fail.
        assertThrows(Exception.class, () -> two(CITIES, node("NodeUnionAll"), "multiInput"));
    }
}
