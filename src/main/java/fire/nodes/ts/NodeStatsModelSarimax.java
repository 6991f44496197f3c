/*
 * Emits PySpark code that converts the first input DataFrame to pandas, builds a statsmodels
 * SARIMAX model on one target column and optional comma-separated exogenous columns, fits it, and
 * keeps the fit summary as text in content. generatePysparkCode turns each public string field, a
 * raw form value, into a Python literal. Numbers go through pyNumber, free text through pyString,
 * and flags become True or False. Empty values select None or a fixed default. The generated
 * script leaves model_fit and pd bound, and the SARIMAX forecast node's code reads both. The
 * output DataFrame name is bound to the unchanged input.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeStatsModelSarimax extends Node {

	private static final Logger logger = LoggerFactory.getLogger(NodeStatsModelSarimax.class);
    private static final long serialVersionUID = 1L;

    /**
     * Name of the column to model; it is quoted into the generated indexing expression, so a null
     * value makes pyString throw during generation.
     */
    public String endog;
    public String exog;
    /**
     * Comma-separated p,d,q as typed, or empty for None; only the first three parts are read, so
     * fewer than three makes the array index throw.
     */
    public String order;
    /**
     * Comma-separated P,D,Q,s, or empty for None; at least four parts are required when non-empty.
     */
    public String seasonal_order;
    public String trend;
    /**
     * Flag fields like this one are read with equals, so each must be non-null, and only the exact
     * lowercase text flips the emitted Python default.
     */
    public String measurement_error;
	public String time_varying_regression;
	public String mle_regression;
	public String simple_differencing;
	public String enforce_stationarity;
	public String enforce_invertibility;
	public String hamilton_representation;
	public String concentrate_scale;
	public String trend_offset;
	public String use_exact_diffuse;
	public String transformed;
	public String includes_fixed;
	public String cov_type;
	public String method;
	/**
	 * Parsed as a number when non-empty; empty keeps 50 iterations.
	 */
	public String maxiter;
	public String full_output;
	public String optim_score;
	public String optim_complex_step;
	public String optim_hessian;

    public NodeStatsModelSarimax() {
        super();
    }

    public NodeStatsModelSarimax(int id, String name) {
        super(id, name);
    }

    /**
     * Normalises a numeric field to a plain decimal literal by trimming whitespace and expanding
     * exponents, so " 1e2 " becomes 100 while 1.50 stays 1.50. Non-numeric or blank text throws
     * NumberFormatException, and null throws NullPointerException.
     */
    private static String pyNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    /**
     * Builds a double-quoted Python string literal, escaping backslash, double quote, CR and LF,
     * and writing other control characters as two-digit hex escapes. For example, a"b followed by
     * a tab becomes "a\"b\x09". Characters at 0x80 and above are copied unchanged.
     */
    private static String pyString(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '"': out.append("\\\""); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x7f) {
                        out.append(String.format("\\x%02x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {        
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
        
        // Only the empty string selects None; otherwise "1,1,0" becomes (int(1),int(1),int(0)),
        // and any parts past the third are ignored.
        String order_new = "None";
        if(!"".equals(order)) {
        	String[] tmp_orders = order.split(",");
        	order_new = "(int(" + pyNumber(tmp_orders[0]) + "),int(" + pyNumber(tmp_orders[1])  + "),int(" + pyNumber(tmp_orders[2]) + "))";
        }
        
        String seasonal_order_new = "None";
        // Same pattern with four parts: "1,0,1,12" yields (int(1),int(0),int(1), int(12)).
        if(!"".equals(seasonal_order)) {
        	String[] tmp_seasonal_orders = seasonal_order.split(",");
        	seasonal_order_new = "(int(" + pyNumber(tmp_seasonal_orders[0])  + "),int(" + pyNumber(tmp_seasonal_orders[1]) + "),int(" + pyNumber(tmp_seasonal_orders[2]) + "), int(" + pyNumber(tmp_seasonal_orders[3]) + "))";
        }
        
        String trend_new = "None";
        if(!"".equals(trend)) {
        	trend_new = pyString(trend);
        }
        
        // Only the exact text "true" turns a flag on; "True", "yes" or blank all emit False.
        String measurement_error_bool = "False";
        if(measurement_error.equals("true")) {
        	measurement_error_bool = "True";
        }
        
        String time_varying_regression_bool = "False";
        if(time_varying_regression.equals("true")) {
        	time_varying_regression_bool = "True";
        }
        
        String mle_regression_bool = "False";
        if(mle_regression.equals("true")) {
        	mle_regression_bool = "True";
        }
        
        String simple_differencing_bool = "False";
        if(simple_differencing.equals("true")) {
        	simple_differencing_bool = "True";
        }
        
        String enforce_stationarity_bool = "False";
        if(enforce_stationarity.equals("true")) {
        	enforce_stationarity_bool = "True";
        }
        
        String enforce_invertibility_bool = "False";
        if(enforce_invertibility.equals("true")) {
        	enforce_invertibility_bool = "True";
        }
        
        String hamilton_representation_bool = "False";
        if(hamilton_representation.equals("true")) {
        	hamilton_representation_bool = "True";
        }
        
        String concentrate_scale_bool = "False";
        if(concentrate_scale.equals("true")) {
        	concentrate_scale_bool = "True";
        }
        
        String trend_offset_new = "None";
        if(!"".equals(trend_offset)) {
        	trend_offset_new = "int(" + pyNumber(trend_offset) + ")";
        }
        
        String use_exact_diffuse_bool = "False";
        if(use_exact_diffuse.equals("true")) {
        	use_exact_diffuse_bool = "True";
        }
        
        // Unlike most flags, transformed defaults to True and only the exact text "false" turns it
        // off; optim_complex_step below works the same way.
        String transformed_new = "True";
        if(transformed.equals("false")) {
        	transformed_new = "False";
        }
        
        String includes_fixed_new = "False";
        if(includes_fixed.equals("true")) {
        	includes_fixed_new = "True";
        }
        
        // Empty cov_type and method fall back to the quoted defaults opg and lbfgs; any other text
        // goes through pyString unchanged in meaning.
        String cov_type_new = "\"opg\"";
        if(!"".equals(cov_type)) {
        	cov_type_new = pyString(cov_type);
        }
        
        String method_new = "\"lbfgs\"";
        if(!"".equals(method)) {
        	method_new = pyString(method);
        }
        
        String maxiter_new = "int(50)";
        if(!"".equals(maxiter)) {
        	maxiter_new = "int(" + pyNumber(maxiter) + ")";
        }
        
        // Emitted as an int(...) call, defaulting to 1 when empty.
        String full_output_new = "int(1)";
        if(!"".equals(full_output)) {
        	full_output_new = "int(" + pyNumber(full_output) + ")";
        }
        
        String optim_score_new = "None";
        if(!"".equals(optim_score)) {
        	optim_score_new = pyString(optim_score);
        }
        
        String optim_complex_step_bool = "True";
        if(optim_complex_step.equals("false")) {
        	optim_complex_step_bool = "False";
        }
        
        String optim_hessian_new = "None";
        if(!"".equals(optim_hessian)) {
        	optim_hessian_new = pyString(optim_hessian);
        }
        
        // The imports are written first because the model line below calls SARIMAX and later
        // forecast code uses pd.
        String im = "from statsmodels.tsa.statespace.sarimax import SARIMAX \n"
                + "from statsmodels.api import add_constant \n"
                + "import pandas as pd\n";
        CodeGenerationUtil.addCode(sb, im, numTabs);
        
        CodeGenerationUtil.addCode(sb, "pandas_df = " + inputDF + ".toPandas()", numTabs);
        CodeGenerationUtil.addCode(sb, "endog_df = None", numTabs);
        // The emitted if tests the quoted column name, and its body goes one indentation level
        // deeper through numTabs + 1.
        CodeGenerationUtil.addCode(sb, "if " + pyString(endog) + " != None:", numTabs);
        CodeGenerationUtil.addCode(sb, "endog_df = pandas_df[" +  pyString(endog) + "]", numTabs + 1);
        
        CodeGenerationUtil.addCode(sb, "exog_df = None", numTabs);
        // With empty exog no lines are emitted and exog_df stays None. Otherwise the Python side
        // splits on commas without trimming, so "a, b" selects the columns "a" and " b".
        if (exog.length() > 0) {
        	CodeGenerationUtil.addCode(sb, "if len(" +  pyString(exog) + ") > 0:", numTabs);
        	CodeGenerationUtil.addCode(sb, "split_exog = " + pyString(exog) + ".split(\",\")", numTabs+1);
        	CodeGenerationUtil.addCode(sb, "exog_df = pandas_df[split_exog]", numTabs+1);
        }
        
        // Every SARIMAX keyword is written explicitly, so the values chosen above decide each
        // argument rather than the library's own defaults.
        String newline = "model = SARIMAX(endog= endog_df, exog=exog_df, "
        		+ "order=" + order_new + ", "
        		+ "seasonal_order=" + seasonal_order_new + ", "
        		+ "trend=" + trend_new + ", "
        		+ "measurement_error=" + measurement_error_bool + ", "
        		+ "time_varying_regression=" + time_varying_regression_bool + ", "
        		+ "mle_regression=" + mle_regression_bool + ", "
        		+ "simple_differencing=" + simple_differencing_bool + ", "
        		+ "enforce_stationarity=" + enforce_stationarity_bool + ", "
        		+ "enforce_invertibility=" + enforce_invertibility_bool + ", "
        		+ "hamilton_representation=" + hamilton_representation_bool + ", "
        		+ "concentrate_scale=" + concentrate_scale_bool + ", "
        		+ "trend_offset=" + trend_offset_new + ", "
        		+ "use_exact_diffuse=" + use_exact_diffuse_bool + ")";
        
        CodeGenerationUtil.addCode(sb, newline, numTabs);
        
        // disp=False is fixed, so fitting prints no optimiser progress.
        String newline1 = "model_fit = model.fit(disp=False, "
        		+ "transformed=" + transformed_new + ", "
        		+ "includes_fixed="+ includes_fixed_new + ", "
        		+ "cov_type=" + cov_type_new + ", "
        		+ "method=" + method_new + ", "
        		+ "maxiter=" + maxiter_new + ", "
        		+ "full_output=" + full_output_new + ", "
        		+ "optim_score=" + optim_score_new + ", "
        		+ "optim_complex_step=" + optim_complex_step_bool + ", "
        		+ "optim_hessian=" + optim_hessian_new + ")";
        
        CodeGenerationUtil.addCode(sb, newline1, numTabs);

        // The summary is stored as text in content. The output name is then bound to the input
        // DataFrame, so rows pass through this node unchanged.
        CodeGenerationUtil.addCode(sb, "content: str = str(model_fit.summary())", numTabs);
        CodeGenerationUtil.addCode(sb, outputDF + " = " + inputDF, numTabs);
    }
}
