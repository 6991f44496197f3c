package fire.httpserver;

import fire.workflowengine.JsonWorkflowContext;

import java.util.ArrayList;

/**
 * Workflow context of an editor run (RUNNING_LOCALLY_SYNCHRONOUS). Every output JSON is kept in
 * resultsJson, in the order the nodes produced it, and returned to the UI after the run.
 */
public class SynchronousWorkflowContext extends JsonWorkflowContext {

	private static final long serialVersionUID = 1L;

	public ArrayList<String> resultsJson = new ArrayList<String>();

	@Override
	public String sendMessage(String s) {
		resultsJson.add(s);
		return "success";
	}
}
