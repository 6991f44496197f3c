/*
 * Builds a Spark Normalizer that scales each vector in inputCol to unit p-norm and writes the
 * result to outputCol. If a downstream node takes it as a pipeline stage or param map, the input
 * frame is forwarded unchanged. Otherwise the normalizer is applied here and the normalized frame
 * is forwarded. getOutputSchema adds the output vector column.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.Normalizer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodeNormalizer extends NodeTransformer implements Serializable {

	private static final long serialVersionUID = 1L;
	public String inputCol;
	public String outputCol;
	/**
	 * The norm order; 2.0 is the Euclidean norm and Spark's default, so setP is called only for
	 * other values.
	 */
	public double p = 2.0d;

	public NodeNormalizer()
	{
		
	}

	public NodeNormalizer(int id, String name) {
		super(id, name);
	}
	
	@Override
	public void execute(JobContext jobContext) throws Exception {
		
		Normalizer normalizer = new Normalizer();
		normalizer.setInputCol(inputCol);
		normalizer.setOutputCol(outputCol);
		if(p!=2.0d)
			normalizer.setP(p);
		
		//pass pipeline stage to next
		boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, normalizer);
		boolean passedParamMap = passParamMapToNextNodes(jobContext, normalizer);
		
		//if the transformer has not been passed on, apply it to the data frame here
		if (!passedToPipeline && !passedParamMap) {
			Dataset<Row> outDf = normalizer.transform(dataFrame);
			passDataFrameToNextNodesAndExecute(jobContext, outDf);
		}
		else
			passDataFrameToNextNodesAndExecute(jobContext, dataFrame);				
	}
			
	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
		
		// Mutates and returns the same schema object it was given.
		inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
		return inputSchema;
	}
	
}
