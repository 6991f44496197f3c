/*
 * Generates PySpark source that asks Great Expectations whether each configured column of the
 * node's first input DataFrame is free of nulls, at least for the fraction given by mostly, and
 * prints the outcome per column. The emitted script wraps the input in a SparkDFDataset and
 * appends one expect_column_values_to_not_be_null result per column. It then turns each result
 * into a dictionary and shows them all as a Spark DataFrame. Names are quoted through pyLiteral,
 * and the output variable is bound to the unchanged input.
 */
package fire.nodes.ge;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeExpectColumnValuesToNotBeNull extends Node {

    private static final Logger logger = LoggerFactory.getLogger(NodeExpectColumnValuesToNotBeNull.class);
    private static final long serialVersionUID = 1L;

    /**
     * cols and mostly are paired by index. A column with no mostly entry, or an empty one, is
     * checked with a threshold of 1.
     */
    public String[] cols = new String[0];
    public String[] mostly = new String[0];

    public NodeExpectColumnValuesToNotBeNull() {
    }

    public NodeExpectColumnValuesToNotBeNull(int id, String name) {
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
                // For example, mostly ["0.9"] with two columns gives 0.9 for the first column and
                // 1 for the second. Text that Double.parseDouble rejects, including spaces only,
                // throws NumberFormatException before anything else is appended for that column.
                String mostlyValue = (mostly != null && mostly.length > i && !mostly[i].isEmpty()) ? String.valueOf(Double.parseDouble(mostly[i].trim())) : "1";

                CodeGenerationUtil.addCode(sb,"result = ge_df.expect_column_values_to_not_be_null(" + pyLiteral(col) + ", mostly=" + mostlyValue + ")", numTabs);
                CodeGenerationUtil.addCode(sb,"results.append(result)", numTabs);
            }

            CodeGenerationUtil.addCode(sb,"results_df = []", numTabs);
            // The loop header is emitted at numTabs and its body at numTabs+1, so changing the
            // base indent shifts both together and keeps the Python block valid.
            CodeGenerationUtil.addCode(sb,"for result in results:", numTabs);

            CodeGenerationUtil.addCode(sb,"element_count = result['result']['element_count']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"unexpected_count = result['result']['unexpected_count']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"unexpected_percent = result['result']['unexpected_percent']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"expectation_type = result['expectation_config']['expectation_type']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"column = result['expectation_config']['kwargs']['column']", numTabs+1);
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
            CodeGenerationUtil.addCode(sb,outputDF+" = "+inputDF, numTabs);
    }

    /**
     * Produces a single-quoted Python literal for a column name. Backslash and quote are escaped
     * with a backslash, and control characters and DEL become two-digit hex escapes.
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
