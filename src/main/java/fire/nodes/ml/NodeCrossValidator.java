/*
 * Runs Spark k-fold cross-validation over an estimator, an evaluator and a grid of parameter maps
 * collected beforehand. It then hands the resulting model and the unchanged input frame to the
 * next nodes. Before execute, addParamMaps must have been called and estimator and evaluator must
 * be set. These fields are transient, so serialising the node does not keep them.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.util.ArrayList;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.evaluation.Evaluator;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.tuning.CrossValidator;
import org.apache.spark.ml.tuning.CrossValidatorModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeCrossValidator extends NodePredictor {

    private static final Logger logger = LoggerFactory.getLogger(NodeCrossValidator.class);

    private static final long serialVersionUID = 1L;

    public int numFolds = 3;
    public long seed;
    public int parallelism = 1;
    public boolean collectSubModels;

    public transient Estimator estimator;
    public transient Evaluator evaluator;
    public transient ArrayList<ParamMap> paramMaps = new ArrayList<>();


    public NodeCrossValidator() {
    }

    public NodeCrossValidator(int id, String name) {
        super(id, name);
    }

    /**
     * Appends only non-empty maps, and repeated calls add to the grid. A null or empty array adds
     * nothing.
     */
    public void addParamMaps(ParamMap[] p) {
        if (p == null || p.length == 0) {
            return;
        }
        for (int i = 0; i < p.length; i++) {
            if (p[i].size() != 0) {
                this.paramMaps.add(p[i]);
            }
        }
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        ParamMap[] paramGrid = new ParamMap[this.paramMaps.size()];
        paramGrid = this.paramMaps.toArray(paramGrid);
        // With numFolds 3 and four maps, Spark fits 12 models, then refits the best map on all of
        // dataFrame.
        CrossValidator cv = new
                CrossValidator()
                .setEstimator(estimator)
                .setEvaluator(evaluator)
                .setEstimatorParamMaps(paramGrid)
                .setNumFolds(this.numFolds)
                .setSeed(this.seed)
                .setCollectSubModels(this.collectSubModels)
                .setParallelism(this.parallelism);
        // Without a frame nothing is fitted, but the next nodes still run.
        if (dataFrame != null) {
            CrossValidatorModel cvModel = cv.fit(dataFrame);

            String string = cvModel.toString();
            logger.info(string);

            passSparkMLModelToNextNodes(jobContext, cvModel);
            passDataFrameToNextNodes(jobContext, dataFrame);
        }
        executeNextNodes(jobContext, dataFrame);

    }

}
