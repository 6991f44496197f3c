/*
 * Removes the named columns in dropCols from the incoming data in three ways. It emits a PySpark
 * drop statement, drops the columns one by one from the Spark Dataset at run time, and deletes
 * them from the schema for design-time propagation. The three-argument constructor fills dropCols
 * by splitting a space-separated string.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeDropColumns extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    public String[] dropCols;

    public NodeDropColumns() {
    }

    public NodeDropColumns(int i, String name) {
        super(i, name);
    }

    public NodeDropColumns(int i, String name, String columnNames) {
        super(i, name);
        // Splitting on a single space turns "a  b" into "a", "", "b". getOutputSchema skips the
        // empty entry.
        dropCols = columnNames.trim().split(" ");
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {

        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);
        String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

        // Builds a quoted tuple: {a, b} gives ("a", "b"), and the emitted line becomes out =
        // in.drop(*("a", "b")), which unpacks the tuple into separate arguments.
        String dropColumns = "(";
        for (int i = 0; i < dropCols.length; i++) {
            if (i == 0) {
                dropColumns += "\"" + dropCols[i] + "\"";
            } else {
                dropColumns += ", \"" + dropCols[i] + "\"";
            }
        }
        dropColumns += ")";

        CodeGenerationUtil.addCode(sb, outputDF + " = " + inputDF + ".drop(*" + dropColumns + ")", numTabs);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        Dataset<Row> resultDf = dataFrame;
        Dataset<Row> outDf = dataFrame;
        for (String c : dropCols) {
            outDf = resultDf.drop(c);
            // The dataFrame field is updated on each pass, so after the loop it holds the reduced
            // frame. Spark's drop ignores names that are not in the schema.
            dataFrame = outDf;
            resultDf = outDf;
        }

        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        for (int i = 0; i < dropCols.length; i++) {
            String dropCol = dropCols[i];

            if (dropCol.length() > 0) {
                // inputSchema is changed in place and the same object is returned.
                inputSchema.removeColumn(dropCol);
            }
        }
        return inputSchema;
    }

}
