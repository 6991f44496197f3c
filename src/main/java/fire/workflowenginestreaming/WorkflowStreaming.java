package fire.workflowenginestreaming;

import fire.workflowengine.Workflow;

/**
 * Runs a DStream workflow. execute only defines the streams by running the graph once; the caller
 * starts the streaming context afterwards.
 */
public class WorkflowStreaming extends Workflow {

    private static final long serialVersionUID = 1L;

    /** Always true, so that a stop request from the UI also stops the Spark session. */
    @Override
    public boolean isStreamingWorkflow() {
        return true;
    }
}
