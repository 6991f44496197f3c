/*
 * Emits Python that fits a pmdarima auto_arima model on one target column of the input, optionally
 * with exogenous columns, and leaves it in the script variable model for the save and forecast
 * nodes. Each string setting is turned into a Python expression: flags become True or False,
 * numbers are wrapped in int() or float(), and several empty settings fall back to fixed values.
 * With default_model set, only y and the exogenous data are passed. The summary is printed and the
 * input DataFrame is passed through as the output.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeAutoARIMA extends Node {
	private static final Logger logger = LoggerFactory.getLogger(NodeAutoARIMA.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Name of the target column, fed to auto_arima as y.
	 */
	public String y;
	/**
	 * Exogenous column names; an empty array means no exogenous data.
	 */
	public String[] exogenous = new String[]{};
	public String default_model, start_p = "error" ,d ,start_q,max_p, max_d, max_q;
	public String start_P_seasonal,D_seasonal = "", start_Q_seasonal,max_P_seasonal,max_D_seasonal,max_Q_seasonal, max_order = "";
	public String m, seasonal, stationary, information_criterion, alpha, test, seasonal_test, stepwise, start_params, trend, method, maxiter;
	public String offset_test_args, seasonal_test_args, suppress_warnings, error_action, trace, random, random_state, n_fits, out_of_sample_size;
	public String scoring, scoring_args, with_intercept, n_periods;
	
	public NodeAutoARIMA() {}
	public NodeAutoARIMA(int i, String name) {super(i,name);}
	
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		//Get input and output dataframe names:
		String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);	
		String outputDF = CodeGenerationUtil.getoutputdf(wf,this);
		
		//build comma-separated list of quoted exogenous column names
		String exogenousColumns = "";
		// Example: a and b yield "a", "b", which is later placed into pandas_df[["a",
		// "b"]].to_numpy().
		for(int i =0 ; i < exogenous.length;i++) {
			if(i == 0) {
				exogenousColumns += "\""+ exogenous[i]+ "\"";
			}
			else {
				exogenousColumns += ", \""+ exogenous[i]+ "\"";
			}
		}
		exogenousColumns = "" + exogenousColumns;
		
		//import libraries:
		String im = "import pandas as pd \nfrom pmdarima import auto_arima\n";
		CodeGenerationUtil.addCode(sb, im, numTabs);
		
		// seasonal and default_model count as on only for the exact text true, so True with a
		// capital T still gives False. stepwise, trace and stationary count as off only for the
		// exact text false.
		String seasonal_bool_new = "False";
		if(seasonal.equals("true"))
		{
			seasonal_bool_new = "True";
		}
		String default_model_new = "False";
		if(default_model.equals("true"))
		{
			default_model_new = "True";
		}
		String stepwise_bool = "True";
		if(stepwise.equals("false"))
		{
			stepwise_bool = "False";
		}
		String trace_bool = "True";
		if(trace.equals("false"))
		{
			trace_bool = "False";
		}
		String stationary_bool = "True";
		if(stationary.equals("false"))
		{
			stationary_bool = "False";
		}
		//handle parameters:
		String start_p_new = "int(" + start_p + ")";
		String d_new = "None";
		// d becomes None for both the text None and an empty setting, while D and max_order below
		// check only for empty.
		if(!d.equals("None") && !d.equals("")) {
			d_new= "int("+d+")";
		}
		
		
		String start_q_new = "int(" + start_q + ")";
		String max_p_new = "int("+max_p+")";
		String max_d_new = "int("+max_d+")";
		String max_q_new = "int("+max_q+")";
		
		String start_P_new = "int(" + start_P_seasonal + ")";
		
		String D_new = "None";
		if(!D_seasonal.equals("")) {
			D_new = "int(" +D_seasonal+")";
		}
		
		String start_Q_new = "int("+start_Q_seasonal+")";
		String max_P_new = "int("+max_P_seasonal+")";
		String max_D_new = "int("+max_D_seasonal + ")";
		String max_Q_new = "int("+max_Q_seasonal+")";
		
		String max_order_new = "None";
		if(!max_order.equals("")) {
			max_order_new = "int(" + max_order+")";
		}
		
		
		String m_new = "int(" + m +")";
		
		// Empty settings from here down fall back to fixed values, e.g. alpha "" gives float(0.05)
		// and test "" gives "kpss". Non-empty text settings are wrapped in double quotes without
		// escaping.
		String alpha_new = "float(0.05)";
		if(!"".equals(alpha)) {
			alpha_new= "float(" + alpha +")";
		}
		
		String test_new = "\"kpss\"";
		if(!"".equals(test)) {
			test_new= "\"" + test+ "\"";
		}
		String seasonal_test_new = "\"ocsb\"";
		if(!"".equals(seasonal_test)) {
			seasonal_test_new= "\"" + seasonal_test+ "\"";
		}
		String stepwise_new = "True";
		if(stepwise.equals("false")) {
			stepwise_new = "False";
		}
		
		String start_params_new = "None";
		String trend_new = "None";
		if(!"".equals(trend)) {
			trend_new= "\"" + trend + "\"";
		}
		String method_new = "\"lbfgs\"";
		if(!"".equals(method)) {
			method_new = "\""+method+"\"";
		}
		String maxiter_new = "int(50)";
		if(!"".equals(maxiter)) {
			maxiter_new = "int(+" + maxiter+")";
		}
		
		// offset_test_args and random_state go in as raw Python text, so a value such as 42 or a
		// dict literal is passed exactly as written.
		String offset_test_args_new ="None";
		if(!"".equals(offset_test_args)) {
			offset_test_args_new = offset_test_args;
		}
		String seasonal_test_args_new ="None";
		
		String error_action_new = "\"warn\"";
		// error_action is the only one of these settings that also accepts null, falling back to
		// warn.
		if(error_action != null && !"".equals(error_action)) {
			error_action_new = "\"" + error_action + "\"";
		}
		
		String trace_new = "True";
		if(trace.equals("false")) {
			trace_new = "False";
		}
		String random_new = "True";
		if(random.equals("false")) {
			random_new = "False";
		}
		String random_state_new = "None";
		if(!"".equals(random_state)) {
			random_state_new = random_state;
		}
		String n_fits_new = "int(10)";
		if(!"".equals(n_fits)) {
			n_fits_new = "int(" + n_fits+")";
		}
		String out_of_sample_size_new = "int(0)";
		if(!"".equals(out_of_sample_size)) {
			out_of_sample_size_new = "int(" + out_of_sample_size+")";
		}
		String scoring_new = "\"mse\"";
		if(!"".equals(scoring)) {
			scoring_new = "\"" + scoring+ "\"";
		}
		String scoring_args_new = "None";
		String with_intercept_new = "\"auto\"";
		if(!"".equals(with_intercept)) {
			with_intercept_new = "\"" +with_intercept+"\"";
		}
		
		// Without exogenous columns the call gets exogenous=None.
		String exog_df = "None";
		if(exogenousColumns.length()>0)
		{
			exog_df = "pandas_df[["+exogenousColumns+"]].to_numpy()";
		}
		String forecast_n_periods = "int("+n_periods+")";
		
		//Map to pandas:
		CodeGenerationUtil.addCode(sb, "pandas_df = " + inputDF + ".toPandas()", numTabs);
		CodeGenerationUtil.addCode(sb, "df_endog = pandas_df[\"" + y + "\"]", numTabs);
		
		
		//Perform auto arima:
		if(default_model_new.equals("True")) {
		// default_model leaves every other argument at auto_arima's own defaults.
		String newline = "model = auto_arima(y=df_endog, exogenous=" + exog_df + ")";	
		CodeGenerationUtil.addCode(sb, newline, numTabs);
		}
		else {
			// information_criterion is wrapped in str() and quotes. start_params,
			// seasonal_test_args and scoring_args are always None here, and suppress_warnings is
			// always True.
			String newline = "model = auto_arima(y=df_endog, exogenous=" + exog_df + ", start_p=" + start_p_new + ", d=" + d_new + ", start_q=" + start_q_new + ", max_p=" + max_p_new + ", max_d=" + max_d_new + ", max_q=" + max_q_new
								+ ", start_P=" + start_P_new + ", start_Q=" + start_Q_new + ", max_P=" + max_P_new 
								+ ", max_D=" + max_D_new + ", max_Q=" + max_Q_new 
								+ ", max_order=" + max_order_new + ", m=" + m_new + ", information_criterion=str(\"" + information_criterion  + "\"), stationary=" +  stationary_bool
								+ ", seasonal=" + seasonal_bool_new + ",alpha =" + alpha_new + ",test=" + test_new + ",seasonal_test=" + seasonal_test_new + ", stepwise=" + stepwise_bool
								+ ", D=" + D_new + ", trend=" + trend_new + ", method=" + method_new + ", maxiter=" + maxiter_new + ", offset_test_args=" + offset_test_args_new
								+", start_params=" + start_params_new + ",seasonal_test_args=" + seasonal_test_args_new   
								+",suppress_warnings=True,error_action =" + error_action_new + ", trace=" + trace_bool + ", random =" + random_new + ", random_state =" + random_state_new 
								+ ",n_fits=" + n_fits_new + ",out_of_sample_size=" + out_of_sample_size_new + ",scoring=" +scoring_new +",scoring_args=" + scoring_args_new + ",with_intercept=" + with_intercept_new + ")";
							
	
			CodeGenerationUtil.addCode(sb, newline, numTabs);
		}

	
		
		CodeGenerationUtil.addCode(sb, "summary = model.summary()", numTabs);  
		CodeGenerationUtil.addCode(sb, "print(summary)", numTabs);  
		// The model is kept only in the script variable model, and the node's output DataFrame is
		// the input itself.
		CodeGenerationUtil.addCode(sb, outputDF + "=" + inputDF, numTabs);

	}

}
