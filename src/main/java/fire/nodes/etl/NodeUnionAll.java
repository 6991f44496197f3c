/*
 * Appends the rows of every dataset on the "multiInput" edge, keeping duplicates, after realigning
 * each one to the first non-null dataset's column names and order. execute takes the first
 * non-null input as the reference and unions each later one through alignToFirst. alignToFirst
 * rejects count or name mismatches before renaming and reordering. generatePysparkCode emits an
 * equivalent chained union line.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

public class NodeUnionAll extends NodeJoinAndUnion implements Serializable {
    private static final long serialVersionUID = 1L;
    public NodeUnionAll( ){

    }

    public NodeUnionAll(int nodeId, String nodeName ) {
        super(nodeId, nodeName);
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception{
        String inputDF  = CodeGenerationUtil.getInputDf( wf, this, 0 );
        String outputDF = CodeGenerationUtil.getoutputdf( wf, this );

        int numIncomingEdges = this.numIncomingEdges;

        String union = outputDF +" = " + inputDF ;

        // One chained call per edge, e.g. three edges give "df_4 = df_1.union(df_2).union(df_3)". The
        // emitted union matches by position and does no realigning.
        for( int i=1; i < numIncomingEdges; i++ ) {

            String nextInputDF = CodeGenerationUtil.getInputDf( wf, this, i );
            union += ".union(" +nextInputDF + ")";
        }
        union = union + "\n";

        CodeGenerationUtil.addCode( sb, union, numTabs );
    }

    @Override
    public void execute(JobContext jobContext ) throws Exception {

        Dataset<Row> result = null;
        String[] refCols = null;
        int numDataframes = dataFrames.get("multiInput").size();
        // Counts non-null inputs only, so error messages number datasets among the non-null ones,
        // with the reference as 1.
        int datasetIndex = 0;

        for (int i = 0; i < numDataframes; i++) {

            Dataset<Row> temp = dataFrames.get( "multiInput" ).get( i ).dataFrame;
            if (temp != null) {
                datasetIndex++;
                if (result == null) {
                    result = temp;
                    refCols = temp.columns();
                } else {
                    result = result.unionAll(alignToFirst(refCols, temp, datasetIndex, "Union All"));
                }
            }
        }

        // result stays null when every input is null.
        passDataFrameToNextNodesAndExecute(jobContext,result);
    }

    // realigns 'other' to match refCols column names and order
    private static Dataset<Row> alignToFirst(String[] refCols, Dataset<Row> other, int datasetIndex, String nodeName) throws Exception {

        String[] otherCols = other.columns();
        java.util.Map<String, String> lowerToRef = new java.util.HashMap<>();

        for (String col : refCols) {
            lowerToRef.put(col.toLowerCase(), col);
        }

        // Counts must be equal and every name must match a reference name ignoring case; column
        // types are neither checked nor cast here.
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
        // positional unionAll pair columns correctly; e.g. reference [id, Name] and other [NAME,
        // ID] become [Name, id], selected as [id, Name].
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
