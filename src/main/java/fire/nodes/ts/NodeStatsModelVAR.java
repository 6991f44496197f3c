/*
 * Emits PySpark code that fits a statsmodels vector autoregression on every column of the first
 * input DataFrame, after collecting it to pandas. The fit summary text is kept in content. The
 * fitted results stay in model_fit, where the VAR forecast node's code reads them, and the output
 * name is bound to the unchanged input.
 */
package fire.nodes.ts;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeStatsModelVAR extends Node {

	private static final Logger logger = LoggerFactory.getLogger(NodeStatsModelVAR.class);
    private static final long serialVersionUID = 1L;

    /**
     * Maximum lag order, parsed by pyNumber; it has no empty default, so blank text throws
     * NumberFormatException.
     */
    public String lag;
    /**
     * Passed to fit as a quoted string with no default; a null value makes pyString throw.
     */
    public String trend;

    public NodeStatsModelVAR() {
        super();
    }

    public NodeStatsModelVAR(int id, String name) {
        super(id, name);
    }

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

        CodeGenerationUtil.addCode(sb, "from statsmodels.tsa.api import VAR", numTabs);
        CodeGenerationUtil.addCode(sb, "pandas_df = " + inputDF + ".toPandas()", numTabs);
        CodeGenerationUtil.addCode(sb, "model = VAR(pandas_df)", numTabs);
        // For lag 4 and trend c, this line emits model.fit(maxlags=int(4), trend="c").
        CodeGenerationUtil.addCode(sb, "model_fit = model.fit(maxlags=int(" + pyNumber(lag) +  "), trend=" + pyString(trend) + ")", numTabs);
        CodeGenerationUtil.addCode(sb, "content: str = str(model_fit.summary())", numTabs);
        CodeGenerationUtil.addCode(sb, outputDF + "= " + inputDF, numTabs);
    }
}
