/*
 * Generates PySpark source that checks the row count of the node's first input DataFrame against
 * one or more min/max ranges with Great Expectations and shows the results as a Spark DataFrame.
 * The bounds are emitted as two Python lists, and the pairing by index happens in a generated
 * Python loop rather than in Java. The output DataFrame variable is bound to the unchanged input.
 */
package fire.nodes.ge;

import fire.codegeneration.CodeGenerationUtil;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeExpectTableRowCountToBeBetween extends Node {

    private static final Logger logger = LoggerFactory.getLogger(NodeExpectTableRowCountToBeBetween.class);
    private static final long serialVersionUID = 1L;

    /**
     * The bound arrays are parallel, and min decides how many checks run, while max may be
     * shorter.
     */
    public String[] max  = new String [0];
    public String[] min  = new String [0];

    public NodeExpectTableRowCountToBeBetween() {
    }

    public NodeExpectTableRowCountToBeBetween(int id, String name) {
        super(id, name);
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);
        // The converted arrays are written verbatim after min_row_counts= and max_row_counts=. The
        // generated code then calls len() on them and indexes them, so each must render as a
        // Python sequence.
        String minimum = CodeGenerationUtil.stringArrayToDoubleArray(min);
        String maximum = CodeGenerationUtil.stringArrayToDoubleArray(max);


            CodeGenerationUtil.addCode(sb,"from great_expectations.dataset import SparkDFDataset", numTabs);
            CodeGenerationUtil.addCode(sb,"ge_df = SparkDFDataset("+inputDF+", batch_kwargs={\"table_name\": \"my_table\"})", numTabs);
            CodeGenerationUtil.addCode(sb,"results =[]", numTabs);
            // Initialising data here keeps the later if data: test valid when min_row_counts is
            // empty and the loop never runs.
            CodeGenerationUtil.addCode(sb,"data = []", numTabs);

            CodeGenerationUtil.addCode(sb,"min_row_counts=" + minimum, numTabs);
            CodeGenerationUtil.addCode(sb,"max_row_counts=" + maximum, numTabs);

            CodeGenerationUtil.addCode(sb,"for i in range(len(min_row_counts)):", numTabs);
            // When max_row_counts has no entry at i, None is passed as the upper bound. For
            // example, mins [10, 20] with maxes [100] give the ranges 10 to 100 and 20 to None.
            CodeGenerationUtil.addCode(sb,"j = max_row_counts[i] if i < len(max_row_counts) else None", numTabs+1);
            CodeGenerationUtil.addCode(sb,"result = ge_df.expect_table_row_count_to_be_between(min_row_counts[i], j)", numTabs+1);
            CodeGenerationUtil.addCode(sb,"results.append(result)", numTabs+1);

            // This list comprehension is emitted inside the loop, so data is rebuilt from all
            // results so far on every pass. After the last pass it holds one row per range.
            CodeGenerationUtil.addCode(sb,"data = [", numTabs+1);
            CodeGenerationUtil.addCode(sb," {", numTabs+1);
            CodeGenerationUtil.addCode(sb,"\"expectation_type\": result[\"expectation_config\"][\"expectation_type\"],", numTabs+1);
            CodeGenerationUtil.addCode(sb,"\"minmax_range\": f'{result[\"expectation_config\"][\"kwargs\"][\"min_value\"]} - {result[\"expectation_config\"][\"kwargs\"][\"max_value\"]}',", numTabs+1);
            CodeGenerationUtil.addCode(sb,"\"observed_value\": result[\"result\"][\"observed_value\"],", numTabs+1);
            CodeGenerationUtil.addCode(sb,"\"success\": result[\"success\"]", numTabs+1);
            CodeGenerationUtil.addCode(sb,"}", numTabs+1);
            CodeGenerationUtil.addCode(sb,"for result in results", numTabs+1);
            CodeGenerationUtil.addCode(sb,"]", numTabs+1);

            // spark.createDataFrame cannot infer a schema from an empty list, so the summary is
            // built and shown only when at least one range was checked.
            CodeGenerationUtil.addCode(sb,"if data:", numTabs);
            CodeGenerationUtil.addCode(sb,"result_df = spark.createDataFrame(data)", numTabs+1);
            CodeGenerationUtil.addCode(sb,"result_df.show()", numTabs+1);
            CodeGenerationUtil.addCode(sb,outputDF+"="+inputDF, numTabs);

    }
}
