/*
 * Forwards its input DataFrame unchanged but declares a different schema for each outgoing edge:
 * one STRING column "first" on edge 0, "second" on edge 1, and no columns on any other edge.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

public class NodeTestMultipleOutputSchemas extends NodeETL {

	private static final long serialVersionUID = 1L;
	
	public NodeTestMultipleOutputSchemas() { }
	
	public NodeTestMultipleOutputSchemas(int id, String nm){
		super(id, nm);
	}
	
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
	}
	
    @Override
    public FireSchema getOutputSchemaForEdgeIdx(Workflow workflow, FireSchema inputSchema, int edgeIdx) {
    	FireSchema s = new FireSchema();
    	
    	if (edgeIdx == 0) {
			s.addColumn("first", FireSchema.Type.STRING, FireSchema.MLType.TEXT);
			return s;
    	} else if (edgeIdx == 1) {
			s.addColumn("second", FireSchema.Type.STRING, FireSchema.MLType.TEXT);
			return s;
    	}
    	
        // Edges other than 0 and 1 get the schema with no columns.
        return s;
    }


}
