/*
 * Displays configured rich text as a workflow output. execute wraps text with the node's id and
 * name in an OutputHtml, publishes it through the workflow context, and passes the incoming frame
 * unchanged to the next nodes. generatePysparkCode emits an assignment of the input frame to the
 * output frame, followed by a Python print of the text.
 */
package fire.nodes.graph;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.OutputHtml;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

public class NodePrintRichText extends Node {

	private static final long serialVersionUID = 1L;

	public String text = "";

	public NodePrintRichText() {
	}

	public NodePrintRichText(int id, String name) {
		super(id, name);
	}

	public NodePrintRichText(int id, String name, String text) {
		super(id, name);
		this.text = text;
	}
	
	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		// The output frame is simply another name for the input frame.
		CodeGenerationUtil.addCode(sb, outputDF + "="+inputDF, numTabs);
		// Escape the text so it stays inside the generated Python string literal
		String escapedText = text == null ? null : text.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
		// With the escaping, He said "hi" produces print("He said \"hi\""), and a null text prints
		// null.
		CodeGenerationUtil.addCode(sb, "print(\""+escapedText+"\")", numTabs);
	}


	@Override
	public void execute(JobContext jobContext) throws Exception {
		OutputHtml outputHtml = new OutputHtml();
		outputHtml.id = id;
		outputHtml.name = name;
		outputHtml.text = text;
		jobContext.workflowctx().outputHtml(this, outputHtml);
		passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
