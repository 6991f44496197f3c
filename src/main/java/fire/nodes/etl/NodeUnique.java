/*
 * Splits the input rows into a "unique" output holding the first row of each key and a "duplicate"
 * output holding every later row with that key. The key is the inputCols set, and sortByColNames
 * with ascDesc decide which row of a key counts as first. execute numbers the rows inside each key
 * with row_number, then routes them by which output anchors the outgoing edges name.
 * generatePysparkCode emits the same split with drop_duplicates and subtract for the first two
 * next nodes.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.Edge;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.util.ArrayList;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.expressions.Window;

public class NodeUnique extends NodeETL {

    private static final long serialVersionUID = 1L;
    public String[] inputCols;
    public String[] sortByColNames = new String[0];
    public String[] ascDesc = new String[0]; //"asc" or "desc" for each entry of sortByColNames
    
    public NodeUnique() {
        super();
    }

    public NodeUnique(int id, String name) {
        super(id, name);
    }

    public NodeUnique(int id, String name, String inputcols) {
        super(id, name);
        // Splits on single spaces, so "id name" gives two keys, while a double space leaves an
        // empty entry between them.
        this.inputCols = inputcols.trim().split(" ");
    }

    @Override
    public boolean isSplit() {
        // Tells the engine this node has two outputs rather than one.
        return true;
    }

    @Override
    public void generatePysparkCode(StringBuffer sb, Workflow wf, int numTabs) throws Exception {
        String inputDF = CodeGenerationUtil.getfirstinputdf(wf, this);

        ArrayList<Node> nextNodes = this.nextNodes;
        Node first = nextNodes.get(0);
        // Needs at least two next nodes: the first receives the deduplicated frame and the second
        // receives the rest.
        Node second = nextNodes.get(1);

        String outputDF1 = CodeGenerationUtil.getoutputdf(wf, this, first);
        String outputDF2 = CodeGenerationUtil.getoutputdf(wf, this, second);

        String inputcols = "[" + CodeGenerationUtil.generateCodeForArray(this.inputCols) + "]";

        CodeGenerationUtil.addCode(sb, outputDF1 + " = " + inputDF + ".drop_duplicates(" + inputcols + ").orderBy(" + inputcols + ")", numTabs);

        // The second output is the input minus every row present in the first output, built from
        // the generated outputDF1 variable, so this line must follow the previous one.
        CodeGenerationUtil.addCode(sb, outputDF2 + " = " + inputDF + ".subtract(" + outputDF1 + ").orderBy(" + inputcols + ")", numTabs);

    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    	
        Column[] columns = new Column[this.inputCols.length];
        for (int i = 0; i < this.inputCols.length; i++) {
            columns[i] = functions.col(this.inputCols[i]);
        }
        
        ArrayList<String> tmpSortColumns = new ArrayList<String>();
        ArrayList<String> tmpSortType = new ArrayList<String>();
        ArrayList<Column> sortColumns = new ArrayList<Column>();
        
        // With no explicit sort, each key is ordered by its own key columns ascending; those are
        // equal within a key, so the order gives no preference among its rows.
        if (this.sortByColNames.length==0) {
            for (String s : this.inputCols) {
                tmpSortColumns.add(s);
                tmpSortType.add("asc");
            }
        } else {
            for (String s: this.sortByColNames) {
                tmpSortColumns.add(s);
            }
            // ascDesc is paired with sortByColNames by position, so it must be at least as long,
            // or the get(i) below fails.
            for (String s: this.ascDesc) {
                tmpSortType.add(s);
            }
        }
        
        for (int i=0; i<tmpSortColumns.size(); i++) {
            String colName = tmpSortColumns.get(i);
            // Any value other than "desc" in any letter case, including a blank, sorts ascending.
            String order = tmpSortType.get(i).toLowerCase();
            if ("desc".equals(order)) 
                sortColumns.add(functions.col(colName).desc());
            else 
                sortColumns.add(functions.col(colName).asc());
        }
        
        Column[] sortArray = sortColumns.toArray(new Column[0]);

        ArrayList<Edge> outputEdges = jobContext.workflow.getEdges(this);
        Dataset<Row> unique_df = null;
        String anchor1 = null;
        Dataset<Row> duplicates = null;
        String anchor2 = null;
        // Anchor names are matched case-insensitively; a missing anchor leaves its variable null,
        // and that output is not built.
        for (Edge edge : outputEdges) {
        	String outputAnchorName = edge.sourceAnchor;
            if (outputAnchorName != null) {
                if (outputAnchorName.equalsIgnoreCase("unique")) {
                    anchor1 = "unique";
                } else if (outputAnchorName.equalsIgnoreCase("duplicate")) {
                    anchor2 = "duplicate";
                }
            }
        }

        // Example: keys A, A, B get numbers 1, 2, 1; rows numbered 1 go to unique, the second A
        // goes to duplicate.
        Dataset<Row> numbered = dataFrame.withColumn("__unique_rn",
                functions.row_number().over(Window.partitionBy(columns).orderBy(sortArray)));

        if ("unique".equals(anchor1)) {
            unique_df = numbered.filter(functions.col("__unique_rn").equalTo(1)).drop("__unique_rn");
        }

        if ("duplicate".equals(anchor2)) {
        	// The unique frame is built even when only the duplicate anchor is wired, so both
        	// frames are set before they are passed on.
        	if (unique_df==null)
        		unique_df = numbered.filter(functions.col("__unique_rn").equalTo(1)).drop("__unique_rn");
            // Every row after the first of its key in sort order goes to the duplicates, so
            // exact copies and repeated rows each appear once per occurrence.
            duplicates = numbered.filter(functions.col("__unique_rn").gt(1)).drop("__unique_rn");
        }

        //send it to child nodes
        passDataFrameToNextNodes(jobContext, unique_df, duplicates, anchor1, anchor2);

        // Children are run with the original input frame as the reference argument, not with
        // either split result.
        executeNextNodes(jobContext, dataFrame);

    }


}
