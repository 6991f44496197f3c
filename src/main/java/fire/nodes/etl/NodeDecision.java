/*
 * Gates a workflow branch on row-count checks. For each functions entry starting with
 * count_records, execute counts the incoming dataFrame and tests the count against the matching
 * symbol and value through compare. It passes the unchanged data to the next nodes only when every
 * such check holds. The three public arrays are read in parallel by index.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeDecision extends Node {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(NodeValidation.class);

    /**
     * Entry i of functions uses symbols[i] and values[i], so symbols and values need at least as
     * many entries as functions.
     */
    public String[] functions = {"count_records"};
    public String[] symbols = {">"};
    public String[] values = {""};

    public NodeDecision() {
    }

    public NodeDecision(int i, String nm) {
        super(i, nm);
    }

    public NodeDecision(int i, String name, String sp) {
        this(i, name);
    }

    public NodeDecision(int i, String name, String sp, Long seed) {
        this(i, name, sp);
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {

        CodeGenerationUtil.getfirstinputdf(wf, this);
        CodeGenerationUtil.getoutputdf(wf, this);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        boolean results = true;
        for (int i = 0; i < functions.length; i++) {
            if (functions[i].toLowerCase().startsWith("count_records")) {
                // Each matching check runs its own count action on the DataFrame.
                long count = dataFrame.count();
                boolean b = compare(count, symbols[i], values[i]);

                if (b == false) {
                    results = false;
                    // The first failing check ends the loop, so later checks are never evaluated.
                    break;
                }
            }
        }

        if (results == true) {
            logger.info("Decision met");
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        } else {
            // When the decision is not met, no downstream node runs from this node.
            logger.info("Decision not met");
        }
    }

    private static boolean compare(long count, String symbol, String value) {
        // The value must parse as a double once trimmed, and blank text throws
        // NumberFormatException. The long count is widened to double, so count 10 with ">=" and "
        // 10 " tests 10 >= 10.0, which is true.
        double v = Double.parseDouble(value.trim());
        switch (symbol.trim()) {
            case ">": return count > v;
            case "<": return count < v;
            case ">=": return count >= v;
            case "<=": return count <= v;
            case "==":
            case "===": return count == v;
            case "!=":
            case "!==": return count != v;
            default: throw new IllegalArgumentException("Unsupported comparison operator: " + symbol);
        }
    }

}
