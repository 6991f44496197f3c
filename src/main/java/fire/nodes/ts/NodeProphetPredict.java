/*
 * Emits Python that predicts with the fitted Prophet model in the input name over the script
 * variable future, which NodeProphetMakeFutureDataframe must bind first. It plots the forecast and
 * returns it as a Spark DataFrame.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

public class NodeProphetPredict extends Node {

	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		//Get input and output dataframe names:
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf,this);
		
		CodeGenerationUtil.addCode(sb, "forecast = "+inputDF+".predict(future)", numTabs);
		
		// future is rebound to seven forecast columns, which become the output.
		CodeGenerationUtil.addCode(sb, "future = forecast[['ds', 'yhat', 'yhat_lower', 'yhat_upper','trend', 'trend_lower','trend_upper']]", numTabs);
		CodeGenerationUtil.addCode(sb, "fig1 = " +inputDF+".plot(forecast)"  , numTabs);
		CodeGenerationUtil.addCode(sb, "fig2 = "+inputDF+".plot_components(forecast)\n" , numTabs);
		CodeGenerationUtil.addCode(sb, outputDF +"=spark.createDataFrame(future)" , numTabs);
	}
}
