/*
 * Exercises the workflow engine on a hand-built diamond graph and on the example workflow in
 * examples/workflow.json. It checks edge and parent order, when a node with two parents may run,
 * the schema each node receives, and a debug config that previews one node and stops what follows
 * it. It also checks how node JSON with UI string values is read and written, and that parameter
 * values containing quotes and backslashes reach node fields as plain text. Each test builds its
 * own Workflow, so the tests share no state.
 */
package fire.workflowengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDatasetCSV;
import fire.nodes.dataset.NodeDatasetInMemory;
import fire.nodes.etl.NodeColumnFilter;
import fire.nodes.etl.NodeRowFilter;
import fire.TestWorkflows;
import fire.workflowui.WorkflowSerializer;
import fire.workflowui.WorkflowUI;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.jupiter.api.Test;

/** The engine's rules: graph building, the join barrier, the schema pass, debug configs, node JSON. */
class WorkflowTest {

    /** The README's example workflow, built as the runners build it (without running it). */
    static Workflow example() throws Exception {
        // The file is read as UTF-8 and Java escape sequences are undone once before
        // TestWorkflows.workflow builds the graph.
        return TestWorkflows.workflow(StringEscapeUtils.unescapeJava(new String(Files.readAllBytes(Paths.get("examples/workflow.json")), "UTF-8")));
    }

    @Test
    void joinWaitsForEveryParentAndRunsOnce() {
        Workflow wf = new Workflow();
        // Four row filters form a diamond: a feeds b and c, and both feed d.
        Node a = new NodeRowFilter(1, "a"), b = new NodeRowFilter(2, "b"), c = new NodeRowFilter(3, "c"), d = new NodeRowFilter(4, "d");
        wf.addLink(a, b, 1);
        wf.addLink(a, c, 2);
        wf.addLink(c, d, 4);
        wf.addLink(b, d, 3);
        // Each addLink into d raises its incoming-edge count, so the two links give 2.
        assertEquals(2, d.numIncomingEdges);
        assertEquals(List.of(b, c), wf.getParentNodes(d));
        // a's edges come back in the order they were added, with ids 1 then 2.
        assertEquals(List.of(1, 2), Arrays.asList(wf.getEdges(a).get(0).id, wf.getEdges(a).get(1).id));

        a.nodeExecuted = true;
        b.nodeExecuted = true;
        // With only b of d's two parents executed, d must keep waiting.
        assertFalse(wf.canExecuteNode(d));
        c.nodeExecuted = true;
        assertTrue(wf.canExecuteNode(d));
        d.nodeExecuted = true;
        // Once d itself has executed it is not offered again, so a join runs once rather than once
        // per parent.
        assertFalse(wf.canExecuteNode(d));
    }

    @Test
    void schemaPassFollowsTheNodesOutputSchemas() throws Exception {
        Workflow wf = example();
        // getInputSchema gives one schema per incoming edge; node 2 has a single one, with three
        // columns.
        assertArrayEquals(new String[] {"name", "age", "city"}, wf.getInputSchema(wf, 2).get(0).colNames);
        FireSchema atPrint = wf.getInputSchema(wf, 4).get(0);
        // By node 4 the column filter at node 3 has dropped city, and age keeps its INTEGER type.
        assertArrayEquals(new String[] {"name", "age"}, atPrint.colNames);
        assertEquals(FireSchema.Type.INTEGER, atPrint.colTypes[1]);
    }

    @Test
    void debugConfigPreviewsAndStopsTheBranch() throws Exception {
        Workflow wf = example();
        DebugConfig dc = new DebugConfig();
        dc.nodeId = 2;
        dc.rowCount = 1;
        dc.executionStopped = true;
        // The config for node 2 asks for a preview and sets executionStopped, so the branch below
        // node 2 is not run.
        wf.nodeDebugConfigs.put(2, dc);
        List<String> sent = new ArrayList<>();
        JobContext jc = TestWorkflows.jobContext(sent);
        jc.debug = true;
        wf.execute(jc);
        // Every message the job context sends is collected in sent; one must carry a rowCount of
        // 3.
        assertTrue(sent.stream().anyMatch(s -> s.contains("\"rowCount\":3")), sent.toString());
        assertTrue(wf.getNode(2).nodeExecuted);
        // Node 2 still runs, but node 3, downstream of it, does not.
        assertFalse(wf.getNode(3).nodeExecuted);
    }

    @Test
    void serializerCoercesUiStringsAndKeepsCredentialsOut() throws Exception {
        // The UI gives values as strings: "false" becomes a boolean, "25" an int, an empty string
        // false, and type names in any case map to the enum; unknownField is ignored without
        // error.
        NodeDatasetCSV csv = (NodeDatasetCSV) Serializer.nodefromjson("[\"fire.nodes.dataset.NodeDatasetCSV\", {\"id\": 7, \"name\": \"csv\","
                + " \"header\": \"false\", \"limitInputRecords\": \"25\", \"addInputFileName\": \"\", \"unknownField\": \"x\","
                + " \"outputColTypes\": [\"string\", \"Integer\"], \"storageAwsSecretKey\": \"s3cret\"}]");
        assertEquals(7, csv.id);
        assertFalse(csv.header);
        assertEquals(25, csv.limitInputRecords);
        assertFalse(csv.addInputFileName);
        assertArrayEquals(new FireSchema.Type[] {FireSchema.Type.STRING, FireSchema.Type.INTEGER}, csv.outputColTypes);
        assertEquals("s3cret", csv.storageAwsSecretKey);
        // nodetojson leaves out the secret key that was read in, while limitInputRecords survives
        // the round trip.
        String back = Serializer.nodetojson(csv);
        assertFalse(back.contains("s3cret"), back);
        assertEquals(25, ((NodeDatasetCSV) Serializer.nodefromjson(back)).limitInputRecords);

        // An id given as the string "3" is read as the int 3.
        NodeDatasetInMemory scala = (NodeDatasetInMemory) Serializer.nodefromjson(
                "[\"fire.nodes.dataset.NodeDatasetInMemory\", {\"id\": \"3\", \"dataType\": \"csv\", \"outputColTypes\": [\"DOUBLE\"]}]");
        assertEquals(3, scala.id);
        assertEquals("csv", scala.getDataType());
        assertArrayEquals(new FireSchema.Type[] {FireSchema.Type.DOUBLE}, scala.getOutputColTypes());
    }

    @Test
    void parameterValuesWithQuotesAndBackslashesStayText() throws Exception {
        Properties vars = new Properties();
        // The value holds single and double quotes and a backslash.
        vars.setProperty("minAge", "'O\"Brien\\x'");
        vars.setProperty("workflow_3_Columns", "name,a\"ge");
        String ui = StringEscapeUtils.unescapeJava(new String(Files.readAllBytes(Paths.get("examples/workflow.json")), "UTF-8"));
        Workflow wf = WorkflowSerializer.toFireWorkflow(WorkflowUI.fromJSON(WorkflowSerializer.updateParametersInWorkflowJson(ui, vars)));
        assertEquals("age > 'O\"Brien\\x'", ((NodeRowFilter) wf.getNode(2)).conditionExpr);
        // The column list is split at its comma, and the double quote stays inside the second
        // name.
        assertArrayEquals(new String[] {"name", "a\"ge"}, ((NodeColumnFilter) wf.getNode(3)).outputCols);
    }
}
