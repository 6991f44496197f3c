/*
 * Runs each chart node of fire.nodes.graph after a five-row in-memory sales table and checks both
 * the JSON message the node sends and the frame it passes on. Messages are collected as strings in
 * out through the job context that TestWorkflows builds; output parses them and picks the single
 * message of a given type from node 2, the chart node in a two-node chain. strings and numbers
 * turn JSON arrays into Java lists, and rows flattens a frame into comma-joined lines. The box
 * plot test builds its own graph because that node writes to two labelled edges.
 */
package fire.nodes.graph;

import static fire.TestWorkflows.graph;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fire.TestWorkflows;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** The chart nodes of fire.nodes.graph, each run in a workflow after a small in-memory sales table. */
class GraphNodesTest {

    /** id, region, month, product, units, price, cost, cluster: five rows. */
    static final String[] SALES = {"fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv",
        "fieldDefsStr=id:int,region:string,month:date,product:string,units:int,price:double,cost:double,cluster:int",
        "dataStr=1,North,2024-01-15,A,10,1.5,1.0,0\n2,North,2024-02-10,B,20,2.5,2.0,0\n3,South,2024-01-20,A,30,3.5,8.0,1\n"
            + "4,South,2024-03-05,B,40,4.5,9.0,1\n5,East,2024-03-25,A,5,0.5,7.5,1"};

    /**
     * Node class used as the end of both box plot branches.
     */
    static final String SINK = "fire.nodes.util.NodePrintFirstNRows";

    /**
     * JUnit creates a new instance for each test method, so each test starts with an empty message
     * list.
     */
    private final List<String> out = new ArrayList<>();

    /**
     * Prefixes the graph package to the simple class name and appends the key=value fields, the
     * array form the workflow builders receive.
     */
    private static String[] node(String simpleName, String... fields) {
        String[] n = new String[fields.length + 1];
        n[0] = "fire.nodes.graph." + simpleName;
        System.arraycopy(fields, 0, n, 1, fields.length);
        return n;
    }

    /**
     * Chains the nodes in order and runs them, collecting sent messages in out, and returns the
     * final frame.
     */
    private Dataset<Row> run(String[]... nodes) throws Exception {
        return TestWorkflows.run(TestWorkflows.chain(nodes), out);
    }

    /** The one output of the given type that node 2 sent. */
    private JsonObject output(String type) {
        // Keeps only messages whose type field equals the requested type and whose id is 2.
        List<JsonObject> found = out.stream().map(s -> JsonParser.parseString(s).getAsJsonObject())
                .filter(o -> o.has("type") && type.equals(o.get("type").getAsString()) && o.get("id").getAsInt() == 2)
                .collect(Collectors.toList());
        // Exactly one match is required; the failure message lists every collected output to show
        // what was sent instead.
        assertEquals(1, found.size(), "outputs of type " + type + ": " + out);
        return found.get(0);
    }

