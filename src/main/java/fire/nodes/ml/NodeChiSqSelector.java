/*
 * Configures a Spark chi-square feature selector from the node's public fields, then either hands
 * it on unfitted or fits and applies it itself. If a downstream pipeline or parameter-map consumer
 * takes the stage, the input data flows on unchanged and selection happens later. Otherwise the
 * selector is fitted on the incoming data, and the frame with the selected features in outputCol
 * goes to the next nodes.
 */
package fire.nodes.ml;

import fire.context.JobContext;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.ml.feature.ChiSqSelector;
import org.apache.spark.ml.feature.ChiSqSelectorModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * Node for chi_square feature selection
 *
 */

public class NodeChiSqSelector extends NodeEstimator implements Serializable {
    private static final long serialVersionUID = 1L;
    public String featuresCol;
    public String labelCol;
    public int numTopFeatures;
    public String outputCol;
    public Double percentile;
    public Double fpr;
    public Double fdr;
    public Double fwe;
    /**
     * Picks the active threshold rule, so only the matching one of numTopFeatures, percentile,
     * fpr, fdr or fwe affects selection.
     */
    public String selectorType;


    public NodeChiSqSelector() {
    }

    public NodeChiSqSelector(int id, String name) {
        super(id, name);

    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        ChiSqSelector chiSqSelector = new ChiSqSelector();
        chiSqSelector.setFeaturesCol(featuresCol);
        chiSqSelector.setLabelCol(labelCol);
        chiSqSelector.setOutputCol(outputCol);
        chiSqSelector.setSelectorType(selectorType);
        //Set NumTopFeatures,Fpr,fdr,fwe,Percentil only if user change value based on chi selector Type.
        if(numTopFeatures!=50) {
            chiSqSelector.setNumTopFeatures(numTopFeatures);
        }
        // Each threshold is set only when it differs from Spark's default: 50 features, 0.05 for
        // fpr, fdr and fwe, and 0.1 for percentile. For example, fpr 0.01 is set and fpr 0.05 is
        // skipped. The null test must come first, because comparing a null Double with a number
        // unboxes it and throws.
        if(fpr!=null && fpr!=.05) {
            chiSqSelector.setFpr(fpr);
        }
        if(fdr!=null && fdr!=.05) {
            chiSqSelector.setFdr(fdr);
        }
        if(fwe!=null && fwe!=.05) {
            chiSqSelector.setFwe(fwe);
        }
        if(percentile!=null && percentile!=.1) {
            chiSqSelector.setPercentile(percentile);
        }
        // Both hand-offs are attempted, and each reports whether a downstream consumer accepted
        // the unfitted selector.
        boolean passedToPipeline = passPipelineStageToNextNodes(jobContext, chiSqSelector);
        boolean passedParamMap = passParamMapToNextNodes(jobContext, chiSqSelector);

        if (passedToPipeline || passedParamMap) {
            // do not run transform on dataframe, the pipeline will do it
            passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
        } else {
            // Fitting scores each feature against labelCol, and transform keeps only the chosen
            // feature indices.
            ChiSqSelectorModel chiSqSelectorModel = chiSqSelector.fit(dataFrame);

            Dataset<Row> outDf = chiSqSelectorModel.transform(dataFrame);
            passDataFrameToNextNodesAndExecute(jobContext, outDf);
        }
    }

    @Override
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {

        // Adds outputCol to the incoming schema in place and returns that same object.
        inputSchema.addColumn(outputCol,  FireSchema.Type.VECTORUDT, FireSchema.MLType.TEXT);
        return inputSchema;
    }
}
