/*
 * Removes every row holding a null or NaN in any column. It does this at run time through the
 * Dataset na().drop() call and in the emitted PySpark code as na.drop(). The filtered result then
 * goes to the following nodes.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeDropRowsWithNull extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    public NodeDropRowsWithNull() {
    }

    public NodeDropRowsWithNull(int i, String name) {
        super(i, name);
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

        String code = outputDF + " = " + inputDF + ".na.drop()\n";

        CodeGenerationUtil.addCode(sb, code, numTabs);

    }

    @Override
    public void execute(JobContext job) throws Exception {
        Dataset<Row> outDf = dataFrame.na().drop();
        // Only the filtered frame is passed on, and the dataFrame field keeps the unfiltered
        // input.
        passDataFrameToNextNodesAndExecute(job, outDf);
    }
}
