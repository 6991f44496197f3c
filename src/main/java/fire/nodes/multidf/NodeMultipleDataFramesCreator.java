/*
 * Node whose execute does nothing and never calls the next nodes. Its only behavior is reporting
 * an output schema with a single integer column "key", marked numeric, whatever the input schema
 * is. setColMLTypes runs after the column is added.
 */
package fire.nodes.multidf;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

public class NodeMultipleDataFramesCreator extends Node implements Serializable {


    private static final long serialVersionUID = 1L;

    public NodeMultipleDataFramesCreator() {}

    public NodeMultipleDataFramesCreator(int id, String name) { super(id, name); }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        FireSchema schema = new FireSchema();
        schema.addColumn("key", FireSchema.Type.INTEGER, FireSchema.MLType.NUMERIC);
        schema.setColMLTypes();
        return schema;
    }

}
