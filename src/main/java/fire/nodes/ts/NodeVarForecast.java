/*
 * Emits PySpark code that forecasts from a fitted VAR result in the script's model_fit variable,
 * using model_fit.y as the starting history. The result is a Spark DataFrame whose columns take
 * the input DataFrame's column names. The input must therefore have as many columns as the fitted
 * model has variables, or the pandas DataFrame construction raises.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeVarForecast extends Node {

	private static final Logger logger = LoggerFactory.getLogger(NodeVarForecast.class);
    private static final long serialVersionUID = 1L;

	/**
	 * Only the exact text "true" selects validation mode; a null value throws during generation.
	 */
	public String isValidation;
    public String steps;

    public NodeVarForecast() {
        super();
    }

    public NodeVarForecast(int id, String name) {
        super(id, name);
    }

    private static String pyNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {        
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

        // In validation mode the horizon equals the input's row count, so a held-out set of 10
        // rows gives 10 forecast steps that line up row for row. Otherwise steps sets the horizon
        // and must be numeric.
        if(isValidation.equals("true")) {
        	CodeGenerationUtil.addCode(sb, "import pandas as pd", numTabs);
        	CodeGenerationUtil.addCode(sb, "valid_df = " + inputDF + ".toPandas()", numTabs);
        	CodeGenerationUtil.addCode(sb, "cols = valid_df.columns", numTabs);
        	CodeGenerationUtil.addCode(sb, "prediction = model_fit.forecast(model_fit.y, steps=len(valid_df))", numTabs);
        	CodeGenerationUtil.addCode(sb, "pred = pd.DataFrame(prediction, columns=cols)", numTabs);
        	CodeGenerationUtil.addCode(sb, outputDF + " = spark.createDataFrame(pred)", numTabs);
        } else {
        	CodeGenerationUtil.addCode(sb, "import pandas as pd", numTabs);
        	CodeGenerationUtil.addCode(sb, "valid_df = " + inputDF + ".toPandas()", numTabs);
        	CodeGenerationUtil.addCode(sb, "cols = valid_df.columns", numTabs);
        	CodeGenerationUtil.addCode(sb, "prediction = model_fit.forecast(model_fit.y, steps=int(" + pyNumber(steps) + "))", numTabs);
        	CodeGenerationUtil.addCode(sb, "pred = pd.DataFrame(prediction, columns=cols)", numTabs);
        	CodeGenerationUtil.addCode(sb, outputDF + " = spark.createDataFrame(pred)", numTabs);
        }
    }
}
