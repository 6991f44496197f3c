/*
 * Counts the rows of the incoming DataFrame, optionally shows the count as a text output, and
 * records it under a variable name for later nodes. The DataFrame is then passed on unchanged.
 * generatePysparkCode emits the matching count, print and pass-through lines.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.output.OutputText;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCount extends Node implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NodeValidation.class);

	/**
	 * A null or empty name falls back to "count", but only inside the printing branch.
	 */
	public String variable = "count"; // the variable name to which evaluated result will be stored
	public boolean printCount=true;

	public NodeCount() {
	}

	public NodeCount(int id, String name) {
		super(id, name);
	}

	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {

		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
		CodeGenerationUtil.addCode(sb, "row_count = " + inputDF +".count()" ,numTabs);
		CodeGenerationUtil.addCode(sb, "print(\"Number of rows in DataFrame:\", row_count)" ,numTabs);
		// The output variable aliases the input, since counting does not change the data.
		CodeGenerationUtil.addCode(sb, outputDF+ "= " + inputDF,numTabs);
	}

	public void execute(JobContext jobContext) throws Exception {
		long count=0;
		// A missing input counts as zero rows instead of failing, and the null DataFrame is still
		// passed on.
		if(dataFrame==null)
			count = 0;
		else
			count = dataFrame.count();
		if(printCount) {
			// With printCount false this fallback is skipped and the configured value is used as
			// is.
			if(variable==null || variable.length()==0)
				variable="count";
			String str = String.valueOf(count);
			OutputText text = new OutputText(this.id,this.variable,str);
			jobContext.workflowctx().outText(this, text);
		}
		// The count is stored as a string, e.g. 42 becomes "42".
		setNodeGeneratedValue(jobContext,variable,""+count);
		passDataFrameToNextNodesAndExecute(jobContext,dataFrame);
	}

}
