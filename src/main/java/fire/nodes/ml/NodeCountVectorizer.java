/*
 * Learns a term vocabulary from a tokenised text column and turns each row into a vector of term
 * counts. Alternatively, it passes the unfitted CountVectorizer to a downstream pipeline or
 * parameter-map consumer. When it fits locally, it also stores the fitted model on each directly
 * following estimator node before it sends on the transformed frame.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.CountVectorizer;
import org.apache.spark.ml.feature.CountVectorizerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Node for CountVectorizer feature conversion.
 * It extracts a vocabulary from document collections
 * and generates a CountVectorizerModel.
 *
 */
public class NodeCountVectorizer extends NodeEstimator implements Serializable {

    private static final long serialVersionUID = 1L;

    public String inputCol = "text";
    public String outputCol = "result";
    /**
     * Keeps at most this many terms, choosing those most frequent across the corpus.
     */
    public int vocabularySize = 3;
    /**
     * A value of 1 or more counts documents, so with 2 a term must occur in at least two rows to
     * enter the vocabulary. A value below 1 is a fraction of the rows.
     */
    public int minDf = 2;
    public Double maxDF = 9.223372E18;
    public Double minTF = 1.;
    /**
     * When true, every nonzero count is recorded as 1.
     */
    public boolean binary;

    public NodeCountVectorizer() {
    }

    public NodeCountVectorizer(int id, String nm){
        super(id,nm);
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        CountVectorizer cv = new CountVectorizer()
                .setInputCol(inputCol)
                .setOutputCol(outputCol)
                .setVocabSize(this.vocabularySize)
                .setMinDF(this.minDf)
                .setMaxDF(this.maxDF)
                .setMinTF(this.minTF)
                .setBinary(this.binary);

        boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, cv);

        boolean passedParamMap = passParamMapToNextNodes(jobContext, cv);

        if (passedToPipeline || passedParamMap) {
            // do not run transform on dataframe, the pipeline will do it
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        } else {
            Dataset<Row> results = dataFrame;
            // Spark requires inputCol to hold arrays of strings for this fit.
            CountVectorizerModel cvModel = cv.fit(results);

            // The model is attached before the data is passed on and the next nodes are executed.
            // Only nodes that are NodeEstimator instances receive it.
            for (int i = 0; i < this.nextNodes.size(); i++) {
                Node node = this.nextNodes.get(i);
                if (node instanceof NodeEstimator) {
                    NodeEstimator nodeEstimator = (NodeEstimator)node;
                    nodeEstimator.countVectorizerModel = cvModel;
                }
            }

            Dataset<Row> result = cvModel.transform(results);

            passDataFrameToNextNodesAndExecute(jobContext, result);
        }
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        inputSchema.addColumn(this.outputCol, FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
        return inputSchema;
    }
}
