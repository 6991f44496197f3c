/*
 * Prints each data frame that arrived on the "multiInput" key of the inherited dataFrames map,
 * then passes the node's own dataFrame, not the printed ones, to the next nodes.
 */
package fire.nodes.multidf;

import fire.context.JobContext;
import fire.workflowengine.EdgeDataFrameTuple;
import fire.workflowengine.Node;

import java.io.Serializable;

public class NodeMultiDataFramesProcessor extends Node implements Serializable {


    private static final long serialVersionUID = 1L;

    public NodeMultiDataFramesProcessor() {}

    public NodeMultiDataFramesProcessor(int id, String name) { super(id, name); }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        for (EdgeDataFrameTuple edf : dataFrames.get("multiInput")) {

            edf.dataFrame.show();
        }

        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

}