    private static List<String> strings(JsonElement arr) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : arr.getAsJsonArray()) {
            // JSON null maps to Java null so that gaps can be asserted.
            l.add(e.isJsonNull() ? null : e.getAsString());
        }
        return l;
    }

    private static List<Double> numbers(JsonElement arr) {
        List<Double> l = new ArrayList<>();
        for (JsonElement e : arr.getAsJsonArray()) {
            l.add(e.getAsDouble());
        }
        return l;
    }

    private static List<String> rows(Dataset<Row> df) {
        // Row.mkString joins a row's values with commas, for example South,40.
        return df.collectAsList().stream().map(r -> r.mkString(",")).collect(Collectors.toList());
    }

    /**
     * With ySortCol=units the x and y arrays come out in descending units order, and the passed-on
     * frame keeps only region and units, in that order.
     */
    @Test
    void barChartSortsByYColumnAndRenamesLegends() throws Exception {
        Dataset<Row> df = run(SALES, node("NodeBarChart", "title=Units", "xCol=region", "yCols=[\"units\"]", "ySortCol=units",
                "reNameYColumns=[\"units:Units sold\"]", "graphType=COLUMNCHART"));
        JsonObject g = output("graph");
        assertEquals(List.of("South", "South", "North", "North", "East"), strings(g.get("x")));
        // y holds one array per y column, and the first array is units.
        assertEquals(List.of(40.0, 30.0, 20.0, 10.0, 5.0), numbers(g.getAsJsonArray("y").get(0)));
        // reNameYColumns entries are old:new pairs, so the units legend reads Units sold.
        assertEquals(List.of("Units sold"), strings(g.get("ylabels")));
        assertEquals(List.of("COLUMNCHART"), strings(g.get("graphTypes")));
        assertEquals("region", g.get("xlabel").getAsString());
        assertEquals(List.of("South,40", "South,30", "North,20", "North,10", "East,5"), rows(df));
    }

    /** With no x column the row positions are the x labels; a y column without a new legend keeps its name. */
    @Test
    void barChartWithoutXColumn() throws Exception {
        run(SALES, node("NodeBarChart", "yCols=[\"units\",\"price\"]", "reNameYColumns=[\"units:Units\"]", "graphType=COLUMNCHART"));
        JsonObject g = output("graph");
        // The x labels are the row positions 0 to 4, sent as strings.
        assertEquals(List.of("0", "1", "2", "3", "4"), strings(g.get("x")));
        assertEquals(List.of("Units", "price"), strings(g.get("ylabels")));
    }

    /**
     * xSort=asc orders regions alphabetically; with percent=true each region's group values become
     * shares of that region's total, rounded to two decimals.
     */
    @Test
    void barGroupChartPivotsGroupsAsPercentages() throws Exception {
        Dataset<Row> df = run(SALES, node("NodeBarGroupChart", "xCol=region", "yCol=units", "groupByCol=product", "xSort=asc",
                "percent=true"));
        JsonObject g = output("graph");
        assertEquals(List.of("East", "North", "South"), strings(g.get("x")));
        assertEquals(List.of("A", "B"), strings(g.get("group")));
        JsonArray y = g.getAsJsonArray("y");
        // y has one array per region: East sells only product A (5 units), giving 100 and 0.
        assertEquals(List.of(100.0, 0.0), numbers(y.get(0)));
        // North: A's 10 and B's 20 out of 30 units give 33.33 and 66.67.
        assertEquals(List.of(33.33, 66.67), numbers(y.get(1)));
        // South: 30 and 40 out of 70 give 42.857..., rounded to 42.86, and 57.14.
        assertEquals(List.of(42.86, 57.14), numbers(y.get(2)));
        assertEquals(List.of("VERTICALBARGROUP"), strings(g.get("graphTypes")));
        // The passed-on frame is the pivot, with one column per product after region.
        assertEquals(List.of("region", "A", "B"), List.of(df.columns()));
    }

    /**
     * The box plot needs its own graph: the labels output and input, after an empty port, route
     * the summary frame to node 3 and the incoming rows to node 4.
     */
    @Test
    void boxPlotSendsFiveNumbersAndRoutesBothAnchors() throws Exception {
        String[][] nodes = {SALES, node("NodeBoxPlot", "groupByColumn=region", "valueColumn=units"), {SINK}, {SINK}};
        Workflow wf = TestWorkflows.workflow(graph(nodes, "1>2", "2>3::output", "2>4::input"));
        // Executed directly rather than through run because the graph has two sinks; the job
        // context still collects messages in out.
        wf.execute(TestWorkflows.jobContext(out));
        JsonObject g = output("graph");
        // The group order inside the message is not asserted, so each y array is keyed by its x
        // label.
        Map<String, List<Double>> byGroup = new HashMap<>();
        List<String> x = strings(g.get("x"));
        for (int i = 0; i < x.size(); i++) {
            byGroup.put(x.get(i), numbers(g.getAsJsonArray("y").get(i)));
        }
        // South has units 30 and 40; the five numbers follow the column order max, min, second_q,
        // third_q, fourth_q, giving 40, 30, 30, 30, 40.
        assertEquals(List.of(40.0, 30.0, 30.0, 30.0, 40.0), byGroup.get("South"));
        // East has a single row of 5, so all five numbers equal 5.
        assertEquals(List.of(5.0, 5.0, 5.0, 5.0, 5.0), byGroup.get("East"));
        assertEquals(List.of("BOXPLOT"), strings(g.get("graphTypes")));
        assertEquals(List.of("region", "max_units", "min_units", "second_q", "third_q", "fourth_q"),
                List.of(wf.getNode(3).dataFrame.columns()));
        // All five input rows reach node 4 unchanged.
        assertEquals(5, wf.getNode(4).dataFrame.count());
    }

    @Test
    void bubbleChartSendsCoordinatesColorAndSize() throws Exception {
        // bubbles supplies the labels, and the other four settings fill y in order: x coordinate,
        // y coordinate, color, size.
        Dataset<Row> df = run(SALES, node("NodeBubbleChart", "bubbles=id", "xCoordinate=units", "yCoordinate=price",
                "color=product", "size=cost"));
        JsonObject g = output("graph");
        assertEquals(List.of("1", "2", "3", "4", "5"), strings(g.get("x")));
        JsonArray y = g.getAsJsonArray("y");
        assertEquals(List.of(10.0, 20.0, 30.0, 40.0, 5.0), numbers(y.get(0)));
        assertEquals(List.of(1.5, 2.5, 3.5, 4.5, 0.5), numbers(y.get(1)));
        // The color array keeps its text values.
        assertEquals(List.of("A", "B", "A", "B", "A"), strings(y.get(2)));
        assertEquals(List.of(1.0, 2.0, 8.0, 9.0, 7.5), numbers(y.get(3)));
        assertEquals(List.of("BUBBLECHART"), strings(g.get("graphTypes")));
        // The passed-on frame holds the five named columns in the order of the settings.
        assertEquals(List.of("id", "units", "price", "product", "cost"), List.of(df.columns()));
    }

    @Test
    void gaugeSendsLabelsAndValues() throws Exception {
        Dataset<Row> df = run(SALES, node("NodeGauge", "title=Stock", "keyCol=region", "valueCol=units", "redfrom=35"));
        JsonObject g = output("gauge");
        JsonArray data = g.getAsJsonArray("data");
        // A header row plus one row per input row gives 1 + 5 = 6.
        assertEquals(6, data.size());
        assertEquals(List.of("Label", "Value"), strings(data.get(0)));
        // Values are sent as text, in input row order.
        assertEquals(List.of("North", "10"), strings(data.get(1)));
        assertEquals(List.of("East", "5"), strings(data.get(5)));
        assertEquals(35, g.get("redfrom").getAsInt());
        assertEquals(5, df.count());
    }

    @Test
    void groupByColumnCountsEachGroup() throws Exception {
        // Counts rows per region (East 1, North 2, South 2); the frame's row order is not fixed,
        // so it is sorted before comparing.
        Dataset<Row> df = run(SALES, node("NodeGraphGroupByColumn", "groupByColumn=region", "graphType=PIE", "ylabel=Rows"));
        JsonObject g = output("graph");
        assertEquals(List.of("East", "North", "South"), strings(g.get("x")));
        assertEquals(List.of(1.0, 2.0, 2.0), numbers(g.getAsJsonArray("y").get(0)));
        assertEquals("region", g.get("xlabel").getAsString());
        assertEquals(List.of("PIE"), strings(g.get("graphTypes")));
        assertEquals(List.of("East,1", "North,2", "South,2"), rows(df.orderBy("region")));
    }

    @Test
    void monthDistributionCountsRowsPerMonth() throws Exception {
        // Two of the month values fall in January, one in February, two in March and none in
        // April, giving 2, 1, 2, 0; only those first four entries are checked.
        run(SALES, node("NodeGraphMonthDistribution", "yCols=[\"month\"]", "graphType=COLUMNCHART"));
        JsonObject g = output("graph");
        assertEquals("January", strings(g.get("x")).get(0));
        assertEquals(List.of(2.0, 1.0, 2.0, 0.0), numbers(g.getAsJsonArray("y").get(0)).subList(0, 4));
        // The y label is the date column's name, and the x label is the fixed text Months.
        assertEquals(List.of("month"), strings(g.get("ylabels")));
        assertEquals("Months", g.get("xlabel").getAsString());
    }

    @Test
    void regionGeoSendsTheTwoColumns() throws Exception {
        // region and displayMode pass through to the message as text.
        run(SALES, node("NodeGraphRegionGeo", "col1=region", "col2=units", "region=150", "displayMode=markers"));
        JsonObject g = output("geograph");
        // There is one data row per input row, holding col1 and col2 as text.
        assertEquals(List.of("North", "10"), strings(g.getAsJsonArray("data").get(0)));
        assertEquals(5, g.getAsJsonArray("data").size());
        assertEquals("150", g.get("region").getAsString());
        assertEquals("markers", g.get("displayMode").getAsString());
        assertEquals(2, g.getAsJsonArray("columns").size());
    }

    @Test
    void hierarchyChartKeepsTextValues() throws Exception {
        // x is numeric (the ids), while the y arrays keep the string values of region and product.
        Dataset<Row> df = run(SALES, node("NodeHierarchyChart", "xCol=id", "yCols=[\"region\",\"product\"]"));
        JsonObject g = output("graph");
        assertEquals(List.of(1.0, 2.0, 3.0, 4.0, 5.0), numbers(g.get("x")));
        assertEquals(List.of("North", "North", "South", "South", "East"), strings(g.getAsJsonArray("y").get(0)));
        assertEquals(List.of("A", "B", "A", "B", "A"), strings(g.getAsJsonArray("y").get(1)));
        assertEquals(List.of("HIERARCHYCHART"), strings(g.get("graphTypes")));
        assertEquals(List.of("id", "region", "product"), List.of(df.columns()));
    }

    @Test
    void pieChartSendsValuesAndChartOptions() throws Exception {
        // Sorted by price descending: 4.5 (B), 3.5 (A), 2.5 (B), 1.5 (A), 0.5 (A).
        run(SALES, node("NodePieChart", "xCol=product", "yCols=[\"price\"]", "ySortCol=price", "graphType=DONUT",
                "reNameYColumns=[\"price:Price\"]", "legend=bottom", "datalabels=true", "fontSize=10px"));
        JsonObject g = output("graph");
        assertEquals(List.of("B", "A", "B", "A", "A"), strings(g.get("x")));
        assertEquals(List.of(4.5, 3.5, 2.5, 1.5, 0.5), numbers(g.getAsJsonArray("y").get(0)));
        assertEquals(List.of("Price"), strings(g.get("ylabels")));
        assertEquals(List.of("DONUT"), strings(g.get("graphTypes")));
        // legend becomes legendPosition, datalabels=true turns on label, and fontSize is nested
        // under datalabels.
        JsonObject options = g.getAsJsonObject("chartOptions");
        assertEquals("bottom", options.get("legendPosition").getAsString());
        assertTrue(options.get("label").getAsBoolean());
        assertEquals("10px", options.getAsJsonObject("datalabels").get("fontSize").getAsString());
    }

    @Test
    void printRichTextSendsTheHtmlAndPassesRowsOn() throws Exception {
        // The text is sent unchanged in an html message, and all rows pass on.
        Dataset<Row> df = run(SALES, node("NodePrintRichText", "text=<b>Sales</b> report"));
        assertEquals("<b>Sales</b> report", output("html").get("text").getAsString());
        assertEquals(5, df.count());
    }

    @Test
    void scatterChartPlotsYAgainstSortedX() throws Exception {
        // Points are sorted by x ascending, and each y column is reordered along with it.
        Dataset<Row> df = run(SALES, node("NodeScatterChart", "xCol=units", "yCols=[\"price\",\"cost\"]"));
        JsonObject g = output("graph");
        assertEquals(List.of("5", "10", "20", "30", "40"), strings(g.get("x")));
        assertEquals(List.of(0.5, 1.5, 2.5, 3.5, 4.5), numbers(g.getAsJsonArray("y").get(0)));
        // cost follows the units order 5, 10, 20, 30, 40, which is ids 5, 1, 2, 3, 4.
        assertEquals(List.of(7.5, 1.0, 2.0, 8.0, 9.0), numbers(g.getAsJsonArray("y").get(1)));
        assertEquals(List.of("SCATTERCHART"), strings(g.get("graphTypes")));
        assertEquals(List.of("units", "price", "cost"), List.of(df.columns()));
    }

    @Test
    void scatterClusterChartGroupsPointsByCluster() throws Exception {
        // Points are grouped by the cluster column, and each group carries a clusterName and a
        // data array.
        run(SALES, node("NodeScatterClusterChart", "xCol=price", "yCol=cost", "clusterColumn=cluster", "title=Clusters"));
        JsonObject g = output("graph");
        Map<String, Integer> sizes = new HashMap<>();
        for (JsonElement c : g.getAsJsonArray("clusters")) {
            JsonObject cluster = c.getAsJsonObject();
            sizes.put(cluster.get("clusterName").getAsString(), cluster.getAsJsonArray("data").size());
        }
        // Cluster 0 holds ids 1 and 2 and cluster 1 holds ids 3 to 5; the names arrive as strings.
        assertEquals(Map.of("0", 2, "1", 3), sizes);
        assertEquals("price", g.get("xlabel").getAsString());
        assertEquals("Clusters", g.get("title").getAsString());
    }

    /**
     * Words from both columns are counted together, lower-cased and without trailing punctuation,
     * so Fun and fun! both count as fun, and fast appears once in each column.
     */
    @Test
    void wordCloudCountsWordsOfEveryColumn() throws Exception {
        String[] text = {"fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=a:string,b:string",
            "dataStr=Spark is fast,Fun\nspark is fun!,fast"};
        run(text, node("NodeWorldCloudChart", "title=Words"));
        JsonObject g = output("graph");
        Map<String, Integer> counts = new HashMap<>();
        List<String> x = strings(g.get("x"));
        for (int i = 0; i < x.size(); i++) {
            // Each y entry is a single count for the word at the same x position.
            counts.put(x.get(i), g.getAsJsonArray("y").get(i).getAsInt());
        }
        assertEquals(Map.of("spark", 2, "is", 2, "fast", 2, "fun", 2), counts);
        assertEquals(List.of("WORDCLOUDCHART"), strings(g.get("graphTypes")));
    }
}
