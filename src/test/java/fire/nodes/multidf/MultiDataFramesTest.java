/*
 * Checks the multi-frame nodes in workflows built with graph. Graph numbers the node arrays from 1
 * in the order given and takes edges written as from>to, optionally with :port to name the input
 * they feed. Node 3 is inspected after execute through its dataFrames and nodeExecuted fields. Its
 * input schema is read before execution through getInputSchema.
 */
package fire.nodes.multidf;

import static fire.TestWorkflows.graph;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fire.TestWorkflows;
import fire.workflowengine.Workflow;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** The nodes of fire.nodes.multidf in workflows. */
class MultiDataFramesTest {

    /**
     * A has 2 rows and B has 3, so a downstream row count shows which frame went on.
     */
    static final String[] A = {"fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=id:int", "dataStr=1\n2"};
    static final String[] B = {"fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=id:int", "dataStr=7\n8\n9"};
    static final String[] SINK = {"fire.nodes.util.NodePrintFirstNRows"};

    @Test
    void processorTakesEveryFrameOnMultiInputAndPassesOnTheFirst() throws Exception {
        String[] processor = {"fire.nodes.multidf.NodeMultiDataFramesProcessor"};
        Workflow wf = TestWorkflows.workflow(graph(new String[][] {A, B, processor, SINK}, "1>3:multiInput", "2>3:multiInput", "3>4"));
        wf.execute(TestWorkflows.jobContext(new ArrayList<>()));
        // Both frames reach the multiInput port of node 3. The sink's 2 rows show that A, the
        // frame from edge 1>3, is the one passed on.
        assertEquals(2, wf.getNode(3).dataFrames.get("multiInput").size());
        assertEquals(2, wf.getNode(4).dataFrame.count());
    }

    @Test
    void creatorDeclaresAKeyColumnAndRunsNothingAfterIt() throws Exception {
        String[] creator = {"fire.nodes.multidf.NodeMultipleDataFramesCreator"};
        Workflow wf = TestWorkflows.workflow(TestWorkflows.chain(A, creator, SINK));
        // In this chain the sink is node 3. It is told before execution that its input has the
        // single column key.
        assertArrayEquals(new String[] {"key"}, wf.getInputSchema(wf, 3).get(0).getColNames());
        wf.execute(TestWorkflows.jobContext(new ArrayList<>()));
        // The creator stops the run after itself, so the sink never executes.
        assertFalse(wf.getNode(3).nodeExecuted);
    }
}
