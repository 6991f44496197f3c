/*
 * Joins two or more incoming datasets on one shared column in three ways: at run time in Spark, as
 * generated PySpark text, and as a derived output schema. Each way folds its inputs from left to
 * right. The first input is joined with the second, and each later input is joined onto the
 * running result, using the same column and join type every time. Inputs come from the inherited
 * maps under the "multiInput" key. The schema list is reordered before it is folded, and execute
 * uses its list in stored order.
 */
package fire.nodes.etl;

import fire.codegeneration.CodeGenerationUtil;
import fire.context.JobContext;
import fire.workflowengine.EdgeDataFrameTuple;
import fire.workflowengine.EdgeFireSchemaTuple;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

import scala.collection.mutable.ListBuffer;

/**
 * Join using a column
 */
public class NodeJoinUsingColumn extends NodeJoinAndUnion implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Name of the single using-column, which every input must contain; with a column-name join
     * Spark keeps one copy of it in the result.
     */
    public String joinCol = "id";
    /**
     * Passed unchanged to Spark's join and written into the generated code, for example "inner" or
     * "left".
     */
    public String joinType = "inner";
    
    public String[] outputColNames = new String[0];
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
    public String[] outputColFormats = new String[0];
    
    /**
     * Only joinCol is set here, so joinType keeps its "inner" default.
     */
    public NodeJoinUsingColumn(int _id, String _nm, String jcol) {
        super(_id, _nm);
        joinCol = jcol;
    }
    
    public NodeJoinUsingColumn() {
    }

	@Override
	public void generatePysparkCode(StringBuffer sb, Workflow wf, int tab) throws Exception {
		String inputDF = CodeGenerationUtil.getInputDf(wf, this, 0);
		String outputDF = CodeGenerationUtil.getoutputdf(wf, this);

		String join_type = joinType;
		// The Python variable joindf starts as the first input and is rejoined once for each
		// further edge, with no cap at six. For example, three edges with joinCol "id" and type
		// "left" emit two lines of the form joindf = joindf.join(df_x, ['id'], 'left').
		String temp = "joindf = " + inputDF + "\n";
		int numIncomingEdges = this.numIncomingEdges;
		for (int i = 1; i < numIncomingEdges; i++) {
			String nextInputDF = CodeGenerationUtil.getInputDf(wf, this, i);
			temp = temp + "joindf = joindf.join(" + nextInputDF + ", ['" + joinCol + "'], '" + join_type + "') \n";
		}
		temp = temp + outputDF + " = joindf \n";
		CodeGenerationUtil.addCode(sb, temp, tab);
	}
	
    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
    	// Fewer than two schemas, or no "multiInput" entry, means there is nothing to join, so the
    	// schema is null.
    	ArrayList<EdgeFireSchemaTuple> multiInputSchemas = inputSchemas.get("multiInput");
    	if(multiInputSchemas == null || multiInputSchemas.size() < 2)
    		return null;
    	sortInputSchemasByEdgeId();
    	FireSchema joinSchema = null;
    	// After the early return this test always holds. Each later block folds in one more
    	// schema, so schemas after the sixth are not included.
    	if(multiInputSchemas.size() >= 2) {
    		FireSchema schema_0 = multiInputSchemas.get(0).fireSchema;
    		FireSchema schema_1 = multiInputSchemas.get(1).fireSchema;
    		joinSchema = schema_0.join(schema_1, joinCol);
        }
    	if(multiInputSchemas.size() >= 3) {
    		FireSchema schema_2 = multiInputSchemas.get(2).fireSchema;
    		joinSchema = joinSchema.join(schema_2, joinCol);
        }    	
    	if(multiInputSchemas.size() >= 4) {
    		FireSchema schema_3 = multiInputSchemas.get(3).fireSchema;
    		joinSchema = joinSchema.join(schema_3, joinCol);
        }
    	if(multiInputSchemas.size() >= 5) {
    		FireSchema schema_4 = multiInputSchemas.get(4).fireSchema;
    		joinSchema = joinSchema.join(schema_4, joinCol);
        }    	
    	if(multiInputSchemas.size() >= 6) {
    		FireSchema schema_5 = multiInputSchemas.get(5).fireSchema;
    		joinSchema = joinSchema.join(schema_5, joinCol);
        }    	
    	return joinSchema;
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        // Stays null when there are fewer than two inputs, and that null is what gets passed on.
        Dataset<Row> joindf = null;
        
        @SuppressWarnings("deprecation")
		ListBuffer<String> seqJoinColNames = (ListBuffer<String>) new ListBuffer().$plus$eq(joinCol);
        List<EdgeDataFrameTuple> multiInputDFs = dataFrames.get("multiInput");
        if(multiInputDFs != null && multiInputDFs.size() >= 2) {
	        Dataset<Row> df1 = multiInputDFs.get(0).dataFrame;
	        Dataset<Row> df2 = multiInputDFs.get(1).dataFrame;
	        joindf = df1.join(df2,seqJoinColNames,joinType);
        }
        
        // Each further block joins one more input onto the running result. Inputs after the sixth
        // are ignored.
        if(multiInputDFs != null && multiInputDFs.size() >= 3) {
	        Dataset<Row> df = multiInputDFs.get(2).dataFrame;
	        joindf = joindf.join(df,seqJoinColNames,joinType);
        }
        
        if(multiInputDFs != null && multiInputDFs.size() >= 4) {
	        Dataset<Row> df = multiInputDFs.get(3).dataFrame;
	        joindf = joindf.join(df,seqJoinColNames,joinType);
        }
        
        if(multiInputDFs != null && multiInputDFs.size() >= 5) {
	        Dataset<Row> df = multiInputDFs.get(4).dataFrame;
	        joindf = joindf.join(df,seqJoinColNames,joinType);
        }
        
        if(multiInputDFs != null && multiInputDFs.size() >= 6) {
	        Dataset<Row> df = multiInputDFs.get(5).dataFrame;
	        joindf = joindf.join(df,seqJoinColNames,joinType);
        }
        
        passDataFrameToNextNodesAndExecute(jobContext, joindf);
    }    
}
