/*
 * Merges every dataset on the "multiInput" edge and removes duplicate rows, after realigning each
 * input to the first non-null input's column names and order. execute collects the non-null inputs
 * and unions them in order through alignToFirst. It then calls distinct once at the end.
 * generatePysparkCode emits a two-input union-then-distinct line.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeUnionDistinct  extends NodeJoinAndUnion implements Serializable {
    private static final long serialVersionUID = 1L;
    public NodeUnionDistinct() {

    }

    public NodeUnionDistinct( int nodeId, String nodeName) {
        super(nodeId, nodeName);
    }

    @Override
    public void generatePysparkCode( StringBuffer sb, Workflow wf, int numTabs ) throws Exception{

        String inputDF1 = CodeGenerationUtil.getfirstinputdf( wf, this );
        String inputDF2 = CodeGenerationUtil.getSecondinputdf( wf, this );
        String outputDF = CodeGenerationUtil.getoutputdf( wf, this);

        // The emitted code uses only the first and second inputs, and its union pairs columns by
        // position without realignment.
        String unionDistinctCode = outputDF + " = " + inputDF1 + ".union(" + inputDF2 + ").distinct()";

        CodeGenerationUtil.addCode(sb, unionDistinctCode, numTabs);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception  {

        List<Dataset<Row>> inputs = new ArrayList<>();

        int numDataframes = dataFrames.get("multiInput").size();

        for (int i = 0; i < numDataframes; i++) {
            Dataset<Row> df = dataFrames.get("multiInput").get(i).dataFrame;
            if (df != null) {
                inputs.add(df);
            }
        }

        Dataset<Row> result = null;

        if (!inputs.isEmpty()) {
            result = inputs.get(0);

            String[] refCols = inputs.get(0).columns();

            for (int i = 1; i < inputs.size(); i++) {
                // i + 1 is the 1-based position among the non-null inputs and appears only in
                // error messages.
                result = result.union(alignToFirst(refCols, inputs.get(i), i + 1, "Union Distinct"));
            }
            // A single distinct after all unions removes duplicates both within and across inputs.
            result = result.distinct();
        }

        // result is null when no input is non-null.
        passDataFrameToNextNodesAndExecute( jobContext, result);
    }

    // realigns 'other' to match refCols column names and order
    private static Dataset<Row> alignToFirst (String[] refCols, Dataset<Row> other, int datasetIndex, String nodeName) throws Exception {

        String[] otherCols = other.columns();
        java.util.Map<String, String> lowerToRef = new java.util.HashMap<>();

        for (String col : refCols) {
            lowerToRef.put(col.toLowerCase(), col);
        }

        // Requires equal column counts and a match, ignoring case, for every column name; column
        // types are left unchanged.
        if (otherCols.length != refCols.length) {
            throw new Exception(nodeName + ": dataset 1 has " + refCols.length +
                    " column(s) but dataset " + datasetIndex + " has " + otherCols.length + ".");
        }

        for (String c : otherCols) {
            if (!lowerToRef.containsKey(c.toLowerCase())) {
                throw new Exception(nodeName + ": column '" + c +
                        "' in dataset " + datasetIndex + " has no matching column in dataset 1.");
            }
        }

        Dataset<Row> aligned = other;

        // Renaming to reference spellings and then selecting in reference order lets the
        // positional union pair columns correctly; e.g. other [Price, ID] against reference [id,
        // price] ends as [id, price].
        for (String c : otherCols) {
            String refCol = lowerToRef.get(c.toLowerCase());

            if (!c.equals(refCol)) {
                aligned = aligned.withColumnRenamed(c, refCol);
            }
        }

        Column[] selectCols = Arrays.stream(refCols)
                .map(c1 -> functions.col(c1))
                .toArray(Column[]::new);
        return aligned.select(selectCols);
    }

}
