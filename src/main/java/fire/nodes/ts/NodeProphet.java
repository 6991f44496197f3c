/*
 * Emits Python that builds a Prophet model from the input's date and value columns and fits it,
 * binding the fitted result to the output name for the cross-validation and prediction nodes.
 * Settings become constructor arguments. A second input, when present, becomes the holidays table,
 * and custom seasonality, an extra regressor and country holidays are added after construction,
 * all before the fit call that is emitted last.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeProphet extends Node {
	private static final Logger logger = LoggerFactory.getLogger(NodeProphet.class);
	private static final long serialVersionUID = 1L;
	/**
	 * Source column names for the date and the target, renamed to the ds and y columns Prophet
	 * expects.
	 */
	public String ds,y;
	/**
	 * growth and seasonality_mode are placed inside double quotes as written, and interval_width
	 * inside float(). The changepoint settings are used only as a pair.
	 */
	public String growth,yearly_seasonality,weekly_seasonality,daily_seasonality,seasonality_mode,interval_width,changepoints,changepoints_format;
	/**
	 * Numeric settings are written into the constructor call as Java number text, e.g.
	 * uncertainty_samples 1000.0 becomes int(1000.0) and mcmc_samples 0.0 becomes int(0.0).
	 */
	public int n_changepoints = 25;
	public double changepoint_range = 0.8, seasonality_prior_scale = 10.0, holidays_prior_scale = 10.0;
	public double changepoint_prior_scale = 0.05, mcmc_samples = 0.0, uncertainty_samples = 1000.0;
	public String custom_seasonality,regressor,country_holidays;
	
	public NodeProphet() {}
	public NodeProphet(int i, String name) {super(i,name);}

	public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
		//Get input and output dataframe names:
			String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
			String secondDF = CodeGenerationUtil.getSecondinputdf(wf, this);
			String outputDF = CodeGenerationUtil.getoutputdf(wf,this);
			
			//importing prophet
			CodeGenerationUtil.addCode(sb, "from prophet import Prophet", numTabs); 
			
			//converting pyspark df into pandas df and renaming to ds and y
			CodeGenerationUtil.addCode(sb, "pandas_df =" + inputDF + ".select([\""+ds+"\",\""+y+"\"]).toPandas()", numTabs);
			CodeGenerationUtil.addCode(sb, "df = pandas_df.rename(columns ={\""+ds+"\":\"ds\",\""+y+"\":\"y\"})", numTabs);
				
			//handling parameters
			
			//yearly_seasonality
			if(yearly_seasonality.equalsIgnoreCase("false")) {	
				// Any value other than false, in any letter case, gives True. The field is
				// overwritten with the Python literal, and a second run maps False and True to
				// themselves.
				yearly_seasonality = "False";
			}else {
				yearly_seasonality = "True";
			} 
			
			//weekly_seasonality
			if(weekly_seasonality.equalsIgnoreCase("false")) {	
				weekly_seasonality = "False";
			}else {
				weekly_seasonality = "True";
			} 
			
			//daily_seasonality
			if(daily_seasonality.equalsIgnoreCase("false")) {	
				daily_seasonality = "False";
			}else {
				daily_seasonality = "True";
			}
			
			//changepoints
			String changepoints_new = "None";
			String changepoints_format_new = "None"; 
			// Changepoints are used only when both the list and its strptime format are non-empty.
			// The script splits on commas and parses each date, e.g. 2020-01-01,2020-06-01 with
			// %Y-%m-%d gives two datetimes. A single value without a comma is appended as the raw
			// string.
			if(!"".equals(changepoints) && !"".equals(changepoints_format)) {
				changepoints_new = pyString(changepoints);
				changepoints_format_new = pyString(changepoints_format);
				
				CodeGenerationUtil.addCode(sb, "final_changepoint = []", numTabs);
				CodeGenerationUtil.addCode(sb, "if \",\" in "+changepoints_new+":", numTabs);
				CodeGenerationUtil.addCode(sb, "changepoints_str_split = " + changepoints_new + ".split(\",\")", numTabs+1);
				CodeGenerationUtil.addCode(sb, "import datetime", numTabs+1);
				CodeGenerationUtil.addCode(sb, "for date in changepoints_str_split:", numTabs+1);
				CodeGenerationUtil.addCode(sb, "tmp_changepoint = datetime.datetime.strptime(date, "+changepoints_format_new+")", numTabs+2);
				CodeGenerationUtil.addCode(sb, "final_changepoint.append(tmp_changepoint)", numTabs+2);
				CodeGenerationUtil.addCode(sb, "else:", numTabs);
				CodeGenerationUtil.addCode(sb, "final_changepoint.append("+changepoints_new +")", numTabs+1);
				CodeGenerationUtil.addCode(sb, "changepoints_new = final_changepoint", numTabs);
				// the model below takes the list built in the script
				changepoints_new = "changepoints_new";
			}
			
			//prophet model 
			CodeGenerationUtil.addCode(sb, "prophet_model = Prophet(growth=\""+growth+"\", changepoints="+changepoints_new+", n_changepoints=int("+n_changepoints+"), changepoint_range=float("+changepoint_range+"), yearly_seasonality="+yearly_seasonality+", weekly_seasonality="+weekly_seasonality+", daily_seasonality="+daily_seasonality+", seasonality_mode=\""+seasonality_mode+"\", seasonality_prior_scale=float("+seasonality_prior_scale+"), holidays_prior_scale=float("+holidays_prior_scale+"), changepoint_prior_scale=float("+changepoint_prior_scale+"), mcmc_samples=int("+mcmc_samples+"), interval_width=float("+interval_width+"), uncertainty_samples=int("+uncertainty_samples+"))", numTabs);
			
			//df_holidays
			if(!"None".equals(secondDF)) {
				// The holidays table is set only when the second input's name is not the text
				// None. It is assigned on the model after construction, before fit runs.
				CodeGenerationUtil.addCode(sb, "df_holidays = "+ secondDF +".toPandas()" , numTabs);
				CodeGenerationUtil.addCode(sb, "prophet_model.holidays = df_holidays" , numTabs);
			}
			
			
			// custom_seasonality is a comma list of key=value pairs, e.g.
			// name=monthly,period=30.5,fourier_order=5. The dict holds one value per key, so one
			// seasonality is added per node and a repeated key keeps its last value. Optional keys
			// that are left out fall back to the get defaults.
			if(!"".equals(custom_seasonality)) {
				CodeGenerationUtil.addCode(sb, "custom_seasonality_dict = {}", numTabs);
				CodeGenerationUtil.addCode(sb, "tmp_custom_seasonality_split = " + pyString(custom_seasonality)+ ".split(\",\")", numTabs);
				CodeGenerationUtil.addCode(sb, "for entry in tmp_custom_seasonality_split:", numTabs);
				CodeGenerationUtil.addCode(sb, "tmp_entry_split = entry.split(\"=\")", numTabs+1);
				CodeGenerationUtil.addCode(sb, "custom_seasonality_dict[tmp_entry_split[0]] = tmp_entry_split[1]", numTabs+1);
				String updateModel = "prophet_model.add_seasonality(name=custom_seasonality_dict.get(\"name\"), period=float(custom_seasonality_dict.get(\"period\")), fourier_order=int(custom_seasonality_dict.get(\"fourier_order\")),"
						+ " prior_scale=custom_seasonality_dict.get(\"prior_scale\", None), mode=custom_seasonality_dict.get(\"mode\", None), condition_name=custom_seasonality_dict.get(\"condition_name\", None))";
				CodeGenerationUtil.addCode(sb, updateModel, numTabs);
			}
			
			
			// regressor uses the same key=value form, with standardize falling back to auto when
			// absent.
			if(!"".equals(regressor)) {
				CodeGenerationUtil.addCode(sb, "regressor_dict = {}" , numTabs);
				CodeGenerationUtil.addCode(sb, "tmp_regressor = "+ pyString(regressor)+ ".split(\",\")" , numTabs);
				CodeGenerationUtil. addCode(sb, "for entry in tmp_regressor:" , numTabs);
				CodeGenerationUtil.addCode(sb, "tmp_entry_split = entry.split(\"=\")" , numTabs+1);
				CodeGenerationUtil.addCode(sb, "regressor_dict[tmp_entry_split[0]] = tmp_entry_split[1]" , numTabs+1);
				String updateModel = "prophet_model.add_regressor(name=regressor_dict.get(\"name\"), prior_scale=regressor_dict.get(\"prior_scale\", None), standardize=regressor_dict.get(\"standardize\", \"auto\"), mode=regressor_dict.get(\"mode\", None))";
				CodeGenerationUtil.addCode(sb, updateModel, numTabs);
			}
			
			if(!"".equals(country_holidays)) {
				// country_holidays is passed as an escaped string literal.
				CodeGenerationUtil.addCode(sb, "prophet_model.add_country_holidays(country_name="+pyString(country_holidays)+")", numTabs);
			}
			
			// The output name is bound to the return value of fit on the renamed frame.
			CodeGenerationUtil.addCode(sb, outputDF + "=prophet_model.fit(df)" , numTabs);
	}

	/** The value as a double-quoted Python string literal. */
	private static String pyString(String value) {
		// Backslashes are doubled first, so the escapes added after them are not doubled again;
		// e.g. a"b becomes "a\"b".
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}
}
