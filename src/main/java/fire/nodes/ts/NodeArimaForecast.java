/*
 * Emits Python that forecasts with an ARIMA model already bound to the script variable model, as
 * NodeAutoARIMA or NodeArimaLoad leave it, and turns the forecast into a Spark DataFrame with one
 * prediction column. When exogenous columns are named, they are taken from the first rows of the
 * input, as many rows as the steps setting asks for.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeArimaForecast extends Node {
	private static final Logger logger = LoggerFactory.getLogger(NodeArimaForecast.class);
	private static final long serialVersionUID = 1L;	
	public String steps, exogenous;
	
	public NodeArimaForecast() {}
	public NodeArimaForecast(int i, String name) {super(i,name);}	
	
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		//Get input and output dataframe names:
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);	
		String outputDF = CodeGenerationUtil.getoutputdf(wf,this);
		CodeGenerationUtil.addCode(sb, "import pandas as pd", numTabs);
		// exogenous must be non-null, and an empty string selects the plain predict call. Example:
		// exogenous "a,b" and steps "7" predict 7 periods from the first 7 rows of columns a and
		// b.
		if(exogenous.length()>0)
		{
			CodeGenerationUtil.addCode(sb, "pandas_df = " + inputDF + ".toPandas()", numTabs);
			CodeGenerationUtil.addCode(sb, "exogenous_split = str("+ CodeGenerationUtil.pythonString(exogenous) + ").split(\",\")", numTabs);
			CodeGenerationUtil.addCode(sb, "exog_df = pandas_df[exogenous_split][:int("+ CodeGenerationUtil.pythonString(steps) + ")]", numTabs);
			CodeGenerationUtil.addCode(sb, "forecast_ndrray = model.predict(n_periods=int(" + CodeGenerationUtil.pythonString(steps) + "), exogenous=exog_df)", numTabs);
		}
		else
		{
			CodeGenerationUtil.addCode(sb, "forecast_ndrray = model.predict(n_periods=int(" + CodeGenerationUtil.pythonString(steps) + "))", numTabs);
		}
		CodeGenerationUtil.addCode(sb, "forecast_df = pd.DataFrame(forecast_ndrray)", numTabs);
		CodeGenerationUtil.addCode(sb, "forecast_df.columns = [\"prediction\"]", numTabs);
		CodeGenerationUtil.addCode(sb, outputDF + " = spark.createDataFrame(forecast_df)", numTabs);
		
	}

}
