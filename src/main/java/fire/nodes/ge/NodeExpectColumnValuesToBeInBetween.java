/*
 * Generates PySpark source that wraps the node's first input DataFrame in a Great Expectations
 * SparkDFDataset. It checks each configured column against a minimum and maximum taken from the
 * same array position, then prints a summary table. generatePysparkCode writes every line into the
 * shared buffer through CodeGenerationUtil.addCode, using numTabs as the base indent and deeper
 * levels for loop bodies and dictionary entries. The output DataFrame variable is bound to the
 * unchanged input, so downstream nodes see the same data.
 */
package fire.nodes.ge;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeExpectColumnValuesToBeInBetween extends Node {

    private static final Logger logger = LoggerFactory.getLogger(NodeExpectColumnValuesToBeInBetween.class);
    private static final long serialVersionUID = 1L;

    /**
     * The bounds and column names are parallel string arrays, so entry i of min and of max applies
     * to entry i of cols. Each starts as an empty array, so an unconfigured node emits no
     * expectation calls.
     */
    public String[] max = new String[0];
    public String[] min = new String[0];
    public String[] cols = new String[0];

    public NodeExpectColumnValuesToBeInBetween() {
    }

    public NodeExpectColumnValuesToBeInBetween(int id, String name) {
        super(id, name);
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
        // The converted bound arrays are spliced into the Python text as expressions and then
        // subscripted with [i] on the generated lines, so each must render as something Python can
        // index.
        String minimum =CodeGenerationUtil.stringArrayToDoubleArray(min);
        String maximum =CodeGenerationUtil.stringArrayToDoubleArray(max);


            CodeGenerationUtil.addCode(sb,"from great_expectations.dataset import SparkDFDataset", numTabs);
            CodeGenerationUtil.addCode(sb,"ge_df = SparkDFDataset("+inputDF+", batch_kwargs={\"table_name\": \"my_table\"})", numTabs);
            CodeGenerationUtil.addCode(sb,"results =[]", numTabs);
            // The loop emits one min_i/max_i pair and one expectation call per column, so an empty
            // cols leaves the generated results list empty.
            for (int i = 0; i < cols.length; i++) {
                String col = cols[i];
                CodeGenerationUtil.addCode(sb,"min_"+ i + "=" + minimum + "[" + i + "]", numTabs);
                CodeGenerationUtil.addCode(sb,"max_"+ i + "=" + maximum + "[" + i + "]", numTabs);
                CodeGenerationUtil.addCode(sb,"result = ge_df.expect_column_values_to_be_between(" +
                                pyLiteral(col) + ", min_" + i + ", max_" + i + ")", numTabs);
                CodeGenerationUtil.addCode(sb,"results.append(result)", numTabs);
            }

            CodeGenerationUtil.addCode(sb,"results_df = []", numTabs);
            CodeGenerationUtil.addCode(sb,"for result in results:", numTabs);

            CodeGenerationUtil.addCode(sb,"element_count = result['result']['element_count']", numTabs+1);
            // The range text, such as '10.0 - 20.0' for bounds 10.0 and 20.0, is read back from
            // the expectation's own kwargs rather than from the Java arrays.
            CodeGenerationUtil.addCode(sb,"minmax_range = f'{result[\"expectation_config\"][\"kwargs\"][\"min_value\"]} - {result[\"expectation_config\"][\"kwargs\"][\"max_value\"]}'", numTabs+1);
            CodeGenerationUtil.addCode(sb,"missing_count = result['result']['missing_count']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"missing_percent = result['result']['missing_percent']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"unexpected_count = result['result']['unexpected_count']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"unexpected_percent = result['result']['unexpected_percent']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"unexpected_percent_nonmissing = result['result']['unexpected_percent_nonmissing']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"partial_unexpected_list = result['result']['partial_unexpected_list']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"expectation_type = result['expectation_config']['expectation_type']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"column = result['expectation_config']['kwargs']['column']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"success = result['success']", numTabs+1);
            CodeGenerationUtil.addCode(sb,"results_df.append({", numTabs+1);
            CodeGenerationUtil.addCode(sb,"'col_name': column,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'element_count': element_count,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'expectation_type': expectation_type,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'min_max_range': minmax_range,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'missing_count': missing_count,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'missing_percent': missing_percent,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'success': success,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'unexpected_count': unexpected_count,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'unexpected_percent': unexpected_percent,", numTabs+2);
            CodeGenerationUtil.addCode(sb,"'unexpected_percent_nonmissing': unexpected_percent_nonmissing", numTabs+2);
            CodeGenerationUtil.addCode(sb,"})", numTabs+2);

            CodeGenerationUtil.addCode(sb,"result_df = spark.createDataFrame(results_df)", numTabs);
            CodeGenerationUtil.addCode(sb,"result_df.show()", numTabs);
            CodeGenerationUtil.addCode(sb,outputDF+" = "+inputDF, numTabs);


    }

    /**
     * Renders a Java string as a single-quoted Python literal. Backslashes and single quotes get a
     * backslash prefix, characters below 0x20 and DEL become \xNN escapes, and everything else is
     * copied unchanged. For example, a'b becomes 'a\'b' and a tab becomes \x09.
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
