package fire.httpserver;

import fire.context.JobContext;
import fire.workflowengine.NodeLogAppender;
import fire.workflowengine.Workflow;
import fire.workflowenginestreaming.WorkflowStreaming;
import fire.workflowenginestreaming.WorkflowStructuredStreaming;

/** Runs a workflow inside the server's own Spark session, as WorkflowExecuteUI does on a cluster. */
public class WorkflowExecuteUtil {

	/**
	 * A structured streaming workflow runs through WorkflowStructuredStreaming, a DStream one
	 * (isStreaming) through WorkflowStreaming, anything else through wf.execute. Node log lines
	 * are forwarded to the workflow context during the run. Exceptions propagate.
	 */
	public static void executeWorkflowLocally(JobContext jobContext, Workflow wf, boolean isStreaming)
			throws Exception {
		NodeLogAppender appender = NodeLogAppender.install(jobContext.debug);
		try {
			if (wf.isStructuredStreamingWorkflow()) {
				WorkflowStructuredStreaming workflowStructuredStreaming = new WorkflowStructuredStreaming();
				workflowStructuredStreaming.nodes = wf.nodes;
				workflowStructuredStreaming.edges = wf.edges;
				workflowStructuredStreaming.execute(jobContext);
			} else if (isStreaming) {
				WorkflowStreaming workflowStreaming = new WorkflowStreaming();
				workflowStreaming.nodes = wf.nodes;
				workflowStreaming.edges = wf.edges;
				workflowStreaming.execute(jobContext);
			} else {
				wf.execute(jobContext);
			}
		} finally {
			NodeLogAppender.uninstall(appender);
		}
	}
}
