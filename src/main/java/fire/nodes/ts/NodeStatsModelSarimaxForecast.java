/*
 * Emits PySpark code that forecasts from the fitted SARIMAX results held in the script's model_fit
 * variable and returns the predictions as a single-column Spark DataFrame. The generated lines use
 * model_fit and pd without defining them, so they depend on the SARIMAX node's code having run
 * earlier in the same script.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeStatsModelSarimaxForecast extends Node {

	private static final Logger logger = LoggerFactory.getLogger(NodeStatsModelSarimaxForecast.class);
    private static final long serialVersionUID = 1L;

    public String steps;
    public String exog;

    private static String pyNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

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
        
        // steps defaults to one period when empty; non-numeric text makes pyNumber throw.
        String steps_new = "1";
        if(!"".equals(steps)) {
        	steps_new = pyNumber(steps);
        }
        
        CodeGenerationUtil.addCode(sb, "from statsmodels.tsa.statespace.mlemodel import MLEResults \n", numTabs);
        
        // When exog columns are named, the first steps rows of those input columns supply the
        // future regressors. With steps 3, for example, rows 0 to 2 are used.
        if(exog.length() > 0) {
        	CodeGenerationUtil.addCode(sb, "pandas_df = " + inputDF + ".toPandas()", numTabs);
        	CodeGenerationUtil.addCode(sb, "split_exog = " + pyString(exog) + ".split(\",\")", numTabs);
        	CodeGenerationUtil.addCode(sb, "exog_df = pandas_df[split_exog][:int(" + steps_new + ")]", numTabs);
        	CodeGenerationUtil.addCode(sb, "forecast_ndrray = model_fit.forecast(steps=int(" + steps_new + "), exog=exog_df)", numTabs);
        } else {
        	CodeGenerationUtil.addCode(sb, "forecast_ndrray = model_fit.forecast(int(" + steps_new + "))", numTabs);
        }
        
        // The forecast series becomes a single column, renamed prediction, before conversion back
        // to Spark.
        CodeGenerationUtil.addCode(sb, "forecast_df = pd.DataFrame(forecast_ndrray)", numTabs);
        CodeGenerationUtil.addCode(sb, "forecast_df.columns=[\"prediction\"]", numTabs);
        CodeGenerationUtil.addCode(sb, outputDF + " = spark.createDataFrame(forecast_df)", numTabs);
    }
}
