/*
 * Emits Python that cross-validates the fitted Prophet model held in the input name, computes
 * performance metrics and a MAPE plot, and passes the input through as the output.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

public class NodeProphetCrossValidation  extends Node {
	public String initial,period,horizon,cutoff;
	
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		//Get input and output dataframe names:
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
		String outputDF = CodeGenerationUtil.getoutputdf(wf,this);
		
		CodeGenerationUtil.addCode(sb, "import pandas as pd\nfrom prophet.diagnostics import cross_validation, performance_metrics \nfrom prophet.plot import plot_cross_validation_metric\n", numTabs); 
		
		
		// cutoffs takes a list of timestamps; an empty setting leaves it None so Prophet makes them
		String cutoffs_new = "None";
		if(cutoff != null && !cutoff.trim().isEmpty()) {
			// Example: cutoff 2020-01-01, 2020-06-01 gives a list of two pd.Timestamp values, each
			// stripped of spaces.
			cutoffs_new = "[pd.Timestamp(c.strip()) for c in '" + pyQuote(cutoff) + "'.split(',')]";
		}
		// initial, period and horizon go in as single-quoted literals such as '365 days'. A null
		// setting becomes the text null through String.valueOf.
		CodeGenerationUtil.addCode(sb, "df_cv = cross_validation("+ inputDF + ", initial='" + pyQuote(initial) + "', period='" + pyQuote(period) +"', horizon ='" + pyQuote(horizon) +"',cutoffs ="+cutoffs_new+ ")", numTabs);
		
		CodeGenerationUtil.addCode(sb, "df_p = performance_metrics(df_cv)", numTabs);
		CodeGenerationUtil.addCode(sb, "fig = plot_cross_validation_metric(df_cv, metric='mape')", numTabs);
				
			
		CodeGenerationUtil.addCode(sb, outputDF +"=" +inputDF  , numTabs);
	}

	private static String pyQuote(String s) {
		// Escapes text for a single-quoted Python literal. Backslashes are doubled first so that
		// later escapes stay single.
		return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
}
