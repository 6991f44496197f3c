/*
 * Checks that NodeSessionize numbers sessions per IP from 0, opening a new one when consecutive
 * events are more than 30 minutes apart. It also checks that the input schema declared to a
 * following node matches the columns actually produced.
 */
package fire.nodes.sessionize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fire.TestWorkflows;
import fire.workflowengine.Workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.junit.jupiter.api.Test;

/** NodeSessionize in a workflow: a new session per IP after a gap of more than 30 minutes. */
class NodeSessionizeTest {

    @Test
    void numbersTheSessionsOfEachIp() throws Exception {
        String[] events = {"fire.nodes.dataset.NodeDatasetInMemory", "dataType=csv", "fieldDefsStr=ip:string,ts:timestamp,page:string",
            "dataStr=1.1.1.1,2024-01-01 10:00:00,a\n1.1.1.1,2024-01-01 11:00:00,b\n2.2.2.2,2024-01-01 09:00:00,a\n"
                + "1.1.1.1,2024-01-01 10:20:00,c\n1.1.1.1,2024-01-01 12:00:00,d"};
        String[] sessionize = {"fire.nodes.sessionize.NodeSessionize", "ipColumn=ip", "tsColumn=ts"};
        String json = TestWorkflows.chain(events, sessionize);
        Dataset<Row> df = TestWorkflows.run(json, new ArrayList<>());
        // The frame's row order is not fixed, so rows are rendered as ip:sessionId and sorted
        // before comparing.
        List<String> rows = df.collectAsList().stream().map(r -> r.getAs("ip") + ":" + r.getAs("sessionId")).sorted()
                .collect(Collectors.toList());
        assertEquals(List.of("1.1.1.1:0", "1.1.1.1:0", "1.1.1.1:1", "1.1.1.1:2", "2.2.2.2:0"), rows);
        Workflow wf = TestWorkflows.workflow(TestWorkflows.chain(events, sessionize, new String[] {"fire.nodes.util.NodePrintFirstNRows"}));
        // The schema given to node 3 before running must list the same columns, in the same order,
        // as the real output.
        assertArrayEquals(df.columns(), wf.getInputSchema(wf, 3).get(0).getColNames());
    }
}
