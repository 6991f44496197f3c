/*
 * Fits a Spark PCA that projects the vectors in inputCol onto k principal components and writes
 * them to outputCol. It then transforms the frame and forwards it. It always fits here and never
 * hands the estimator downstream.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.PCA;
import org.apache.spark.ml.feature.PCAModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class NodePCA extends NodeEstimator implements Serializable {

	private static final long serialVersionUID = 1L;
	public String inputCol;
	public String outputCol;
	/**
	 * Number of principal components; Spark's PCA requires a positive value, so the int default 0
	 * must be replaced before execute.
	 */
	public int k;

	public NodePCA()
	{

	}

	public NodePCA(int id, String name) {
		super(id, name);
	}

	@Override
	public void execute(JobContext jobContext) throws Exception {

		PCA pca = new PCA().setInputCol(inputCol).setOutputCol(outputCol)
		.setK(k);

		PCAModel pcaModel = pca.fit(dataFrame);

		Dataset<Row> result = pcaModel.transform(dataFrame);
		passDataFrameToNextNodesAndExecute(jobContext, result);
	}

	@Override
	public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        
			// Mutates and returns the same schema object it was given.
			inputSchema.addColumn(outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);

        return inputSchema;
    }
}
