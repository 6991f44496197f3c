/*
 * Generates PySpark source that runs the Great Expectations null check on each configured column
 * of the node's first input DataFrame and prints one summary row per column. The emitted script
 * imports SparkDFDataset and wraps the input. It then makes one expectation call per entry of
 * cols, using the mostly threshold from the same position. A final generated loop flattens the
 * collected results into dictionaries for spark.createDataFrame. Column names are quoted by
 * pyLiteral, and the output variable is bound to the unchanged input.
 */
package fire.nodes.ge;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeExpectColumnValuesToBeNull extends Node {

    private static final Logger logger = LoggerFactory.getLogger(NodeExpectColumnValuesToBeNull.class);
    private static final long serialVersionUID = 1L;

    /**
     * cols and mostly are parallel by position. mostly may be shorter than cols, and columns
     * without a threshold fall back to 1.
     */
    public String[] cols = new String[0];
    public String[] mostly = new String[0];

    public NodeExpectColumnValuesToBeNull() {
    }

    public NodeExpectColumnValuesToBeNull(int id, String name) {
        super(id, name);
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

            CodeGenerationUtil.addCode(sb,"from great_expectations.dataset import SparkDFDataset", numTabs);
            CodeGenerationUtil.addCode(sb,"ge_df = SparkDFDataset("+inputDF+", batch_kwargs={\"table_name\": \"my_table\"})", numTabs);
            CodeGenerationUtil.addCode(sb,"results = []", numTabs);


            for (int i = 0; i < cols.length; i++) {
                String col = cols[i];
                // A threshold is parsed only when mostly has an entry at i and that entry is
                // non-empty; otherwise the literal 1 is emitted. Parsing goes through Double, so
                // "0.95 " becomes 0.95 and "1" becomes 1.0. The empty check runs before trim, so
                // an entry of only spaces reaches parseDouble and throws NumberFormatException out
                // of this method, as any non-numeric text does.
                String mostlyValue = (mostly != null && mostly.length > i && !mostly[i].isEmpty()) ? String.valueOf(Double.parseDouble(mostly[i].trim())) : "1";

                // Each generated call overwrites the result variable, so the append on the next
                // emitted line is what keeps every column's result.
                CodeGenerationUtil.addCode(sb,"result = ge_df.expect_column_values_to_be_null(" + pyLiteral(col) + ", mostly=" + mostlyValue + ")", numTabs);
                CodeGenerationUtil.addCode(sb,"results.append(result)", numTabs);
            }

            CodeGenerationUtil.addCode(sb,"results_df = []", numTabs);
            CodeGenerationUtil.addCode(sb,"for result in results:", numTabs);

            CodeGenerationUtil.addCode(sb,"element_count = result['result']['element_count']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"unexpected_count = result['result']['unexpected_count']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"unexpected_percent = result['result']['unexpected_percent']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"expectation_type = result['expectation_config']['expectation_type']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"column = result['expectation_config']['kwargs']['column']", numTabs+1);
            // The summary reports mostly as the expectation recorded it in its kwargs, which is
            // the value passed on the generated call above.
            CodeGenerationUtil.addCode(sb,"mostly = result['expectation_config']['kwargs']['mostly']", numTabs+1);

            CodeGenerationUtil.addCode(sb,"success = result['success']", numTabs+1);

            CodeGenerationUtil.addCode(sb,"results_df.append({", numTabs+1);
            CodeGenerationUtil.addCode(sb,"'col_name': column,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'mostly': mostly,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'element_count': element_count,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'expectation_type': expectation_type,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'success': success,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'unexpected_count': unexpected_count,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'unexpected_percent': unexpected_percent,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"})", numTabs+2);

            CodeGenerationUtil.addCode(sb,"result_df = spark.createDataFrame(results_df)", numTabs);

            CodeGenerationUtil.addCode(sb,"result_df.show()", numTabs);
            // Binding the output to the input passes the data through untouched, so the check
            // results are only printed.
            CodeGenerationUtil.addCode(sb,outputDF+" = "+inputDF, numTabs);

    }

    /**
     * Quotes a column name as a single-quoted Python literal, backslash-escaping backslashes and
     * quotes and writing control characters and DEL as \xNN. For example, ab followed by a newline
     * becomes 'ab\x0a'.
     */
    private static String pyLiteral(String s) {
        StringBuilder b = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '\'') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7f) {
                b.append(String.format("\\x%02x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('\'').toString();
    }
}
