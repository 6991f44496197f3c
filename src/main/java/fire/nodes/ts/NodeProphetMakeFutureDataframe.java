/*
 * Emits Python that asks the fitted Prophet model in the input name for a future date frame,
 * leaves it in the script variable future for NodeProphetPredict, and passes the model through.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

public class NodeProphetMakeFutureDataframe extends Node{
	public String future_period,frequency,include_history;
	
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		//Get input and output dataframe names:
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf,this);
		
		//handling include_history
		if(include_history.equals("false")) {	
			include_history = "False";
		}else {
			include_history = "True";
		}
		
		// BigDecimal normalizes the period, e.g. " 30 " gives 30 and 1E+2 gives 100. Non-numeric
		// text throws NumberFormatException.
		CodeGenerationUtil.addCode(sb, "future = "+ inputDF + ".make_future_dataframe(periods=int("+ new java.math.BigDecimal(future_period.trim()).toPlainString() + "),freq=" + CodeGenerationUtil.pythonString(String.valueOf(frequency))+ ",include_history=" + include_history +")", numTabs);
		
		CodeGenerationUtil.addCode(sb, outputDF + "="+inputDF , numTabs);
	}

}
